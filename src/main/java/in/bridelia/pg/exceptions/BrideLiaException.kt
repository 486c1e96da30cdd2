/*
 * Base exception of the SDK, carrying a machine-readable code beside the message.
 */
package `in`.bridelia.pg.exceptions

open class BrideLiaException(message: String, val code: String) : Exception(message)
