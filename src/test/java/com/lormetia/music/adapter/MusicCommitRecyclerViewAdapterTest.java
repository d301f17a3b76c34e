/*
 * Checks that a folder cover loaded on the engine's executor lands only on a row still showing
 * that folder. One holder stays on the type-1 folder, whose cover file is put on disk first. The
 * other is bound to that folder and then rebound to the type-0 folder before the load finishes.
 * After the executor drains, that second holder must still hold the drawable from its last bind.
 */
package com.lormetia.music.adapter;

import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;

import com.lormetia.music.MusicEngine;
import com.lormetia.music.Screens;
import com.lormetia.music.activity.DeleteBaseActivity;
import com.lormetia.music.adapter.MusicCommitRecyclerViewAdapter.ViewHolderFolder;
import com.lormetia.music.host.Host;
import com.lormetia.music.model.StorageData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class MusicCommitRecyclerViewAdapterTest {

    /** A pinned folder's row rebound to a plain folder before its cover arrives keeps the plain icon. */
    @Test
    public void aLateFolderCoverSkipsARowReboundMeanwhile() throws Exception {
        Host.install(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // REPLACE_EXISTING lets the copy succeed when an earlier run left the file in place.
        Files.copy(new File("stubs/sample/icons/downloads.png").toPath(), new File(
                MusicEngine.getInstance().getFolderImageDir(), "Downloads").toPath(), StandardCopyOption.REPLACE_EXISTING);
        List<Object> items = new ArrayList<>(Arrays.asList(folder("Downloads", 1), folder("Music", 0)));
        // The listener is a dynamic proxy that returns null from every call.
        MusicCommitRecyclerViewAdapter adapter = new MusicCommitRecyclerViewAdapter(activity, items,
                (DeleteBaseActivity.ItemActionListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[]{DeleteBaseActivity.ItemActionListener.class}, (p, m, a) -> null));
        adapter.setListType(3);
        adapter.setLoadState(0);
        FrameLayout parent = new FrameLayout(activity);
        ViewHolderFolder pinned = (ViewHolderFolder) adapter.onCreateViewHolder(parent, 0);
        ViewHolderFolder rebound = (ViewHolderFolder) adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(pinned, 0);
        adapter.onBindViewHolder(rebound, 0);
        // Rebinding this holder while the Downloads cover is still loading is the race under test.
        adapter.onBindViewHolder(rebound, 1);
        Drawable plain = rebound.icon.getDrawable();
        ThreadPoolExecutor executor = MusicEngine.getInstance().getExecutor();
        // The counts match only once every queued task has finished, and the drawable check shows
        // the cover did load, so the assertion below cannot pass just because nothing arrived.
        Screens.waitUntil(() -> executor.getCompletedTaskCount() == executor.getTaskCount()
                && pinned.icon.getDrawable() instanceof BitmapDrawable);
        assertSame(plain, rebound.icon.getDrawable());
    }

    private static StorageData folder(String name, int type) {
        StorageData data = new StorageData();
        data.folderName = name;
        data.storagePath = "/storage/emulated/0/" + name;
        data.type = type;
        data.songCount = 2;
        return data;
    }
}
