// The host's part that Robolectric lacks, as a phone has it when the app starts: Android's media store
// (MediaStoreProvider, authority "media") filled from a track list, the track files on the emulated
// external storage, their durations told to Robolectric's MediaPlayer, and the storage permissions
// granted as a user grants them; and what a new process and Android's bindService give the app: its
// database helper starts anew, and each service that the manifest declares is created when bound (an
// unbind leaves the connection alone, as Android calls onServiceDisconnected only when the service's
// process dies); and a phone's audio effects: equalizer, bass boost, virtualizer and preset reverb
// (PhoneEqualizer gives the equalizer a phone's level range and band frequencies).
package com.lormetia.music.host;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public final class Host {

    /** The sample track list, relative to the project folder (Maven's working folder). */
    public static final File SAMPLE_TRACKS = new File("stubs/sample/tracks.tsv");

    /** The last installed store, kept so that its database is closed, not left to the finalizer. */
    private static MediaStoreProvider current;

    private Host() {
    }

    /** {@link #install(Application, File)} with the sample track list. */
    public static MediaStoreProvider install(Application app) {
        return install(app, SAMPLE_TRACKS);
    }

    /**
     * Call at the start of each test (Robolectric resets its state between tests). Mounts the emulated
     * external storage, grants READ/WRITE_EXTERNAL_STORAGE, registers the media store stand-in for
     * authority "media" and fills it from the track list: a tab-separated line per track with path
     * (relative to the external storage folder), title, artist, album, duration in ms and size in
     * bytes; lines starting with '#' are comments. Each track file is made with that size, a file
     * "NAME.lrc" beside the list is copied beside the track named NAME.*, and MediaPlayer learns the
     * track's duration for its path, file:// URI and content://media URI. Rows get _id 1, 2, ... in list order,
     * and date_added a minute apart (the last line is the newest). The manifest's services are bound as
     * Android binds them and a phone's audio effects are added.
     */
    public static MediaStoreProvider install(Application app, File tracks) {
        newProcess();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setIsExternalStorageEmulated(true);
        File root = Environment.getExternalStorageDirectory();
        // Read by the remote folder server stand-in, which names folders by their full path.
        System.setProperty("music.storage.root", root.getAbsolutePath());
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (current != null) {
            current.close();
        }
        MediaStoreProvider provider = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        current = provider;
        List<ContentValues> rows = new ArrayList<>();
        try {
            List<String> lines = Files.readAllLines(tracks.toPath(), StandardCharsets.UTF_8);
            long now = System.currentTimeMillis() / 1000;
            for (String line : lines) {
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] fields = line.split("\t");
                File file = new File(root, fields[0].replaceFirst("^/+", ""));
                file.getParentFile().mkdirs();
                try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                    out.setLength(Long.parseLong(fields[5].trim()));
                }
                String name = file.getName();
                String base = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
                File lyric = new File(tracks.getAbsoluteFile().getParentFile(), base + ".lrc");
                if (lyric.isFile()) {
                    Files.copy(lyric.toPath(), new File(file.getParentFile(), base + ".lrc").toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                }
                ContentValues row = new ContentValues();
                row.put("_data", file.getAbsolutePath());
                row.put("_display_name", name);
                row.put("title", fields[1]);
                row.put("artist", fields[2]);
                row.put("album", fields[3]);
                row.put("duration", Integer.parseInt(fields[4].trim()));
                row.put("_size", file.length());
                row.put("mime_type", "audio/mpeg");
                row.put("track", rows.size() + 1);
                row.put("date_modified", now);
                rows.add(row);
            }
            for (int i = 0; i < rows.size(); i++) {
                rows.get(i).put("date_added", now - 60L * (rows.size() - i));
            }
        } catch (IOException e) {
            throw new IllegalStateException("track list " + tracks.getAbsolutePath() + ": " + e, e);
        }
        provider.fill(rows);
        for (ContentValues row : rows) {
            tellPlayer(row.getAsString("_data"), row.getAsLong("_id"), row.getAsInteger("duration"));
        }
        bindServices(app);
        addAudioEffects();
        return provider;
    }

    /** Robolectric keeps statics between runs; a new process has the app's database helper start anew. */
    private static void newProcess() {
        try {
            Field instance = Class.forName("com.lormetia.music.db.MediaDatabaseHelper").getDeclaredField("instance");
            instance.setAccessible(true);
            Object helper = instance.get(null);
            if (helper != null) {
                helper.getClass().getMethod("close").invoke(helper);
            }
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Android creates a service when an app binds it; Robolectric hands a bound connection only the binder
     * registered for its component. Registers one for each service of the manifest but job services, which
     * only the job scheduler binds. Android tells a connection that its service is gone only when the
     * service's process dies, not on unbindService as Robolectric does by default.
     */
    private static void bindServices(Application app) {
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        try {
            ServiceInfo[] services = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
            for (ServiceInfo info : services == null ? new ServiceInfo[0] : services) {
                if (Manifest.permission.BIND_JOB_SERVICE.equals(info.permission)) {
                    continue;
                }
                Service service = Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class)).create().get();
                shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, info.name),
                        service.onBind(new Intent()));
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A phone's four effects, which AudioEffect.queryEffects() then lists (Robolectric clears them after each test). */
    private static void addAudioEffects() {
        UUID[] types = {AudioEffect.EFFECT_TYPE_EQUALIZER, AudioEffect.EFFECT_TYPE_BASS_BOOST,
                AudioEffect.EFFECT_TYPE_VIRTUALIZER, AudioEffect.EFFECT_TYPE_PRESET_REVERB};
        for (UUID type : types) {
            ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(type.toString(), UUID.randomUUID().toString(),
                    AudioEffect.EFFECT_INSERT, type.toString(), "phone"));
        }
    }

    /** Tells Robolectric's MediaPlayer the track's duration, for its path, its file URI and its media store URI. */
    static void tellPlayer(String path, long id, int durationMs) {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(durationMs, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), info);
        Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri.toString()), info);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Uri.fromFile(new File(path)).toString()), info);
    }
}
