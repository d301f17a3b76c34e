/*
 * Carries the bass, surround and reverb settings that go with an equalizer state, with value
 * equality so two settings can be compared or used as keys.
 */
package com.lormetia.music.model;

/**
 * 均衡器调整产生的额外的数据
 */

public class EqualizerExData {
    public short bassStrength;
    public short surroundStrength;
    public short reverbPreset;

    /**
     * Each int is narrowed to short, so a value outside -32768..32767 wraps around.
     */
    public EqualizerExData(int bassStrength, int surroundStrength, int reverbPreset) {
        this.bassStrength = (short) bassStrength;
        this.surroundStrength = (short) surroundStrength;
        this.reverbPreset = (short) reverbPreset;
    }

    public EqualizerExData() {
    }

    @Override
    public String toString() {
        return "EqualizerExData{" +
                "mBassStrength=" + bassStrength +
                ", mSurroundStrength=" + surroundStrength +
                ", mReverbPreset=" + reverbPreset +
                '}';
    }

    /**
     * Exact class match is required, so a subclass instance never equals a base instance.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EqualizerExData that = (EqualizerExData) o;

        if (bassStrength != that.bassStrength) return false;
        if (surroundStrength != that.surroundStrength) return false;
        return reverbPreset == that.reverbPreset;

    }

    /**
     * Folds the three shorts with factor 31: (1, 2, 3) gives 31*(31*1+2)+3 = 1026, and equal
     * objects always get equal hashes.
     */
    @Override
    public int hashCode() {
        int result = bassStrength;
        result = 31 * result + surroundStrength;
        result = 31 * result + reverbPreset;
        return result;
    }
}
