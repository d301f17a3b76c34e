/*
 * Manages the platform audio effects (equalizer, bass boost, preset reverb and virtualizer) for
 * the playing MediaPlayer session, and keeps preset choices and effect settings in
 * SharedPreferences. A lazily created singleton finds out which effect types the device offers,
 * reads the band layout from a throwaway session and registers a receiver for headset changes.
 * attachMediaPlayer then creates the effects on the player's session and applies the selected
 * preset and the stored bass, reverb and surround values. saveEqualizer and the set methods change
 * them later. Built-in presets are defined in code, while custom ones are stored as JSON under
 * numbered keys and appended to the same list.
 */
package com.lormetia.music.equalizer;

import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;
import com.lormetia.music.MusicEngine;
import com.lormetia.music.R;
import com.lormetia.music.model.EqualizerExData;
import com.lormetia.music.model.EqualizerPreset;
import com.lormetia.music.utils.HeadsetUtils;
import com.lormetia.music.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class EqualizerManager {

    // Ids below this value belong to the built-in presets
    public static final int EQUALIZER_CUSTOM_BEGIN_ID = 22;

    /**
     * Number of leading entries of the full preset list that the short list always offers: the
     * default plus the built-ins with ids 1 to 7.
     */
    private static final int EQUALIZER_FIXED_SIZE = 8;

    /**
     * Custom presets are stored as JSON under this prefix with the preset id appended, so id 22
     * uses the prefix followed by 22. A deleted preset keeps its key with an empty string as the
     * value.
     */
    private static final String SHARED_EQUALIZER_KEY_PREFIX = "custom_equalizer_tag";

    /**
     * Key of the JSON form of effectSettings, written by saveEffectSettings and read once by
     * getEffectSettings.
     */
    private static final String SHARED_EQUALIZER_RBP_KEY = "equalizer_rbp_tag";

    /**
     * Key of the chosen preset id. 0, the value when nothing is stored, selects defaultEqualizer.
     */
    private static final String SHARED_SELECT_EQUALIZER_KEY = "select_equalizer_tag_id";

    private BassBoost bassBoost;

    private PresetReverb presetReverb;

    private Equalizer equalizer;

    private Virtualizer virtualizer;

    /**
     * Session the live effects are bound to. 0 means none yet, and a change of session in
     * attachMediaPlayer releases the old effects.
     */
    private int audioSessionId = 0;

    /**
     * Band count read by initEffects. It stays 0 when the equalizer is not supported or the probe
     * fails before reading it, and then the band loops do nothing.
     */
    private int numBands;

    private boolean virtualizerSupported;

    private boolean bassBoostSupported;

    private boolean equalizerSupported;

    private boolean presetReverbSupported;

    /**
     * Set in the constructor when a virtualizer descriptor carries the fixed uuid compared there.
     */
    private boolean virtualizerUuidMatched;

    /**
     * Preset with id 0, always first in the list. Selecting it disables the equalizer and, when no
     * headset is connected, also bass boost, reverb and virtualizer.
     */
    public static EqualizerPreset defaultEqualizer = new EqualizerPreset(0, R.string.eq_name_null,
            R.drawable.eq_null, 0, 0, 0, 0, 0);

    /**
     * Last preset resolved by getSelectedEqualizer or set by saveEqualizer. It is null until one
     * of them, or attachMediaPlayer, runs.
     */
    private EqualizerPreset selectedEqualizer;

    /**
     * Built-in presets in id order followed by the loaded custom ones, so positions 0 to 21 equal
     * the built-in ids.
     */
    private List<EqualizerPreset> equalizers;

    /**
     * Short list for the picker: the first EQUALIZER_FIXED_SIZE presets plus the selected one when
     * it is not among them, so it holds at most nine entries.
     */
    private List<EqualizerPreset> selectEqualizers;

    private SharedPreferences preferences;

    /**
     * Range from the probe equalizer, with the millibel minimum at index 0 and the maximum at
     * index 1. The two values are copied into lowerBandLevel and upperBandLevel.
     */
    private short[] bandLevelRange;

    private short lowerBandLevel;

    private short upperBandLevel;

    private int[] centerFreqs;

    /**
     * Per-band levels read back from the device. initEffects sizes the array to numBands, and
     * attachMediaPlayer refreshes it when it enables the equalizer.
     */
    private short[] bandLevels;

    /**
     * Bass, reverb and surround values, loaded lazily by getEffectSettings and changed in place by
     * the set methods. They reach storage only through saveEffectSettings.
     */
    private EqualizerExData effectSettings;

    private static EqualizerManager instance;

    /**
     * Player whose session the effects are attached to. It is also used to set the aux send level
     * once the effects are set up.
     */
    private MediaPlayer mediaPlayer;

    private HeadSetReceiver headSetReceiver;

    /**
     * Reads preferences first because getEffectSettings needs them. Sets the support flags from
     * the device's effect list before initEffects checks equalizerSupported, and registers the
     * headset receiver last. No effect is attached to playback until attachMediaPlayer runs.
     */
    public EqualizerManager() {
        preferences = MusicEngine.getInstance().getPreferences();
        
        AudioEffect.Descriptor[] descriptors = AudioEffect.queryEffects();
        // A null or empty descriptor list leaves every support flag false, so no effect is created
        // later.
        if (descriptors != null && descriptors.length > 0) {
            for (AudioEffect.Descriptor descriptor : descriptors) {
                Logger.debug("EqualizerManager", descriptor.name.toString() + ", type: " + descriptor.type.toString());
                // Descriptors are matched by effect type, so several engines of one type all set
                // the same flag.
                if (descriptor.type
                        .equals(AudioEffect.EFFECT_TYPE_VIRTUALIZER)) {
                    virtualizerSupported = true;
                    if (descriptor.uuid
                            .equals(UUID.fromString("1d4033c0-8557-11df-9f2d-0002a5d5c51b"))) {
                        virtualizerUuidMatched = true;
                    }
                } else if (descriptor.type
                        .equals(AudioEffect.EFFECT_TYPE_BASS_BOOST)) {
                    bassBoostSupported = true;
                } else if (descriptor.type
                        .equals(AudioEffect.EFFECT_TYPE_EQUALIZER)) {
                    equalizerSupported = true;
                } else if (descriptor.type
                        .equals(AudioEffect.EFFECT_TYPE_PRESET_REVERB)) {
                    presetReverbSupported = true;
                }
            }
        }
        // Loads effectSettings now, so the set methods and the receiver, which use the field
        // directly, find it filled.
        getEffectSettings();
        initEffects();
        registerHeadsetReceiver();
    }

    /**
     * Returns the probed center frequencies in milliHertz, as the platform reports them. When the
     * probe never ran or failed before filling them, it returns an empty array, so callers can
     * loop without a null check.
     */
    public int[] getCenterFreqs(){
    	if (centerFreqs != null) {
			return centerFreqs;
		}
    	return new int[0];
    }
    
    /**
     * The pair holds the probed upper limit first and the lower limit second. Both are 0 when no
     * probe succeeded.
     */
    public Pair<Short, Short> getBandLevelRange(){
    	return new Pair<Short, Short>(upperBandLevel, lowerBandLevel);
    }
    
    /**
     * Creates the single instance on the first call and checks again under the class lock, so
     * concurrent first calls build only one instance.
     */
    public static EqualizerManager getInstance(){
		if (instance==null) {
			synchronized (EqualizerManager.class) {
				if (instance==null) {
					instance = new EqualizerManager();
				}
			}
		}
		return instance;
	}
    
    /**
     * Listens for wired plug events and Bluetooth headset connection changes on the engine's
     * context, so stored effect values are applied again when a headset connects.
     */
    private void registerHeadsetReceiver(){
    	headSetReceiver = new HeadSetReceiver(); 
    	IntentFilter filter = new IntentFilter();
    	filter.addAction(Intent.ACTION_HEADSET_PLUG);
    	filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
    	MusicEngine.getInstance().getContext().registerReceiver(headSetReceiver, filter);
    }
    
    /**
     * Rebuilds the full list: defaultEqualizer at position 0, the built-ins with ids 1 to 21 at
     * matching positions, then the custom presets from storage. getSelectedEqualizer reads
     * built-ins by position and depends on this order.
     */
    private void initEqualizers() {
        // The old list is emptied before being replaced, so anyone still holding the old reference
        // sees an empty list.
        if (this.equalizers != null) {
            this.equalizers.clear();
        }
        this.equalizers = new ArrayList<EqualizerPreset>();
        this.equalizers.add(defaultEqualizer);
        //摇滚 Rock
        this.equalizers.add(new EqualizerPreset(1, R.string.eq_name_rock,
                R.drawable.eq_rock, 5, 3, -1, 3, 5));
        // 重低音
        this.equalizers.add(new EqualizerPreset(2,
                R.string.eq_name_Bass_boost, R.drawable.eq_bass, 6, 4, 1, 0,
                0));
        // 古典 Classical
        this.equalizers.add(new EqualizerPreset(3, R.string.eq_name_classical,
                R.drawable.eq_classical, 5, 3, -2, 4, 4));
        //嘻哈 Hip–hop
        this.equalizers.add(new EqualizerPreset(4, R.string.eq_name_hip_hop,
                R.drawable.eq_hiphop, 5, 3, 0, 1, 3));
        //流行 Popular
        this.equalizers.add(new EqualizerPreset(5, R.string.eq_name_popular,
                R.drawable.eq_popular, -1, 2, 5, 1, -2));
        // Jazz 爵士
        this.equalizers.add(new EqualizerPreset(6, R.string.eq_name_jazz,
                R.drawable.eq_jazz, 4, 2, -2, 2, 5));
        // 舞蹈 Dance
        this.equalizers.add(new EqualizerPreset(7, R.string.eq_name_dance,
                R.drawable.eq_dance, 6, 0, 2, 4, 1));
        // 普通 Ordinary
        this.equalizers.add(new EqualizerPreset(8, R.string.eq_name_ordinary,
                R.drawable.eq_ordinary, 3, 0, 0, 0, 3));
        // 重金属 Heavy metal
        this.equalizers.add(new EqualizerPreset(9, R.string.eq_name_Heavy_metal,
                R.drawable.eq_heavy_metal, 4, 1, 9, 3, 0));
        //深度 depth
        this.equalizers.add(new EqualizerPreset(10, R.string.eq_name_depth,
                R.drawable.eq_depth, 6, 5, 0, 3, 0));
        //拉丁 latin
        this.equalizers.add(new EqualizerPreset(11, R.string.eq_name_latin,
                R.drawable.eq_latin, 5, 0, 0, 0, -5));
        //电子 Electronic
        this.equalizers.add(new EqualizerPreset(12, R.string.eq_name_electronic,
                R.drawable.eq_electronic, 5, 0, 3, 0, -4));
        //逍遥 leisure
        this.equalizers.add(new EqualizerPreset(13, R.string.eq_name_leisure,
                R.drawable.eq_leisure, 5, 0, -1, -4, 3));
        //开口 Open sound
        this.equalizers.add(new EqualizerPreset(14, R.string.eq_name_open_sound,
                R.drawable.eq_open_sound, 3, 0, -1, 0, 3));
        //民族 ethnic
        this.equalizers.add(new EqualizerPreset(15, R.string.eq_name_ballad,
                R.drawable.eq_ethnic, 3, 0, 0, 2, -1));
        //纯粹 pure play
        this.equalizers.add(new EqualizerPreset(16, R.string.eq_name_pure_play,
                R.drawable.eq_pure_play, 5, 3, 2, 4, 4));
        //高音 treble enhanced
        this.equalizers.add(new EqualizerPreset(17, R.string.eq_name_treble_enhanced,
                R.drawable.eq_treble_enhanced, 0, 0, 1, 4, 6));
        //热力 audio enhancement
        this.equalizers.add(new EqualizerPreset(18, R.string.eq_name_audio_enhancement,
                R.drawable.eq_volume_up, 6, 3, 1, 3, 6));
        //耳机 headphones
        this.equalizers.add(new EqualizerPreset(19, R.string.eq_name_headphones,
                R.drawable.eq_headphones, -3, -2, 3, 2, -1));
        //钢琴 Piano
        this.equalizers.add(new EqualizerPreset(20, R.string.eq_name_piano,
                R.drawable.eq_piano, -3, 0, 3, -1, 1));
        //R&B
        this.equalizers.add(new EqualizerPreset(21, R.string.eq_name_rb,
                R.drawable.eq_rb, 3, 2, 2, 4, 4));
      
        // Custom presets go last, which keeps positions 0 to 21 for the built-ins.
        this.equalizers.addAll(loadCustomEqualizers());
    }

    /**
     * Builds the list on first use and afterwards returns the same instance, which saveEqualizer
     * and deleteEqualizer change in place.
     */
    public List<EqualizerPreset> getEqualizers() {
        if (this.equalizers == null) {
            initEqualizers();
        }
        return this.equalizers;
    }

    /**
     * Reads custom presets for ids from EQUALIZER_CUSTOM_BEGIN_ID up to one below the stored next
     * id. With no saved preset the next id reads as 0 and the loop runs zero times. After two
     * saves it is 24, so ids 22 and 23 are read.
     */
    private List<EqualizerPreset> loadCustomEqualizers() {
        int nextId = this.preferences.getInt("custom_equalizer_next_id", 0);
        List<EqualizerPreset> customEqualizers = new ArrayList<EqualizerPreset>();
        String equalizerJSon;
        for (int i = EQUALIZER_CUSTOM_BEGIN_ID; i < nextId; ++i) {
            equalizerJSon = this.preferences.getString(SHARED_EQUALIZER_KEY_PREFIX + i, "");
            // Deleted entries hold an empty string and are skipped. Decoded presets without a
            // name, or with sortOrder not above 0, are dropped as well.
            if (!TextUtils.isEmpty(equalizerJSon)) {
                EqualizerPreset equalizerPreset = new Gson().fromJson(equalizerJSon, EqualizerPreset.class);
                if (!TextUtils.isEmpty(equalizerPreset.presetName) && equalizerPreset.sortOrder > 0) {
                    customEqualizers.add(equalizerPreset);
                }
            }
        }
        Logger.debug("EqualizerManager", "custom Equalizer size :" + customEqualizers.size());
        return customEqualizers;
    }

    /**
     * Takes the first EQUALIZER_FIXED_SIZE presets and appends the selected one when it is not
     * among them, as judged by EqualizerPreset.equals. With a custom preset selected, the list has
     * nine entries.
     */
    private void initSelectEqualizers() {
        selectEqualizers = new ArrayList<EqualizerPreset>();
        if (equalizers == null) {
            initEqualizers();
        }
        // addAll copies the entries out of the subList view, so later changes to equalizers do not
        // alter this list.
        selectEqualizers.addAll(equalizers.subList(0, EQUALIZER_FIXED_SIZE));
        EqualizerPreset select = getSelectedEqualizer();
        if (!selectEqualizers.contains(select)) {
            selectEqualizers.add(select);
        }
    }

    /**
     * Parses the stored JSON once and caches it. With nothing stored, it starts from
     * EqualizerExData(500, 0, 0). The cached object is shared and edited in place by the set
     * methods.
     */
    public EqualizerExData getEffectSettings() {
        if (this.effectSettings == null) {
            String effectJSon = this.preferences.getString(SHARED_EQUALIZER_RBP_KEY, "");
            if (!TextUtils.isEmpty(effectJSon)) {
                effectSettings = new Gson().fromJson(effectJSon, EqualizerExData.class);
            } else {
                effectSettings = new EqualizerExData(500, 0, 0);
            }
        }
        return effectSettings;
    }

    /**
     * apply writes to memory at once and to disk in the background. Values changed by the set
     * methods survive a restart only after this runs.
     */
    public void saveEffectSettings() {
        preferences.edit().putString(SHARED_EQUALIZER_RBP_KEY, new Gson().toJson(effectSettings)).apply();
    }

    /**
     * Builds the short list on the first call and returns the same instance afterwards, which
     * saveEqualizer edits in place.
     */
    public List<EqualizerPreset> getSelectEqualizers() {
        if (selectEqualizers == null) {
            Logger.debug("EqualizerManager", "---initSelectsAllEqualizer-----getEqualizerSelectDatas:");
            initSelectEqualizers();
        }
        Logger.debug("EqualizerManager", "--------getEqualizerSelectDatas:" + selectEqualizers.size());
        return selectEqualizers;
    }


    /**
     * Resolves the stored id again on every call and caches the result in selectedEqualizer. Ids
     * below EQUALIZER_CUSTOM_BEGIN_ID index the list by position, so id 5 returns the entry at
     * position 5, which is the preset built with id 5.
     */
    public EqualizerPreset getSelectedEqualizer() {
    	if (this.equalizers == null) {
            initEqualizers();
        }
        int selectId = preferences.getInt(SHARED_SELECT_EQUALIZER_KEY, 0);
        Logger.debug("EqualizerManager", "----selectId:"+selectId);
        // Custom ids are read straight from their stored JSON, since deleted presets shift the
        // list positions. If that entry is missing or deleted, it falls back to position 0.
        if (selectId >= EQUALIZER_CUSTOM_BEGIN_ID) {
            String selectJSon = preferences.getString(SHARED_EQUALIZER_KEY_PREFIX + selectId, "");
            if (TextUtils.isEmpty(selectJSon)) {
                Logger.warn("EqualizerManager", "getSelectEqualizer null returm 0");
                selectedEqualizer = this.equalizers.get(0);
            } else {
                // A fresh object is decoded here, separate from the entry in equalizers, so later
                // list lookups depend on EqualizerPreset.equals.
                selectedEqualizer = new Gson().fromJson(selectJSon, EqualizerPreset.class);
            }
        } else {
        	 Logger.debug("EqualizerManager", "-----------mEqualizerDatas:"+this.equalizers.size());
        	selectedEqualizer = equalizers.get(selectId);
        }
        return selectedEqualizer;
    }

    /**
     * Deletes only presets with an index at or above EQUALIZER_CUSTOM_BEGIN_ID. The stored JSON is
     * blanked rather than removed, so the key stays and loadCustomEqualizers skips it. The entry
     * also leaves the full list, but the stored selected id and the short list are not touched
     * here.
     */
    public void deleteEqualizer(EqualizerPreset equalizerData) {
        if (equalizerData != null) {
            if (equalizerData.index < EQUALIZER_CUSTOM_BEGIN_ID) {
                Logger.warn("EqualizerManager", " only del custom eq");
            } else {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(SHARED_EQUALIZER_KEY_PREFIX + equalizerData.index, "");
                editor.apply();
                equalizers.remove(equalizerData);
            }
        }
    }

    /**
     * Makes the given preset the selected one. It stores the preset's id, saves it as a new custom
     * entry when the full list lacks it, applies its band levels and updates both lists. A preset
     * equal to the current selection is ignored. selectedEqualizer and selectEqualizers must
     * already be set before this runs.
     */
    public void saveEqualizer(EqualizerPreset equalizerData) {
    	Logger.debug("EqualizerManager", " saveEqualizer:"+equalizerData);
        if (selectedEqualizer.equals(equalizerData)) {
            Logger.debug("EqualizerManager", " saveEqualizer same return");
            
        }else {
        	 if (equalizerData != null) {
                 // The stored selected id is the preset's own index, not the storage id allocated
                 // below.
                 preferences.edit().putInt(SHARED_SELECT_EQUALIZER_KEY, equalizerData.index).apply();
                 if (!equalizers.contains(equalizerData)) {
                     String equalizerDataJSon = new Gson().toJson(equalizerData);
                     SharedPreferences.Editor editor = preferences.edit();
                     // Allocates the next custom storage id: the stored value, or
                     // EQUALIZER_CUSTOM_BEGIN_ID when none is stored. With nothing stored, the
                     // JSON goes under id 22 and the stored next id becomes 23.
                     int nextId = preferences.getInt("custom_equalizer_next_id", EQUALIZER_CUSTOM_BEGIN_ID);
                     editor.putInt("custom_equalizer_next_id", ++nextId);
                     editor.putString(SHARED_EQUALIZER_KEY_PREFIX + (nextId - 1), equalizerDataJSon);
                     editor.apply();
                 }
                 selectedEqualizer = equalizerData;
                 applyEqualizerBands();
                 // Checked again because the save step above writes only to storage; this step
                 // adds the new preset to the in-memory list.
                 if (!equalizers.contains(selectedEqualizer)) {
                     equalizers.add(selectedEqualizer);
                 }
                 // Keeps the short list at nine entries at most. When the preset is new to the
                 // list, a ninth entry is dropped before appending. When it is already there, a
                 // ninth entry is dropped so only the fixed eight remain; for example, moving from
                 // a custom selection to one of the first eight built-ins shrinks the list from
                 // nine to eight.
                 if (!selectEqualizers.contains(selectedEqualizer)) {
                     if (selectEqualizers.size() > EQUALIZER_FIXED_SIZE) {
                         selectEqualizers.remove(selectEqualizers.size() - 1);
                     }
                     selectEqualizers.add(selectedEqualizer);
                 } else {
                     if (selectEqualizers.size() > EQUALIZER_FIXED_SIZE) {
                         selectEqualizers.remove(selectEqualizers.size() -1);
                     }
                 }
             }
        }
       
    }

    /**
     * Pushes the selected preset's levels onto the live equalizer for each of the numBands bands.
     * For preset index 0 it disables the equalizer but still writes the levels. The preset's
     * bandLevels must hold at least numBands entries, and any failure is caught and printed.
     */
    private void applyEqualizerBands() {
        Logger.debug("EqualizerManager",
                " saveEqualizer mEqualizer:" + equalizer + "  mEqualizerSupported :" + this.equalizerSupported
                        + "  mId:" + selectedEqualizer.index + "  mEQNumBands:" + numBands);
        try {
            if (equalizer != null && this.equalizerSupported) {
                if (selectedEqualizer.index == 0) {
                	equalizer.setEnabled(false);
                }else{
                	 if (!equalizer.getEnabled()) {
                         equalizer.setEnabled(true);
                     }
                }
                for (short i = 0; i < numBands; ++i) {
                    equalizer.setBandLevel(i, selectedEqualizer.bandLevels[i]);
                    Logger.debug("EqualizerManager",
                            "saveEqualizer bandLevel[" + i + "]:" + equalizer.getBandLevel(i));
                }
               
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Applies a bass strength when the live effect supports setting one, then enables the effect.
     * Whenever bass boost is supported, effectSettings.bassStrength ends up as the requested
     * value, because the finally step replaces the rounded value read back, even if the call
     * threw. On devices without bass boost the field is left unchanged. Exceptions are printed and
     * swallowed.
     */
    public void setBassBoostStrength(short strength) {
        Logger.debug("EqualizerManager", "setupAudioFxBassBoost:" + bassBoost);
        try {
            if (this.bassBoostSupported && bassBoost != null && bassBoost.getStrengthSupported()) {
                bassBoost.setStrength(strength);
                effectSettings.bassStrength = bassBoost.getRoundedStrength();
                if (!bassBoost.getEnabled()) {
                	bassBoost.setEnabled(true);
                }
            } else if (bassBoostSupported) {
                effectSettings.bassStrength = strength;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bassBoostSupported) {
                effectSettings.bassStrength = strength;
            }
        }
    }

    /**
     * Sets the reverb preset on the live effect and enables it. Whenever reverb is supported, the
     * requested preset is recorded in effectSettings, even if the call threw.
     */
    public void setReverbPreset(short reverb) {
        Logger.debug("EqualizerManager", "setupAudioFxPresetReverb:" + presetReverb);
        try {
            if (this.presetReverbSupported && presetReverb != null) {
                presetReverb.setPreset(reverb);
                effectSettings.reverbPreset = presetReverb.getPreset();
                if (!presetReverb.getEnabled()) {
                	presetReverb.setEnabled(true);
                }
            } else if (presetReverbSupported) {
                effectSettings.reverbPreset = reverb;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (presetReverbSupported) {
                effectSettings.reverbPreset = reverb;
            }
        }
    }

    /**
     * Follows the same flow as setBassBoostStrength for the virtualizer, recording the requested
     * value in effectSettings.surroundStrength.
     */
    public void setVirtualizerStrength(short strength) {
        Logger.debug("EqualizerManager", "setupAudioFxVirtualizer:" + virtualizer);
        try {

            if (this.virtualizerSupported && virtualizer != null && virtualizer.getStrengthSupported()) {
                virtualizer.setStrength(strength);
                effectSettings.surroundStrength = virtualizer.getRoundedStrength();
                if (!virtualizer.getEnabled()) {
                	virtualizer.setEnabled(true);
                }
            } else if (virtualizerSupported) {
                effectSettings.surroundStrength = strength;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (virtualizerSupported) {
                effectSettings.surroundStrength = strength;
            }
        }
    }

    public void setEnabledState(boolean enabled) {
    }

    /**
     * Sets one band on the live equalizer after enabling it, without checking equalizerSupported
     * or the band index and without changing the selected preset. It does nothing before
     * attachMediaPlayer creates the equalizer, and errors are only printed.
     */
    public void setEqualizerBandLevel(short band, short value) {
        Logger.debug("EqualizerManager", "setupEqualizerBandLevel:" + equalizer);
        try {
            if (equalizer != null) {
                if (!equalizer.getEnabled()) {
                	equalizer.setEnabled(true);
                }
                equalizer.setBandLevel(band, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Probes the band layout once on a throwaway MediaPlayer session: band count, center
     * frequencies, current levels and level range. Both the player and the probe equalizer are
     * released in finally, so only the copied arrays and numbers remain. If the probe fails
     * partway, the values read so far stay and the rest keep their defaults.
     */
    private void initEffects() {
    	//检测频段
        if (this.equalizerSupported) {
            MediaPlayer localMediaPlayer = null;
            Equalizer equalizer = null;
            try {
            	localMediaPlayer = new MediaPlayer();
            	// Using the probe player's own session keeps this equalizer off the real playback
            	// session.
            	equalizer = new Equalizer(0, localMediaPlayer.getAudioSessionId());
                equalizer.setEnabled(false);
                numBands = equalizer.getNumberOfBands();
                centerFreqs = new int[numBands];
                bandLevels = new short[numBands];
                for (short i = 0; i < numBands; ++i) {
                    centerFreqs[i] = equalizer.getCenterFreq(i);
                    bandLevels[i] = equalizer.getBandLevel(i);
                    Logger.debug("EqualizerManager",
                            "bandLevel[" + i + "]:" + bandLevels[i] + " mEQCenterFreq[" + i + "]:"
                                    + centerFreqs[i]);
                }
                bandLevelRange = equalizer.getBandLevelRange();
                if (bandLevelRange != null) {
                	lowerBandLevel = bandLevelRange[0];
                	upperBandLevel = bandLevelRange[1];
                    Logger.debug("EqualizerManager",
                            "mLowerEqualizerBandLevel:" + lowerBandLevel
                                    + " mUpperEqualizerBandLevel:" + upperBandLevel);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (localMediaPlayer != null) {
                    localMediaPlayer.release();
                }
                if (equalizer != null) {
                    equalizer.release();
                }
            }
        }
    }

    /**
     * Binds the effects to the player's audio session and applies the stored state. A null player
     * or a session id of 0 does nothing, and a new session releases the old effects. Each
     * supported effect is then created if missing, and the selected preset drives the equalizer.
     * Bass boost, reverb and virtualizer follow the stored settings when a headset is connected,
     * and the preset otherwise.
     */
    public void attachMediaPlayer(MediaPlayer mediaPlayer) {
        if (mediaPlayer == null){
        	return;
        }
        this.mediaPlayer = mediaPlayer;
        int sessionId = 0;
        try {
            sessionId = this.mediaPlayer.getAudioSessionId();
            Logger.info("EqualizerManager", "setupVisualizerFxAndUI audioSessionId :" + sessionId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (sessionId != 0) {
            // Effects are bound to one session, so a different session needs fresh effects, while
            // the same session keeps the existing ones.
            if (sessionId != audioSessionId) {
                releaseEffects();
                audioSessionId = sessionId;
            }
            try {
                if (equalizer != null) {
                	// Checks that the existing equalizer still responds. If the call throws, all
                	// effects are released and recreated below.
                	equalizer.getEnabled();
                }
            } catch (Exception e) {
                e.printStackTrace();
                releaseEffects();
            }
            try {
                if (this.equalizerSupported && equalizer == null) {
                	// If creation fails, equalizer stays null and the preset step below is
                	// skipped.
                	equalizer = new Equalizer(0, sessionId);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.debug("EqualizerManager", " 4:" + e.getMessage());

            }
            try {
                if (this.virtualizerSupported && virtualizer == null) {
                	virtualizer = new Virtualizer(0, sessionId);
                    Logger.debug("EqualizerManager", "----mVirtualizer.getRoundedStrength:"
                            + virtualizer.getRoundedStrength());
                    // The settings are copied through their string form into a new object, the
                    // strength is raised to 1000 (the top of the platform's 0 to 1000 range), and
                    // the copy is written back. The headset step below may change the strength
                    // again.
                    Virtualizer.Settings virtualizerSet = virtualizer.getProperties();
                    Virtualizer.Settings vSet = new Virtualizer.Settings(virtualizerSet.toString());
                    vSet.strength = 1000;
                    virtualizer.setProperties(vSet);
                    Logger.debug("EqualizerManager", "-2---mVirtualizer.getRoundedStrength:"
                            + virtualizer.getRoundedStrength());

                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.debug("EqualizerManager", " 1:" + e.getMessage());
            }
            try {
                if (this.bassBoostSupported && bassBoost == null) {
                	bassBoost	= new BassBoost(0, sessionId);
                    Logger.debug("EqualizerManager",
                            "----mBassBoost.getRoundedStrength:" + bassBoost.getRoundedStrength());
                    BassBoost.Settings bbSet = bassBoost.getProperties();
                    BassBoost.Settings bSet = new BassBoost.Settings(bbSet.toString());
                    bSet.strength = 1000;
                    bassBoost.setProperties(bSet);
                    // Full send level for this player's auxiliary effect path.
                    mediaPlayer.setAuxEffectSendLevel(1.0f);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.debug("EqualizerManager", " 2:" + e.getMessage());
            }
            try {
                if (this.presetReverbSupported && presetReverb == null) {
                	presetReverb = new PresetReverb(0, sessionId);
                	// Starts with no reverb preset until the stored or preset-driven value is
                	// applied below.
                	presetReverb.setPreset(PresetReverb.PRESET_NONE);
                    mediaPlayer.setAuxEffectSendLevel(1.0f);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.debug("EqualizerManager", " 3:" + e.getMessage());
            }
            // The effects below follow the selected preset too, also when there is no equalizer.
            if (selectedEqualizer == null) {
                selectedEqualizer = getSelectedEqualizer();
            }
            if (equalizer != null) {
                try {
                    
                    Logger.debug("EqualizerManager",
                            "setupVisualizerFxAndUI----mSelectEqualizerData:" + selectedEqualizer.toString());
                    // Index 0 disables the equalizer. Otherwise levels are applied only when the
                    // equalizer was off and enabling it succeeds, so an already enabled equalizer
                    // keeps its current levels.
                    if (selectedEqualizer.index == 0) {
                    	equalizer.setEnabled(false);
                    }else {
                    	if (!equalizer.getEnabled()) {
                    		int result = equalizer.setEnabled(true);
                            Logger.debug("EqualizerManager",
                                    "setupVisualizerFxAndUI--setEnabled result code-->" + result);
                            // Only on success are the probed arrays refreshed from the live
                            // session and the preset levels applied.
                            if (result == AudioEffect.SUCCESS) {
                                // centerFreqs and bandLevels must already be sized by initEffects,
                                // and the preset must hold numBands levels.
                                for (int i = 0; i < numBands; i++) {
                                    centerFreqs[i] = equalizer.getCenterFreq((short) i);
                                    bandLevels[i] = equalizer.getBandLevel((short) i);
                                    Logger.debug("EqualizerManager",
                                            "bandLevel[" + i + "]:" + bandLevels[i] + " mEQCenterFreq[" + i
                                                    + "]:" + centerFreqs[i]);
                                    equalizer.setBandLevel((short) i, selectedEqualizer.bandLevels[i]);
                                    Logger.debug("EqualizerManager",
                                            "setupVisualizerFxAndUI 2 bandLevel[" + i + "]:"
                                                    + equalizer.getBandLevel((short) i));
                                }
                                mediaPlayer.setAuxEffectSendLevel(1.0f);
                            }
                        }
                    }
                    
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.debug("EqualizerManager", " 5:" + e.getMessage());
                }
            }
            // With a headset, the stored values go through the set methods. Without one, preset
            // index 0 disables each effect, and any other preset enables it with the stored value.
            boolean headsetOn = HeadsetUtils.isHeadsetConnected(MusicEngine.getInstance().getContext());
            EqualizerExData effectSettings = getEffectSettings();
            if (bassBoost != null) {
                try {
                    if (headsetOn) {
                        setBassBoostStrength(effectSettings.bassStrength);
                    } else {
                        if (selectedEqualizer.index == 0) {
                        	bassBoost.setEnabled(false);
                        }else {
                        	 if (!bassBoost.getEnabled()) {
                        		 bassBoost.setEnabled(true);
                             }
                             BassBoost.Settings bbSet = bassBoost.getProperties();
                             BassBoost.Settings bSet = new BassBoost.Settings(bbSet.toString());
                             // A stored strength of -1 is replaced by 52, and any other value is
                             // used as is. The field and the local variable refer to the same
                             // cached object.
                             if (EqualizerManager.this.effectSettings.bassStrength == -1)
                                 bSet.strength = 52;
                             else
                            	 bSet.strength = effectSettings.bassStrength;
                             bassBoost.setProperties(bSet);
                             mediaPlayer.setAuxEffectSendLevel(1.0f);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.debug("EqualizerManager", " 6:" + e.getMessage());
                }
            }
            if (presetReverb != null) {
                try {
                    if (headsetOn) {
                        setReverbPreset(effectSettings.reverbPreset);
                    } else {
                    	if (selectedEqualizer.index == 0) {
                    		presetReverb.setEnabled(false);
                        }else {
                        	if (!presetReverb.getEnabled()) {
                        		presetReverb.setEnabled(true);
                            }
                            // A stored reverb preset of -1 maps to PRESET_NONE.
                            if (EqualizerManager.this.effectSettings.reverbPreset == -1) {
                                presetReverb.setPreset(PresetReverb.PRESET_NONE);
                            }else {
                                presetReverb.setPreset(effectSettings.reverbPreset);
                            }
                            mediaPlayer.setAuxEffectSendLevel(1.0f);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.debug("EqualizerManager", " 7:" + e.getMessage());
                }
            }

            if (virtualizer != null) {
                try {
                    if (headsetOn) {
                        setVirtualizerStrength(effectSettings.surroundStrength);
                    } else {
                    	if (selectedEqualizer.index == 0) {
                    		virtualizer.setEnabled(false);
                        }else {
                        	if (!virtualizer.getEnabled()) {
                        		virtualizer.setEnabled(true);
                            }
                            Virtualizer.Settings virtualSettings = virtualizer.getProperties();
                            Virtualizer.Settings vSet = new Virtualizer.Settings(virtualSettings.toString());
                            // A stored surround strength of -1 is replaced by 52, as for bass
                            // boost.
                            if (EqualizerManager.this.effectSettings.surroundStrength == -1) {
                                vSet.strength = 52;
                            }else{
                            	vSet.strength = effectSettings.surroundStrength;
                            }
                            virtualizer.setProperties(vSet);
                            mediaPlayer.setAuxEffectSendLevel(1.0f);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.debug("EqualizerManager", " 8:" + e.getMessage());
                }
            }
        }
    }
    
    /**
     * On a plug or Bluetooth connection broadcast, applies the stored bass, reverb and surround
     * values again if a headset is connected; on disconnect it changes nothing. Effects not yet
     * created only have their value written into effectSettings.
     */
    public class HeadSetReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean headsetOn = HeadsetUtils.isHeadsetConnected(context);
			if (headsetOn) {
			//设置bass boost、virtualizer、reverb提升效果
                EqualizerExData effectSettings = getEffectSettings();
                setBassBoostStrength(effectSettings.bassStrength);
                setReverbPreset(effectSettings.reverbPreset);
                setVirtualizerStrength(effectSettings.surroundStrength);
            }
		}
    	
    }

	/**
	 * Releases all effects, while the singleton, its lists and the registered receiver stay in
	 * place, so a later attachMediaPlayer recreates the effects.
	 */
	public void onDestroy() {
		Logger.debug("EqualizerManager", "----onDestroy----");
		releaseEffects();
	}
	
	private void releaseEffects() {
		// Release the effects and drop them so they are recreated for the next session
        if (equalizer != null) {
            equalizer.release();
            equalizer = null;
        }
        if (bassBoost != null) {
            bassBoost.release();
            bassBoost = null;
        }
        if (presetReverb != null) {
            presetReverb.release();
            presetReverb = null;
        }
        if (virtualizer != null) {
            virtualizer.release();
            virtualizer = null;
        }
	}

}
