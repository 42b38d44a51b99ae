/*
 * Checks whether the host app's own manifest declares a given ContentProvider class. It asks
 * PackageManager for this package's providers and compares each declared name with the class's
 * full name. It returns false when none match, when there are none, or when the package lookup
 * fails.
 */
package mobi.oneway.sdk.common.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import mobi.oneway.sdk.common.utils.Logger;
import mobi.oneway.sdk.core.AppContext;

public class ManifestUtils {

    /**
     * Whether the app's manifest declares that content provider.
     */
    public static boolean hasProvider(Class<?> providerClass) {
        Context context = AppContext.getAppContext();
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS);
            // providers is null, not an empty array, when the manifest declares none.
            if (info.providers != null) {
                for (ProviderInfo provider : info.providers) {
                    if (providerClass.getName().equals(provider.name)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.debug("read manifest fail", e);
        }
        return false;
    }
}
