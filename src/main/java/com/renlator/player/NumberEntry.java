package com.renlator.player;

import android.os.Handler;
import android.os.Looper;

import kotlin.jvm.functions.Function1;

public final class NumberEntry {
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
    public static Integer digit(final int n) {
        // For example, key code 8 gives 1 and key code 150 gives 6.
        return (7 <= n && n < 17) ? Integer.valueOf(n - 7) : ((144 <= n && n < 154) ? Integer.valueOf(n - 144) : null);
    }

    public final void push(final int n) {
        // Entry is capped at five digits; further presses are dropped and do not restart the
        // timeout.
        if (this.buf.length() >= 5) {
            return;
        }
        final String buf = this.buf;
        final StringBuilder sb = new StringBuilder();
        sb.append(buf);
        // n is appended in decimal, so only a value from 0 to 9 adds exactly one character.
        sb.append(n);
        this.buf = sb.toString();
        final StringBuilder sb2 = new StringBuilder();
        sb2.append("Channel  ");
        sb2.append(this.buf);
        // For example, pressing 1 then 2 shows "Channel  12_".
        sb2.append('_');
        this.show.invoke(sb2.toString());
        final Handler h = this.h;
        // Restart the commit timeout on every digit.
        h.removeCallbacksAndMessages(null);
        // Runs 1500 ms after the last accepted digit.
        h.postDelayed(new Ideas$$ExternalSyntheticLambda14(8, this), 1500L);
    }
}
