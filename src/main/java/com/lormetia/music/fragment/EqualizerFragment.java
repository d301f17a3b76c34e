/*
 * Builds the equalizer's main page and keeps it in step with MusicEngine, which holds the presets,
 * the current choice and the effect settings. onCreateView wires the buttons and the wheel, fills
 * the wheel through showPresets and restores the three knobs from the saved settings. Each knob
 * change goes to the engine and is saved at once. Every preset change (a select, a delete,
 * entering or leaving edit mode) ends in showPresets, which builds a new adapter from the engine's
 * lists rather than updating the old one. Buttons other than the edit toggle are handed to the
 * host activity, which must implement ActionListener.
 */
package com.lormetia.music.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormetia.music.MusicEngine;
import com.lormetia.music.R;
import com.lormetia.music.equalizer.EqualizerManager;
import com.lormetia.music.equalizer.EqualizerWheelAdapter;
import com.lormetia.music.model.EqualizerExData;
import com.lormetia.music.model.EqualizerPreset;
import com.lormetia.music.utils.HeadsetUtils;
import com.lormetia.music.view.AnalogController;
import com.lormetia.music.view.WheelLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Main page of the equalizer screen: the presets on a wheel (the eight fixed ones, the selected
 * one, then the custom ones, newest first), the selected preset's name in the middle, and the
 * bass, surround and reverb knobs. In edit mode a tap on a custom preset deletes it.
 */
public class EqualizerFragment extends Fragment implements View.OnClickListener {

    /** Ids from here on are custom presets (EqualizerManager's first custom id). */

    private WheelLayout wheelLayout;
    /**
     * Replaced on every showPresets call; the wheel's click listener reads this field at click
     * time, so positions resolve against the list now on screen.
     */
    private EqualizerWheelAdapter wheelAdapter;
    private TextView nameView;
    private TextView editView;
    private AnalogController bassKnob;
    private AnalogController surroundKnob;
    private AnalogController reverbKnob;
    /**
     * The engine's current preset as of the last showPresets; onPresetClick compares against it to
     * tell whether a deleted preset was the selected one.
     */
    private EqualizerPreset selectedPreset;
    /**
     * When true, a wheel tap deletes a custom preset instead of selecting it, built-in presets are
     * dimmed, and the name slot shows a hint.
     */
    private boolean editMode;

    public static EqualizerFragment newInstance() {
        return new EqualizerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_equalizer, container, false);
        view.findViewById(R.id.action_back).setOnClickListener(this);
        view.findViewById(R.id.action_more).setOnClickListener(this);
        // Back, more and add are not handled here; onClick forwards their view ids to the
        // activity.
        view.findViewById(R.id.add_eq).setOnClickListener(this);
        editView = view.findViewById(R.id.eq_edit);
        editView.setOnClickListener(this);
        nameView = view.findViewById(R.id.eq_select_name);
        wheelLayout = view.findViewById(R.id.eq_wheel);
        wheelLayout.setOnItemClickListener(new WheelLayout.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                onPresetClick(wheelAdapter.getItem(position));
            }
        });
        // Loads the presets first: the engine's equalizer calls do nothing until then.
        showPresets();

        EqualizerExData settings = MusicEngine.getInstance().getEffectSettings();
        bassKnob = view.findViewById(R.id.eq_bass_knob);
        surroundKnob = view.findViewById(R.id.eq_surround_knob);
        reverbKnob = view.findViewById(R.id.eq_reverb_knob);
        // Bass and surround strengths run from 0 to 1000, which also fits the short that the
        // engine setters take.
        bassKnob.setRange(0, 1000);
        bassKnob.setProgress(settings.bassStrength);
        surroundKnob.setRange(0, 1000);
        surroundKnob.setProgress(settings.surroundStrength);
        // A PresetReverb preset, from PRESET_NONE (0) to PRESET_PLATE (6).
        reverbKnob.setRange(0, 6);
        reverbKnob.setProgress(settings.reverbPreset);
        // The listeners are attached after the saved values are restored, so the restore does not
        // reach them; every later turn applies the effect and writes the settings.
        bassKnob.setOnProgressChangedListener(new AnalogController.onProgressChangedListener() {
            @Override
            public void onProgressChanged(int progress) {
                MusicEngine.getInstance().setBassBoostStrength((short) progress);
                MusicEngine.getInstance().saveEffectSettings();
            }
        });
        surroundKnob.setOnProgressChangedListener(new AnalogController.onProgressChangedListener() {
            @Override
            public void onProgressChanged(int progress) {
                MusicEngine.getInstance().setVirtualizer((short) progress);
                MusicEngine.getInstance().saveEffectSettings();
            }
        });
        reverbKnob.setOnProgressChangedListener(new AnalogController.onProgressChangedListener() {
            @Override
            public void onProgressChanged(int progress) {
                MusicEngine.getInstance().setReverbPreset((short) progress);
                MusicEngine.getInstance().saveEffectSettings();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The knobs work with headphones only; a disabled knob tells the user to plug them in.
        boolean headsetOn = HeadsetUtils.isHeadsetConnected(getActivity());
        bassKnob.setEnabled(headsetOn);
        surroundKnob.setEnabled(headsetOn);
        reverbKnob.setEnabled(headsetOn);
    }

    @Override
    public void onClick(View v) {
        // The edit toggle is the only button handled here; any other id goes to the host activity,
        // and the cast throws ClassCastException if the activity doesn't implement ActionListener.
        if (v.getId() == R.id.eq_edit) {
            setEditMode(!editMode);
        } else {
            ((ActionListener) getActivity()).onActionSelected(v.getId());
        }
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        editView.setText(editMode ? R.string.eq_edit_done : R.string.eq_edit);
        // Rebuilds the wheel so the dimming and the name hint follow the new mode.
        showPresets();
    }

    private void onPresetClick(EqualizerPreset preset) {
        if (preset == null) {
            return;
        }
        // Outside edit mode any preset is selected; in edit mode only custom ones (index at or
        // above EQUALIZER_CUSTOM_BEGIN_ID) react, so a tap on a built-in one only redraws the
        // wheel.
        if (!editMode) {
            // Stores the choice and applies the preset's band levels.
            MusicEngine.getInstance().selectPreset(preset);
        } else if (preset.index >= EqualizerManager.EQUALIZER_CUSTOM_BEGIN_ID) {
            // Read before the delete, by index, against the choice captured at the last
            // showPresets.
            boolean wasSelected = selectedPreset != null && selectedPreset.index == preset.index;
            MusicEngine.getInstance().deletePreset(preset);
            // Deleting leaves the stored choice on the deleted preset, so "none" is selected
            // instead.
            if (wasSelected) {
                MusicEngine.getInstance().selectPreset(MusicEngine.getInstance().getPresetList().get(0));
            }
        }
        showPresets();
    }

    private void showPresets() {
        selectedPreset = MusicEngine.getInstance().getCurrentPreset();
        // A copy, so appending the custom presets leaves the engine's own list untouched.
        List<EqualizerPreset> presets = new ArrayList<>(MusicEngine.getInstance().getSelectablePresetList());
        List<EqualizerPreset> customPresets = new ArrayList<>();
        for (EqualizerPreset preset : MusicEngine.getInstance().getPresetList()) {
            // contains keeps a custom preset that is already in the selectable list from appearing
            // twice.
            if (preset.index >= EqualizerManager.EQUALIZER_CUSTOM_BEGIN_ID && !presets.contains(preset)) {
                customPresets.add(preset);
            }
        }
        // Custom presets sort newest first.
        Collections.sort(customPresets);
        presets.addAll(customPresets);
        wheelAdapter = new EqualizerWheelAdapter(getActivity(), presets);
        wheelLayout.setAdapter(wheelAdapter);
        // Walks the wheel's child views, pairing each with the adapter item at the same position;
        // the selection goes to the item whose index equals the current preset's.
        for (int i = 0; i < wheelLayout.getChildCount(); i++) {
            EqualizerPreset preset = wheelAdapter.getItem(i);
            if (preset != null && preset.index == selectedPreset.index) {
                wheelLayout.setSelection(i);
            }
            // In edit mode only the custom presets stay bright.
            wheelLayout.getChildAt(i).setAlpha(editMode && preset != null && preset.index < EqualizerManager.EQUALIZER_CUSTOM_BEGIN_ID ? 0.3f : 1f);
        }
        if (editMode) {
            nameView.setText(R.string.eq_edit_hint);
        } else {
            // A non-zero group is used as a string resource id for the name; otherwise the
            // preset's own presetName is shown.
            nameView.setText(selectedPreset.group != 0 ? getString(selectedPreset.group) : selectedPreset.presetName);
        }
    }

    /**
     * Implemented by the host activity; it receives the id of the tapped button (action_back,
     * action_more, add_eq), including EqualizerOtherFragment's back button.
     */
    public interface ActionListener {
        void onActionSelected(int actionId);
    }
}
