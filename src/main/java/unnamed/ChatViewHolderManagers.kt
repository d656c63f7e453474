package unnamed

/** The chat list's view-holder registry: every chat item class with its row creator. */
fun createChatViewHolderManager(): ViewHolderManager = ViewHolderManagerFactory.create(null)
