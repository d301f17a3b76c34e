package com.mintegral.msdk.out;

import android.view.View;

/**
 * Stand-in for an ad network's native ad handler (called through its obfuscated names):
 * a(Object listener) sets the listener, a() releases it, a(View, Campaign) registers a page for
 * clicks and impressions. It does nothing.
 */
public class f {

    public void a(Object listener) {
    }

    public void a() {
    }

    public void a(View view, Campaign campaign) {
    }
}
