package mobi.oneway.sdk;

/**
 * State of a placement, as the web app reports it.
 */
public enum OnewayPlacementState {
    READY,
    NOT_AVAILABLE
}
