package unnamed

/**
 * Routes requests to the handler registered for their type and answers
 * unsupported ones with an error code.
 */
class RequestDispatcher {

  private val handlers = mutableMapOf<String, (RpcResponder) -> Unit>()

  fun register(
    type: String,
    handler: (RpcResponder) -> Unit
  ) {
    // Registering the same type again replaces the earlier handler.
    handlers[type] = handler
  }

  fun dispatch(request: RpcResponder) {
    // Mutating events are rejected before handler lookup, so a handler registered for a mutating
    // type never runs.
    if (request.event.readOnly) {
      request.respond(false, RPC_ERROR_UNSUPPORTED_MUTABLE)
      return
    }
    val handler = handlers[request.event.getType()]
    if (handler == null) {
      request.respond(false, RPC_ERROR_UNSUPPORTED_OTHER)
      return
    }
    handler.invoke(request)
  }

  private companion object {
    const val RPC_ERROR_UNSUPPORTED_MUTABLE = "unsupported-on-mobile-read-only"
    const val RPC_ERROR_UNSUPPORTED_OTHER = "unsupported-on-mobile"
  }
}
