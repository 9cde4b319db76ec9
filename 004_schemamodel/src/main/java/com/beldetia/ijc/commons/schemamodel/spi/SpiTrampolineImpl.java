/*
 * Lets outer-package code build backend contexts via the package-private constructor; Context's
 * static initializer registers it.
 */
package com.beldetia.ijc.commons.schemamodel.spi;

import com.beldetia.ijc.commons.schemamodel.SpiTrampoline;

final class SpiTrampolineImpl extends SpiTrampoline {

    @Override
    public IjsBackendServices.Context newBackendServicesContext(String uri, String usr, String pwd) {
        // A null uri fails the constructor's check.
        return new IjsBackendServices.Context(uri, usr, pwd);
    }

}
