package mobi.oneway.sdk.common.callback;

/**
 * The web app's answer to a call sent through the bridge.
 */
public enum CallbackStatus {
    /**
     * The names must match the status strings the web app sends exactly, because the bridge parses
     * them with valueOf, which is case-sensitive.
     */
    OK,
    ERROR
}
