/*
 * A marker with no methods; it only extends EventListener.
 */
package com.im.df.api.support;

import java.util.EventListener;

public interface DFRelationDataListener extends EventListener {
}
