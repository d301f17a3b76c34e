package com.lormetia.music.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lormetia.music.MusicEngine;
import com.lormetia.music.R;
import com.lormetia.music.activity.EqualizerActivity;
import com.lormetia.music.equalizer.EqualizerManager;
import com.lormetia.music.model.EqualizerPreset;

/**
 * One vertical slider per equalizer band, starting at the selected preset's levels. Moving a
 * slider previews that band; Save asks for a name (EqualizerActivity's dialog), which comes back
 * through saveEqualizer.
 */
public class CustomEqualizerFragment extends Fragment {

    /** A preset holds at least five band levels. */
    private static final int PRESET_BANDS = 5;

    private SeekBar[] bandBars;
    private short lowerLevel;

    public static CustomEqualizerFragment newInstance() {
        return new CustomEqualizerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_custom_equalizer, container, false);
        view.findViewById(R.id.action_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EqualizerFragment.ActionListener) getActivity()).onActionSelected(R.id.action_back);
            }
        });
        view.findViewById(R.id.eq_custom_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EqualizerActivity) getActivity()).showCustomEqualizerDialog();
            }
        });
        // The level range is in millibels, upper first; the bands' centre frequencies are in
        // milliHertz.
        Pair<Short, Short> range = MusicEngine.getInstance().getBandLevelRange();
        lowerLevel = range.second;
        int[] centerFreqs = MusicEngine.getInstance().getBandCenterFreqs();
        short[] levels = MusicEngine.getInstance().getCurrentPreset().bandLevels;
        LinearLayout bandsLayout = view.findViewById(R.id.eq_custom_bands);
        bandBars = new SeekBar[centerFreqs.length];
        for (int i = 0; i < centerFreqs.length; i++) {
            final short band = (short) i;
            View bandView = inflater.inflate(R.layout.item_eq_band, bandsLayout, false);
            SeekBar seekBar = bandView.findViewById(R.id.eq_band_seekbar);
            seekBar.setMax(range.first - range.second);
            seekBar.setProgress((i < levels.length ? levels[i] : 0) - lowerLevel);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        MusicEngine.getInstance().setBandLevel(band, (short) (progress + lowerLevel));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            int hertz = centerFreqs[i] / 1000;
            ((TextView) bandView.findViewById(R.id.eq_band_freq))
                    .setText(hertz >= 1000 ? (hertz / 1000) + "kHz" : hertz + "Hz");
            bandBars[i] = seekBar;
            bandsLayout.addView(bandView);
        }
        return view;
    }

    /**
     * Saves the sliders' levels as a new custom preset under this name and selects it. Returns
     * false, saving nothing, when the name is empty or another preset already has it.
     */
    public boolean saveEqualizer(String name) {
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        for (EqualizerPreset preset : MusicEngine.getInstance().getPresetList()) {
            String presetName = preset.group != 0 ? getString(preset.group) : preset.presetName;
            if (name.equals(presetName)) {
                return false;
            }
        }
        short[] levels = new short[Math.max(PRESET_BANDS, bandBars.length)];
        for (int i = 0; i < bandBars.length; i++) {
            levels[i] = (short) (bandBars[i].getProgress() + lowerLevel);
        }
        // The new preset takes the next custom id, the same key EqualizerManager saves it under.
        int id = MusicEngine.getInstance().getPreferences().getInt("custom_equalizer_next_id", EqualizerManager.EQUALIZER_CUSTOM_BEGIN_ID);
        // selectPreset stores a preset it does not know as a custom one and selects it.
        MusicEngine.getInstance().selectPreset(new EqualizerPreset(id, name, R.drawable.eq_custom, levels));
        return true;
    }
}
