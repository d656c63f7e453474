package unnamed

/** Sandbox mode of the chat runtime. */
class SandboxMode
