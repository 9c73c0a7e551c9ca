package app.zenvavan.android.client;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/**
 * Orders badges by the mine flag alone; no other field affects the order.
 */
public final class ReactionBadgesComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        // Both arguments must be ReactionIndex.Badge, or the cast throws.
        return ComparisonsKt.compareValues(Boolean.valueOf(((ReactionIndex.Badge) obj).getMine()), Boolean.valueOf(((ReactionIndex.Badge) obj2).getMine()));
    }
}
