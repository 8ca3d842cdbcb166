// Stand-in for the IranApps store client library (not served): the errors its calls answer with.
package ir.quavilin.iranapps.billing.helper.util;

public enum InAppError {
    /** The store's billing service can't be reached, or the connection to it was lost. */
    LOCAL_CANT_CONNECT_TO_IAB_SERVICE,
    /** The user left the store's login or buy screen without finishing it. */
    USER_CANCELED
}
