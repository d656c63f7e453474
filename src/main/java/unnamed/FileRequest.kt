package unnamed

/** A file the chat asks the user to open or pick. */
class FileRequest
