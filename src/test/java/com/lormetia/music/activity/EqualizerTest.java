/*
 * Drives the equalizer screens under Robolectric: the quick preset grid opened from the
 * now-playing screen, the full screen's preset wheel and other-preset list, custom presets and the
 * effect knobs. Levels actually applied are read from the equalizer manager's private fields by
 * reflection. A new process is imitated by clearing the manager's static instance and running the
 * application's onCreate again, so choices saved in preferences can be checked after it. Work
 * handed to the engine's executor and the main looper must finish before each assertion, which
 * settle, play, startFull and startDialog wait for.
 */
package com.lormetia.music.activity;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lormetia.music.MusicEngine;
import com.lormetia.music.R;
import com.lormetia.music.equalizer.EqualizerManager;
import com.lormetia.music.host.Host;
import com.lormetia.music.model.EqualizerExData;
import com.lormetia.music.model.EqualizerPreset;
import com.lormetia.music.utils.MusicUtils;
import com.lormetia.music.view.AnalogController;
import com.lormetia.music.view.WheelLayout;
import com.transsion.ossdk.dialog.TalpaOssdkWithEditBottomDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;

import static com.lormetia.music.Screens.findButton;
import static com.lormetia.music.Screens.idle;
import static com.lormetia.music.Screens.idleFor;
import static com.lormetia.music.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The quick preset dialog and the full equalizer screen, with a player attached to the equalizer
 * the way the playback service attaches it, on the phone's audio effects that the host gives.
 */
@RunWith(RobolectricTestRunner.class)
public class EqualizerTest {

    /**
     * The test application; its onCreate is run again on every restartProcess.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The host is installed before the first restart so that the equalizer built anew finds
        // the audio effects the host provides.
        Host.install(app);
        restartProcess();
    }

    @After
    public void tearDown() {
        // The bound service is a static field, so dropping it keeps one test's player from
        // reaching the next.
        MusicUtils.service = null;
    }

    @Test
    public void quickDialogFromNowPlayingSelectsPresetAndKeepsIt() throws Exception {
        MediaPlaybackActivity player = Robolectric.buildActivity(MediaPlaybackActivity.class).setup().get();
        settle();
        // Without a playing song the equalizer has no player session, and equalizer() below would
        // find no effect.
        MusicUtils.playAll(app, new long[]{1}, 0, true, -5L);
        settle();
        player.findViewById(R.id.media_playback_equalizer).performClick();
        // The started intent is taken from the player's shadow and rebuilt through a parcel before
        // the dialog activity is created from it.
        EqualizerDialogActivity dialog = startDialog(shadowOf(player).getNextStartedActivity());
        GridView grid = dialog.findViewById(R.id.select_eq_dialog);
        // Nine tiles: eight presets, then the "More" tile at position 8.
        assertEquals(9, grid.getAdapter().getCount());
        assertEquals("More", tileName(grid, 8));

        // Tile 1 is Rock; choosing it sets band 0 to 500 and band 3 to 300 on the attached
        // equalizer and relabels the player's button.
        clickTile(grid, 1);
        assertEquals("Rock", text(dialog, R.id.select_eq_name));
        assertEquals("Rock", text(player, R.id.media_playback_equalizer));
        assertEquals(500, equalizer().getBandLevel((short) 0));
        assertEquals(300, equalizer().getBandLevel((short) 3));

        // The choice survives the restart: a freshly started dialog shows Rock, and the engine's
        // current preset has index 1.
        restartProcess();
        dialog = startDialog(new Intent(app, EqualizerDialogActivity.class));
        assertEquals("Rock", text(dialog, R.id.select_eq_name));
        assertEquals(1, MusicEngine.getInstance().getCurrentPreset().index);

        // The "More" tile selects nothing; it starts the full equalizer screen instead.
        clickTile(dialog.findViewById(R.id.select_eq_dialog), 8);
        Intent next = shadowOf(dialog).getNextStartedActivity();
        assertEquals(EqualizerActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void fullScreenChoosesOnTheWheelAndInTheOtherList() throws Exception {
        play();
        EqualizerActivity activity = startFull().get();
        WheelLayout wheel = activity.findViewById(R.id.eq_wheel);
        // Wheel child 3 is Classical; the click selects that view on the wheel and sets band 2 to
        // -200.
        wheel.getChildAt(3).performClick();
        assertEquals("Classical", text(activity, R.id.eq_select_name));
        assertTrue(wheel.getChildAt(3).isSelected());
        assertEquals(-200, equalizer().getBandLevel((short) 2));

        activity.findViewById(R.id.action_more).performClick();
        idle();
        ListView list = activity.findViewById(R.id.eq_other_list);
        // The other list holds 22 entries, the same count as the engine's preset list in the
        // custom preset test; position 12 sets band 4 to -400.
        assertEquals(22, list.getAdapter().getCount());
        list.performItemClick(null, 12, list.getAdapter().getItemId(12));
        assertEquals(-400, equalizer().getBandLevel((short) 4));

        activity.findViewById(R.id.action_back).performClick();
        idle();
        // Back returns to the wheel, whose name line now shows the preset chosen in the list.
        assertEquals("Electronic", text(activity, R.id.eq_select_name));
    }

    @Test
    public void customPresetIsSavedAndSelectedAndEmptyOrTakenNamesAreRefused() throws Exception {
        play();
        EqualizerActivity activity = startFull().get();
        ((WheelLayout) activity.findViewById(R.id.eq_wheel)).getChildAt(1).performClick();
        activity.findViewById(R.id.add_eq).performClick();
        idle();
        LinearLayout bands = activity.findViewById(R.id.eq_custom_bands);
        assertEquals(5, bands.getChildCount());
        assertEquals("60Hz", ((TextView) bands.getChildAt(0).findViewById(R.id.eq_band_freq)).getText().toString());
        assertEquals("14kHz", ((TextView) bands.getChildAt(4).findViewById(R.id.eq_band_freq)).getText().toString());
        SeekBar first = bands.getChildAt(0).findViewById(R.id.eq_band_seekbar);
        // The first bar starts at 2000 while band 0 holds Rock's level of 500.
        assertEquals(2000, first.getProgress());
        dragToEnd(first);
        // Dragging to the end raises band 0 to 1500 at once, before anything is saved.
        assertEquals(1500, equalizer().getBandLevel((short) 0));

        // A blank name and the taken name Rock both leave the preset list at 22, so nothing is
        // saved.
        for (String refused : new String[]{"   ", "Rock"}) {
            nameDialog(activity).getEditText().setText(refused);
            okButton().performClick();
            idleFor(600);
            assertEquals(22, MusicEngine.getInstance().getPresetList().size());
        }
        // The trailing space is trimmed: the new preset is named and shown as Mine.
        nameDialog(activity).getEditText().setText("Mine ");
        okButton().performClick();
        idleFor(600);
        assertEquals("Mine", text(activity, R.id.eq_select_name));
        EqualizerPreset mine = MusicEngine.getInstance().getCurrentPreset();
        assertEquals("Mine", mine.presetName);
        assertEquals(1500, mine.bandLevels[0]);
        // The saved preset keeps the dragged band 0 of 1500 and Rock's untouched band 3 of 300.
        assertEquals(300, mine.bandLevels[3]);

        activity.findViewById(R.id.add_eq).performClick();
        idle();
        nameDialog(activity).getEditText().setText("Mine");
        // A name taken by a custom preset disables OK as soon as it is typed.
        assertFalse(okButton().isEnabled());
    }

    @Test
    public void editModeDeletesCustomPresetAndBackLeavesItFirst() throws Exception {
        for (String name : new String[]{"One", "Two", "Three"}) {
            saveCustom(name);
        }
        ActivityController<EqualizerActivity> controller = startFull();
        EqualizerActivity activity = controller.get();
        WheelLayout wheel = activity.findViewById(R.id.eq_wheel);
        // Eight fixed presets, the selected one (Three), then Two and One, newest first.
        assertEquals(R.drawable.eq_custom, customIcon(wheel, 10));

        // In edit mode Back leaves edit mode and restores the Edit label instead of finishing.
        activity.findViewById(R.id.eq_edit).performClick();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals("Edit", text(activity, R.id.eq_edit));

        activity.findViewById(R.id.eq_edit).performClick();
        wheel.getChildAt(10).performClick();
        // Deleting One in edit mode leaves 24 presets: 22 plus the three saved, less one; its
        // wheel slot turns invisible but stays in place.
        assertEquals(24, MusicEngine.getInstance().getPresetList().size());
        assertEquals(View.INVISIBLE, wheel.getChildAt(10).getVisibility());
        // Back still only leaves edit mode.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        wheel.getChildAt(9).performClick();
        assertEquals("Two", text(activity, R.id.eq_select_name));
        restartProcess();
        // Outside edit mode a click selects, and the selection of Two survives the restart.
        assertEquals("Two", MusicEngine.getInstance().getCurrentPreset().presetName);
        activity.onBackPressed();
        // With edit mode already left, Back now finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void knobsChangeAndKeepTheirValues() throws Exception {
        play();
        ActivityController<EqualizerActivity> controller = startFull();
        AnalogController bass = controller.get().findViewById(R.id.eq_bass_knob);
        // Without a wired headset the bass knob is disabled; turning it shows the toast and bass
        // strength stays at 500.
        assertFalse(bass.isEnabled());
        turn(bass);
        assertEquals("Plug in headphones to use this effect", ShadowToast.getTextOfLatestToast());
        assertEquals(500, MusicEngine.getInstance().getEffectSettings().bassStrength);

        controller.get().getSystemService(AudioManager.class).setWiredHeadsetOn(true);
        // Pausing and resuming lets the screen see the headset that is now plugged in, after which
        // all three knobs accept turns.
        controller.pause().resume();
        for (int id : new int[]{R.id.eq_bass_knob, R.id.eq_surround_knob, R.id.eq_reverb_knob}) {
            turn(controller.get().findViewById(id));
        }

        EqualizerExData settings = MusicEngine.getInstance().getEffectSettings();
        assertEquals(1000, settings.bassStrength);
        assertEquals(500, settings.surroundStrength);
        assertEquals(3, settings.reverbPreset);
        EqualizerManager manager = EqualizerManager.getInstance();
        // The stored strengths reach the phone's effects: BassBoost and Virtualizer report 1000
        // and 500.
        assertEquals(1000, ((BassBoost) field("bassBoost").get(manager)).getRoundedStrength());
        assertEquals(500, ((Virtualizer) field("virtualizer").get(manager)).getRoundedStrength());

        restartProcess();
        EqualizerActivity again = startFull().get();
        // After the restart the knobs show the stored values.
        assertEquals(1000, ((AnalogController) again.findViewById(R.id.eq_bass_knob)).getProgress());
        assertEquals(500, ((AnalogController) again.findViewById(R.id.eq_surround_knob)).getProgress());
        assertEquals(3, ((AnalogController) again.findViewById(R.id.eq_reverb_knob)).getProgress());
    }

    /** A new process: the application starts again and the equalizer is built anew. */
    private void restartProcess() throws Exception {
        // The field is static, so set takes null as its object; the equalizer manager is then
        // built anew by onCreate.
        field("instance").set(null, null);
        app.onCreate();
    }

    /** A song plays: the playback service hands its player to the equalizer. */
    private void play() {
        // Binding comes first so the service exists to attach its player when playAll runs.
        MusicUtils.bindToService(app, null);
        settle();
        MusicUtils.playAll(app, new long[]{1}, 0, true, -5L);
        settle();
    }

    private static void saveCustom(String name) {
        MusicEngine engine = MusicEngine.getInstance();
        engine.getCurrentPreset();
        engine.getSelectablePresetList();
        // New ids start at 22, the count of built-in presets, when no custom id has been stored
        // yet.
        int id = engine.getPreferences().getInt("custom_equalizer_next_id", 22);
        // Five zero levels: each custom preset is flat; selecting it saves it and makes it
        // current.
        engine.selectPreset(new EqualizerPreset(id, name, R.drawable.eq_custom, new short[5]));
    }

    private EqualizerDialogActivity startDialog(Intent intent) {
        // Extras are copied on their way to another activity.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The activity is built from the copy, not from the intent the test holds, then created,
        // started and resumed.
        EqualizerDialogActivity activity = Robolectric.buildActivity(EqualizerDialogActivity.class, copy).setup().get();
        idle();
        return activity;
    }

    private ActivityController<EqualizerActivity> startFull() {
        ActivityController<EqualizerActivity> controller = Robolectric.buildActivity(EqualizerActivity.class).setup();
        idle();
        return controller;
    }

    private static String tileName(GridView grid, int position) {
        return ((TextView) grid.getChildAt(position).findViewById(R.id.icon_name)).getText().toString();
    }

    private static void clickTile(GridView grid, int position) {
        // The item click needs the tile's view, position and id, as a real tap on the grid would
        // pass them.
        grid.performItemClick(grid.getChildAt(position), position, grid.getAdapter().getItemId(position));
        // 300 ms of looper time lets delayed work after the click run.
        idleFor(300);
    }

    private static int customIcon(WheelLayout wheel, int position) {
        ImageView icon = wheel.getChildAt(position).findViewById(R.id.wheel_menu_item_iv);
        // The resource id the icon drawable was made from tells the custom icon apart from a fixed
        // preset's.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private static TalpaOssdkWithEditBottomDialog nameDialog(EqualizerActivity activity) {
        // Clicking save opens the name dialog; each call opens a new one and returns it as the
        // latest dialog.
        activity.findViewById(R.id.eq_custom_save).performClick();
        return (TalpaOssdkWithEditBottomDialog) ShadowDialog.getLatestDialog();
    }

    private static Button okButton() {
        return findButton(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK");
    }

    private static void dragToEnd(SeekBar seekBar) {
        float y = seekBar.getHeight() / 2f;
        // Down and up at x equal to the bar's width, halfway down, jump the bar to its end without
        // a move.
        seekBar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, seekBar.getWidth(), y, 0));
        seekBar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, seekBar.getWidth(), y, 0));
    }

    /** A finger on the top of the dial moves down to its lower right: 135 degrees clockwise. */
    private static void turn(AnalogController knob) {
        // The knob is drawn once on a bitmap of its own size before it is touched.
        knob.draw(new Canvas(Bitmap.createBitmap(knob.getWidth(), knob.getHeight(), Bitmap.Config.ARGB_8888)));
        float c = knob.getWidth() / 2f;
        // With the centre at (c, c) and the knob taken as square, the finger starts 3c/4 straight
        // above the centre and ends 0.5c right and 0.5c below it: 90 degrees to the right plus 45
        // below, 135 in all.
        knob.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, c, c / 4, 0));
        knob.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, c * 1.5f, c * 1.5f, 0));
        knob.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, c * 1.5f, c * 1.5f, 0));
    }

    /** The equalizer on the attached player's session. */
    private static Equalizer equalizer() throws Exception {
        Equalizer equalizer = (Equalizer) field("equalizer").get(EqualizerManager.getInstance());
        // Null would mean no player session was attached to the equalizer.
        assertNotNull(equalizer);
        return equalizer;
    }

    private static Field field(String name) throws Exception {
        Field field = EqualizerManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Lets the engine's executor and the main looper finish what they were handed. */
    private static void settle() {
        // Five rounds: the main looper moves 100 ms ahead, then the thread spins until the
        // executor has completed as many tasks as it was given, waiting at most 5 seconds a round.
        ThreadPoolExecutor executor = MusicEngine.getInstance().getExecutor();
        for (int i = 0; i < 5; i++) {
            idleFor(100);
            long end = System.currentTimeMillis() + 5000;
            while (executor.getCompletedTaskCount() < executor.getTaskCount() && System.currentTimeMillis() < end) {
                Thread.yield();
            }
        }
    }
}
