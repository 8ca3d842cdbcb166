// Stand-in for Google Play licensing's ResponseData (not served): the server's answer; extra holds
// its query-string extras.
package com.google.android.vending.licensing;

public class ResponseData {
    public String extra;
}
