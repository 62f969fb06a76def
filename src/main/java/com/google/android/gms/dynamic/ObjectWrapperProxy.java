/*
 * Remote-side wrapper that hands its binder and the IObjectWrapper descriptor to its superclass;
 * Stub.asInterface creates it.
 */
package com.google.android.gms.dynamic;

import android.os.IBinder;

import com.google.android.gms.internal.cu;

public final class ObjectWrapperProxy extends cu implements IObjectWrapper {

    ObjectWrapperProxy( IBinder iBinder ) {
        super( iBinder, "com.google.android.gms.dynamic.IObjectWrapper" );
    }
}
