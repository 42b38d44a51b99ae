/*
 * Static registry mapping ad types to placement ids, placement ids to states that arrive as
 * strings, and ad types to the monitors that receive callbacks. An ad type counts as ready when
 * its placement id's state is READY. initAdType guards each ad type with a one-shot flag. After
 * configuration, the first call stores the monitor and queues an AdInitTask, while later calls
 * report INITIALIZE_FAILED.
 */
package mobi.oneway.sdk.core;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import mobi.oneway.sdk.OnewayPlacementState;
import mobi.oneway.sdk.OnewaySdkError;
import mobi.oneway.sdk.base.AdMonitor;
import mobi.oneway.sdk.common.model.AdType;
import mobi.oneway.sdk.common.utils.Logger;
import mobi.oneway.sdk.init.AdInitTask;
import mobi.oneway.sdk.init.AdShowManager;
import mobi.oneway.sdk.init.SdkInitializer;

public class PlacementRegistry {
    private static final Map<String, OnewayPlacementState> placementStates = new ConcurrentHashMap<>();
    private static final Map<AdType, String> placementIds = new ConcurrentHashMap<>();
    private static final Map<AdType, AdMonitor> monitors = new ConcurrentHashMap<>();
    /**
     * Written only in the static block below; afterwards it is only read, and the AtomicBoolean
     * values carry the one-shot state across threads.
     */
    private static final Map<AdType, AtomicBoolean> initFlags = new HashMap<>();

    static {
        initFlags.put(AdType.rewarded, new AtomicBoolean(false));
        initFlags.put(AdType.interstitial, new AtomicBoolean(false));
        initFlags.put(AdType.splash, new AtomicBoolean(false));
        initFlags.put(AdType.interstitialimage, new AtomicBoolean(false));
    }

    public static void setPlacementId(Integer adType, String id) {
        // The Integer is unboxed and converted through AdType.fromValue; a second id for the same
        // type replaces the first.
        placementIds.put(AdType.fromValue(adType.intValue()), id);
    }

    public static OnewayPlacementState getPlacementState(String placementId) {
        return placementStates.get(placementId);
    }

    public static void setPlacementState(String placementId, String newState) {
        // valueOf throws IllegalArgumentException for a string that is not exactly a constant
        // name, so nothing is stored in that case.
        placementStates.put(placementId, OnewayPlacementState.valueOf(newState));
    }

    /**
     * 广告类型是否准备就绪
     *
     * @param adType AdType
     * @return boolean
     */
    public static boolean isAdTypeReady(AdType adType) {
        // A type with no registered id looks up the empty id, which reads as not ready unless a
        // state was stored under it.
        return isPlacementReady(getPlacementId(adType));
    }

    /**
     * 广告位是否准备就绪
     *
     * @param placementId placementId
     * @return boolean
     */
    public static boolean isPlacementReady(String placementId) {
        // An unknown placement has a null state, which compares unequal to READY, so the result is
        // false.
        return getPlacementState(placementId) == OnewayPlacementState.READY;
    }

    public static void initAdType(AdType adType, AdMonitor monitor) {
        // Checked before touching the flag so a call made before configuration does not use up the
        // one-shot init for that type.
        if (!AdShowManager.checkConfigured()) {
            if (monitor != null) {
                monitor.onSdkError(OnewaySdkError.NOT_CONFIGURED, "The OnewaySdk has not been configured.");
            }
            return;
        }

        AtomicBoolean flag = initFlags.get(adType);
        // compareAndSet lets exactly one caller win even when two threads race on the same type.
        if (flag.compareAndSet(false, true)) {
            Logger.debug("Init adType: " + adType);
            // The monitor is stored before the task is queued so callbacks raised by the init task
            // can find it.
            setMonitor(adType, monitor);
            SdkInitializer.execute(new AdInitTask(adType));
        } else {
            Logger.error("The init method only can be invoke one time.");
            if (monitor != null) {
                monitor.onSdkError(OnewaySdkError.INITIALIZE_FAILED, "The init method only can be invoke one time.");
            }
        }
    }

    public static OnewayPlacementState getAdTypeState(AdType adType) {
        OnewayPlacementState state = getPlacementState(getPlacementId(adType));
        // Unknown or never-reported placements read as NOT_AVAILABLE instead of null.
        if (state == null) {
            state = OnewayPlacementState.NOT_AVAILABLE;
        }
        return state;
    }

    public static void setMonitor(AdType adType, AdMonitor monitor) {
        monitors.put(adType, monitor);
    }

    public static AdMonitor getMonitorByPlacement(String placement) {
        AdType adType = getAdType(placement);
        return getMonitor(adType);
    }

    public static AdMonitor getMonitor(AdType adType) {
        return monitors.get(adType);
    }

    public static String getPlacementId(AdType adType) {
        String placementId = placementIds.get(adType);
        if (placementId == null) {
            // Empty string instead of null so callers can test with TextUtils.isEmpty and use the
            // value as a map key.
            placementId = "";
        }
        return placementId;
    }

    public static AdType getAdType(String placementId) {
        if (!TextUtils.isEmpty(placementId)) {
            // Linear reverse lookup; if two types share one id, whichever entry the iteration
            // meets first wins.
            for (Map.Entry<AdType, String> entry : placementIds.entrySet()) {
                if (placementId.equals(entry.getValue())) {
                    return entry.getKey();
                }
            }
        }
        return AdType.unknown;
    }
}
