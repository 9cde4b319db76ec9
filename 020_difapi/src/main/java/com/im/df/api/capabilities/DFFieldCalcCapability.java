/*
 * Capability for a computed field, holding its Calculable template; setCalcTemplate replaces it
 * under a DFEnvironmentRW.
 */
package com.im.df.api.capabilities;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.support.Calculable;

/**
 * The field's values are computed from other fields.
 */
public interface DFFieldCalcCapability extends DFCapability {

    Calculable getCalcTemplate();

    void setCalcTemplate(Calculable template, DFEnvironmentRW env);
}
