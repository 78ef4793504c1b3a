/*
 * Declares an empty singleton object with no members.
 */
package app.singleton

internal object InstanceHolder
