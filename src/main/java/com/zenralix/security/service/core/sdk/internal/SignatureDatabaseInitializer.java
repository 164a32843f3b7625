/*
 * Receives the signature database and returns the one to use, so an implementation can replace or
 * extend it.
 */
package com.zenralix.security.service.core.sdk.internal;

import android.content.Context;

import com.zenralix.security.service.core.controller.HIPSPersistProto;

public interface SignatureDatabaseInitializer {

    public HIPSPersistProto.SignatureDatabase OnSignatureDatabaseInitialize(Context context,
            HIPSPersistProto.SignatureDatabase sdb);
}
