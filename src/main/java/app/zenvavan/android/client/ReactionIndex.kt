/*
 * Holds hidden keys and per-key reaction badges. EMPTY is one shared instance with neither.
 */
package app.zenvavan.android.client

class ReactionIndex(hidden: Set<String>, badges: Map<String, List<app.zenvavan.android.client.ReactionIndex.Badge>>) {
    data class Badge(val emoji: String, val mine: Boolean)

    val hidden: Set<String> = hidden
    val badges: Map<String, List<Badge>> = badges;

    companion object {
        @JvmField
        val EMPTY = ReactionIndex(emptySet(), emptyMap())
    }
}
