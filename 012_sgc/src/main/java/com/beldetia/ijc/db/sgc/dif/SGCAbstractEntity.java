/*
 * Base class for database entities that hold molecule structures and answer the structure-search
 * capability questions with fixed values. These entities reject empty structures, report the
 * molecules table type and do not support non-hits. They offer five structure search operators.
 * Mandatory fields are the parent's plus the entity's structure field, and subclasses supply the
 * molecule type.
 */
package com.beldetia.ijc.db.sgc.dif;

import beldetia.jchem.db.TableType;

import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.google.common.collect.Lists;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.InfoCapability;
import com.im.df.api.capabilities.JChemCartridgeStandardCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.dml.DFOperator;
import com.im.df.api.dml.Operators;
import com.im.ijcs.api.ddl.dto.EntityInfo;

import java.util.List;

public abstract class SGCAbstractEntity extends DBEntityAbstractImpl implements JChemCartridgeStandardCapability, InfoCapability {

    protected SGCAbstractEntity(DBSchemaImpl schema, EntityInfo dto, TableSetInfo tableDesc, DFEnvironmentRW env) {
        super(schema, dto, tableDesc, env);
    }

    /**
     * Empty structures are never accepted in these entities.
     */
    public boolean isEmptyStructuresAllowed() {
        return false;
    }

    public abstract String getMoleculeType();

    public int getJchemTableType() {
        // Reported as the legacy numeric code of the molecules table type, not the enum itself.
        return TableType.MOLECULES.getLegacyCode();
    }

    public boolean supportsNonHits() {
        return false;
    }

    public List<DFOperator> supportedOperators() {
        // A new mutable list is built on each call, so a caller that edits its copy leaves other
        // callers unaffected.
        return Lists.newArrayList(Operators.STRUCTURE_SUBSTRUCTURE,
                Operators.STRUCTURE_SUPERSTRUCTURE,
                Operators.STRUCTURE_SIMILARITY,
                Operators.STRUCTURE_PERFECT,
                Operators.STRUCTURE_EXACT_FRAGMENT);
    }

    public String getCartridgeIndexName() {
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public boolean isMandatoryField(DFField field) {
        // Fields the parent already treats as mandatory stay mandatory.
        if (super.isMandatoryField(field)) {
            return true;
        }
        DFField structField = DFFields.findStructureField(this);
        // Fields are matched by id, not by object identity. When the entity has no structure
        // field, only the parent's rule applies.
        return structField != null && field.getId().equals(structField.getId());
    }

}
