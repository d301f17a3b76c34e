/*
 * Holds a single static boxed Boolean flag, fixed at false.
 */
package com.lormetia.music;

public final class DebugFlags {
    public static final Boolean DEBUG = false;
}
