package selmevex.deema.sdk.utils.listeners;

import selmevex.deema.sdk.models.SendParameter;

/**
 * Result of Parameter.getParameter: the gathered request values, or the error text.
 */
public interface onParameterResponse {
    void processFinish(SendParameter output);

    void onError(String error);
}
