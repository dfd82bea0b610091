package org.evvato.sync.network.http

/**
 * Errors raised by the HTTP messenger.
 */
sealed class HttpMessengerException(message: String?, cause: Throwable? = null) :
  Exception(message, cause) {
  /** Backend rejected the request's credentials. */
  class AuthException(val code: Int) : HttpMessengerException("Auth error: HTTP $code")

  /** Backend returned an error status code. */
  class ServerException(val code: Int, val body: String?) :
    HttpMessengerException("Server error $code: ${body ?: "<no body>"}")

  /** Network call failed. */
  class NetworkException(cause: Throwable) :
    HttpMessengerException("Network error: ${cause.message}", cause)

  /** Unexpected error we can't categorize. */
  class UnknownException(cause: Throwable) :
    HttpMessengerException("Unknown error: ${cause.message}", cause)
}
