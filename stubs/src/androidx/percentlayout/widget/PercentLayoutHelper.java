/*
 * Replacement for androidx.percentlayout, which no registry reachable here serves: only what this
 * app calls. PercentLayoutInfo holds a child's size as fractions of its parent; -1 means unset.
 */
package androidx.percentlayout.widget;

public class PercentLayoutHelper {

    public static class PercentLayoutInfo {
        public float widthPercent = -1f;
        public float heightPercent = -1f;
    }
}
