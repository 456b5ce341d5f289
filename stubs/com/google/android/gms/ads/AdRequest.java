// Stand-in for the ad library's AdRequest, which no registry serves: it carries no targeting and
// asks no ad network for anything.
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
