/*
 * An input rejected before any request is sent, naming the field at fault.
 */
package `in`.bridelia.pg.exceptions

class ValidationException(val field: String, message: String) : BrideLiaException(message, "VALIDATION_ERROR")
