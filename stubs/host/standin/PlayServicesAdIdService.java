package standin;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for Google Play services' advertising-id service (a device service): a Binder that
 * answers the service's two calls, the advertising id (call 1) and whether ad tracking is
 * limited (call 2), with the values the run gives it. install() registers it with Robolectric's
 * application, so that binding to the service's action reaches it.
 */
public class PlayServicesAdIdService extends Binder {
    private static final String DESCRIPTOR =
            "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    private final String adId;
    private final boolean limitAdTracking;

    private PlayServicesAdIdService(String adId, boolean limitAdTracking) {
        this.adId = adId;
        this.limitAdTracking = limitAdTracking;
    }

    public static void install(Application application, String adId, boolean limitAdTracking) {
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START")
                .setPackage("com.google.android.gms");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.google.android.gms", "AdvertisingIdService"),
                new PlayServicesAdIdService(adId, limitAdTracking));
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        if (code != 1 && code != 2) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        reply.writeNoException();
        if (code == 1) {
            reply.writeString(adId);
        } else {
            data.readInt();
            reply.writeInt(limitAdTracking ? 1 : 0);
        }
        return true;
    }
}
