/*
 * Checks that an AsyncImageLoader whose cache was just cleared still hands a cover to its
 * callback. loadBitmap is expected to return null at once, and the bitmap is expected to arrive
 * later through the callback.
 */
package com.lormetia.music.utils;

import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.lormetia.music.Screens;
import com.lormetia.music.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AsyncImageLoaderTest {

    /** A loader whose cache was cleared (its list left the view) still loads a song's cover. */
    @Test
    public void loadsAgainAfterClearCache() {
        Application app = RuntimeEnvironment.getApplication();
        Host.install(app);
        AsyncImageLoader loader = new AsyncImageLoader();
        loader.clearCache();
        // This is a one-element array so that the lambda, which may only capture effectively final
        // locals, can hand the bitmap back.
        final Bitmap[] cover = new Bitmap[1];
        assertNull(loader.loadBitmap(new ImageView(app), Screens.idOf("Indigo"), 0,
                (view, id, bitmap) -> cover[0] = bitmap));
        Screens.waitUntil(() -> cover[0] != null);
    }
}
