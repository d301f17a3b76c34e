/*
 * Holds the play queue as an array of MediaStore audio ids plus a position. The binder stub
 * forwards each action to a synchronized private method that changes that state. Every change of
 * track runs through openCurrent, which releases the old player, reads the track's row from the
 * media store, prepares a new MediaPlayer, hands it to MusicEngine and records the play;
 * openCurrentAndPlay adds the start and both broadcasts. A finished track calls next, which wraps,
 * so the queue loops. releasePlayer clears prepared and playing, so any method that reports a
 * state change reads playing before it releases.
 */
package com.lormetia.music.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.lormetia.music.IMediaPlaybackService;
import com.lormetia.music.MusicEngine;
import com.lormetia.music.utils.Logger;
import com.lormetia.music.utils.MusicQueryUtils;

/**
 * Plays a queue of MediaStore audio ids, one android.media.MediaPlayer per track. Screens start
 * and bind it through MusicUtils.bindToService, so it keeps playing when they go. It tells them
 * about track and queue changes (metachanged) and play/pause (playstatechanged), keeps pref
 * cur_music_id and the play history up to date, starts the lock screen when the screen turns off
 * while it plays, and ends the app when JobSchedulerService sends it SHUTDOWN.
 */
public class MediaPlaybackService extends Service {

    private static final String TAG = "MediaPlaybackService";

    /**
     * notifyChange sends these intents with no extras, so receivers have to read the new state
     * back through the binder.
     */
    public static final String META_CHANGED = "com.lormetia.music.metachanged";
    public static final String PLAYSTATE_CHANGED = "com.lormetia.music.playstatechanged";
    /** Local broadcast that closes every screen. */
    public static final String EXIT_ACTION = "com.lormetia.music.exit";
    /** Start command from JobSchedulerService: stop, send EXIT_ACTION and end the service. */
    public static final String SHUTDOWN = "com.lormetia.music.shutdown";
    /** Extra of SHUTDOWN: do nothing while a track plays. */
    public static final String EXTRA_ONLY_WHEN_IDLE = "only_when_idle";

    /**
     * Started by class name, so the service has no compile-time reference to the activity.
     */
    private static final String LOCK_SCREEN_ACTIVITY = "com.lormetia.music.activity.LockScreenActivity";

    /** Action of enqueue(long[], int): right after the current item, and played. */
    private static final int NEXT = 2;

    /**
     * Empty with position -1 when there is no queue; otherwise queuePosition stays within 0 to
     * queue.length - 1.
     */
    private long[] queue = new long[0];
    private int queuePosition = -1;
    /** The list that the queue came from (getPlayingListId). */
    private long listId = -1;

    /**
     * Null whenever prepared is false; releasePlayer clears both together.
     */
    private MediaPlayer player;
    private boolean prepared = false;
    private boolean playing = false;

    /**
     * Current-track fields, set together by setTrack: filled from the media store row in loadTrack
     * and reset to -1 and null when nothing can be opened or the queue is cleared.
     */
    private long audioId = -1;
    private String trackName;
    private String artistName;
    private String albumName;
    private long albumId = -1;
    private String trackPath;
    private long duration = -1;

    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only while a track plays; a failure to start the lock screen is printed and
            // ignored.
            if (playing) {
                Intent lockIntent = new Intent();
                lockIntent.setClassName(context, LOCK_SCREEN_ACTIVITY);
                lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(lockIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Actions go to the synchronized methods below; the getters return the fields as they stand.
     */
    private final IMediaPlaybackService.Stub binder = new IMediaPlaybackService.Stub() {
        @Override
        public void open(long[] list, int position, long id) {
            MediaPlaybackService.this.open(list, position, id);
        }

        @Override
        public boolean isPlaying() {
            return playing;
        }

        @Override
        public void play() {
            MediaPlaybackService.this.play();
        }

        @Override
        public void pause() {
            MediaPlaybackService.this.pause();
        }

        @Override
        public void next() {
            MediaPlaybackService.this.next();
        }

        @Override
        public void prev() {
            MediaPlaybackService.this.prev();
        }

        @Override
        public long seek(long pos) {
            return MediaPlaybackService.this.seek(pos);
        }

        @Override
        public long getDuration() {
            // -1 until a track is prepared.
            return prepared ? duration : -1;
        }

        @Override
        public long getPosition() {
            return prepared ? player.getCurrentPosition() : -1;
        }

        @Override
        public long getCurrentAudioId() {
            return audioId;
        }

        @Override
        public long getPlayingListId() {
            return listId;
        }

        @Override
        public String getTrackName() {
            return trackName;
        }

        @Override
        public String getArtistName() {
            return artistName;
        }

        @Override
        public String getAlbumName() {
            return albumName;
        }

        @Override
        public long getAlbumId() {
            return albumId;
        }

        @Override
        public String getTrackPath() {
            return trackPath;
        }

        @Override
        public boolean isInitialized() {
            return prepared;
        }

        @Override
        public void playAtPosition(int index) {
            MediaPlaybackService.this.playAtPosition(index);
        }

        @Override
        public int getQueuePosition() {
            return queuePosition;
        }

        @Override
        public boolean hasQueue() {
            return queue.length > 0;
        }

        @Override
        public void clearQueue() {
            MediaPlaybackService.this.clearQueue();
        }

        @Override
        public long[] getQueue() {
            // Returns a copy, so a client can't change the service's queue through the returned
            // array.
            return queue.clone();
        }

        @Override
        public int getTrackPosition(long id) {
            // 0 when the id is the current track's, and 1 for any other id.
            return id == audioId ? 0 : 1;
        }

        @Override
        public void enqueue(long[] list, int action) {
            MediaPlaybackService.this.enqueue(list, action);
        }

        @Override
        public void enqueue(long[] list) {
            // Action 0 is not NEXT, so the ids are appended.
            MediaPlaybackService.this.enqueue(list, 0);
        }

        @Override
        public int removeTracks(long[] list) {
            return MediaPlaybackService.this.removeTracks(list);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered at runtime and removed in onDestroy, so the receiver lives exactly as long as
        // the service.
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && SHUTDOWN.equals(intent.getAction())) {
            // Shuts down unless the request is the idle close and a track is playing. The sleep
            // timer sends false and always stops; the idle close sends true and is ignored while
            // music plays, leaving the service running.
            if (!playing || !intent.getBooleanExtra(EXTRA_ONLY_WHEN_IDLE, false)) {
                shutdown();
                return START_NOT_STICKY;
            }
        }
        // START_STICKY asks the system to recreate the service if it kills it; only a completed
        // shutdown returns START_NOT_STICKY.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenOffReceiver);
        releasePlayer();
        super.onDestroy();
    }

    private synchronized void open(long[] list, int position, long id) {
        if (list == null || list.length == 0) {
            return;
        }
        // Copies the list, so later changes by the caller don't reach the queue. An out-of-range
        // position falls back to 0: position 5 in a three-item list plays item 0.
        queue = list.clone();
        queuePosition = position >= 0 && position < queue.length ? position : 0;
        listId = id;
        openCurrentAndPlay();
    }

    private synchronized void playAtPosition(int index) {
        // An out-of-range index is ignored and leaves playback as it is.
        if (index < 0 || index >= queue.length) {
            return;
        }
        queuePosition = index;
        openCurrentAndPlay();
    }

    private synchronized void play() {
        // With no prepared player, play opens the current item and starts it; with an empty queue
        // it does nothing.
        if (!prepared) {
            if (queue.length > 0) {
                openCurrentAndPlay();
            }
            return;
        }
        if (!playing) {
            player.start();
            playing = true;
            notifyChange(PLAYSTATE_CHANGED);
        }
    }

    private synchronized void pause() {
        if (prepared && playing) {
            player.pause();
            playing = false;
            notifyChange(PLAYSTATE_CHANGED);
        }
    }

    private synchronized void next() {
        if (queue.length == 0) {
            return;
        }
        // Wraps past the end: in a three-item queue, position 2 moves to 0.
        queuePosition = (queuePosition + 1) % queue.length;
        openCurrentAndPlay();
    }

    private synchronized void prev() {
        if (queue.length == 0) {
            return;
        }
        // Adding queue.length keeps the value non-negative before the modulo: from 0 in a
        // three-item queue, (0 - 1 + 3) % 3 = 2.
        queuePosition = (queuePosition - 1 + queue.length) % queue.length;
        openCurrentAndPlay();
    }

    private synchronized long seek(long pos) {
        // Returns -1 when nothing is prepared. Otherwise the position is clamped to at least 0,
        // and to at most duration when the duration is known, and the clamped value is returned.
        if (!prepared) {
            return -1;
        }
        if (pos < 0) {
            pos = 0;
        }
        if (duration > 0 && pos > duration) {
            pos = duration;
        }
        player.seekTo((int) pos);
        return pos;
    }

    private synchronized void clearQueue() {
        // Read before releasePlayer clears playing, so the stop is still reported.
        boolean wasPlaying = playing;
        releasePlayer();
        queue = new long[0];
        queuePosition = -1;
        listId = -1;
        setTrack(-1, null, null, null, -1, null, -1);
        // -1 in cur_music_id records that no track is current.
        MusicEngine.getInstance().getPreferences().edit().putLong("cur_music_id", -1).apply();
        notifyChange(META_CHANGED);
        if (wasPlaying) {
            notifyChange(PLAYSTATE_CHANGED);
        }
    }

    /** action NEXT puts the ids right after the current item and plays the first; else they are appended. */
    private synchronized void enqueue(long[] list, int action) {
        if (list == null || list.length == 0) {
            return;
        }
        // NEXT inserts right after the current item; any other action inserts at the end. Queue
        // [a, b, c] at position 0 with [x, y] and NEXT gives [a, x, y, b, c] at position 1, so x
        // plays; appending gives [a, b, c, x, y] with the position unchanged. With an empty queue,
        // position -1 makes NEXT insert at 0.
        int at = action == NEXT ? queuePosition + 1 : queue.length;
        long[] newQueue = new long[queue.length + list.length];
        System.arraycopy(queue, 0, newQueue, 0, at);
        System.arraycopy(list, 0, newQueue, at, list.length);
        System.arraycopy(queue, at, newQueue, at + list.length, queue.length - at);
        queue = newQueue;
        if (action == NEXT) {
            queuePosition = at;
            openCurrentAndPlay();
        } else {
            // Appending to an empty queue points the position at the first new item but does not
            // open or play it.
            if (queuePosition < 0) {
                queuePosition = 0;
            }
            notifyChange(META_CHANGED);
        }
    }

    /** Drops every occurrence of the ids; a removed current track gives way to the one after it. */
    private synchronized int removeTracks(long[] list) {
        if (list == null || list.length == 0 || queue.length == 0) {
            return 0;
        }
        long[] kept = new long[queue.length];
        int count = 0;
        int before = 0;
        boolean currentRemoved = false;
        for (int i = 0; i < queue.length; i++) {
            boolean remove = false;
            for (long id : list) {
                if (queue[i] == id) {
                    remove = true;
                    break;
                }
            }
            if (remove) {
                // Records whether the current item is among the removed ones.
                currentRemoved |= i == queuePosition;
            } else {
                // Counts the kept items ahead of the current one; that count is the current item's
                // index in the new queue.
                if (i < queuePosition) {
                    before++;
                }
                kept[count++] = queue[i];
            }
        }
        int removed = queue.length - count;
        if (removed == 0) {
            return 0;
        }
        if (count == 0) {
            // Removing every item is a full clear, with its broadcasts and the cur_music_id reset.
            clearQueue();
            return removed;
        }
        // Queue [a, b, c, d] at position 2 (c): removing [b, c] keeps [a, d] with before = 1, so
        // d, the item after c, becomes current. Removing c from [a, b, c] at position 2 gives
        // before = 2 = count, so the position wraps to a.
        queue = new long[count];
        System.arraycopy(kept, 0, queue, 0, count);
        // Kept items before the current one give its new index; a removed current one gives way to
        // the item after it, or to the first past the end.
        queuePosition = before < count ? before : 0;
        // A removed current track is replaced and played only if music was playing; otherwise the
        // replacement is prepared but left paused.
        if (currentRemoved && playing) {
            openCurrentAndPlay();
        } else {
            if (currentRemoved) {
                openCurrent();
            }
            notifyChange(META_CHANGED);
        }
        return removed;
    }

    /** Opens the current queue item, skipping items that cannot be opened, and plays it. */
    private void openCurrentAndPlay() {
        // Both broadcasts go out even when no item opens, so clients also learn that the track was
        // cleared.
        if (openCurrent()) {
            player.start();
            playing = true;
        }
        notifyChange(META_CHANGED);
        notifyChange(PLAYSTATE_CHANGED);
    }

    /**
     * Prepares a new player for the current queue item (or the first after it that opens), hands it
     * to the equalizer and records the track in cur_music_id and the play history.
     */
    private boolean openCurrent() {
        // The old player goes first, so a failed open leaves nothing prepared.
        releasePlayer();
        // Makes at most queue.length tries and steps one item forward, with wrap-around, after
        // each failure, so each item is tried at most once before giving up.
        for (int tries = 0; tries < queue.length; tries++) {
            long id = queue[queuePosition];
            if (loadTrack(id)) {
                MediaPlayer mp = new MediaPlayer();
                try {
                    mp.setDataSource(trackPath);
                    // prepare is synchronous, so the caller waits here until the file is ready to
                    // play.
                    mp.prepare();
                } catch (Exception e) {
                    Logger.e(TAG, "cannot open " + trackPath + ": " + e);
                    mp.release();
                    queuePosition = (queuePosition + 1) % queue.length;
                    continue;
                }
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer finished) {
                        // A completion from a player that has since been replaced is ignored; only
                        // the current one advances the queue.
                        if (finished == player) {
                            next();
                        }
                    }
                });
                player = mp;
                prepared = true;
                // Falls back to the player's own length when the media store gave none.
                if (duration <= 0) {
                    duration = mp.getDuration();
                }
                MusicEngine.getInstance().attachMediaPlayer(mp);
                MusicEngine.getInstance().getPreferences().edit().putLong("cur_music_id", id).apply();
                addToHistory(id);
                return true;
            }
            queuePosition = (queuePosition + 1) % queue.length;
        }
        setTrack(-1, null, null, null, -1, null, -1);
        return false;
    }

    /** Reads the track's row from the media store into the current-track fields. */
    private boolean loadTrack(long id) {
        Cursor c = null;
        try {
            // Looks the id up by _ID with a bound argument. A missing row, or a missing column
            // that makes getColumnIndexOrThrow throw, gives false and leaves the current-track
            // fields unchanged.
            c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MusicQueryUtils.SONG_PROJECTION, MediaStore.Audio.Media._ID + " = ?",
                    new String[]{String.valueOf(id)}, null);
            if (c != null && c.moveToFirst()) {
                setTrack(id,
                        c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)),
                        c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)),
                        c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)),
                        c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)),
                        c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)),
                        c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)));
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed on every path, including a failed read.
            if (c != null) {
                c.close();
            }
        }
        return false;
    }

    private void setTrack(long id, String title, String artist, String album, long album_id,
                          String path, long dur) {
        audioId = id;
        trackName = title;
        artistName = artist;
        albumName = album;
        albumId = album_id;
        trackPath = path;
        duration = dur;
    }

    /** One row per song in audio_recent_play; playing it again moves its date_play to now. */
    private void addToHistory(long id) {
        // Any failure is printed and swallowed, so a history error does not interrupt opening the
        // track.
        try {
            ContentResolver resolver = getContentResolver();
            ContentValues values = new ContentValues();
            values.put("date_play", System.currentTimeMillis());
            // Updates first; only when no row matched is a new row inserted, with the id added to
            // the same values.
            int updated = resolver.update(MusicQueryUtils.RECENT_PLAYED_URI, values, "_id = ?",
                    new String[]{String.valueOf(id)});
            if (updated == 0) {
                values.put("_id", id);
                resolver.insert(MusicQueryUtils.RECENT_PLAYED_URI, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Both flags are reset even when there was no player, so after this call nothing counts as
        // prepared or playing.
        prepared = false;
        playing = false;
    }

    /** Stops playback, tells every screen to close and ends the service. */
    private synchronized void shutdown() {
        boolean wasPlaying = playing;
        releasePlayer();
        if (wasPlaying) {
            notifyChange(PLAYSTATE_CHANGED);
        }
        // The local broadcast manager delivers EXIT_ACTION inside this process only.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(EXIT_ACTION));
        // stopSelf ends the service once no client is still bound to it.
        stopSelf();
    }

    private void notifyChange(String what) {
        Intent intent = new Intent(what);
        // Limited to this package, so other apps don't receive the change broadcasts.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
