/*
 * Nests the option interfaces in one chain. SingleDFItem adds a name to DFNewTypeOptions, NewField
 * adds value rules, NewDBField adds database columns, and NewCTField and NewDynamicURLField
 * specialise it further. Entities, data trees, views and relationships extend SingleDFItem
 * directly. DBColumnInfo describes one column and is options of its own, with its own validity and
 * listeners.
 */
package com.im.df.api.support;

import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.GenericColumnType;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.dml.DFInsertOptions;
import java.util.List;

/**
 * The option interfaces that the standard new types offer.
 */
public interface DFNewTypeWellKnownOptions {

    /**
     * Options creating one named item.
     */
    interface SingleDFItem extends DFNewTypeOptions {

        String getNewDFItemName();

        void setNewDFItemName(String name);

        /**
         * Sets the name made valid and unique first.
         */
        void setNewDFItemNameSafe(String name);
    }

    /**
     * Settings shared by every new field: default value, required mode, insert options, and the
     * convertor that turns input into the field's value class.
     */
    interface NewField extends SingleDFItem {

        DefaultValue getDefaultValue();

        void setDefaultValue(DefaultValue defaultValue);

        /**
         * The name must stay as spelt, since implementations and callers bind to it.
         */
        @Deprecated
        boolean isDisctinctValues();

        @Deprecated
        void setDisctinctValues(boolean distinctValues);

        DFField.Required getRequired();

        void setRequired(DFField.Required required);

        DFDataConvertor getConvertor();

        DFInsertOptions createInsertOptions();
    }

    interface NewDBField extends NewField {

        void setColumnBaseName(String name);

        /**
         * Returned as an array of column options, each with its own validity through
         * DFNewTypeOptions.
         */
        DBColumnInfo[] getColumns();
    }

    /**
     * Adds a formula and a generic column type, with a list of supported types. The formula and
     * the type each have a plain setter and a Sync setter.
     */
    interface NewCTField extends NewDBField {

        String getFormula();

        void setFormula(String formula);

        void setFormulaSync(String formula);

        List<GenericColumnType> getSupportedGenericTypes();

        GenericColumnType getGenericType();

        void setGenericType(GenericColumnType type);

        void setGenericTypeSync(GenericColumnType type);
    }

    interface NewDynamicURLField extends NewDBField {

        /**
         * The CalcTemplate fills its pattern's {0}, {1}... with the values of its fields, in
         * order.
         */
        CalcTemplate getCalcTemplate();

        void setCalcTemplate(CalcTemplate calcTemplate);

        String getMimeType();

        void setMimeType(String mimeType);
    }

    /**
     * Entities are named like other items and also get a schema-qualified table name.
     */
    interface NewStandardDBEntity extends SingleDFItem {

        SchemaQualifiedName getTableName();

        void setTableName(SchemaQualifiedName tableName);
    }

    /**
     * Extends the table settings with counts, a table type, duplicate and structure flags, a
     * property table and a standardizer configuration, all as plain getter and setter pairs.
     */
    interface NewJChemBaseEntity extends NewStandardDBEntity {

        int getNumberOfInts();

        void setNumberOfInts(int numberOfInts);

        int getNumberOfOnes();

        void setNumberOfOnes(int numberOfOnes);

        int getNumberOfEdges();

        void setNumberOfEdges(int numberOfEdges);

        int getJchemTableType();

        void setJchemTableType(int jchemTableType);

        int[] getValidJchemTableTypes();

        void setValidJchemTableTypes(int[] validJchemTableTypes);

        boolean isAbsoluteStereo();

        void setAbsoluteStereo(boolean absoluteStereo);

        boolean isDuplicateFiltering();

        void setDuplicateFiltering(boolean duplicateFiltering);

        boolean isTautomerDuplicateChecking();

        void setTautomerDuplicateChecking(boolean tautomerDuplicateChecking);

        boolean isEmptyStructuresAllowed();

        void setEmptyStructuresAllowed(boolean emptyStructuresAllowed);

        SchemaQualifiedName getJChemPropertyTable();

        void setJChemPropertyTable(SchemaQualifiedName jChemPropertyTable);

        String getStandardizerConfig();

        void setStandardizerConfig(String standardizerConfig);
    }

    interface NewDataTree extends SingleDFItem {

        DFEntity getRootEntity();

        void setRootEntity(DFEntity rootEntity);
    }

    /**
     * Adds nothing beyond the name from SingleDFItem.
     */
    interface NewView extends SingleDFItem {
    }

    /**
     * Links a source field and a destination field with a relationship type. Constraint creation
     * can be set but not read back.
     */
    interface NewRelationship extends SingleDFItem {

        DFField getSrcField();

        void setSrcField(DFField srcField);

        DFField getDstField();

        void setDstField(DFField dstField);

        DFRelationship.Type getRelType();

        void setRelType(DFRelationship.Type type);

        void setCreateConstraints(boolean createConstraints);
    }

    /**
     * One database column of a new field.
     */
    interface DBColumnInfo extends DFNewTypeOptions {

        String getColumnName();

        void setColumnName(String columnName);

        DBDatabaseInfo.NativeType getNativeTypeDefinition();

        void setNativeTypeDefinition(DBDatabaseInfo.NativeType nativeTypeDef);

        DBDatabaseInfo.NativeType[] getAllNativeTypeDefinitions();

        /**
         * Builds a native type from a JDBC type code, a column type name, a length and a scale.
         */
        DBDatabaseInfo.NativeType createNativeTypeDefinition(int jdbcType, String columnType, int length, int scale);
    }
}
