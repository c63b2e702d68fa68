/*
 * Marks functions or getters whose first non-null result the compiler plugin stores in a field and
 * reuses afterwards.
 */
package zsu.cacheable

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER)
@Retention(AnnotationRetention.RUNTIME)
annotation class Cacheable(val cacheMode: CacheMode = CacheMode.SYNCHRONIZED)
