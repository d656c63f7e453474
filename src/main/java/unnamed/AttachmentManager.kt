package unnamed

/** Keeps the attachments picked in the chat composer. */
class AttachmentManager
