/*
 * Stand-in for the ad network's request: it carries nothing, as the stand-in AdView shows no ads.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
