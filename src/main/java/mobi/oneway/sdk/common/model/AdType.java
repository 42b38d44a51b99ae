package mobi.oneway.sdk.common.model;

/**
 * Kinds of ad; the value is the number the web app uses for the kind.
 */
public enum AdType {
    rewarded(1),
    interstitial(2),
    splash(3),
    interstitialimage(4),
    unknown(0);

    private final int value;

    AdType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Any number no constant has, 0 included, gives unknown, so this never returns null.
     */
    public static AdType fromValue(int value) {
        for (AdType adType : values()) {
            if (adType.value == value) {
                return adType;
            }
        }
        return unknown;
    }
}
