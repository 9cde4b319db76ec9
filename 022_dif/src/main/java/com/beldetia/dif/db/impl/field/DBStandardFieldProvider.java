/*
 * Offers eight new field types on every entity container, whatever the database type. Each pairs a
 * display name, a kind suffix and a generic column type. Text and Text array share the TEXT column
 * type and differ only in kind. The list order is the order the types are offered in.
 */
package com.beldetia.dif.db.impl.field;

import com.beldetia.dif.db.api.field.DBFieldsContainer;
import com.beldetia.dif.db.spi.field.FieldNewTypeProvider;
import com.im.commons.db.ddl.GenericColumnType;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFNewType;

import java.util.Arrays;
import java.util.List;

import org.openide.util.lookup.ServiceProvider;

/**
 * New fields of one new column on every database entity, for each value type kept in one column
 * (offered before the cartridges' chemical terms fields).
 */
@ServiceProvider(service = FieldNewTypeProvider.class, position = 100)
public final class DBStandardFieldProvider implements FieldNewTypeProvider {

    @Override
    public List<DFNewType<DFField>> getNewTypes(DBFieldsContainer container) {
        // Each kind is appended to PromoteFieldBuilder.TYPE_PREFIX to form the field type string.
        // For example, Integer gets TYPE_PREFIX + "DBIntegerImpl".
        return Arrays.<DFNewType<DFField>>asList(
                new DBStandardNewFieldNT(container, "Integer", "DBIntegerImpl", GenericColumnType.INTEGER),
                new DBStandardNewFieldNT(container, "Decimal number", "DBFloatField", GenericColumnType.FLOAT),
                new DBStandardNewFieldNT(container, "Boolean", "DBBooleanImpl", GenericColumnType.BOOLEAN),
                new DBStandardNewFieldNT(container, "Text", "DBTextImpl", GenericColumnType.TEXT),
                new DBStandardNewFieldNT(container, "Text array", "DBTextArrayImpl", GenericColumnType.TEXT),
                new DBStandardNewFieldNT(container, "Date", "DBDateImpl", GenericColumnType.DATE),
                new DBStandardNewFieldNT(container, "Binary", "DBBinaryImpl", GenericColumnType.BINARY),
                new DBStandardNewFieldNT(container, "URL", "DBURLImpl", GenericColumnType.URL));
    }
}
