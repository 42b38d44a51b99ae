/*
 * Reads the advertising ID and the tracking-limit flag by binding to the Google Play services ad
 * ID service and talking to it through a hand-written Binder proxy. fetchAdInfo binds, blocks
 * until onServiceConnected passes the binder through a queue, makes two transactions, and unbinds.
 * Results go into a lazily created singleton that getAdId and isAdTrackingLimited read.
 * bindService callbacks arrive on the main thread, so calling fetchAdInfo there would block
 * forever.
 */
package mobi.oneway.sdk.init;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import mobi.oneway.sdk.common.utils.Logger;

/**
 * Fetch google advertising info, adID and limitAdTracking. It requires that
 * the device has GooglePlay service installed.
 */
public class GoogleAdIdFetcher {
    /**
     * Created on first use by getInstance.
     */
    private static GoogleAdIdFetcher instance = null;
    /**
     * Stays null until a fetch succeeds, and a failed fetch keeps the previous value.
     */
    private String adId = null;
    private boolean limitAdTracking = false;

    public static void fetchAdInfo(Context context) {
        GoogleAdIdFetcher fetcher = getInstance();
        fetcher.bindAndFetch(context);
    }

    public static String getAdId() {
        return getInstance().adId;
    }

    public static boolean isAdTrackingLimited() {
        return getInstance().limitAdTracking;
    }

    /**
     * The unsynchronized fast path returns the existing instance, and the locked re-check keeps
     * two racing first calls from creating two.
     */
    private static GoogleAdIdFetcher getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (GoogleAdIdFetcher.class) {
            if (instance == null) {
                instance = new GoogleAdIdFetcher();
            }
            return instance;
        }
    }

    /**
     * Bind to the IAdIdService, and fetch adId and limitAdTracking.
     *
     * @param ctx Context.
     */
    private void bindAndFetch(Context ctx) {
        AdIdServiceConnection connection = new AdIdServiceConnection();
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        // bindService returns false when the service cannot be found, for example when Google Play
        // services is absent, and then no value is fetched.
        if (ctx.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            try {
                // takeBinder waits with no timeout, so this thread blocks until the service
                // connects.
                IAdIdService service = IAdIdService.Stub.asInterface(connection.takeBinder());
                adId = service.getId();
                // true is sent to the service, and its boolean reply is stored as the
                // tracking-limit flag.
                limitAdTracking = service.setOptOut(true);
            } catch (Exception e) {
                Logger.debug("get google ad id info fail", e);
                e.printStackTrace();
            } finally {
                // Unbinds on success and failure alike.
                ctx.unbindService(connection);
            }
        } else {
            ctx.unbindService(connection);
        }
    }

    /**
     * {@link ServiceConnection} for getting {@link IAdIdService}.
     */
    private static class AdIdServiceConnection implements ServiceConnection {
        /**
         * Makes each connection single-use: a second takeBinder throws IllegalStateException.
         */
        boolean connected = false;
        private final BlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<>();

        IBinder takeBinder() throws InterruptedException {
            if (connected) {
                throw new IllegalStateException();
            }
            connected = true;
            // Blocks until onServiceConnected puts a binder in the queue.
            return binderQueue.take();
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // The queue is unbounded, so put does not block the main thread that delivers this
                // callback.
                binderQueue.put(service);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        /**
         * A disconnect after the binder was taken surfaces as a RemoteException from the proxy
         * calls instead.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // no op
        }
    }

    private interface IAdIdService extends IInterface {
        /**
         * Returns the current advertising ID.
         *
         * @return The current ad ID to use by an advertiser to identify the user.
         */
        String getId() throws RemoteException;

        /**
         * @param optOut Value passed to the service.
         * @return Whether ad tracking is limited.
         */
        boolean setOptOut(boolean optOut) throws RemoteException;

        /**
         * {@link Binder} implementation of {@link IAdIdService}.
         */
        abstract class Stub extends Binder implements IAdIdService {
            /**
             * Written as the interface token of every transaction, so it must match what the
             * service expects.
             */
            private static final String DESCRIPTOR
                    = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
            /**
             * These codes select the remote method and must match the service's own transaction
             * numbering.
             */
            static final int TRANSACTION_getId = 1; // id of method 'getId'
            static final int TRANSACTION_setOptOut = 2;

            static IAdIdService asInterface(IBinder binder) {
                if (binder == null) {
                    return null;
                }
                IInterface queryLocalInterface = binder.queryLocalInterface(DESCRIPTOR);
                // A binder in the same process yields its local object, and a remote one gets
                // wrapped in Proxy.
                return (queryLocalInterface == null || !(queryLocalInterface instanceof IAdIdService))
                        ? new Proxy(binder) : (IAdIdService) queryLocalInterface;
            }

            @Override
            public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Server-side dispatch, with each case reading its arguments in the order the
                // proxy wrote them.
                switch (code) {
                    case TRANSACTION_getId:
                        data.enforceInterface(DESCRIPTOR);
                        String adId = getId();
                        reply.writeNoException();
                        reply.writeString(adId);
                        return true;
                    case TRANSACTION_setOptOut:
                        data.enforceInterface(DESCRIPTOR);
                        // The boolean travels as an int, where any non-zero value means true.
                        boolean limitAdTracking = setOptOut(0 != data.readInt());
                        reply.writeNoException();
                        reply.writeInt(limitAdTracking ? 1 : 0);
                        return true;
                    default:
                        return super.onTransact(code, data, reply, flags);
                }
            }

            private static class Proxy implements IAdIdService {
                private final IBinder remote;

                Proxy(IBinder binder) {
                    remote = binder;
                }

                @Override
                public String getId() throws RemoteException {
                    // Parcels come from a shared pool, and the finally block returns both even
                    // when the transaction throws.
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        remote.transact(TRANSACTION_getId, data, reply, 0);
                        // Rethrows any exception the service wrote into the reply before the
                        // result is read.
                        reply.readException();
                        return reply.readString();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                }

                @Override
                public boolean setOptOut(boolean optOut) throws RemoteException {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        data.writeInt(optOut ? 1 : 0);
                        remote.transact(TRANSACTION_setOptOut, data, reply, 0);
                        reply.readException();
                        return reply.readInt() != 0;
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                }

                @Override
                public IBinder asBinder() {
                    // Proxy always wraps a remote binder, so it returns that binder.
                    return remote;
                }
            }
        }
    }
}
