/*
 * Holds a view's configuration as text, which is changed through a writable environment.
 */
package com.im.df.api.ddl;

import com.im.commons.progress.DFEnvironmentRW;

/**
 * The stored configuration of a view.
 */
public interface DFViewContent {

    String getConfiguration();

    void setConfiguration(String configuration, DFEnvironmentRW env);
}
