// Stand-in for the User Messaging Platform (not served by any registry here): only what ConsentManager calls.
package com.google.android.ump;

public class ConsentRequestParameters {
    public static class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
