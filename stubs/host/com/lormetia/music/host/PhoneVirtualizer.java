// Stands in for a phone's virtualizer: it supports a strength, which is 0 until one is set, as
// PhoneBassBoost answers (Virtualizer's strength parameters have the bass boost's ids).
package com.lormetia.music.host;

import android.media.audiofx.Virtualizer;

import org.robolectric.annotation.Implements;

@Implements(Virtualizer.class)
public class PhoneVirtualizer extends PhoneBassBoost {
}
