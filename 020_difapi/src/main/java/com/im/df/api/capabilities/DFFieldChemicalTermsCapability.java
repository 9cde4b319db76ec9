/*
 * Capability holding a field's formula text, read with getFormula and replaced with setFormula
 * under a DFEnvironmentRW.
 */
package com.im.df.api.capabilities;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFCapability;

/**
 * The field's values are computed by a chemical terms formula from the structure.
 */
public interface DFFieldChemicalTermsCapability extends DFCapability {

    String getFormula();

    void setFormula(String formula, DFEnvironmentRW env);
}
