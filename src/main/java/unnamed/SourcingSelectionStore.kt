package unnamed

/** The sourcing channel chosen per selection slot; the same store the chat screen binds channels into. */
typealias SourcingSelectionStore = AttachmentState
