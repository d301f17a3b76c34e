/*
 * Drives the folder client against a FolderServer started for each test. The first fetch parses
 * the list and stores the server's version. A second fetch sends that version back and returns the
 * list cached in preferences. downloadMissing then replaces a corrupted icon file with the served
 * image. Results arrive through callbacks and a background download, so the fetch helper blocks on
 * a latch and the icon check polls preferences.
 */
package com.lormetia.music.net;

import android.content.SharedPreferences;
import android.os.Environment;

import com.lormetia.music.MusicEngine;
import com.lormetia.music.host.FolderServer;
import com.lormetia.music.host.Host;
import com.lormetia.music.model.MediaEntry;
import com.lormetia.music.utils.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Response;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The pinned folder list and icons, fetched from the stand-in of the remote folder server. */
@RunWith(RobolectricTestRunner.class)
public class RemoteFolderClientTest {

    private FolderServer server;

    @Before
    public void setUp() throws Exception {
        Host.install(RuntimeEnvironment.getApplication());
        server = FolderServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
        // System properties are JVM-wide, so clearing this one keeps the setting out of later
        // tests in the same run.
        System.clearProperty("music.folder.url");
    }

    @Test
    public void listIsParsedKeptWhileUnchangedAndIconsDownloaded() throws Exception {
        RemoteFolderClient client = MusicEngine.getInstance().getFolderClient();
        SharedPreferences preferences = MusicEngine.getInstance().getPreferences();

        ArrayList<MediaEntry> list = fetch(client);
        assertEquals(2, list.size());
        MediaEntry blue = list.get(0);
        assertEquals("Blue Hour", blue.title);
        // The author field carries the folder's absolute path under external storage, and
        // trackNumber comes from the server's list.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Music/Blue Hour").getAbsolutePath(), blue.author);
        assertEquals(1, blue.trackNumber);
        assertEquals(server.version(), preferences.getString("KEY_REMOTE_FOLDER_VERSION", null));

        // The version is sent back, the server answers [] and the client gives the cached list.
        preferences.edit().putString(Constants.remoteFolderKey,
                "[{\"title\":\"Cached\",\"author\":\"/cached\",\"trackNumber\":3}]").commit();
        // The cached JSON differs from what the server sent on the first fetch, so getting Cached
        // back shows the list came from preferences.
        ArrayList<MediaEntry> cached = fetch(client);
        assertEquals(1, cached.size());
        assertEquals("Cached", cached.get(0).title);

        // A missing icon and one whose MD5 doesn't match are downloaded.
        File dir = MusicEngine.getInstance().getFolderImageDir();
        // Three bytes cannot match the served image, so Blue Hour's icon fails the MD5 check and
        // has to be fetched again.
        Files.write(new File(dir, "Blue Hour").toPath(), new byte[]{1, 2, 3});
        client.downloadMissing(list);
        // Polls at most 100 times at 50 ms each, about 5 seconds, until both icons have their
        // preference key set; on timeout the byte checks below fail instead of hanging.
        for (int i = 0; i < 100 && (preferences.getString(Constants.prefixFolderKey + "Blue Hour", null) == null
                || preferences.getString(Constants.prefixFolderKey + "Downloads", null) == null); i++) {
            Thread.sleep(50);
        }
        assertArrayEquals(bytes("stubs/sample/icons/blue_hour.png"), bytes(new File(dir, "Blue Hour").getPath()));
        assertArrayEquals(bytes("stubs/sample/icons/downloads.png"), bytes(new File(dir, "Downloads").getPath()));
    }

    private static ArrayList<MediaEntry> fetch(RemoteFolderClient client) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // A one-element array lets the anonymous callback hand back either the list or the
        // exception.
        final Object[] result = new Object[1];
        client.fetchFolder(new RemoteFolderClient.ResultCallback<ArrayList<MediaEntry>>() {
            @Override
            public void onSuccess(ArrayList<MediaEntry> list, Call call, Response response) {
                result[0] = list;
                done.countDown();
            }

            @Override
            public void onError(Call call, Exception e) {
                result[0] = e;
                done.countDown();
            }
        });
        // A callback that never comes fails here after 10 seconds rather than blocking the run.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // The failure message is the result itself, so an exception passed to onError shows in the
        // report.
        assertTrue(String.valueOf(result[0]), result[0] instanceof ArrayList);
        @SuppressWarnings("unchecked")
        ArrayList<MediaEntry> list = (ArrayList<MediaEntry>) result[0];
        return list;
    }

    private static byte[] bytes(String path) throws Exception {
        return Files.readAllBytes(new File(path).toPath());
    }
}
