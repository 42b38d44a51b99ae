package mobi.oneway.sdk;

/**
 * How an ad ended: played to its end, or stopped by an error.
 */
public enum OnewayAdCloseType {
    COMPLETED,
    ERROR
}
