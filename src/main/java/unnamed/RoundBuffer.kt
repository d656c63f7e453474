package unnamed

/** Buffers chat rounds before they are shown. */
class RoundBuffer
