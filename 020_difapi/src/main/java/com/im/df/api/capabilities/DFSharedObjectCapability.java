/*
 * Capability of an item that has an owning user and a sharing setting. The sharing is read through
 * a read-only environment, while the two flags answer visibility directly.
 */
package com.im.df.api.capabilities;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.sharing.DFSharing;
import com.im.df.api.ddl.DFCapability;

/**
 * An item owned by a user and shared with others.
 */
public interface DFSharedObjectCapability extends DFCapability {

    String getOwner();

    DFSharing getSharing(DFEnvironmentRO env);

    boolean isPrivateAndHidden();

    boolean isSharedForReading();
}
