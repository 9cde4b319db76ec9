/*
 * Adapts a mock entity for tests of the cartridge DAOs. It keeps the JChem capability behaviour of
 * its superclass, names a fixed unqualified property table, and answers table metadata through a
 * database capability over the same entity.
 */
package com.im.df.impl.db.dao;

import com.beldetia.ijc.mdif.MDBEntityCapability;
import com.beldetia.ijc.mdif.MEntity;
import com.beldetia.ijc.mdif.MJChemEntityCapability;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.df.api.capabilities.JChemCartridgeJChemBaseCapability;

/**
 * Structure-table capabilities of a mock entity over a real table, for the Oracle cartridge's DAOs.
 */
final class TJChem extends MJChemEntityCapability implements JChemCartridgeJChemBaseCapability {

    private final MEntity entity;

    TJChem(MEntity entity) {
        super(entity);
        this.entity = entity;
    }

    @Override
    public SchemaQualifiedName getJChemPropertyTable() {
        return new SchemaQualifiedName(null, "jchemproperties");
    }

    @Override
    public DBTableInfo[] getTableInfos() {
        // A fresh capability is built on each call, and nothing is cached.
        return new MDBEntityCapability(entity).getTableInfos();
    }
}
