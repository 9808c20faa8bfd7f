/*
 * Holds two integer drawable IDs, one for the free badge background and one for the pro badge
 * background.
 */
package com.example.vibecatcher;

public abstract class R$drawable {
    public static int bg_badge_free = 2131165308;
    public static int bg_badge_pro  = 2131165309;
}
