/*
 * Shows one track as a cover card and a lyric card that turn into each other with a two-stage 3D
 * rotation, and can lay a banner ad over the cover. The host pushes data in through setTrackInfo,
 * setCoverBitmap, setLyric and setLyricPosition. Clicks and lyric taps start a flip whose first
 * half hides one card and whose end starts the second half on the other card; isFlipping is shared
 * by every entry point so only one flip runs at a time. Each setTrackInfo may schedule an ad load
 * that walks a remote-config priority list, and adHandler later hides the shown banner.
 */
package com.lormetia.music.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.lormetia.music.MusicApplication;
import com.lormetia.music.R;
import com.lormetia.music.analytics.Analytics;
import com.lormetia.music.ads.FirebaseRemoteConfigHelper;
import com.lormetia.music.cardview.CardView;
import com.lormetia.music.utils.HeadsetUtils;
import com.lormetia.music.utils.Logger;
import com.lormetia.music.utils.MusicQueryUtils;
import com.lormetia.music.utils.MusicUtils;
import com.lormetia.music.view.ADViewPager;
import com.lormetia.music.view.LyricView;

import java.util.HashMap;

/**
 * Acts as the click listener for both cards; onClick picks the flip direction from the clicked
 * view's id.
 */
public class MusicCardFragment extends Fragment implements View.OnClickListener {

    private View rootView;

    private ImageView coverImage;

    private ImageView favoriteIcon;

    private TextView titleView;

    private TextView summaryView;

    private RelativeLayout bottomLayout;

    private CardView coverCardView;

    private CardView lyricCardView;

    private LyricView lyricView;

    /**
     * Kept even when lyricView is still null, so revealLyric can apply the latest position again
     * once the lyric card turns into view.
     */
    private long lyricPosition;

    private ScrollView lyricScroll;

    /**
     * Called at the start of every cover-to-lyric flip and set to null in onDestroy.
     */
    CardFlipListener flipListener;

    /**
     * Both durations are in milliseconds; with the 60 ms start delay of the reveal fades, a
     * fade-in ends at 60 + 200 = 260 ms, together with the rotation.
     */
    private final int flipDuration = 260;

    private final int fadeDuration = 200;

    /**
     * The value -1 means no distance has been applied yet; otherwise it holds the last distance
     * set by applyCameraDistance.
     */
    private float cameraDistance = -1;

    private GestureDetector gestureDetector;

    /**
     * Set by flipToCoverWithListener and reset to false and null in onCreateView.
     */
    private boolean hasExitListener = false;

    private Animator.AnimatorListener exitListener = null;

    private View frontCard;

    private View lyricCard;

    private ADViewPager adViewPager;

    private ImageView closeButton;

    private RelativeLayout adLayout;

    private FrameLayout adViewLayout;

    private AdView adView;

    /**
     * The priority entry picked last; the lifecycle methods pause, resume or destroy adView only
     * while this equals "Admob", ignoring case.
     */
    private String currentAdSource;

    /**
     * True from scheduleAdLoad until a load outcome clears it, so a track change during a pending
     * load does not start a second one.
     */
    private boolean adLoading;

    private LinearLayout dotLayout;


    /**
     * Set before any flip starts and cleared only when the second-half animator ends or is
     * cancelled.
     */
    private boolean isFlipping = false;

    // Message 1 hides the ad layout again
    private Handler adHandler = new Handler() {
        // The no-argument Handler binds to the Looper of the thread that constructs the fragment,
        // so message 1 is handled there.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    if (adLayout != null) {
                        adLayout.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    };

    /**
     * Position in the comma-separated priority list; it survives across tracks, moves on after
     * each skipped or failed source and is wrapped to 0 in scheduleAdLoad.
     */
    private int adIndex = 0;


    public void setFlipListener(CardFlipListener cardFlipListener) {
        flipListener = cardFlipListener;
    }

    /**
     * Told just before the cover card starts turning away, not when the lyric card is fully shown.
     */
    public interface CardFlipListener {
        void onFlipToLyric();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d("MusicCardFragment", "MusicCardFragment  onCreat");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        Logger.d("MusicCardFragment", "MusicCardFragment  onCreateView");
        // A fragment can build its view again; clearing these keeps a flip that was running on the
        // old view from blocking taps and keeps an old exit listener off the new reveals.
        isFlipping = false;
        hasExitListener = false;
        exitListener = null;

        rootView = inflater.inflate(R.layout.music_card_layout, null);
        coverImage = rootView.findViewById(R.id.music_card_img);
        favoriteIcon = rootView.findViewById(R.id.favorite_icon);
        titleView = rootView.findViewById(R.id.music_title);
        summaryView = rootView.findViewById(R.id.music_summary);
        bottomLayout = rootView.findViewById(R.id.music_bottom_layout);
        coverCardView = rootView.findViewById(R.id.cardView);
        lyricCardView = rootView.findViewById(R.id.lrcCardViewContent);
        lyricScroll = rootView.findViewById(R.id.lyric_scroll);
        lyricView = rootView.findViewById(R.id.lyric_view);
        adLayout = rootView.findViewById(R.id.ad_layout);

        // The flip methods, resetCards and isFrontShown work through these two aliases.
        frontCard = coverCardView;
        lyricCard = lyricCardView;
        // A single tap on the lyric scroll area turns back to the cover, with the same isFlipping
        // guard as onClick.
        gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (!isFlipping) {
                    isFlipping = true;
                    flipLyricToCover();
                }
                return true;
            }
        });
        lyricScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every event goes to both the detector and the lyric view; returning false leaves
                // the scroll view free to scroll.
                gestureDetector.onTouchEvent(event);
                lyricView.handleTouch(v, event, true);
                return false;
            }
        });

        frontCard.setOnClickListener(this);
        lyricCard.setOnClickListener(this);

        // Must follow the inflation because initControls looks its views up on rootView.
        initControls();
        return rootView;
    }

    @SuppressLint("WrongViewCast")
    private void initControls() {
        dotLayout = rootView.findViewById(R.id.dot);
        closeButton = rootView.findViewById(R.id.iv_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // adDismissed is a static field, so closing the ad here stops setTrackInfo from
                // scheduling loads and makes onResume hide the layout in every instance for the
                // rest of the process.
                MusicApplication.adDismissed = true;
                adLayout.setVisibility(View.GONE);
                Analytics.logEvent("MU_056");
            }
        });
        adViewPager = rootView.findViewById(R.id.viewpager);
        adViewLayout = rootView.findViewById(R.id.ad_view_layout);
    }

    /**
     * Walks the priority list from adIndex by recursion: each passed-over entry bumps adIndex and
     * calls itself again, and the walk stops at an AdMob request or at the end of the list. With
     * "FB,Admob" and adIndex 0, FB moves it to 1 and then Admob is requested if shouldRequestAd
     * allows it.
     */
    private void loadNextAdSource() {
        // Ads load only when there is a network connection.
        if (HeadsetUtils.getNetworkType(getActivity()) != -1) {
            String adPriority = FirebaseRemoteConfigHelper.getJsonString(getActivity(), "priority_playmusic_ad");
            // Entries are trimmed before comparison, so "FB, Admob" matches the same sources as
            // "FB,Admob".
            String[] adPriorities = adPriority.split(",");
            if (adIndex < adPriorities.length) {
                currentAdSource = adPriorities[adIndex];
                Logger.d("MusicCardFragment", "adPriotityIndex:" + adIndex + " from:" + currentAdSource);
                if ("FB".equalsIgnoreCase(currentAdSource.trim())) {
                    // nothing is loaded for this source here, so it is skipped like a refused one
                    adIndex++;
                    loadNextAdSource();
                } else if ("Mobvista".equalsIgnoreCase(currentAdSource.trim())) {
                    // nothing is loaded for this source here, so it is skipped like a refused one
                    adIndex++;
                    loadNextAdSource();
                } else if ("Admob".equalsIgnoreCase(currentAdSource.trim())) {
                    boolean success = false;
                    try {
                        // When this gate is false the AdMob entry is passed over just like the
                        // other sources.
                        success = FirebaseRemoteConfigHelper.shouldRequestAd(getContext());
                        if (success) {
                            loadAdmobBanner();
                        } else {
                            adIndex++;
                            loadNextAdSource();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            } else {
                // Every source was tried without a request: the next track may try again.
                adLoading = false;
            }
        } else {
            // No network, so no request: the next track may try again.
            adLoading = false;
        }
    }

    /**
     * Builds a new banner for each load, sized to the ad layout minus a margin, and lets its
     * listener decide whether it is shown or the next source is tried.
     */
    private void loadAdmobBanner() {
        // The banner of an earlier load gives way to the new one.
        if (adView != null) {
            adViewLayout.removeView(adView);
            adView.destroy();
        }
        adView = new AdView(getContext());
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        // Example: if scaleSize gives 320 for the layout size and the margin dimension is 16 px,
        // the banner side is 304; the int cast drops any fraction.
        int height = (int) (HeadsetUtils.scaleSize(getContext(), adLayout.getLayoutParams().height) - getResources().getDimension(R.dimen.view_ad_viewpager_ad_player_margin));
        int width = (int) (HeadsetUtils.scaleSize(getContext(), adLayout.getLayoutParams().width) - getResources().getDimension(R.dimen.view_ad_viewpager_ad_player_margin));
        adView.setAdSize(new AdSize(width, height));
        adViewLayout.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Cleared before the visibility check, so a banner that loads while the lyric side
                // is up ends the pending load and stays hidden.
                adLoading = false;
                Logger.d("MusicCardFragment", "admob onAdLoaded:" + width + "x" + height);
                if (frontCard.isShown()) {
                    adLayout.setVisibility(View.VISIBLE);
                    // Removes the close icon image and hides the ad label and view pager, so only
                    // the AdMob banner shows in the ad layout.
                    closeButton.setImageDrawable(null);
                    rootView.findViewById(R.id.tv_ad).setVisibility(View.GONE);
                    adViewPager.setVisibility(View.GONE);
                    // The banner hides itself after the configured delay even if the user does not
                    // close it.
                    scheduleAdHide();

                    Analytics.logEvent("MU_053");

                    HashMap<String, String> params = new HashMap<>();
                    params.put("playmusic_ad_CP", "admob");
                    params.put("playmusic_ad_type", "banner");

                    Analytics.logEventWithParams("MU_054", params);
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // A failed request moves on to the next priority entry at once, with no new
                // frequency delay.
                adLoading = false;
                adIndex++;
                loadNextAdSource();
                Logger.d("MusicCardFragment", "fail to load ad admob " + errorCode);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                Analytics.logEvent("MU_055");

            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }
        });

    }

    /**
     * The remote value is in seconds; 5 gives 5000 ms, and zero or a negative value falls back to
     * 3000 ms.
     */
    private void scheduleAdHide() {
        long delayTime = FirebaseRemoteConfigHelper.getJsonLong(getContext(), "close_playmusic_ad");
        adHandler.sendEmptyMessageDelayed(1, delayTime > 0 ? delayTime * 1000 : 3000);
    }

    /**
     * Does nothing while paused or while a load is pending. adLoading is cleared by the AdMob
     * loaded or failed callbacks, when every source was passed over, or when there is no network.
     */
    private void scheduleAdLoad() {
        if (!isResumed() || adLoading) return;
        adLoading = true;
        // A pending hide message is dropped because the layout is hidden right away below and
        // would otherwise be hidden again during the next display.
        if (adHandler.hasMessages(1)) {
            adHandler.removeMessages(1);
        }
        if (adLayout.isShown()) adLayout.setVisibility(View.GONE);
        if (adHandler == null) {
            adHandler = new Handler();
        }
        String adPriority = FirebaseRemoteConfigHelper.getJsonString(getContext(), "priority_playmusic_ad");
        final String[] adPriorities = adPriority.split(",");
        // Example: with two entries and adIndex 2 after both were tried, the walk starts over at
        // index 0.
        if (adIndex >= adPriorities.length)
            adIndex = 0;

        // Same unit and 3000 ms fallback as scheduleAdHide; this is the wait between the track
        // change and the first source attempt.
        long delayTime = FirebaseRemoteConfigHelper.getJsonLong(getContext(), "frequency_playmusic_ad");
        adHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                loadNextAdSource();
            }
        }, delayTime > 0 ? delayTime * 1000 : 3000);
    }

    /**
     * Colors both cards from the cover's dominant color; a result of -1 swaps in the default cover
     * and takes its color instead. The shadow uses the same color at 0.2 alpha.
     */
    private void applyCoverTheme(Bitmap bitmap) {
        if (coverImage != null) {
            int dominantColor = MusicUtils.getDominantColor(bitmap);
            if (dominantColor == -1) {
                Bitmap defaultCover = MusicUtils.getDefaultCoverBitmap();
                coverImage.setImageBitmap(defaultCover);
                dominantColor = MusicUtils.getDominantColor(defaultCover);
            }
            int dominantColorDark = MusicUtils.getColorWithAlpha(0.2f, dominantColor);
            coverCardView.setCardBackgroundColor(dominantColor);
            coverCardView.setBackgroundShadowColor(dominantColorDark);
            lyricCardView.setCardBackgroundColor(dominantColor);
            lyricCardView.setBackgroundShadowColor(dominantColorDark);

        }
    }

    public void setLyric(String lyrics) {
        if (lyricView != null) {
            lyricView.setLyric(lyrics);
            lyricView.post(new Runnable() {
                @Override
                public void run() {
                    lyricView.setScrollView(lyricScroll);
                    lyricView.setCurrentLine(0);
                    lyricView.invalidate();
                }
            });
        }
    }

    public void setLyricPosition(long position) {
        lyricPosition = position;
        if (lyricView != null) {
            lyricView.setPosition(position);
        }
    }

    /**
     * Each track change may start an ad cycle, but only when the remote flag allows ads and the
     * user has not closed one.
     */
    public void setTrackInfo(String title, String summary) {
        summaryView.setText(summary);
        titleView.setText(title);
        boolean showAD = FirebaseRemoteConfigHelper.getJsonBoolean(getContext(), "show_playmusic_ad");
        if (showAD && !MusicApplication.adDismissed) {
            scheduleAdLoad();
        }
    }


    public void setCoverBitmap(Bitmap bitmap) {
        coverImage.setImageBitmap(bitmap);
        applyCoverTheme(bitmap);
    }

    /**
     * Takes the current state and toggles the track's membership in playlist 1, returning the
     * resulting state. If isFavorite is true and the delete removes one row, it returns false; if
     * no row is removed, it returns true. Any exception returns the state that was passed in.
     */
    public boolean updateFavorite(long id, ContentResolver resolver, boolean isFavorite) {
        boolean newState = isFavorite;
        favoriteIcon.setEnabled(false);
        try {
            if (isFavorite) {
                int deleted = resolver.delete(MusicQueryUtils.PLAYLIST_MEMBERS_URI, "playlist_id = ? AND audio_id = " + id, new String[]{"1"});
                if (deleted > 0) {
                    favoriteIcon.setImageDrawable(getResources().getDrawable(R.drawable.selector_music_un_favorite, null));
                }
                newState = deleted <= 0;
            } else {
                boolean success = false;
                ContentValues values = new ContentValues();
                values.put("audio_id", id);
                values.put("playlist_id", 1);
                if (resolver.insert(MusicQueryUtils.PLAYLIST_MEMBERS_URI, values) != null) {
                    favoriteIcon.setImageDrawable(getResources().getDrawable(R.drawable.music_favorite, null));
                    success = true;
                }
                newState = success;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even after an exception, so the icon never stays disabled.
            favoriteIcon.setEnabled(true);
        }
        return newState;
    }

    public void setCoverTransitionName(String transitionName) {
        if (coverImage != null) {
            coverImage.setTransitionName(transitionName);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The cover card flips to the lyrics and the lyric card flips back; a click during a
            // flip is dropped.
            case R.id.cardView:
                if (!isFlipping) {
                    isFlipping = true;
                    flipCoverToLyric();
                }
                break;
            case R.id.lrcCardViewContent:
                if (!isFlipping) {
                    isFlipping = true;
                    flipLyricToCover();
                }
                break;
            default:
                break;
        }
    }

    /**
     * First half of the return: the lyric card turns from 0 to -90 degrees, edge-on, while its
     * text fades. Only after that are the visibilities swapped and the cover reveal started.
     */
    private void flipLyricToCover() {
        applyCameraDistance(lyricCard);
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator flipOut = ObjectAnimator.ofFloat(lyricCard, "rotationY", 0f, -90f);
        flipOut.setInterpolator(new PathInterpolator(0.91f, 0.0f, 1.0f, 1.0f));

        ObjectAnimator alphaOut = ObjectAnimator.ofFloat(lyricView, "alpha", 1.0f, 0.0f);
        flipOut.setDuration(flipDuration);
        alphaOut.setDuration(fadeDuration);

        set.playTogether(flipOut, alphaOut);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                lyricCard.setVisibility(View.GONE);
                frontCard.setVisibility(View.VISIBLE);
                revealCover();
            }
        });
        set.start();
    }

    private void revealCover() {
        AnimatorSet set = new AnimatorSet();
        // The cover starts at 90 degrees, the side the cover-to-lyric flip sent it to, so the
        // motion reads as one continuous turn.
        ObjectAnimator flipIn = ObjectAnimator.ofFloat(frontCard, "rotationY", 90f, 0f);
        flipIn.setInterpolator(new PathInterpolator(0.17f, 0.37f, 0.39f, 1.0f));
        flipIn.setDuration(flipDuration);

        ObjectAnimator alphaIn = ObjectAnimator.ofFloat(coverImage, "alpha", 0f, 1.0f);
        alphaIn.setDuration(fadeDuration);
        alphaIn.setStartDelay(60);

        ObjectAnimator bottomAlpha = ObjectAnimator.ofFloat(bottomLayout, "alpha", 0f, 1f);
        bottomAlpha.setDuration(fadeDuration);
        bottomAlpha.setStartDelay(60);
        set.playTogether(flipIn, alphaIn, bottomAlpha);
        set.addListener(new AnimatorListenerAdapter() {

            // isFlipping is cleared only here and on end, so a reveal that never finishes would
            // keep every later flip blocked.
            @Override
            public void onAnimationCancel(Animator animation) {
                isFlipping = false;
                super.onAnimationCancel(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                isFlipping = false;
                super.onAnimationEnd(animation);
            }
        });
        // Added after the internal listener, so the caller gets the end or cancel after isFlipping
        // is already cleared.
        if (hasExitListener) {
            set.addListener(exitListener);
        }
        set.start();

    }

    /**
     * First half of the turn to lyrics: the cover turns from 0 to 90 degrees while its image and
     * bottom bar fade; the end handler swaps the cards and starts revealLyric.
     */
    private void flipCoverToLyric() {
        if (flipListener != null) {
            flipListener.onFlipToLyric();
        }
        applyCameraDistance(frontCard);
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator flipOut = ObjectAnimator.ofFloat(frontCard, "rotationY", 0f, 90f);
        flipOut.setInterpolator(new PathInterpolator(0.91f, 0.0f, 1.0f, 1.0f));
        flipOut.setDuration(flipDuration);

        ObjectAnimator alphaOut = ObjectAnimator.ofFloat(coverImage, "alpha", 1.0f, 0f);
        alphaOut.setDuration(fadeDuration);

        ObjectAnimator bottomAlpha = ObjectAnimator.ofFloat(bottomLayout, "alpha", 1f, 0f);
        bottomAlpha.setDuration(fadeDuration);

        set.playTogether(flipOut, alphaOut, bottomAlpha);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                frontCard.setVisibility(View.GONE);
                lyricCard.setVisibility(View.VISIBLE);
                revealLyric();
            }
        });
        set.start();


    }

    /**
     * Second half: the lyric card turns from -90 to 0 degrees and its text fades in after 60 ms.
     * The stored position is applied first so the right line is current as it appears.
     */
    private void revealLyric() {
        setLyricPosition(lyricPosition);
        applyCameraDistance(lyricCard);
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator flipIn = ObjectAnimator.ofFloat(lyricCard, "rotationY", -90f, 0f);
        flipIn.setInterpolator(new PathInterpolator(0.17f, 0.37f, 0.39f, 1.0f));
        flipIn.setDuration(flipDuration);

        ObjectAnimator alphaIn = ObjectAnimator.ofFloat(lyricView, "alpha", 0f, 1.0f);
        alphaIn.setDuration(fadeDuration);
        alphaIn.setStartDelay(60);
        set.playTogether(flipIn, alphaIn);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                isFlipping = false;
                // Logged only on a normal end, not on cancel.
                Analytics.logEvent("MU_013");
                super.onAnimationEnd(animation);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                isFlipping = false;
                super.onAnimationCancel(animation);
            }
        });
        set.start();
    }

    // Pushes the camera back so the 3D flip does not clip
    private void applyCameraDistance(View view) {
        float currentCameraDistance = view.getCameraDistance();
        // The cache keeps the factor from compounding: a view at distance d gets 6d, and a later
        // call on that view sees 6d equal to the cache and leaves it. A view whose distance
        // differs gets six times its own value and becomes the new cache.
        if (cameraDistance == -1 || currentCameraDistance != cameraDistance) {
            cameraDistance = currentCameraDistance * 6;
            view.setCameraDistance(cameraDistance);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A close made in another instance takes effect here on return, since the flag is shared.
        if (MusicApplication.adDismissed) {
            adLayout.setVisibility(View.GONE);
        } else {
            if (adView != null) {
                if ("Admob".equalsIgnoreCase(currentAdSource)) {
                    adView.resume();
                }
            }
        }
    }

    @Override
    public void onPause() {
        if (adView != null) {
            if ("Admob".equalsIgnoreCase(currentAdSource)) {
                adView.pause();
            }
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The banner is destroyed here only for the AdMob source; the handler is cleared and set
        // to null afterwards so no pending load or hide runs on a dead view.
        if (adView != null) {
            if ("Admob".equalsIgnoreCase(currentAdSource)) {
                adView.destroy();
            }
        }
        super.onDestroy();
        flipListener = null;
        if (adViewPager != null) {
            adViewPager.release();
        }
        if (adHandler != null) {
            // Passing null removes every pending callback and message, including a queued
            // loadNextAdSource runnable.
            adHandler.removeCallbacksAndMessages(null);
            adHandler = null;
        }
    }

    public void setFavorite(boolean isFavorite) {
        if (favoriteIcon != null && isAdded()) {
            favoriteIcon.setImageDrawable(isFavorite ? getResources().getDrawable(R.drawable.music_favorite, null) :
                    getResources().getDrawable(R.drawable.selector_music_un_favorite, null));
        }

    }

    public void setFavoriteEnabled(boolean enabled) {
        if (favoriteIcon != null) {
            favoriteIcon.setEnabled(enabled);
        }
    }

    public void setFavoriteClickListener(View.OnClickListener listener) {
        if (favoriteIcon != null) {
            favoriteIcon.setOnClickListener(listener);
        }
    }

    /**
     * Restores the resting state without animation: cover visible at 0 degrees and fully opaque,
     * lyric card hidden at -90 degrees with transparent text. The check is skipped only when both
     * rotations already have those rest values.
     */
    public void resetCards() {
        if (frontCard.getRotationY() != 0f
                || lyricCard.getRotationY() != -90f) {

            frontCard.clearAnimation();
            lyricCard.clearAnimation();
            frontCard.setVisibility(View.VISIBLE);
            frontCard.setRotationY(0f);
            coverImage.setAlpha(1f);
            bottomLayout.setAlpha(1f);
            lyricCard.setRotationY(-90f);
            lyricView.setAlpha(0f);
            lyricCard.setVisibility(View.GONE);
        }
    }

    /**
     * Based on visibility alone, so it stays true during the first half of a cover-to-lyric flip,
     * until the cards are swapped.
     */
    public boolean isFrontShown() {
        return frontCard.getVisibility() == View.VISIBLE;
    }

    /**
     * Runs the lyric-to-cover flip. The given listener gets the end or cancel of the cover reveal.
     * Like a tap, the call is ignored while another flip runs.
     */
    public void flipToCoverWithListener(Animator.AnimatorListener listener) {
        if (!isFlipping) {
            isFlipping = true;
            // The listener stays stored after this flip until onCreateView resets it.
            hasExitListener = true;
            exitListener = listener;
            flipLyricToCover();
        }
    }


    /**
     * Returns the live view, so changes made by the caller show on the card.
     */
    public CardView getCoverCardView() {
        return coverCardView;
    }

    public View getBottomLayout() {
        return bottomLayout;
    }

}
