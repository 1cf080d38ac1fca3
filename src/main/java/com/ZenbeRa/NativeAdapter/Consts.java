/*
 * Holds six fixed integer codes as public static finals, and the throwing private constructor
 * keeps the class from ever being instantiated, even by reflection.
 */
package com.ZenbeRa.NativeAdapter;

/**
 * Request code constants.
 */
public final class Consts {
    private Consts() {
        throw new AssertionError();
    }

    public static final int RC_GOOGLE_PLAY_SIGN_IN = 9001;
    public static final int RC_GOOGLE_LIST_SAVED_GAMES = 9002;
    public static final int RC_GOOGLE_SELECT_SNAPSHOT = 9003;
    public static final int RC_GOOGLE_SAVE_SNAPSHOT = 9004;
    public static final int RC_GOOGLE_LOAD_SNAPSHOT = 9005;
    public static final int RC_UNUSED = 5001;
}
