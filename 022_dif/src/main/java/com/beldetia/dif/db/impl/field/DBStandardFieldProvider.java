package com.beldetia.dif.db.impl.field;

import com.beldetia.dif.db.api.field.DBFieldsContainer;
import com.beldetia.dif.db.spi.field.FieldNewTypeProvider;
import com.im.commons.db.ddl.GenericColumnType;
import com.im.df.api.capabilities.DFFieldBinaryCapability;
import com.im.df.api.capabilities.DFFieldBooleanCapability;
import com.im.df.api.capabilities.DFFieldDateCapability;
import com.im.df.api.capabilities.DFFieldFloatCapability;
import com.im.df.api.capabilities.DFFieldIntegerCapability;
import com.im.df.api.capabilities.DFFieldTextArrayCapability;
import com.im.df.api.capabilities.DFFieldTextCapability;
import com.im.df.api.capabilities.DFFieldURLCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFNewType;

import java.util.Arrays;
import java.util.Date;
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
        return Arrays.<DFNewType<DFField>>asList(
                new DBStandardNewFieldNT(container, "Integer", "DBIntegerImpl", DFFieldIntegerCapability.class, GenericColumnType.INTEGER, Integer.class),
                new DBStandardNewFieldNT(container, "Decimal number", "DBFloatField", DFFieldFloatCapability.class, GenericColumnType.FLOAT, Double.class),
                new DBStandardNewFieldNT(container, "Boolean", "DBBooleanImpl", DFFieldBooleanCapability.class, GenericColumnType.BOOLEAN, Boolean.class),
                new DBStandardNewFieldNT(container, "Text", "DBTextImpl", DFFieldTextCapability.class, GenericColumnType.TEXT, String.class),
                new DBStandardNewFieldNT(container, "Text array", "DBTextArrayImpl", DFFieldTextArrayCapability.class, GenericColumnType.TEXT, String.class),
                new DBStandardNewFieldNT(container, "Date", "DBDateImpl", DFFieldDateCapability.class, GenericColumnType.DATE, Date.class),
                new DBStandardNewFieldNT(container, "Binary", "DBBinaryImpl", DFFieldBinaryCapability.class, GenericColumnType.BINARY, byte[].class),
                new DBStandardNewFieldNT(container, "URL", "DBURLImpl", DFFieldURLCapability.class, GenericColumnType.URL, String.class));
    }
}
