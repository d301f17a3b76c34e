/*
 * Lists the engine's whole preset list and lets a tap select one, with the current preset's row
 * shown activated. The list and the current preset are read once in onCreateView. After a tap,
 * only the current preset is read again from the engine and the rows are redrawn, so the marking
 * follows what the engine stored. Back is forwarded to the host activity through
 * EqualizerFragment.ActionListener.
 */
package com.lormetia.music.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lormetia.music.MusicEngine;
import com.lormetia.music.R;
import com.lormetia.music.model.EqualizerPreset;

import java.util.List;

/**
 * Every preset, built-in and custom, in a list; a tap selects one. Back returns to the wheel.
 */
public class EqualizerOtherFragment extends Fragment {

    private List<EqualizerPreset> presets;
    private EqualizerPreset selectedPreset;
    private PresetAdapter adapter;

    public static EqualizerOtherFragment newInstance() {
        return new EqualizerOtherFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_equalizer_other, container, false);
        view.findViewById(R.id.action_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EqualizerFragment.ActionListener) getActivity()).onActionSelected(R.id.action_back);
            }
        });
        // ListView positions map straight onto this list, both in the adapter and in the click
        // handler.
        presets = MusicEngine.getInstance().getPresetList();
        selectedPreset = MusicEngine.getInstance().getCurrentPreset();
        ListView listView = view.findViewById(R.id.eq_other_list);
        adapter = new PresetAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Stores the choice and applies the preset's band levels.
                MusicEngine.getInstance().selectPreset(presets.get(position));
                // Read back from the engine rather than taken from presets.get(position), so the
                // highlight shows the engine's stored choice.
                selectedPreset = MusicEngine.getInstance().getCurrentPreset();
                adapter.notifyDataSetChanged();
            }
        });
        return view;
    }

    private class PresetAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return presets.size();
        }

        @Override
        public Object getItem(int position) {
            return presets.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The preset's index doubles as the row id.
            return presets.get(position).index;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the ListView offers one; the icon, name and activated
            // state are all set again below, so nothing from the old row carries over.
            View view = convertView != null ? convertView
                    : getActivity().getLayoutInflater().inflate(R.layout.item_eq_other, parent, false);
            EqualizerPreset preset = presets.get(position);
            ((ImageView) view.findViewById(R.id.eq_other_icon)).setImageResource(preset.sortOrder);
            ((TextView) view.findViewById(R.id.eq_other_name))
                    .setText(preset.group != 0 ? getString(preset.group) : preset.presetName);
            // Matched by index, as on the wheel; setting activated on every bind clears a
            // highlight left on a recycled row.
            view.setActivated(selectedPreset != null && selectedPreset.index == preset.index);
            return view;
        }
    }
}
