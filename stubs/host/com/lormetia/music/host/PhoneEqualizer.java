// Stands in for a phone's equalizer effect. Robolectric's ShadowEqualizer tells five bands but no
// level range, no centre frequencies and no level for a band not yet set; this shadow adds a phone's
// answers: levels from -1500 to 1500 millibels, bands centred on 60 Hz, 230 Hz, 910 Hz, 3.6 kHz and
// 14 kHz, and level 0 for a band until one is set. Named in
// src/test/resources/robolectric.properties, so the start and every test get it.
package com.lormetia.music.host;

import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

@Implements(Equalizer.class)
public class PhoneEqualizer extends ShadowEqualizer {

    private static final short LOWEST_LEVEL = -1500;
    private static final short HIGHEST_LEVEL = 1500;
    private static final int[] CENTER_FREQUENCIES_MILLIHERTZ = {60000, 230000, 910000, 3600000, 14000000};

    /** The parameter is the effect's parameter id, then for a band's value the band (ints in native order). */
    @Override
    protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
        ByteBuffer key = parameter.duplicate().order(ByteOrder.nativeOrder());
        int id = key.getInt(0);
        if (id == Equalizer.PARAM_LEVEL_RANGE && key.limit() == 4) {
            return Optional.of(answer(4).putShort(LOWEST_LEVEL).putShort(HIGHEST_LEVEL).flip());
        }
        int band = key.limit() == 8 ? key.getInt(4) : -1;
        if (band >= 0 && band < CENTER_FREQUENCIES_MILLIHERTZ.length) {
            if (id == Equalizer.PARAM_CENTER_FREQ) {
                return Optional.of(answer(4).putInt(CENTER_FREQUENCIES_MILLIHERTZ[band]).flip());
            }
            if (id == Equalizer.PARAM_BAND_LEVEL) {
                return Optional.of(answer(2).putShort((short) 0).flip());
            }
        }
        return super.getDefaultParameter(parameter);
    }

    /** A parameter value of the given size in bytes, in native order, as the effects read it. */
    static ByteBuffer answer(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
    }
}
