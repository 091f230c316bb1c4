/*
 * Exception for XMP API invocation failures, built from a cause, a message, or both.
 */
package z9.drivers.autec.xmp.api

class AutecXmpApiInvocationException : Exception {
    constructor(cause: Throwable) : super(cause)
    constructor(message: String, cause: Throwable) : super(message, cause)
    constructor(message: String) : super(message)
}
