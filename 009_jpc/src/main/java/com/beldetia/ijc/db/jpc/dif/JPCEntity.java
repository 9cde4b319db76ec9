/*
 * Entity type for tables in a database running the JPC cartridge. It builds on the SGC entity base
 * and adds the lookups the chemistry code needs. The molecule type comes from the first structure
 * field's column in the first table. It in turn selects the standardizer configuration and feeds
 * the dissimilarity SQL. Renaming the underlying table is refused. Updates to the entity's name
 * and extra attributes are turned into schema operations by the inner updater. These operations
 * are applied under the caller's lock. Index creation targets the first structure column of the
 * first table.
 */
package com.beldetia.ijc.db.jpc.dif;

import beldetia.sss.search.JChemSearchOptions;

import com.beldetia.dif.db.api.item.DBItemAbstractImpl;
import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.beldetia.dif.jchem.query.api.StructureSearchOptions;
import com.beldetia.ijc.db.jpc.tsi.JPCTableSetInfo;
import com.beldetia.ijc.db.postgresql.PostgreDBColInfo;
import com.beldetia.ijc.db.sgc.dif.SGCAbstractEntity;
import com.beldetia.ijc.db.sgc.dif.SGCUtils;
import com.google.common.base.Objects;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFFeedback;
import com.im.df.api.chem.ChemUtils;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.dml.DFOperator;
import com.im.df.api.dml.Operators;
import com.im.df.impl.db.dao.DifDaoUtils;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.EntityInfo;
import com.im.ijcs.api.ddl.dto.PropInfo;

import java.util.ArrayList;
import java.util.List;

import org.openide.util.NbBundle;

public class JPCEntity extends SGCAbstractEntity {

    public static JPCEntity createInstance(DBSchemaImpl schema, EntityInfo dto, TableSetInfo tableDesc, DFEnvironmentRW env) {
        return new JPCEntity(schema, dto, tableDesc, env);
    }
    public static final String ENTITY_TYPE = "jpc_entity_type";

    private JPCEntity(DBSchemaImpl schema, EntityInfo dto, TableSetInfo tableDesc, DFEnvironmentRW env) {
        super(schema, dto, tableDesc, env);
    }

    @Override
    protected String getTableManagerTableType() {
        return "JPCTableSetInfo";
    }

    @Override
    protected DBItemAbstractImpl.AbstractUpdater createUpdater() {
        return new JPCUpdater();
    }

    @Override
    public String getType() {
        return ENTITY_TYPE;
    }

    public String getStandardizerConfig() {
        // Reads the molecule type's definition from the database and pulls the standardizer
        // setting out of it, so this costs a database round trip on each call.
        final List<String> definition = JPCUtils.readMoleculeType(getSchemaImpl().getDatabasePlatform(), getMoleculeType());
        return SGCUtils.readStandardizer(definition);
    }

    /**
     * Only substructure, superstructure, exact-fragment and similarity searches take search
     * options; every other operator returns false.
     */
    public boolean supportsOptions(DFOperator operator) {
        boolean supps = operator == Operators.STRUCTURE_SUBSTRUCTURE || operator == Operators.STRUCTURE_SUPERSTRUCTURE
                || operator == Operators.STRUCTURE_EXACT_FRAGMENT
                || operator == Operators.STRUCTURE_SIMILARITY;
        return supps;
    }

    public static final String SIMILARITY_DEFAULT_METRIC = "TANIMOTO";
    public static final float SIMILARITY_DEFAULT_THRESHOLD = 0.5f;

    /**
     * Returns null when the entity has no structure field, or when no matching column is a
     * PostgreDBColInfo, so callers must handle null.
     */
    public String getMoleculeType() {
        DFField structField = DFFields.findStructureField(this);
        if (structField == null) {
            return null;
        }

        // Only the first database column of the structure field and only the first table are
        // examined.
        final String structColumn = DifDaoUtils.columnNamesForField(structField)[0];
        DBTableInfo ti = getTableInfos()[0];
        for (DBColInfo column : ti.getColumns()) {
            // The column name comparison ignores case.
            if (structColumn.equalsIgnoreCase(column.getColumnName())
                    && column instanceof PostgreDBColInfo) {
                return ((PostgreDBColInfo) column).getMoleculeType();
            }
        }

        return null;
    }

    public JChemSearchOptions newJChemSearchOptionsFromOld(JChemSearchOptions oldOptions, DFOperator op) {
        // Options are rebuilt for the operator's search type and then overwritten with any old
        // settings, so earlier user choices carry over.
        int type = ChemUtils.genSearchType(op);
        StructureSearchOptions newOpts = new StructureSearchOptions(type);
        if (oldOptions != null) {
            oldOptions.clonecopyOptions(newOpts);
        }
        switch (type) {
            case 2:
            case 6:
            case 7:
                // For search types 2, 6 and 7 the double-bond stereo mode is set to 0 only for
                // fresh options; copied options keep their own mode.
                if (oldOptions == null) {
                    newOpts.setDoubleBondStereoMatchingMode(0);
                }
                break;

            case 3:
                // For similarity (type 3) a missing metric gets TANIMOTO with threshold 0.5. An
                // existing metric keeps its copied threshold.
                if (newOpts.getDissimilarityMetric() == null) {
                    newOpts.setDissimilarityMetric(SIMILARITY_DEFAULT_METRIC);
                    newOpts.setDissimilarityThreshold(SIMILARITY_DEFAULT_THRESHOLD);
                }
                break;
            default:
                break;
        }

        return newOpts;
    }

    @Override
    public void setTableName(String tableName, DFEnvironmentRW env) {
        // Table renames are always rejected with a localized message.
        throw new UnsupportedOperationException(NbBundle.getMessage(JPCEntity.class, "EXC_renameJPCEntityNotPerm"));
    }

    @Override
    public String getTooltip() {
        final String tableType = NbBundle.getMessage(JPCEntity.class, "JPCEntityType");
        return NbBundle.getMessage(JPCEntity.class, "JPCEntityTooltip",
                getName(), tableType, getTableName());
    }

    private final class JPCUpdater extends DBItemAbstractImpl.AbstractUpdater {

        private JPCUpdater() {
            super(JPCEntity.this);
        }

        @Override
        public void execute(DFEnvironmentRW env) {
            // Operations are applied under the caller's lock, so a missing lock fails fast before
            // anything is built.
            if (env.getLock() == null) {
                throw new IllegalStateException("No lock provided.");
            }

            final List<OperationDefinition> ops = new ArrayList<OperationDefinition>();
            // The name change and the attribute change are collected into one list and applied
            // together in a single applyOperations call.
            if (updatedProps.contains("name")) {
                final String oldName = JPCEntity.this.getName();
                // If the new name is the same as the old name, don't add an op.
                if (!Objects.equal(oldName, newName)) {
                    EntityInfo oldEI = (EntityInfo) JPCEntity.this.getXmlBean();
                    EntityInfo newEI = oldEI;
                    newEI = (EntityInfo) newEI.updateName(newName);
                    ops.add(OperationDefinitionFactory.updateEntity(JPCEntity.this.getSchema().getId(), oldEI, newEI));
                }

            }
            if (updatedProps.contains("xAttributes")) {
                EntityInfo oldEI = (EntityInfo) JPCEntity.this.getXmlBean();
                // The attribute update works on a copy of the current bean, so oldEI still
                // describes the state before the change.
                EntityInfo newEI = new EntityInfo(oldEI);
                // An added or updated attribute needs both a name and a value. A deletion is
                // applied after it, so one execute can do both.
                if (newXAttrName != null && newXAttrValue != null) {
                    final List<PropInfo> props = PropInfo.addOrUpdateProperty(newEI.getXAttributes(), newXAttrName, newXAttrValue);
                    newEI = (EntityInfo) newEI.updateProps(props);
                }
                if (deletedXAttrName != null) {
                    final List<PropInfo> props = PropInfo.removeProperty(newEI.getXAttributes(), deletedXAttrName);
                    newEI = (EntityInfo) newEI.updateProps(props);
                }
                // An xAttributes update always adds an operation, even when neither branch changed
                // the copy.
                ops.add(OperationDefinitionFactory.updateEntity(JPCEntity.this.getSchema().getId(), oldEI, newEI));
            }
            // Nothing is sent to the schema when no tracked property changed.
            if (!ops.isEmpty()) {
                final DBSchemaImpl sch = JPCEntity.this.getSchemaImpl();
                sch.applyOperations(ops, env);
            }
        }
    }

    @Override
    public void createCartridgeIndex(DFFeedback feedback) {
        final TableSetInfo tsi = getTableSetInfo();
        final DBTableInfo ti = tsi.getTableInfos()[0];
        // Without a structure column no index is created and the method returns silently.
        List<DBColInfo> structCols = JPCTableSetInfo.getStructureColumns(ti);
        if (structCols.isEmpty()) {
            return;
        }
        final DBColInfo structCol = structCols.get(0);
        final String structureColumnName = structCol.getColumnName();
        final SchemaQualifiedName table = tsi.getTableNames()[0];
        // The index is built on the first structure column of the first table, with progress
        // reported through the given feedback.
        JPCNewEntityNT.createJPCIndex(getSchemaImpl(), table, structureColumnName, feedback);
    }
}
