package com.lormetia.music.utils;

/**
 * Arithmetic for view effects.
 */
public class MathUtils {

    /**
     * The share of a in b as a fraction from 0 to 1, for alpha values. An empty or negative range
     * (b <= 0) counts as already passed and gives 1.
     */
    public static float divide(int a, int b) {
        if (b <= 0) {
            return 1f;
        }
        return Math.max(0f, Math.min(1f, (float) a / b));
    }
}
