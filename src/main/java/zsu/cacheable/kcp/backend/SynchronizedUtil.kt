/*
 * Declares a singleton object that defines no members, state or behaviour.
 */
package zsu.cacheable.kcp.backend

object SynchronizedUtil {

}
