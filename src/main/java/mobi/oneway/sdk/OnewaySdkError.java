package mobi.oneway.sdk;

/**
 * Errors the SDK reports to the host's monitor.
 */
public enum OnewaySdkError {
    NOT_CONFIGURED,
    NOT_INITIALIZED,
    INITIALIZE_FAILED,
    INIT_SANITY_CHECK_FAIL,
    INVALID_ARGUMENT,
    SHOW_ERROR,
    INTERNAL_ERROR
}
