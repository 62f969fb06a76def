/*
 * Binder interface named by the descriptor com.google.android.gms.dynamic.IObjectWrapper. Stub
 * registers itself under that descriptor. asInterface returns the local object when the binder
 * lives in this process, and a proxy otherwise.
 */
package com.google.android.gms.dynamic;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.internal.cv;

public interface IObjectWrapper extends IInterface {
    public static class Stub extends cv implements IObjectWrapper {

        public Stub() {
            attachInterface( this, "com.google.android.gms.dynamic.IObjectWrapper" );
        }

        public static IObjectWrapper asInterface( IBinder iBinder ) {
            // A null binder gives a null interface.
            if ( iBinder == null )
                return null;

            IInterface queryLocalInterface = iBinder
                    .queryLocalInterface( "com.google.android.gms.dynamic.IObjectWrapper" );
            return ( queryLocalInterface instanceof IObjectWrapper ) ? (IObjectWrapper)queryLocalInterface
                    : new ObjectWrapperProxy( iBinder );
        }

    }
}
