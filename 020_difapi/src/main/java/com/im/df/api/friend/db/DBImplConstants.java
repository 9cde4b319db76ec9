package com.im.df.api.friend.db;

import com.im.df.api.capabilities.DFFieldCalcCapability;
import java.util.Arrays;

/**
 * Implementation types of views and fields of the database implementation.
 */
public final class DBImplConstants {

    private static final String PREFIX = "IJC_Default_Implementation_v1_";
    private static final String GRID_VIEW = PREFIX + "GridView";

    private DBImplConstants() {
    }

    /**
     * Whether fields of the type compute their values from a template over other fields.
     */
    public static boolean isCalculatedField(String implType) {
        Class[] capabilities = implType == null ? null : DBImplPrivateConstants.getFieldTypeSpecificCapabilityClasses(implType);
        return capabilities != null && Arrays.asList(capabilities).contains(DFFieldCalcCapability.class);
    }

    public static boolean isGridView(String implType) {
        return GRID_VIEW.equals(implType);
    }
}
