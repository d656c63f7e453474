package unnamed

/**
 * The HTTP response the socket callbacks and the OkHttp calls hand over: OkHttp's own.
 */
typealias HttpResponse2 = okhttp3.Response
