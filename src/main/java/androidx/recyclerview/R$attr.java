/*
 * Holds a single integer attribute ID constant for this recyclerview package.
 */
package androidx.recyclerview;

public abstract class R$attr {
    public static int recyclerViewStyle = 2130903984;
}
