/*
 * Choices for how the plugin guards a cached computation with a lock.
 */
package zsu.cacheable

enum class CacheMode {
    SYNCHRONIZED,
    NONE,
}
