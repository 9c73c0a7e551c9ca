/*
 * Static helpers that build a grapheme-cluster SegmentFinder from text and paint, cast an object
 * to SegmentFinder, and do nothing.
 */
package app.zenvavan.android.client;

import android.text.GraphemeClusterSegmentFinder;
import android.text.SegmentFinder;
import android.text.TextPaint;

public abstract class SegmentFinderFactory {
    public static GraphemeClusterSegmentFinder newGraphemeClusterSegmentFinder(CharSequence text, TextPaint paint) {
        return new GraphemeClusterSegmentFinder(text, paint);
    }
    public static SegmentFinder asSegmentFinder(Object segmentFinder) {
        // Any object that is not a SegmentFinder makes this cast throw ClassCastException.
        return (SegmentFinder) segmentFinder;
    }
    public static void noop() {}
}
