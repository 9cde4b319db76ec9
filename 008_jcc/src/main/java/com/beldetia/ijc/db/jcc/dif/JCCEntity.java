/*
 * Represents a table set served by the Oracle JChem Cartridge. Its molecule type comes from the
 * MOLECULE_TYPE extra attribute, or "sample" when that attribute is absent. The molecule type
 * drives the standardizer lookup, the index created by createCartridgeIndex and the SQL built by
 * the dissimilarity calculator. Search options get defaults here for each search type. Renames and
 * attribute changes go through JCCUpdater, which turns them into entity-update operations applied
 * by the schema. Renaming the underlying table is refused.
 */
package com.beldetia.ijc.db.jcc.dif;

import beldetia.sss.search.JChemSearchOptions;

import com.beldetia.dif.db.api.item.DBItemAbstractImpl;
import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.beldetia.dif.jchem.query.api.StructureSearchOptions;
import com.beldetia.ijc.db.sgc.dif.SGCAbstractEntity;
import com.beldetia.ijc.db.sgc.dif.SGCUtils;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.im.commons.db.ddl.DBIndexInfo;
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
import java.util.Locale;

import org.openide.util.NbBundle;

/**
 * Entity for Oracle + JChem Cartridge.
 */
public class JCCEntity extends SGCAbstractEntity {

    /*
     *
     * ---- Attributes ------------------------------------------------------
     *
     */
    public static final String ENTITY_TYPE = "jcc_entity_type";
    
    /**
     * Name of the extra attribute that holds the molecule type.
     */
    public static final String PROP_MOLECULE_TYPE = "MOLECULE_TYPE";
    
    /**
     * If XML does not contain {@value #PROP_MOLECULE_TYPE} even though it
     * should, then this value is used as a default.
     */
    static final String DEFAULT_MOLECULE_TYPE = "sample";
    
    /**
     * Set once in the constructor; it may hold null if the matching attribute has a null value.
     */
    private String moleculeType;
    
    /**
     * Filled into similarity options that arrive without a metric; see
     * newJChemSearchOptionsFromOld.
     */
    public static final String SIMILARITY_DEFAULT_METRIC = "TANIMOTO";
    public static final float SIMILARITY_DEFAULT_THRESHOLD = 0.5f;

    /*
     *
     * ---- Construction ----------------------------------------------------
     *
     */
    /**
     *
     * Retrieves an instance of JCCEntity.
     *
     * @param schema the schema under which the new entity will stake its claim
     * @param dto the data transfer object specifying the entity attributes
     * @param tableDesc the table set description of the entity
     *
     * @return a new instance of JCCEntity
     */
    public static JCCEntity createInstance(DBSchemaImpl schema, EntityInfo dto, TableSetInfo tableDesc, DFEnvironmentRW env) {
        return new JCCEntity(schema, dto, tableDesc, env);
    }

    /**
     * The base constructor runs first, and the molecule type is read afterwards from the same
     * DTO's extra attributes.
     */
    private JCCEntity(DBSchemaImpl schema, EntityInfo dto, TableSetInfo tableDesc, DFEnvironmentRW env) {
        super(schema, dto, tableDesc, env);
        setMoleculeType(dto.getXAttributes());
    }
    
    /**
     * The first attribute whose name matches wins, even if its value is null; only a null list or
     * no match gives the "sample" default.
     */
    private void setMoleculeType(List<PropInfo> attrs) {
        if (attrs != null) {
            for (PropInfo attr : attrs) {
                if (PROP_MOLECULE_TYPE.equals(attr.getName())) {
                    this.moleculeType = attr.getValue();
                    return;
                }
            }
        }
        // set defaults
        moleculeType = DEFAULT_MOLECULE_TYPE;
    }

    @Override
    protected String getTableManagerTableType() {
        return "JCCTableSetInfo";
    }
    
    @Override
    protected DBItemAbstractImpl.AbstractUpdater createUpdater() {
        return new JCCUpdater();
    }

    
    /*
     *
     * ---- DFAbstractEntity stuff ------------------------------------------
     *
     */
    @Override
    public String getType() {
        return ENTITY_TYPE;
    }

    @Override
    public String getStandardizerConfig() {
        // Takes the database schema of the first table in the set and reads the definition of this
        // entity's molecule type there, then converts that definition into a standardizer
        // configuration.
        SchemaQualifiedName tn = getTableSetInfo().getTableNames()[0];
        String dbschema = tn.getSchema();
        
        List<String> definition = JCCUtils.readMoleculeType(getSchemaImpl().getDatabasePlatform(), dbschema, getMoleculeType());
        return SGCUtils.readStandardizer(definition);
    }

    @Override
    public boolean supportsOptions(DFOperator operator) {
        // Reports option support for the four structure search operators only: substructure,
        // superstructure, exact fragment and similarity.
        return operator == Operators.STRUCTURE_SUBSTRUCTURE
                || operator == Operators.STRUCTURE_SUPERSTRUCTURE
                || operator == Operators.STRUCTURE_EXACT_FRAGMENT
                || operator == Operators.STRUCTURE_SIMILARITY;
    }

    /**
     * @return the name of the molecule type as it appears in JCC
     */
    public String getMoleculeType() {
        return moleculeType;
    }
    
    /**
     * Returns molecule types for the given table.
     *
     * @param ti table to be checked
     * @param structColName name of the structure column
     * @return the molecule types of the domain indexes on the structure column,
     * or the default molecule type if there are none
     */
    public static List<String> getMoleculeTypes(DBTableInfo ti, String structColName) {
        // For each index column that matches the structure column, ignoring case, the index must
        // be of type DOMAIN and have a type name ending in this suffix. The suffix is then removed
        // and the rest lowercased. No duplicates are removed, so two qualifying indexes of one
        // type add it twice.
        final String suffix = "_IDXTYPE";
        
        List<DBIndexInfo> indexes = ti.getIndexInfo();
        List<String> types = Lists.newArrayList();

        for (DBIndexInfo index : indexes) {
            for (DBIndexInfo.Column column : index.getColumns()) {
                if (column == null || !structColName.equalsIgnoreCase(column.getColumnName())) {
                    continue;
                }
                
                String idxType = index.getIndexTypeName();
                
                if (!"DOMAIN".equals(index.getIndexType())) {
                    continue;
                }
                
                if (!idxType.endsWith(suffix)) {
                    continue;
                }
                
                // For example, SAMPLE_IDXTYPE becomes "sample".
                String molType = idxType.substring(0, idxType.length() - suffix.length()).toLowerCase(Locale.US);
                types.add(molType);
            }
        }

        // The result is never empty: with no qualifying index it holds only "sample".
        if (types.isEmpty()) {
            types.add(DEFAULT_MOLECULE_TYPE);
        }

        return types;
    }

    @Override
    public JChemSearchOptions newJChemSearchOptionsFromOld(JChemSearchOptions oldOptions, DFOperator op) {
        
        // Builds fresh options for the operator's search type and copies the old options into them
        // when there are any. The switch then fills gaps by type.
        int type = ChemUtils.genSearchType(op);

        StructureSearchOptions newOpts = new StructureSearchOptions(type);
        if (oldOptions != null) {
            oldOptions.clonecopyOptions(newOpts);
        }

        switch (type) {
            
            // Sets the metric and threshold together, only when no metric came over from the old
            // options, so a copied metric keeps its own threshold.
            case 3:
                if (newOpts.getDissimilarityMetric() == null) {
                    newOpts.setDissimilarityMetric(SIMILARITY_DEFAULT_METRIC);
                    newOpts.setDissimilarityThreshold(SIMILARITY_DEFAULT_THRESHOLD);
                }
                break;
                
            case 2:
            case 6:
            case 7:
                // The stereo matching mode is set to 0 only when there were no old options to copy
                // from.
                if (oldOptions == null) {
                    newOpts.setDoubleBondStereoMatchingMode(0);
                }
                break;

            default:
                // do nothing
                break;
        }

        return newOpts;
    }

    @Override
    public void setTableName(String tableName, DFEnvironmentRW env) {
        // Always throws; table renames are refused for this entity type.
        throw new UnsupportedOperationException(NbBundle.getMessage(JCCEntity.class, "EXC_renameJCCEntityNotPerm"));
    }

    @Override
    public String getTooltip() {
        String tableType = NbBundle.getMessage(JCCEntity.class, "JCCEntityType");
        // The message is built from the entity name, a localized type label and the table name.
        return NbBundle.getMessage(JCCEntity.class, "JCCEntityTooltip", getName(), tableType, getTableName());
    }

    /*
     * ---- Inner classes ---------------------------------------------------
     */
    private final class JCCUpdater extends DBItemAbstractImpl.AbstractUpdater {

        /**
         * Collects pending changes recorded by the base updater and turns them into one update
         * operation per changed aspect.
         */
        private JCCUpdater() {
            super(JCCEntity.this);
        }

        @Override
        public void execute(DFEnvironmentRW env) {
            // A lock must be supplied by the caller; without one the update fails before any
            // operation is built.
            if (env.getLock() == null) {
                throw new IllegalStateException("No lock provided.");
            }
            List<OperationDefinition> ops = new ArrayList<>();

            if (updatedProps.contains("name")) {
                String oldName = JCCEntity.this.getName();
                // A name set to its current value produces no operation.
                if (!Objects.equal(oldName, newName)) {
                    EntityInfo oldEI = (EntityInfo) JCCEntity.this.getXmlBean();
                    EntityInfo newEI = oldEI;
                    newEI = (EntityInfo) newEI.updateName(newName);
                    ops.add(OperationDefinitionFactory.updateEntity(JCCEntity.this.getSchema().getId(), oldEI, newEI));
                }
            }
            // An added or updated attribute is applied before a deleted one, so when both have the
            // same name the attribute ends up removed. Both steps work on a copy of the current
            // bean.
            if (updatedProps.contains("xAttributes")) {
                EntityInfo oldEI = (EntityInfo) JCCEntity.this.getXmlBean();
                EntityInfo newEI = new EntityInfo(oldEI);
                if (newXAttrName != null && newXAttrValue != null) {
                    List<PropInfo> props = PropInfo.addOrUpdateProperty(newEI.getXAttributes(), newXAttrName, newXAttrValue);
                    newEI = (EntityInfo) newEI.updateProps(props);
                }
                if (deletedXAttrName != null) {
                    List<PropInfo> props = PropInfo.removeProperty(newEI.getXAttributes(), deletedXAttrName);
                    newEI = (EntityInfo) newEI.updateProps(props);
                }
                ops.add(OperationDefinitionFactory.updateEntity(JCCEntity.this.getSchema().getId(), oldEI, newEI));
            }

            // Operations are applied in one call, and only if there is at least one.
            if (!ops.isEmpty()) {
                JCCEntity.this.getSchemaImpl().applyOperations(ops, env);
            }
        }
    }

    /*
     * ---- Cartridge stuff ------------------------------------------------
     */
    public void createCartridgeIndex(DFFeedback feedback) {
        // Uses the first table of the set and the first column of the structure field, and creates
        // the index with this entity's molecule type; an entity without a structure field gets no
        // index.
        DFField structField = DFFields.findStructureField(this);
        if (structField == null) {
            // No structure field nothing to do
            return;
        }

        TableSetInfo tsi = getTableSetInfo();
        SchemaQualifiedName table = tsi.getTableNames()[0];

        String structColumn = DifDaoUtils.columnNamesForField(structField)[0];

        JCCNewEntityNT.createJCCIndex(getSchemaImpl(), table, structColumn, moleculeType, feedback);
    }
}
