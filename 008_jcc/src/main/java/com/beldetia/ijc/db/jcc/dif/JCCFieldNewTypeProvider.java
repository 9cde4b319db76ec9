/*
 * Offers field-creation types only for JCCEntity containers. Such a container gets four
 * existing-column chemical terms types (integer, text, float and boolean columns) plus one
 * new-column type. Any other entity gets an empty list. The raw List casts let these elements be
 * added to the generically typed list.
 */
package com.beldetia.ijc.db.jcc.dif;

import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.beldetia.dif.db.api.field.DBFieldsContainer;
import com.beldetia.dif.db.spi.field.FieldNewTypeProvider;
import com.im.commons.db.ddl.GenericColumnType;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFNewType;

import java.util.ArrayList;
import java.util.List;

public class JCCFieldNewTypeProvider implements FieldNewTypeProvider {
    @Override
    public List<DFNewType<DFField>> getNewTypes(DBFieldsContainer container) {
        DBEntityAbstractImpl entity = container.getEntityImpl();

        List<DFNewType<DFField>> list = new ArrayList<>();

        // The check is on the container's entity implementation, not on the container itself.
        if(entity instanceof JCCEntity) {
            ((List) list).add(new JCCExistingCTFieldNT(container, "IJC_Default_Implementation_v1_DBChemicalTermsField#IJC_Default_Implementation_v1_DBIntegerImpl", new String[] {GenericColumnType.INTEGER.getId()}));
            ((List) list).add(new JCCExistingCTFieldNT(container, "IJC_Default_Implementation_v1_DBChemicalTermsField#IJC_Default_Implementation_v1_DBTextImpl", new String[] {GenericColumnType.TEXT.getId()}));
            ((List) list).add(new JCCExistingCTFieldNT(container, "IJC_Default_Implementation_v1_DBChemicalTermsField#IJC_Default_Implementation_v1_DBFloatField", new String[] {GenericColumnType.FLOAT.getId()}));
            ((List) list).add(new JCCExistingCTFieldNT(container, "IJC_Default_Implementation_v1_DBChemicalTermsField#IJC_Default_Implementation_v1_DBBooleanImpl", new String[] {GenericColumnType.BOOLEAN.getId()}));

            ((List) list).add(JCCNewCTFieldNT.create(container));
        }

        // Never null: a non-JCC entity receives an empty, modifiable list.
        return list;
    }
}
