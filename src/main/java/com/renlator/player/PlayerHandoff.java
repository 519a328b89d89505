/*
 * Process-wide static slot for one StreamPlayer, plus a main-thread Handler and a shared
 * HeldPlayerExpiry instance.
 */
package com.renlator.player;

import android.os.Handler;
import android.os.Looper;

public abstract class PlayerHandoff {
    public static StreamPlayer held;
    public static final Handler h = new Handler(Looper.getMainLooper());
    public static final HeldPlayerExpiry expire = new HeldPlayerExpiry(4);
}
