/*
 * Shows the playing track on a flip card and keeps it in step with the playback service. onCreate
 * attaches the card fragment, registers a receiver for meta and play-state broadcasts and binds
 * the service. Once connected, and on each broadcast or resume, message 1 pulls title, artist,
 * album, cover, favourite state and lyric from the service into the card. While the screen is
 * resumed, message 2 reposts itself every 500 ms to keep the lyric on the playing position;
 * onPause stops it, and onDestroy drops all messages, unregisters and unbinds. Every read of the
 * service checks for null, since the binding may not be made yet or may have been lost.
 */
package com.lormetia.music.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lormetia.music.IMediaPlaybackService;
import com.lormetia.music.MusicEngine;
import com.lormetia.music.R;
import com.lormetia.music.fragment.MusicCardFragment;
import com.lormetia.music.service.MediaPlaybackService;
import com.lormetia.music.utils.ListenerProxyUtils;
import com.lormetia.music.utils.Logger;
import com.lormetia.music.utils.MusicQueryUtils;
import com.lormetia.music.utils.MusicUtils;
import com.lormetia.music.view.LyricView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * The now-playing screen, opened from the mini player with the cover as shared element. Its
 * content is MusicCardFragment, fed from the playback service: title and summary, cover, the
 * favourite toggle (playlist 1) and the lyric card from the .lrc file beside the track, kept at
 * the playing position. It also opens the equalizer sheet.
 */
public class MediaPlaybackActivity extends BaseActivity implements ServiceConnection,
        MusicCardFragment.CardFlipListener {
    private static final String TAG = "MediaPlaybackActivity";

    private MusicCardFragment cardFragment;
    private IMediaPlaybackService playbackService;
    private MusicUtils.ServiceToken serviceToken;
    private TextView equalizerButton;
    /**
     * -1 means no current track; the favourite click listener only acts when this is 0 or more.
     */
    private long audioId = -1;
    /**
     * Mirrors whether audioId is in playlist 1; the click listener passes it to updateFavorite and
     * keeps the value that call returns.
     */
    private boolean isFavorite;
    /**
     * The .lrc path last loaded, so the file is read again only when the track's path changes.
     */
    private String lyricPath;

    /** 1 refreshes the track, 2 moves the lyric to the playing position and repeats itself. */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    updateTrackInfo();
                    break;
                case 2:
                    updateLyricPosition();
                    // Each run posts the next, so the loop goes on until onPause removes message 2
                    // or onDestroy removes everything.
                    handler.sendEmptyMessageDelayed(2, 500);
                    break;
                default:
                    break;
            }
            return true;
        }
    });

    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Dropping a pending refresh before posting one folds a burst of broadcasts into a
            // single updateTrackInfo call.
            handler.removeMessages(1);
            handler.sendEmptyMessage(1);
        }
    };

    private final ListenerProxyUtils.Listener equalizerListener = new ListenerProxyUtils.Listener() {
        @Override
        public void action(String value) {
            equalizerButton.setText(value);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_playback_activity);
        cardFragment = new MusicCardFragment();
        getFragmentManager().beginTransaction().replace(R.id.music_card_container, cardFragment).commit();
        equalizerButton = findViewById(R.id.media_playback_equalizer);
        equalizerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MediaPlaybackActivity.this, EqualizerDialogActivity.class);
                // The button's text comes back through equalizerListener.action; the proxy is
                // released in onDestroy.
                intent.putExtra("name", ListenerProxyUtils.proxy(equalizerListener));
                startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(MediaPlaybackActivity.this,
                        equalizerButton, getString(R.string.share_eq_str)).toBundle());
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction(MediaPlaybackService.META_CHANGED);
        filter.addAction(MediaPlaybackService.PLAYSTATE_CHANGED);
        // Registered here and unregistered in onDestroy, so broadcasts still queue refreshes while
        // the screen is paused or stopped.
        registerReceiver(statusReceiver, filter);
        // The token is what onDestroy unbinds with; the first refresh comes from
        // onServiceConnected.
        serviceToken = MusicUtils.bindToService(this, this);
    }

    /**
     * The card's views exist from here on: they are made once onCreate has returned.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Gives the cover the transition name used for the shared-element transition from the mini
        // player.
        cardFragment.setCoverTransitionName(getString(R.string.share_bottom_str));
        cardFragment.setFlipListener(this);
        cardFragment.setFavoriteClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no current track the tap does nothing; updateTrackInfo also disables the
                // button in that case.
                if (audioId >= 0) {
                    isFavorite = cardFragment.updateFavorite(audioId, getContentResolver(), isFavorite);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Before the binding exists, onServiceConnected does the first refresh instead.
        if (playbackService != null) {
            handler.sendEmptyMessage(1);
        }
        // Sent even when unbound: updateLyricPosition returns early until the service and the
        // card's view exist, and the loop keeps polling.
        handler.sendEmptyMessage(2);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the lyric loop stops; broadcasts still post message 1 while paused.
        handler.removeMessages(2);
    }

    @Override
    protected void onDestroy() {
        // Clearing the queue first keeps the 500 ms loop and pending refreshes from reaching the
        // card after the screen is gone.
        handler.removeCallbacksAndMessages(null);
        unregisterReceiver(statusReceiver);
        if (serviceToken != null) {
            MusicUtils.unbindFromService(serviceToken);
        }
        playbackService = null;
        // Pairs with the ListenerProxyUtils.proxy call in the equalizer button's click listener.
        ListenerProxyUtils.release(equalizerListener);
        super.onDestroy();
    }

    /**
     * Back turns the lyric side over to the cover first and leaves when that ends.
     */
    @Override
    public void onBackPressed() {
        // With the cover already in front, the normal back runs and plays the shared-element
        // return.
        if (cardFragment != null && !cardFragment.isFrontShown()) {
            cardFragment.flipToCoverWithListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The return transition starts only once the card shows the cover again.
                    finishAfterTransition();
                }
            });
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // asInterface gives null for a null binder or one without this descriptor, and the refresh
        // then returns early.
        playbackService = IMediaPlaybackService.Stub.asInterface(service);
        handler.sendEmptyMessage(1);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // From here every service read returns early until a new connection arrives.
        playbackService = null;
    }

    /**
     * Called as the card starts turning to the lyric side: the lyric starts from the current
     * position.
     */
    @Override
    public void onFlipToLyric() {
        updateLyricPosition();
    }

    private void updateTrackInfo() {
        // getView is null until the fragment has made its views.
        if (playbackService == null || cardFragment.getView() == null) {
            return;
        }
        try {
            audioId = playbackService.getCurrentAudioId();
            String title = playbackService.getTrackName();
            String artist = playbackService.getArtistName();
            String album = playbackService.getAlbumName();
            // The literal "<unknown>" is treated the same as an empty tag.
            if ("<unknown>".equals(artist) || TextUtils.isEmpty(artist)) {
                artist = getString(R.string.unknow_artist);
            }
            if ("<unknown>".equals(album) || TextUtils.isEmpty(album)) {
                album = getString(R.string.unknow_album);
            }
            if (TextUtils.isEmpty(title)) {
                title = getString(R.string.app_name);
            }
            // The summary line is the track_summary_title format filled with album, then artist.
            cardFragment.setTrackInfo(title, getString(R.string.track_summary_title, album, artist));
            cardFragment.setCoverBitmap(loadCover(playbackService.getAlbumId(), artist, title));
            // The short-circuit skips the favourites query when there is no real track.
            isFavorite = audioId >= 0 && isInFavorites(audioId);
            cardFragment.setFavorite(isFavorite);
            cardFragment.setFavoriteEnabled(audioId >= 0);

            String trackPath = playbackService.getTrackPath();
            // Swaps the extension: "/music/a.mp3" cuts after the dot at index 8 to "/music/a." and
            // becomes "/music/a.lrc"; a path with no dot gives lastIndexOf -1, so the result is
            // just "lrc".
            String lrc = trackPath == null ? null : trackPath.substring(0, trackPath.lastIndexOf('.') + 1) + "lrc";
            // TextUtils.equals accepts nulls; a play-state broadcast for the same track leaves the
            // lyric as it is, while a track path turning null clears it.
            if (!TextUtils.equals(lrc, lyricPath)) {
                lyricPath = lrc;
                cardFragment.setLyric(readLyric(lrc));
            }
            updateLyricPosition();
        } catch (RemoteException e) {
            // A failed call is only printed; the card keeps whatever it showed before.
            e.printStackTrace();
        }
    }

    private void updateLyricPosition() {
        if (playbackService != null && cardFragment != null && cardFragment.getView() != null) {
            try {
                cardFragment.setLyricPosition(playbackService.getPosition());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The album art, else the song's own default cover, else the default cover.
     */
    private Bitmap loadCover(long albumId, String artist, String title) {
        Bitmap bitmap = null;
        // An album id of 0 or -1 skips the media store query and goes straight to the fallbacks.
        if (albumId > 0) {
            Cursor c = getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                    MusicQueryUtils.ALBUM_PROJECTION, MediaStore.Audio.Albums._ID + "=?",
                    new String[]{String.valueOf(albumId)}, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    // ALBUM_ART must be among MusicQueryUtils.ALBUM_PROJECTION's columns, or
                    // getColumnIndex returns -1.
                    String art = c.getString(c.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
                    if (!TextUtils.isEmpty(art)) {
                        bitmap = MusicEngine.getInstance().getImageLoader().loadBitmap(art, false);
                    }
                }
                // Closed whether or not a row matched.
                c.close();
            }
        }
        if (bitmap == null) {
            bitmap = MusicUtils.createAlbumBitmap(MusicEngine.getInstance().getImageLoader(), artist, title, -1, true);
        }
        if (bitmap == null) {
            bitmap = MusicUtils.getDefaultCoverBitmap();
        }
        return bitmap;
    }

    private boolean isInFavorites(long id) {
        // Looks for this audio id among the members of playlist 1; any matching row counts as a
        // favourite.
        Cursor c = getContentResolver().query(MusicQueryUtils.PLAYLIST_MEMBERS_URI, new String[]{"audio_id"},
                "playlist_id = ? AND audio_id = ?", new String[]{"1", String.valueOf(id)}, null);
        // A null cursor counts as not a favourite.
        boolean found = c != null && c.getCount() > 0;
        if (c != null) {
            c.close();
        }
        return found;
    }

    /**
     * The text of the .lrc file, or null when there is none.
     */
    private String readLyric(String path) {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        // A missing file or a directory gives no lyric.
        if (!file.isFile()) {
            return null;
        }
        try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(file))) {
            // The charset is detected from the file first and from the bytes read only when that
            // gives nothing.
            String charset = LyricView.detectCharset(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // The loop ends when read returns -1 at end of stream.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            byte[] bytes = out.toByteArray();
            if (TextUtils.isEmpty(charset)) {
                charset = LyricView.detectCharset(bytes);
            }
            // An unsupported charset name throws here and ends in the catch below with null.
            String text = new String(bytes, charset);
            // A byte order mark would stick to the first time tag.
            return text.startsWith("\uFEFF") ? text.substring(1) : text;
        } catch (Exception e) {
            // Any failure, read or decode, logs and leaves the card without a lyric.
            Logger.warn(TAG, "read lyric fail: " + e);
            return null;
        }
    }
}
