// Stand-in for Google Play licensing's Policy (the licensing service is not served): what the
// checker hands the server's answer to.
package com.google.android.vending.licensing;

public interface Policy {
    int LICENSED = 0x0100;
    int NOT_LICENSED = 0x0231;

    void processServerResponse(int response, ResponseData rawData);

    boolean allowAccess();
}
