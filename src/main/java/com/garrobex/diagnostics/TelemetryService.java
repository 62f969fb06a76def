/*
 * Declares a one-call Binder interface that submits a telemetry event as a Bundle and returns a
 * long from the service. TelemetryServiceStub.asInterface returns a local implementation or wraps
 * the binder in TelemetryServiceProxy. The proxy's submitEvent parcels the token and the Bundle,
 * then reads back the long. The stub's onTransact decodes the same layout and calls the subclass's
 * submitEvent, so both sides must agree on DESCRIPTOR, the code and the field order.
 */
package com.garrobex.diagnostics;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface TelemetryService extends IInterface {
    /**
     *	Submits a telemetry event.
     *	@param data the event data
     *	@return the id returned by the service
     */
    abstract long submitEvent(final android.os.Bundle data)	throws android.os.RemoteException;

    /**
     * Serving side: a subclass supplies submitEvent, and this class decodes the incoming parcel
     * into that call.
     */
    static abstract class TelemetryServiceStub extends Binder implements TelemetryService {

        private static class TelemetryServiceProxy implements TelemetryService {

            private IBinder mRemote;

            TelemetryServiceProxy(IBinder remote) { mRemote = remote; }

            @Override
            public IBinder asBinder() { return mRemote; }

            @Override
            public long submitEvent(Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                long result;

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Null is allowed: a flag of 1 precedes a written Bundle, and a lone 0 stands
                    // for null, which the stub turns back into a null argument.
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    }else{
                        data.writeInt(0);
                    }

                    mRemote.transact(TelemetryServiceStub.TRANSACTION_SUBMIT_EVENT, data, reply, 0);
                    reply.readException();
                    result = reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
        }

        /**
         * A null binder yields null; otherwise the local object registered under DESCRIPTOR is
         * returned, or a new proxy if there is none.
         */
        public static TelemetryService asInterface(IBinder binder) {

            if (binder == null) {
                return null;
            }

            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            if (iface != null && iface instanceof TelemetryService) {
                return (TelemetryService) iface;
            }

            return new TelemetryServiceProxy(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_SUBMIT_EVENT: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle bundle;

                    // Reads the presence flag before unparcelling, so submitEvent can receive
                    // null.
                    if ((0 != data.readInt())) {
                        bundle = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        bundle = null;
                    }
                    long result = submitEvent(bundle);
                    // The header must come before the long, because the proxy's readException
                    // consumes it first.
                    reply.writeNoException();
                    reply.writeLong(result);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

    }

    static final java.lang.String DESCRIPTOR = "com.garrobex.ddt.ITelemetryService";
    /**
     * Equal to FIRST_CALL_TRANSACTION, which is 1, and the only call code this interface defines.
     */
    static final int TRANSACTION_SUBMIT_EVENT = IBinder.FIRST_CALL_TRANSACTION;
}
