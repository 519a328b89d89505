/*
 * Enumerates four input profiles, each paired with a fixed help string listing its key or button
 * bindings.
 */
package com.renlator.player;

public enum Profile {
    /**
     * TOUCH has an empty hint, so no control text exists for it.
     */
    TOUCH(""),
    KEYBOARD("Keyboard: arrows move • Enter select • PgUp/PgDn channel • +/− volume, M mute • G guide • R/0 last channel • 0-9 channel number • Z aspect • Esc back"),
    GAMEPAD("Gamepad: D-pad/left stick move • A select • LT/RT channel • LB/RB channel • right stick volume • X last channel • Y/Start guide • B back"),
    REMOTE("Remote: D-pad move • OK select • CH+/CH− channel • Vol keys volume • Guide guide • Last/0 last channel • 0-9 channel number • Menu player menu • Back");

    public final String hint;

    Profile(String hint) {
        this.hint = hint;
    }
}
