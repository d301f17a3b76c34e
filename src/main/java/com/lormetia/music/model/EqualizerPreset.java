/*
 * Describes one equalizer preset: index, optional name, group, sort order and five band levels.
 * The level constructor scales whole levels by 100, and copyWith clones a preset's levels under a
 * new index and name. Presets with the same name, or the same index and group, count as equal.
 * compareWith orders presets by index on either side of
 * EqualizerManager.EQUALIZER_CUSTOM_BEGIN_ID.
 */
package com.lormetia.music.model;

import android.support.annotation.NonNull;

import com.lormetia.music.equalizer.EqualizerManager;

/**
 * 均衡器预设
 */
public class EqualizerPreset implements Comparable {

    public int index;
    public String presetName;
    public int sortOrder;

    public int group;

    public short[] bandLevels; // 5个频段的均衡器数值

    public EqualizerPreset(int index) {
        this.index = index;
    }

    public EqualizerPreset(int index, int sortOrder) {
        this.index = index;
        this.sortOrder = sortOrder;
    }

    public EqualizerPreset(int index, String presetName, int sortOrder, short[] bandLevels) {
        this.index = index;
        this.presetName = presetName;
        this.sortOrder = sortOrder;
        this.bandLevels = bandLevels;
    }

    /**
     * Copies the first five levels into a new array so later edits don't touch the source;
     * bandLevels needs at least five entries, and group is left at 0.
     */
    public EqualizerPreset copyWith(int index, String presetName, int sortOrder) {
        return new EqualizerPreset(index, presetName, sortOrder, new short[] {
                bandLevels[0],
                bandLevels[1],
                bandLevels[2],
                bandLevels[3],
                bandLevels[4],
        });
    }

    /**
     * Each level is multiplied by 100 and narrowed to short, e.g. level 3 is stored as 300 and -12
     * as -1200.
     */
    public EqualizerPreset(int index, int group, int sortOrder, int level0, int level1, int level2, int level3, int level4) {
        this.index = index;
        this.group = group;
        this.sortOrder = sortOrder;
        this.bandLevels = new short[]{(short) (level0 * 100),
                (short) (level1 * 100),
                (short) (level2 * 100),
                (short) (level3 * 100),
                (short) (level4 * 100),
        };
    }

    /**
     * A shared non-null name makes two presets equal whatever their index; otherwise index and
     * group decide, and sortOrder and bandLevels are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EqualizerPreset that = (EqualizerPreset) o;

        if (presetName != null && that.presetName != null) {
            if (presetName.equals(that.presetName)) {
                return true;
            }
        }

        if (index != that.index) return false;
        if (group != that.group) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Equal presets may differ in index (same name) or in name (same index and group), so no
        // field can feed the hash; every preset shares one.
        return 0;
    }

    /**
     * Casts without checking, so any non-preset argument throws ClassCastException.
     */
    @Override
    public int compareTo(@NonNull Object o) {
        return compareWith((EqualizerPreset) o);
    }

    public int compareWith(@NonNull EqualizerPreset other) {
        // Presets below 22 sort by ascending index and before those from 22 up, which sort by
        // descending index.
        if (EqualizerManager.EQUALIZER_CUSTOM_BEGIN_ID <= index && EqualizerManager.EQUALIZER_CUSTOM_BEGIN_ID <= other.index) {
            // E.g. index 25 against 23 gives -2, so 25 comes first.
            return -index + other.index;
        }
        // In a mixed pair the preset below the threshold always has the smaller index, so it comes
        // first.
        return index - other.index;
    }

}
