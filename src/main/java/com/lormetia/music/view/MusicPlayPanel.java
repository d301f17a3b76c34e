/*
 * Implements the mini-player panel: it inflates its layout, wires four click targets and passes
 * each click to an outside MusicPanelClickListener, logging an analytics event for three of them.
 * refreshCurrentTrack looks up the song id stored in the engine preferences in MediaStore and
 * shows its title, an "album / artist" summary and album art. When no row is found, it falls back
 * to the playback service's metadata through updateBottomPanel. The play/pause icons are cached
 * bitmaps, and album images come from a lazily built ImageLoader. releaseResources empties that
 * loader's cache and recycles the icons, and the getters rebuild the icons on the next use.
 */
package com.lormetia.music.view;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormetia.music.IMediaPlaybackService;
import com.lormetia.music.MusicEngine;
import com.lormetia.music.R;
import com.lormetia.music.analytics.Analytics;
import com.lormetia.music.cardview.CardView;
import com.lormetia.music.model.AlbumInfo;
import com.lormetia.music.utils.ImageCache;
import com.lormetia.music.utils.ImageLoader;
import com.lormetia.music.utils.Logger;
import com.lormetia.music.utils.MusicPanelClickListener;
import com.lormetia.music.utils.MusicQueryUtils;
import com.lormetia.music.utils.MusicUtils;

public class MusicPlayPanel extends FrameLayout implements View.OnClickListener, MusicPanelClickListener {

    /**
     * Built on first use by getSmallPanelImageResizer, which refreshCurrentTrack calls for every
     * art lookup. releaseResources clears and closes its cache but leaves the reference set.
     */
    ImageLoader smallPanelImageResizer;
    private Bitmap pauseBitmap;
    private Bitmap playBitmap;

    public ImageView albumImg;
    public CardView albumImgCard;
    public ImageView nextBtn;
    public ImageView playBtn;
    public TextView musicTitle;
    public TextView musicSummary;
    /**
     * Filled once by showDefaultAlbumArt and reused on every later call.
     */
    private Bitmap defaultAlbumBitmap;
    private View bottomShadow;

    public MusicPlayPanel(Context context) {
        this(context, null);
    }

    public MusicPlayPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MusicPlayPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * The transparent background lets the layout's own views and the bottom shadow draw over
     * whatever sits behind the panel.
     */
    public MusicPlayPanel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setBackgroundColor(getResources().getColor(android.R.color.transparent, null));

        initViews(context);
    }

    /**
     * The layout must provide all these ids. The four clickable views share this object as
     * listener, and onClick tells them apart by view id.
     */
    private void initViews(Context context) {
        inflate(context, R.layout.music_play_panel, this);

        albumImg = findViewById(R.id.album_img);
        albumImgCard = findViewById(R.id.album_img_card);
        nextBtn = findViewById(R.id.next_btn);
        playBtn = findViewById(R.id.play_btn);

        View bottomPanel = findViewById(R.id.bottom_panel);
        musicTitle = findViewById(R.id.music_title);
        musicSummary = findViewById(R.id.music_summary);

        bottomShadow = findViewById(R.id.bottom_shadow);

        nextBtn.setOnClickListener(this);
        playBtn.setOnClickListener(this);
        bottomPanel.setOnClickListener(this);
        albumImg.setOnClickListener(this);
    }

    /**
     * GONE and INVISIBLE both fade the shadow to alpha 0 over 200 ms, and any other value fades it
     * back to 1. The view's own visibility flag is never changed, so it stays laid out.
     */
    public void setVisibilityBottomShadow(int visibility) {
        if (visibility == View.GONE || visibility == View.INVISIBLE) {
            bottomShadow.animate().alpha(0f).setDuration(200).start();
        } else {
            bottomShadow.animate().alpha(1f).setDuration(200).start();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

    }

    /**
     * The loader's output size comes from the notification album-image dimension, and its memory
     * cache is set to 100 in the units ImageCache uses.
     */
    public ImageLoader getSmallPanelImageResizer() {
        if (smallPanelImageResizer == null) {
            ImageCache.Builder builder = new ImageCache.Builder();
            builder.setMemoryCacheSize(100);
            smallPanelImageResizer = new ImageLoader(getContext(), getContext().getResources().getDimensionPixelSize(R.dimen.music_notification_album_img_size));
            smallPanelImageResizer.addImageCache(builder);
        }
        return smallPanelImageResizer;
    }

    /**
     * The bitmap fields are set to null after recycling, so the getters load fresh bitmaps on the
     * next use. The play button lets go of its bitmap first, so it never draws a recycled one.
     */
    public void releaseResources() {
        if (smallPanelImageResizer != null) {
            smallPanelImageResizer.clearCache();
            smallPanelImageResizer.closeCache();
        }

        playBtn.setImageDrawable(null);

        if (pauseBitmap != null && !pauseBitmap.isRecycled()) {
            pauseBitmap.recycle();
            pauseBitmap = null;
        }

        if (playBitmap != null && !playBitmap.isRecycled()) {
            playBitmap.recycle();
            playBitmap = null;
        }
    }

    /**
     * The MusicEngine copy is tried first, then a decode of the drawable resource. Either is this
     * panel's own bitmap (not the resources' shared one), cached in the field until
     * releaseResources recycles it.
     */
    private Bitmap getPauseBitmap() {
        if (pauseBitmap == null) {
            pauseBitmap = MusicEngine.getInstance().loadResource(R.drawable.music_panel_pause);
        }
        if (pauseBitmap == null) {
            pauseBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.music_panel_pause);
        }
        return pauseBitmap;
    }

    /**
     * Loads the same way as getPauseBitmap: the engine copy first, then a resource decode. The
     * result is held until releaseResources recycles it.
     */
    private Bitmap getPlayBitmap() {
        if (playBitmap == null) {
            playBitmap = MusicEngine.getInstance().loadResource(R.drawable.music_panel_play);
        }
        if (playBitmap == null) {
            playBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.music_panel_play);
        }
        return playBitmap;
    }

    /**
     * A null service shows the play icon, and a playing service shows the pause icon. If the
     * remote call fails, the icon is left as it was.
     */
    public void setPauseBtnImg(IMediaPlaybackService service) {
        try {
            if (service != null) {
                final boolean isPlaying = service.isPlaying();
                playBtn.setImageBitmap(isPlaying ? getPauseBitmap() : getPlayBitmap());
            } else {
                playBtn.setImageBitmap(getPlayBitmap());
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void setTrackText(String track, String summary) {
        if (musicTitle != null) {
            musicTitle.setText(track);
        }
        if (musicSummary != null) {
            musicSummary.setText(summary);
        }
    }

    /**
     * Does nothing for a null service. An artist or album that is empty or the literal "<unknown>"
     * is replaced by a localized placeholder before the summary is built. An empty track name
     * falls back to the app name.
     */
    public void updateBottomPanel(IMediaPlaybackService service) {
        if (service != null) {
            try {
                String artist = service.getArtistName();
                String album = service.getAlbumName();
                String track = service.getTrackName();

                if ("<unknown>".equals(artist) || TextUtils.isEmpty(artist)) {
                    artist = getResources().getString(R.string.unknow_artist);
                }
                if ("<unknown>".equals(album) || TextUtils.isEmpty(album)) {
                    album = getResources().getString(R.string.unknow_album);
                }

                String summary;
                // When both names are empty, the summary becomes the entry prompt instead of the
                // formatted pair. The art is reset to the default only if the track is empty as
                // well.
                if (TextUtils.isEmpty(artist) && TextUtils.isEmpty(album)) {
                    summary = getResources().getString(R.string.main_artist_enter);
                    if (TextUtils.isEmpty(track)) {
                        showDefaultAlbumArt();
                    }
                } else {
                    summary = getResources().getString(
                            R.string.track_summary_title,
                            album,
                            artist);
                }

                if (TextUtils.isEmpty(track)) {
                    track = getResources().getString(
                            R.string.app_name);
                }

                setTrackText(track, summary);
            } catch (RemoteException e) {
                Logger.warn("MusicPlayPanel", "update bottom panel fail");
                e.printStackTrace();
            }
        }
    }

    /**
     * Synchronized on the panel, so two refreshes cannot interleave their cursor use and view
     * updates. An id of -1 means no song is stored: no query runs, albumInfo stays null, and the
     * service fallback below is used.
     */
    public synchronized void refreshCurrentTrack(IMediaPlaybackService service) {
        Cursor c = null;
        Cursor albumCursor = null;
        Context context = MusicEngine.getInstance().getContext();

        long id = MusicEngine.getInstance().getPreferences().getLong("cur_music_id", -1);
        AlbumInfo albumInfo = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            if (id != -1) {
                // The selection embeds the id directly; for example, id 42 gives "_id=42".
                c = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        MusicQueryUtils.SONG_PROJECTION, MediaStore.Audio.Media._ID + "=" + id,
                        null, null);
            }
            Log.d("MusicPlayPanel", "cursor query: " + (c != null ? c.getCount() : null));
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                albumInfo = new AlbumInfo();
                // The artistName field receives the TITLE column and later shows as the first text
                // line. coverPath receives the formatted "album / artist" summary for the second
                // line.
                albumInfo.artistName = c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE));
                String artistName = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                if ("<unknown>".equals(artistName) || TextUtils.isEmpty(artistName)) {
                    artistName = context.getResources().getString(R.string.unknow_artist);
                }
                String albumName = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                if ("<unknown>".equals(albumName) || TextUtils.isEmpty(albumName)) {
                    albumName = context.getResources().getString(R.string.unknow_album);
                }
                albumInfo.coverPath = getResources().getString(R.string.track_summary_title, albumName, artistName);

                // The album id is read before the song cursor is closed. The outer finally checks
                // isClosed, so this early close does not lead to a second one.
                long albumId = c.getLong(c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                c.close();
                try {
                    // The album table is queried only for a positive id. The albumName field
                    // receives the ALBUM_ART path, which the loader below uses as its key.
                    if (albumId > 0) {
                        albumCursor = resolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                                MusicQueryUtils.ALBUM_PROJECTION, MediaStore.Audio.Media._ID + "=" + albumId,
                                null, null);
                        if (albumCursor != null && albumCursor.getCount() > 0) {
                            albumCursor.moveToFirst();
                            albumInfo.albumName = albumCursor.getString(albumCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
                        }
                    }
                } finally {
                    if (albumCursor != null && !albumCursor.isClosed()) {
                        albumCursor.close();
                    }
                }
                // Art is chosen in order: the cached or decoded file at the art path, then a
                // bitmap built from the artist and title, then the shared default bitmap.
                Bitmap bitmap = null;
                if (!TextUtils.isEmpty(albumInfo.albumName)) {
                    if (bitmap == null) {
                        bitmap = getSmallPanelImageResizer().loadBitmap(albumInfo.albumName, false);
                    }
                    if (bitmap == null) {
                        bitmap = MusicUtils.createAlbumBitmap(getSmallPanelImageResizer(), artistName, albumInfo.artistName, -1, false);
                    }
                } else {
                    if (bitmap == null) {
                        bitmap = MusicUtils.createAlbumBitmap(getSmallPanelImageResizer(), artistName, albumInfo.artistName, -1, false);
                    }
                }
                if (bitmap == null) {
                    bitmap = MusicUtils.getDefaultAlbumBitmap();
                }

                albumImg.setImageBitmap(bitmap);
                // Tints the card from the chosen bitmap, so the card color always follows the
                // image shown.
                setCardBackground(bitmap);
            }
            // No matching row: show the service's metadata. An empty queue also
            // resets the art to the default.
            if (albumInfo == null) {
                if (service != null) {
                    updateBottomPanel(service);
                    if (!service.hasQueue()) {
                        showDefaultAlbumArt();
                    }
                }
            } else {
                setTrackText(albumInfo.artistName, albumInfo.coverPath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * The card takes the bitmap's dominant color, and its shadow uses that color at 0.2 alpha.
     */
    private void setCardBackground(@NonNull Bitmap bitmap) {
        if (albumImgCard != null) {
            int color = MusicUtils.getDominantColor(bitmap);
            albumImgCard.setBackgroundShadowColor(MusicUtils.getColorWithAlpha(0.2f, color));
            albumImgCard.setCardBackgroundColor(color);
        }
    }

    /**
     * Leaves the current image in place if no default bitmap can be obtained.
     */
    private void showDefaultAlbumArt() {
        if (defaultAlbumBitmap == null) {
            defaultAlbumBitmap = MusicUtils.getDefaultAlbumBitmap();
        }
        if (defaultAlbumBitmap != null) {
            albumImg.setImageBitmap(defaultAlbumBitmap);
        }
    }

    /**
     * While this is null, clicks still toggle button enabling and log analytics, but nothing else
     * happens.
     */
    private MusicPanelClickListener bottomListener;

    public void setBottomListener(MusicPanelClickListener bottomListener) {
        this.bottomListener = bottomListener;
    }

    @Override
    public void onPlayClick() {
        // The button is disabled only while the callback runs on this thread and is re-enabled
        // once it returns.
        playBtn.setEnabled(false);
        if (bottomListener != null) {
            bottomListener.onPlayClick();
        }
        playBtn.setEnabled(true);
    }

    @Override
    public void onNextClick() {
        // Same pattern as onPlayClick, for the next button.
        nextBtn.setEnabled(false);
        if (bottomListener != null) {
            bottomListener.onNextClick();
        }
        nextBtn.setEnabled(true);
    }

    @Override
    public void onBottomClick(View v) {
        if (bottomListener != null) {
            bottomListener.onBottomClick(v);
        }
    }

    @Override
    public void onImageClick(View v) {
        if (bottomListener != null) {
            bottomListener.onImageClick(v);
        }
    }

    @Override
    public void onClick(View v) {
        // The bottom panel and the album image both pass albumImg to their callbacks and log the
        // same event. The next button logs its event after the callback, the play button logs
        // nothing, and any other id is ignored.
        switch (v.getId()) {
            case R.id.play_btn:
                onPlayClick();
                break;
            case R.id.next_btn:
                onNextClick();
                Analytics.logEvent("MU_002");
                break;
            case R.id.bottom_panel:
                onBottomClick(albumImg);
                Analytics.logEvent("MU_014");
                break;
            case R.id.album_img:
                onImageClick(albumImg);
                Analytics.logEvent("MU_014");
                break;
        }
    }
}
