// Stand-in for the Z9 platform's HttpStatusCodeException (the host program): an HTTP answer that was not a success.
package z9.webserver

class HttpStatusCodeException(val statusCode: Int, val description: String, val content: String?) :
    Exception("HTTP $statusCode $description")
