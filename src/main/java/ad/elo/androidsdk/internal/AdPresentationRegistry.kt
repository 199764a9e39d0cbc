/*
 * Keeps presentation values per opportunity for the life of the process. Every read and write
 * locks on the object itself, so callers on any thread see one consistent map.
 */
package ad.elo.androidsdk.internal

/**
 * Process-local registry of [AdPresentationValues] keyed by opportunity_id.
 * Uses an access-ordered [LinkedHashMap] that evicts the least recently used
 * entry once more than [CAPACITY] entries are held.
 */
internal object AdPresentationRegistry {
    const val CAPACITY = 64

    private val states = object : LinkedHashMap<String, AdPresentationValues>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, AdPresentationValues>): Boolean =
            size > CAPACITY
    }

    /**
     * A miss returns fresh default values without storing them; a hit counts as a use and moves
     * that entry away from eviction.
     */
    fun get(opportunityId: String): AdPresentationValues =
        synchronized(this) { states[opportunityId] ?: AdPresentationValues() }

    fun set(opportunityId: String, values: AdPresentationValues) {
        synchronized(this) { states[opportunityId] = values }
    }

    internal fun size(): Int = synchronized(this) { states.size }

    /** Test-only: drop all entries between test cases. */
    internal fun resetForTesting() { synchronized(this) { states.clear() } }
}
