/*
 * Offers the field types that can be added to a JPC entity. There are four chemical-terms field
 * types that reuse an existing column, one each for integer, text, float and boolean column types.
 * There is also one type that creates a new chemical-terms field. Any other kind of entity gets an
 * empty list.
 */
package com.beldetia.ijc.db.jpc.dif;

import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.beldetia.dif.db.api.field.DBFieldsContainer;
import com.beldetia.dif.db.spi.field.FieldNewTypeProvider;
import com.im.commons.db.ddl.GenericColumnType;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFNewType;

import java.util.ArrayList;
import java.util.List;

/**
 * IJC's field new type provider.
 */
public class JPCFieldNewTypeProvider implements FieldNewTypeProvider {

    @Override
    @SuppressWarnings("unchecked")
    public List<DFNewType<DFField>> getNewTypes(DBFieldsContainer container) {

        final DBEntityAbstractImpl entity = container.getEntityImpl();

        final List<DFNewType<DFField>> list = new ArrayList<>();
        // Each raw-List add avoids generic type checks for the new-type objects. This is why the
        // method suppresses unchecked warnings.
        if (entity instanceof JPCEntity) {
            ((List) list).add(new JPCExistingCTFieldNT(container,
                    "IJC_Default_Implementation_v1_DBChemicalTermsField#IJC_Default_Implementation_v1_DBIntegerImpl",
                    new String[] { GenericColumnType.INTEGER.getId() }));
            ((List) list).add(new JPCExistingCTFieldNT(container,
                    "IJC_Default_Implementation_v1_DBChemicalTermsField#IJC_Default_Implementation_v1_DBTextImpl",
                    new String[] { GenericColumnType.TEXT.getId() }));
            ((List) list).add(new JPCExistingCTFieldNT(container,
                    "IJC_Default_Implementation_v1_DBChemicalTermsField#IJC_Default_Implementation_v1_DBFloatField",
                    new String[] { GenericColumnType.FLOAT.getId() }));
            ((List) list).add(new JPCExistingCTFieldNT(container,
                    "IJC_Default_Implementation_v1_DBChemicalTermsField#IJC_Default_Implementation_v1_DBBooleanImpl",
                    new String[] { GenericColumnType.BOOLEAN.getId() }));
            ((List) list).add(JPCNewCTFieldNT.create(container));
        }

        return list;
    }
}
