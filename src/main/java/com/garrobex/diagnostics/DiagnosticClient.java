/*
 * Gives callers a DiagnosticService that forwards each operation to the system service registered
 * as "diagnostics". The service handle lives in one static field, so every instance and every
 * static call share it. getDiagnosticService looks the handle up lazily and caches it, and each
 * forwarding method first calls ensureBound, so the lookup is retried while the handle is still
 * null. Only getDiagnosticStatus is answered locally, from AccessGuard, without contacting the
 * service.
 */
package com.garrobex.diagnostics;

import android.content.Context;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.garrobex.access.AccessGuard;

/**
 *
 * DiagnosticClient - A client of the "diagnostics" system service.
 *
 */
public class DiagnosticClient implements DiagnosticService {
    private static final String LOG_TAG = "com.garrobex.a.a";

    private static Context context;
    private static String bindingTag;
    /**
     * Shared by all instances; it stays null until a lookup returns a non-null binder, and nothing
     * in this class sets it back to null afterwards.
     */
    private static DiagnosticService service;

    /**
     * Only triggers the shared lookup; the instance holds no state of its own, so its methods
     * behave the same whether this lookup succeeded or not.
     */
    @Deprecated
    public DiagnosticClient() {
        getDiagnosticService();
    }

    public static DiagnosticService getDiagnosticService() {

        // ServiceManager returns null when nothing is registered under the name, and asInterface
        // then returns null, so the field stays null and the next call tries again.
        if (service == null) {
            service = DiagnosticService.DiagnosticServiceStub.asInterface(ServiceManager.getService("diagnostics"));
        }
        return service;
    }

    public static boolean isBound() {
        return service != null;
    }

    /**
     * Precondition of each forwarding method: it turns a missing service into a RemoteException,
     * which the callers already declare, instead of letting the following call fail on a null
     * field.
     */
    private static void ensureBound() throws RemoteException {
        service = getDiagnosticService();

        if (service == null) {
            throw new RemoteException ("Unable to bind to diagnostic service");
        }
    }

    /**
     * @see DiagnosticService#logEvent(long session_id, int eventID, String data)
     */
    @Override
    public int logEvent(long session_id, int eventID, String data) throws RemoteException {

        ensureBound();
        return service.logEvent(session_id, eventID, data);
    }


    /**
     * @see DiagnosticService#sendFile(long session_id, android.os.ParcelFileDescriptor pfd, String filename, long sequence_nbr)
     */
    @Override
    public int sendFile(long session_id, ParcelFileDescriptor pfd, String filename, long sequence_nbr) throws RemoteException {

        ensureBound();
        Log.d(LOG_TAG, "send_file() pfd.fd= " + pfd.getFd());
        return service.sendFile(session_id, pfd, filename, sequence_nbr);
    }

    /**
     * @see DiagnosticService#recordMarker(long session_id, String marker)
     */
    @Override
    public int recordMarker(long session_id, String marker) throws RemoteException {

        ensureBound();
        return service.recordMarker(session_id, marker);
    }

    /**
     * @see DiagnosticService#startSession(int package_id, int session_id, int user_id, int session_allocation, int session_tag, String session_name, String class_name)
     */
    @Override
    public long startSession(int package_id, int session_id, int user_id, int session_allocation, int session_tag, String session_name, String class_name) throws RemoteException {

        ensureBound();
        return service.startSession(package_id, session_id, user_id, session_allocation, session_tag, session_name, class_name);
    }

    /**
     * @see DiagnosticService#openLogFile(long session_id, String filename, String mode)
     */
    @Override
    public ParcelFileDescriptor openLogFile(long session_id, String filename, String mode) throws RemoteException {

        ensureBound();
        return service.openLogFile(session_id, filename, mode);
    }

    /**
     * @see DiagnosticService#getDiagnosticId()
     */
    @Override
    public String getDiagnosticId() throws RemoteException {

        ensureBound();
        return service.getDiagnosticId();
    }

    /**
     * @see DiagnosticService#getReport(long session_id)
     */
    @Override
    public String getReport(long session_id) throws RemoteException {

        ensureBound();
        return service.getReport(session_id);
    }

    /**
     * @see DiagnosticService#getDiagnosticData(String tag)
     */
    @Override
    public String getDiagnosticData(String tag) throws RemoteException {

        ensureBound();
        return service.getDiagnosticData(tag);
    }

    @Override
    public IBinder asBinder() {
        // Returns null instead of throwing when unbound, because asBinder declares no
        // RemoteException; unlike the other methods it does not attempt a lookup.
        return isBound() ? service.asBinder() : null;
    }

    @Override
    public int getDiagnosticStatus() {
        // Follows the interface's 0 = on, 1 = off convention: 1 when AccessGuard.isRestricted() is
        // true or AccessGuard.isAllowed(0) is false, else 0. Example: unrestricted and allowed
        // gives 0; restricted gives 1 without isAllowed being called, because || short-circuits.
        return (AccessGuard.isRestricted() ||
                !AccessGuard.isAllowed(0))
                ? 1 : 0;
    }
}
