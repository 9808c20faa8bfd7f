/*
 * Lets code read RecyclerView attributes by position: the RecyclerView array lists attribute IDs,
 * and each index constant gives one attribute's slot in that array.
 */
package androidx.recyclerview;

public abstract class R$styleable {
    /**
     * Each index must match its array slot. For example, RecyclerView_spanCount is 10, and
     * RecyclerView[10] is the spanCount entry, so reordering the array breaks every index after
     * the moved slot.
     */
    public static int RecyclerView_android_orientation = 0;
    public static int RecyclerView_android_clipToPadding = 1;
    public static int RecyclerView_android_descendantFocusability = 2;
    public static int RecyclerView_fastScrollEnabled = 3;
    public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
    public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
    public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
    public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
    public static int RecyclerView_layoutManager = 8;
    public static int RecyclerView_reverseLayout = 9;
    public static int RecyclerView_spanCount = 10;
    public static int RecyclerView_stackFromEnd = 11;

    /**
     * The first three slots hold platform IDs from android.R.attr, and the rest hold package
     * attribute IDs, each labelled by a trailing comment.
     */
    public static int[] RecyclerView = {
            android.R.attr.orientation,
            android.R.attr.clipToPadding,
            android.R.attr.descendantFocusability,
            2130903509, // fastScrollEnabled
            2130903510, // fastScrollHorizontalThumbDrawable
            2130903511, // fastScrollHorizontalTrackDrawable
            2130903512, // fastScrollVerticalThumbDrawable
            2130903513, // fastScrollVerticalTrackDrawable
            2130903665, // layoutManager
            2130903990, // reverseLayout
            2130904047, // spanCount
            2130904058, // stackFromEnd
    };
}
