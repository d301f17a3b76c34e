package com.bumptech.glide;

import android.content.Context;
import android.util.Log;
import android.widget.ImageView;

/**
 * Stand-in for an image loading library (called through its obfuscated names): b(Context) gives a
 * request manager, f() a request, a(String url) sets the URL and a(ImageView) is the target.
 * Nothing is downloaded; the request is only logged.
 */
public class c_2 {

    private c_2() {
    }

    public static c_2 b(Context context) {
        return new c_2();
    }

    public Request f() {
        return new Request();
    }

    public static class Request {
        private String url;

        public Request a(String url) {
            this.url = url;
            return this;
        }

        public void a(ImageView view) {
            Log.i("ImageRequest", "not loading " + url);
        }
    }
}
