package androidx.lifecycle.viewmodel;

import androidx.lifecycle.Lifecycle;

public final class CreationExtras$Empty extends Lifecycle {
    /**
     * Single shared instance, built by passing 1 to the superclass constructor.
     */
    public static final CreationExtras$Empty INSTANCE = new CreationExtras$Empty(1);

    public CreationExtras$Empty(int i) {
        super(i);
    }
}
