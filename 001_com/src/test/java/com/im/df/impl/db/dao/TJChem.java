package com.im.df.impl.db.dao;

import com.beldetia.ijc.mdif.MDBEntityCapability;
import com.beldetia.ijc.mdif.MEntity;
import com.beldetia.ijc.mdif.MJChemEntityCapability;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.AlreadyLockedException;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.DFLockable;
import com.im.df.api.capabilities.JChemBaseEntityCapability;
import com.im.df.api.capabilities.JChemCartridgeJChemBaseCapability;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Structure-table capabilities of a mock entity over a real table, and a lockable that tells of
 * its unlocking.
 */
class TJChem extends MJChemEntityCapability {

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
        return new MDBEntityCapability(entity).getTableInfos();
    }

    static final class Base extends TJChem implements JChemBaseEntityCapability {

        Base(MEntity entity) {
            super(entity);
        }
    }

    static final class Cartridge extends TJChem implements JChemCartridgeJChemBaseCapability {

        Cartridge(MEntity entity) {
            super(entity);
        }
    }

    static final class Lockable implements DFLockable {

        private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
        private boolean locked;

        @Override
        public DFLock obtainLock(String reason) throws AlreadyLockedException {
            locked = true;
            return new DFLock() {
                public boolean isValid() {
                    return locked;
                }

                public void release() {
                    locked = false;
                    pcs.firePropertyChange("locked", true, false);
                }

                public String getReason() {
                    return reason;
                }
            };
        }

        public boolean isLocked() {
            return locked;
        }

        public boolean isLockedForever() {
            return false;
        }

        public void addPropertyChangeListener(PropertyChangeListener pcl) {
            pcs.addPropertyChangeListener(pcl);
        }

        public void removePropertyChangeListener(PropertyChangeListener pcl) {
            pcs.removePropertyChangeListener(pcl);
        }
    }
}
