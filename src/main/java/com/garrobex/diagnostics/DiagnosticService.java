/*
 * Defines the Binder contract for the diagnostics service together with both ends of its wire
 * format. Callers get an implementation through DiagnosticServiceStub.asInterface, which yields
 * either the local object or a DiagnosticServiceProxy. Each proxy method writes the interface
 * token and its arguments into a Parcel, calls transact with one of the TRANSACTION_ codes,
 * rethrows any remote exception and reads the result. On the serving side, onTransact maps the
 * same code to a case that checks the token, reads the arguments in the same order, calls the
 * method a concrete subclass supplies, and writes a no-exception header followed by the result.
 * Argument order, value widths and code numbers must stay identical on both sides, because a
 * Parcel carries no field names.
 */
package com.garrobex.diagnostics;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Diagnostic Service IPC
 */
public interface DiagnosticService extends IInterface {
    /**
     * Base class for the serving side: a subclass implements the interface methods, and this class
     * decodes each incoming transaction into a call on one of them.
     */
    static abstract class DiagnosticServiceStub extends Binder implements
            DiagnosticService {


        private static class DiagnosticServiceProxy implements DiagnosticService {

            /**
             * Binder of the remote service; every call is sent through it, and asBinder hands it
             * back unchanged.
             */
            private IBinder mRemote;

            DiagnosticServiceProxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public String getDiagnosticData(String category) throws RemoteException {
                // Both parcels come from Parcel's pool and are returned in the finally block even
                // when transact or readException throws; every proxy method repeats this pattern.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String result;

                try {
                    // The token lets the stub's enforceInterface reject a parcel built for another
                    // interface; it is written first because the stub checks it before reading any
                    // argument.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(category);

                    mRemote.transact(DiagnosticServiceStub.TRANSACTION_GET_DIAGNOSTIC_DATA, data, reply, 0);
                    // Rethrows an exception the serving side recorded in the reply; on success it
                    // consumes the no-exception header, so the next read starts at the result.
                    reply.readException();
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public int logEvent(long sessionId, int eventId, String eventData) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(sessionId);
                    data.writeInt(eventId);
                    data.writeString(eventData);

                    mRemote.transact(DiagnosticServiceStub.TRANSACTION_LOG_EVENT, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public int sendFile(long sessionId, ParcelFileDescriptor parcelFileDescriptor, String filename,
                                long bytesLength) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(sessionId);
                    // A nullable parcelable is sent behind a presence flag: 1 followed by the
                    // descriptor, or 0 alone. The stub reads the flag before deciding whether to
                    // unparcel, so both sides must keep this layout.
                    if (parcelFileDescriptor != null) {
                        data.writeInt(1);
                        parcelFileDescriptor.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(filename);
                    data.writeLong(bytesLength);

                    mRemote.transact(DiagnosticServiceStub.TRANSACTION_SEND_FILE, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public int recordMarker(long sessionId, String markerName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(sessionId);
                    data.writeString(markerName);

                    mRemote.transact(DiagnosticServiceStub.TRANSACTION_RECORD_MARKER, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public long startSession(int level1, int level2, int level3, int mapping_idx,
                                     int sequence_nr, String name, String class_name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                long result;

                try {
                    // Five ints and then two strings, in exactly the order the
                    // TRANSACTION_START_SESSION case reads them into packageId, sessionId, userId,
                    // sessionAllocation and sessionTag; reordering either side swaps values
                    // without any error.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(level1);
                    data.writeInt(level2);
                    data.writeInt(level3);
                    data.writeInt(mapping_idx);
                    data.writeInt(sequence_nr);
                    data.writeString(name);
                    data.writeString(class_name);

                    mRemote.transact(DiagnosticServiceStub.TRANSACTION_START_SESSION, data, reply, 0);
                    reply.readException();
                    // Read with readLong to match the stub's writeLong; the width of every read
                    // has to mirror the width of the write on the other side.
                    result = reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public ParcelFileDescriptor openLogFile(long sessionId, String filename, String mode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                // Stays null when the service replies with flag 0, which is how a null descriptor
                // comes back.
                ParcelFileDescriptor result = null;

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(sessionId);
                    data.writeString(filename);
                    data.writeString(mode);

                    mRemote.transact(DiagnosticServiceStub.TRANSACTION_OPEN_LOG_FILE, data,
                            reply, 0);
                    reply.readException();
                    // Mirrors the flag written after writeNoException in the
                    // TRANSACTION_OPEN_LOG_FILE case: a nonzero value means a descriptor follows
                    // in the reply.
                    if(0!=reply.readInt()) {
                        result = ParcelFileDescriptor.CREATOR.createFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public String getDiagnosticId() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String result = null;

                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    mRemote.transact(DiagnosticServiceStub.TRANSACTION_GET_DIAGNOSTIC_ID, data, reply, 0);
                    reply.readException();
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public String getReport(long sessionId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String result;

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(sessionId);

                    mRemote.transact(DiagnosticServiceStub.TRANSACTION_GET_REPORT, data, reply, 0);
                    reply.readException();
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public int getDiagnosticStatus() throws RemoteException {
                // This proxy asks the remote side, which answers through its own
                // getDiagnosticStatus in the TRANSACTION_GET_STATUS case.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;

                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    mRemote.transact(DiagnosticServiceStub.TRANSACTION_GET_STATUS, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }
        }

        /**
         * Returns null for a null binder. If the binder reports a local object registered under
         * DESCRIPTOR, that object is returned and calls skip parceling; otherwise a new proxy
         * wraps the binder.
         */
        public static DiagnosticService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }

            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            if (iface != null && iface instanceof DiagnosticService) {
                return (DiagnosticService) iface;
            }

            return new DiagnosticServiceProxy(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply,
                                  int flags) throws RemoteException {

            switch (code) {
                // Standard descriptor query from Binder; it is answered without enforceInterface,
                // because the caller sends no token with it.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_GET_DIAGNOSTIC_DATA: {
                    // Throws SecurityException when the token written by the caller does not match
                    // DESCRIPTOR, before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    String category;
                    category = data.readString();

                    String result = getDiagnosticData(category);
                    // The no-exception header must come before the result, because the proxy's
                    // readException consumes it before reading the value.
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }

                case TRANSACTION_LOG_EVENT: {
                    data.enforceInterface(DESCRIPTOR);
                    long sessionId;
                    int eventId;
                    String event_data_arg0;
                    sessionId = data.readLong();
                    eventId = data.readInt();
                    event_data_arg0 = data.readString();

                    int result = logEvent(sessionId, eventId, event_data_arg0);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_SEND_FILE: {
                    data.enforceInterface(DESCRIPTOR);
                    long sessionId;
                    ParcelFileDescriptor pfd;
                    String filename;
                    long bytesLength;

                    sessionId = data.readLong();

                    // Presence flag written by the proxy: 0 means a null descriptor, so sendFile
                    // may be called with null here.
                    if ((0 != data.readInt())) {
                        pfd = ParcelFileDescriptor.CREATOR.createFromParcel(data);
                    } else {
                        pfd = null;
                    }

                    filename = data.readString();
                    bytesLength = data.readLong();
                    int result = sendFile(sessionId, pfd, filename, bytesLength);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_RECORD_MARKER: {
                    data.enforceInterface(DESCRIPTOR);
                    long sessionId;
                    String marker_name_arg0;

                    sessionId = data.readLong();
                    marker_name_arg0 = data.readString();

                    int result = recordMarker(sessionId, marker_name_arg0);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                // Reads the five ints and two strings in the order the proxy's startSession writes
                // them and replies with a long.
                case TRANSACTION_START_SESSION: {
                    data.enforceInterface(DESCRIPTOR);
                    int packageId;
                    int sessionId;
                    int userId;
                    int sessionAllocation;
                    int sessionTag;
                    String session_name_arg0;
                    String session_class_name;

                    packageId = data.readInt();
                    sessionId = data.readInt();
                    userId = data.readInt();
                    sessionAllocation = data.readInt();
                    sessionTag = data.readInt();
                    session_name_arg0 = data.readString();
                    session_class_name = data.readString();

                    long result = startSession(packageId, sessionId, userId, sessionAllocation, sessionTag, session_name_arg0, session_class_name);
                    reply.writeNoException();
                    reply.writeLong(result);
                    return true;
                }
                case TRANSACTION_OPEN_LOG_FILE: {
                    data.enforceInterface(DESCRIPTOR);
                    long sessionId;
                    String openLogFile_arg0;
                    String openLogFile_arg1;

                    sessionId = data.readLong();
                    openLogFile_arg0 = data.readString();
                    openLogFile_arg1 = data.readString();

                    ParcelFileDescriptor result = openLogFile(sessionId, openLogFile_arg0, openLogFile_arg1);
                    reply.writeNoException();
                    // Same flag convention for the return value. PARCELABLE_WRITE_RETURN_VALUE
                    // makes the ParcelFileDescriptor close its own descriptor once it has been
                    // written, so the implementation must not use the returned object afterwards.
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_GET_DIAGNOSTIC_ID: {
                    data.enforceInterface(DESCRIPTOR);

                    String result = getDiagnosticId();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_GET_REPORT: {
                    data.enforceInterface(DESCRIPTOR);
                    long sessionId;
                    sessionId = data.readLong();

                    String result = getReport(sessionId);
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_GET_STATUS: {
                    data.enforceInterface(DESCRIPTOR);

                    int result = getDiagnosticStatus();
                    reply.writeNoException();
                    reply.writeInt(result);

                    return true;
                }
            }
            // Codes not matched above, such as Binder's standard dump or ping transactions, fall
            // through to Binder's own handling, which returns false for codes it does not know.
            return super.onTransact(code, data, reply, flags);
        }
    }

    /**
     * Gets diagnostic data for the given category.
     */
    String getDiagnosticData(String category) throws RemoteException;

    /**
     * Logs an event for a session.
     * 		sessionId - session ID returned from startSession
     * 		eventId - id of the event
     * 		eventData - data of the event
     */
    int logEvent(long sessionId, int eventId, String eventData) throws RemoteException;

    /**
     * Sends a file to the diagnostic service for a session.
     * 		sessionId - session ID returned from startSession
     * 		parcelFileDescriptor - the file descriptor of the file
     * 		filename - name of the file
     */
    int sendFile(long sessionId, ParcelFileDescriptor parcelFileDescriptor, String filename,
                 long bytesLength) throws RemoteException;

    /**
     * Records a marker for a session.
     * 		sessionId - session ID returned from startSession
     * 		markerName - a string defining the marker
     */
    int recordMarker(long sessionId, String markerName) throws RemoteException;

    /**
     * Starts a diagnostic session and returns its session id.
     */
    long startSession(int package_id, int session_id, int user_id, int session_allocation,
                      int session_tag, String session_name, String class_name) throws RemoteException;

    /**
     * Opens a log file for a session.
     * 		session_id - session ID returned from startSession
     * 		filename - the simple file name
     * 		returns the file descriptor
     */
    ParcelFileDescriptor openLogFile(long session_id, String filename, String mode) throws RemoteException;

    /**
     * Gets the device diagnostic ID.
     */
    String getDiagnosticId() throws RemoteException;

    /**
     * Gets the report of a session.
     */
    String getReport(long session_id) throws RemoteException;

    /**
     * get diagnostic status to know if service is on (0) or off (1)
     */
    int getDiagnosticStatus() throws RemoteException;

    /**
     * Interface token that every call writes and the stub checks; both processes must use this
     * exact string.
     */
    static final java.lang.String DESCRIPTOR = "com.garrobex.ddt.IDiagnosticService";

    /**
     * Codes start at FIRST_CALL_TRANSACTION, which is 1, so TRANSACTION_START_SESSION is 1 and
     * TRANSACTION_GET_STATUS (+8) is 9. The offsets are not in declaration order:
     * GET_DIAGNOSTIC_DATA is +7, while GET_REPORT and GET_DIAGNOSTIC_ID are +5 and +6. Each value
     * must stay unique and match the numbering used by the other process.
     */
    static final int TRANSACTION_START_SESSION = IBinder.FIRST_CALL_TRANSACTION + 0;
    static final int TRANSACTION_RECORD_MARKER = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_LOG_EVENT = IBinder.FIRST_CALL_TRANSACTION + 2;
    static final int TRANSACTION_OPEN_LOG_FILE = IBinder.FIRST_CALL_TRANSACTION + 3;
    static final int TRANSACTION_SEND_FILE = IBinder.FIRST_CALL_TRANSACTION + 4;
    static final int TRANSACTION_GET_DIAGNOSTIC_DATA = IBinder.FIRST_CALL_TRANSACTION + 7;
    static final int TRANSACTION_GET_REPORT = IBinder.FIRST_CALL_TRANSACTION + 5;
    static final int TRANSACTION_GET_DIAGNOSTIC_ID = IBinder.FIRST_CALL_TRANSACTION + 6;
    static final int TRANSACTION_GET_STATUS = IBinder.FIRST_CALL_TRANSACTION + 8;
}
