package com.android.settings.dualapps;

import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder contract for the package list. Each method maps to one transaction code, and the proxy's
 * write order must match the stub's read order exactly. If they differ, the service side reads
 * shifted fields.
 */
public interface ParallelService extends IInterface
{

    /**
     * Stub class extended by ParallelService implementers.
     * Dispatches incoming transactions to the interface methods.
     */
    static abstract class ParallelServiceStub extends Binder implements ParallelService
    {

        /**
         * Utility method to retrieve a ParallelService implementation.
         * @param binder IBinder token of the service.
         * @return ParallelService instance, or null if binder is null.
         */
        public static ParallelService asInterface(final IBinder binder) {
          // A null binder yields null rather than a proxy, so callers must check the result.
          if (binder == null) {
            return null;
          }

          // When the binder lives in this process, queryLocalInterface returns the stub itself and
          // calls run directly without parcelling. The instanceof check rejects an object
          // registered under this descriptor that implements something else.
          final IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
          if (iface != null && iface instanceof ParallelService) {
            return (ParallelService) iface;
          }

          // Otherwise every call goes through transact on the remote binder.
          return new ParallelServiceProxy(binder);
        }

        /**
         * Proxy that forwards calls to a remote ParallelService.
         */
        private static class ParallelServiceProxy implements ParallelService
        {
          private IBinder mRemote;

          /**
           * Constructor.
           * @param remote IBinder token of the remote service.
           */
          ParallelServiceProxy(final IBinder remote) {
            mRemote = remote;
          }

          /**
           * @see IInterface#asBinder()
           */
          public IBinder asBinder() {
            return mRemote;
          }

          /**
           * @see ParallelService#getPackageNames()
           */
          @Override
          public List<String> getPackageNames() throws RemoteException {
            // Parcels come from a pool. Both are returned in finally, even when transact or
            // readException throws.
            final Parcel requestParcel = Parcel.obtain();
            final Parcel replyParcel = Parcel.obtain();
            try {
              // The stub's enforceInterface checks this token first and rejects the call if the
              // descriptor differs.
              requestParcel.writeInterfaceToken(DESCRIPTOR);
              mRemote.transact(TRANSACTION_GET_NAMES, requestParcel, replyParcel, 0);

              // Rethrows an exception the service reported instead of reading a payload that was
              // never written.
              replyParcel.readException();

              // Yields null when the service wrote a null list.
              return replyParcel.createStringArrayList();
            } finally {
              replyParcel.recycle();
              requestParcel.recycle();
            }
          }

          /**
           * @see ParallelService#addPackage(String)
           */
          @Override
          public void addPackage(final String packageName) throws RemoteException {
            final Parcel requestParcel = Parcel.obtain();
            final Parcel replyParcel = Parcel.obtain();
            try {
              requestParcel.writeInterfaceToken(DESCRIPTOR);
              // The stub reads exactly one string after the token, so nothing may be written
              // before or after it without changing both sides.
              requestParcel.writeString(packageName);
              mRemote.transact(TRANSACTION_ADD_PACKAGE, requestParcel, replyParcel, 0);

              replyParcel.readException();
            } finally {
              replyParcel.recycle();
              requestParcel.recycle();
            }
          }

          /**
           * @see ParallelService#setPackageEnabled(String, boolean)
           */
          @Override
          public void setPackageEnabled(final String packageName, final boolean enabled) throws RemoteException {
            final Parcel requestParcel = Parcel.obtain();
            final Parcel replyParcel = Parcel.obtain();
            try {
              requestParcel.writeInterfaceToken(DESCRIPTOR);
              requestParcel.writeString(packageName);
              // Booleans travel as int 1 or 0. The stub treats any non-zero value as true.
              requestParcel.writeInt(enabled ? 1 : 0);
              mRemote.transact(TRANSACTION_SET_PKG_ENABLED, requestParcel, replyParcel, 0);

              replyParcel.readException();
            } finally {
              replyParcel.recycle();
              requestParcel.recycle();
            }
          }

          @Override
          public List<PackageInfo> getPackageInfos() throws RemoteException {
              final Parcel requestParcel = Parcel.obtain();
              final Parcel replyParcel = Parcel.obtain();
                  try {
                      requestParcel.writeInterfaceToken(DESCRIPTOR);
                      mRemote.transact(TRANSACTION_GET_PACKAGE_INFOS, requestParcel, replyParcel, 0);
                      replyParcel.readException();
                      // Must pair with writeTypedList in the stub, since both sides use the layout
                      // of PackageInfo.CREATOR.
                      return replyParcel.createTypedArrayList(PackageInfo.CREATOR);
                  } finally {
                      replyParcel.recycle();
                      requestParcel.recycle();
                  }
              }
        }

        /**
         * @see Binder#onTransact(int, Parcel, Parcel, int)
         */
        @Override
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags)
            throws RemoteException {
          // Codes are part of the wire contract and are not numbered in method order. GET_NAMES is
          // FIRST_CALL_TRANSACTION + 0 = 1, GET_PACKAGE_INFOS is + 1 = 2, ADD_PACKAGE is + 2 = 3.
          // Renumbering any of them breaks callers built against the old values.
          switch (code) {
            // Answers the framework's descriptor query without a token check.
            case INTERFACE_TRANSACTION: {
              reply.writeString(DESCRIPTOR);
              return true;
            }
            case TRANSACTION_GET_NAMES: {
              data.enforceInterface(DESCRIPTOR);
              final List<String> result = getPackageNames();
              // Written only after the call returns, so the reply holds the no-exception marker
              // and then the result, which the proxy reads after readException.
              reply.writeNoException();
              reply.writeStringList(result);
              return true;
            }
            case TRANSACTION_ADD_PACKAGE: {
              data.enforceInterface(DESCRIPTOR);
              final String packageName = data.readString();
              addPackage(packageName);
              reply.writeNoException();
              return true;
            }
            case TRANSACTION_SET_PKG_ENABLED: {
              data.enforceInterface(DESCRIPTOR);
              final String packageName = data.readString();
              // Any non-zero int counts as true, matching the proxy's 1/0 encoding.
              final boolean enabled = data.readInt() != 0;
              setPackageEnabled(packageName, enabled);
              reply.writeNoException();
              return true;
            }
            case TRANSACTION_GET_PACKAGE_INFOS: {
              data.enforceInterface(DESCRIPTOR);
              List<PackageInfo> result = getPackageInfos();
              reply.writeNoException();
              reply.writeTypedList(result);
              return true;
            }
            default:
              // Binder handles its own system codes here and returns false for unknown ones.
              return super.onTransact(code, data, reply, flags);
          }
        }
      }

    /**
     * Gets package names from the Parallel Apps service.
     *
     * @return A list of package names.
     * @throws RemoteException
     */
    List<String> getPackageNames() throws RemoteException;

    /**
     * Adds a package to Parallel Apps.
     *
     * @param packageName Name of the package.
     * @throws RemoteException
     */
    void addPackage(final String packageName) throws RemoteException;

    /**
     * Enables/Disables a package in Parallel Apps.
     *
     * @param packageName Name of the package to set state.
     * @param enabled True if enabling, false if not.
     * @throws RemoteException
     */
    void setPackageEnabled(final String packageName, final boolean enabled) throws RemoteException;

    /**
     * Gets PackageInfos from the Parallel Apps service.
     *
     * @return A list of PackageInfo objects.
     * @throws RemoteException
     */
    public List<PackageInfo> getPackageInfos() throws RemoteException;

    /**
     * Descriptor for this interface.
     */
    static final java.lang.String DESCRIPTOR = "com.android.settings.applications.dualapps.IParallelService";

    /**
     * Transaction code for getPackageNames.
     */
    static final int TRANSACTION_GET_NAMES = IBinder.FIRST_CALL_TRANSACTION + 0;

    /**
     * Transaction code for addPackage.
     */
    static final int TRANSACTION_ADD_PACKAGE = IBinder.FIRST_CALL_TRANSACTION + 2;

    /**
     * Transaction code for setPackageEnabled.
     */
    static final int TRANSACTION_SET_PKG_ENABLED = IBinder.FIRST_CALL_TRANSACTION + 3;

    /**
     * Transaction code for getPackageInfos.
     */
    static final int TRANSACTION_GET_PACKAGE_INFOS = IBinder.FIRST_CALL_TRANSACTION + 1;
}
