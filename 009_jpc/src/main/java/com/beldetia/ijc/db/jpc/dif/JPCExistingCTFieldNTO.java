/*
 * Options for adding a chemical-terms field on existing columns; whatever is passed in,
 * acceptsColumn returns false and supportsColumn returns 0.
 */
package com.beldetia.ijc.db.jpc.dif;

import com.beldetia.dif.db.api.field.DBFieldsContainer;
import com.beldetia.dif.db.api.field.newtype.DBExistingFieldNTO;
import com.im.commons.db.ddl.DBColInfo;

public class JPCExistingCTFieldNTO extends DBExistingFieldNTO  {
    
    public JPCExistingCTFieldNTO(DBFieldsContainer fieldsContainer, String defaultName, String type, String[] columnTypes) {
        super(fieldsContainer, defaultName, type, columnTypes);
        // init runs only after the superclass constructor has set the container, name, type and
        // column types.
        init();
    }

    @Override
    public boolean acceptsColumn(DBColInfo ci) {
        return false;
    }

    @Override
    public float supportsColumn(DBColInfo[] cols) {
        return 0f;
    }
    
}
