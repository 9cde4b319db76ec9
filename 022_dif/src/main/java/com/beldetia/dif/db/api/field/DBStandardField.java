/*
 * Builds a standard field from a stored FieldInfo. A private constructor sets the id, name and
 * description; create then passes the column names, implementation type, table index and extra
 * attributes to init, and copies the required flag.
 */
package com.beldetia.dif.db.api.field;

import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.ijcs.api.ddl.dto.FieldInfo;

import java.util.List;

/**
 * A field whose values are stored as they are in its columns (id, structure, text, numbers).
 */
public final class DBStandardField extends DBFieldAbstractImpl {

    private DBStandardField(String id, String name, String description) {
        super(id, name, description);
    }

    public static DBStandardField create(DFEntity parent, FieldInfo dto) {
        DBStandardField field = new DBStandardField(dto.getId(), dto.getName(), dto.getDescription());
        List<String> cols = dto.getDBColumnNames();
        field.init(parent, dto.getImplType(), cols.toArray(new String[0]), dto.getTableIndex(), dto.getXAttributes());
        if (dto.getRequired() != null) {
            // The enum is matched by constant name, so valueOf throws IllegalArgumentException if
            // DFField.Required has no constant with that name. A null required leaves the data
            // type as init set it.
            field.getDataType().setRequired(DFField.Required.valueOf(dto.getRequired().name()));
        }
        return field;
    }
}
