/*
 * Accumulates typed channel digits in buf and echoes each change through show. Each digit restarts
 * a main-thread Handler timer that posts a NumberEntryCommit for this instance 1500 ms after the
 * latest digit. digit converts key codes into the values push accepts.
 */
package com.renlator.player;

import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import kotlin.jvm.functions.Function1;

public final class NumberEntry {
    /**
     * Digits entered so far. It starts empty and push caps it at five characters.
     */
    public String buf;
    public final Handler h;
    public final Function1 onDone;
    public final Function1 show;

    public NumberEntry(final Function1 show, final Function1 onDone) {
        this.show = show;
        this.onDone = onDone;
        this.h = new Handler(Looper.getMainLooper());
        this.buf = "";
    }

    // Maps the top-row and numpad digit key codes to 0-9, or null for any other key.
    public static Integer digit(final int keyCode) {
        return (KeyEvent.KEYCODE_0 <= keyCode && keyCode <= KeyEvent.KEYCODE_9) ? Integer.valueOf(keyCode - KeyEvent.KEYCODE_0) : ((KeyEvent.KEYCODE_NUMPAD_0 <= keyCode && keyCode <= KeyEvent.KEYCODE_NUMPAD_9) ? Integer.valueOf(keyCode - KeyEvent.KEYCODE_NUMPAD_0) : null);
    }

    public final void push(final int n) {
        // A sixth digit is ignored without touching the display or the timer, so "12345" stays
        // "12345".
        if (this.buf.length() >= 5) {
            return;
        }
        // Appends the decimal digit, e.g. buf "4" with n 2 becomes "42" and shows "Channel  42_".
        this.buf = this.buf + n;
        this.show.invoke("Channel  " + this.buf + '_');
        // Restart the commit timeout on every digit.
        this.h.removeCallbacksAndMessages(null);
        this.h.postDelayed(new NumberEntryCommit(8, this), 1500L);
    }
}
