// Stands in for a phone's bass boost effect. Robolectric's ShadowAudioEffect answers every unset
// parameter with a 4-byte 0, so a bass boost says it supports no strength and its 2-byte strength
// can't be read until one is set; this shadow adds a phone's answers: a strength is supported, and
// it is 0 until one is set. PhoneVirtualizer gives the virtualizer the same. Both are named in
// src/test/resources/robolectric.properties, so the start and every test get them.
package com.lormetia.music.host;

import android.media.audiofx.BassBoost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

@Implements(BassBoost.class)
public class PhoneBassBoost extends ShadowAudioEffect {

    /** The parameter is the effect's parameter id (an int in native order), the same ids for both effects. */
    @Override
    protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
        ByteBuffer key = parameter.duplicate().order(ByteOrder.nativeOrder());
        if (key.limit() == 4 && key.getInt(0) == BassBoost.PARAM_STRENGTH_SUPPORTED) {
            return Optional.of(PhoneEqualizer.answer(4).putInt(1).flip());
        }
        if (key.limit() == 4 && key.getInt(0) == BassBoost.PARAM_STRENGTH) {
            return Optional.of(PhoneEqualizer.answer(2).putShort((short) 0).flip());
        }
        return super.getDefaultParameter(parameter);
    }
}
