package unnamed

/** Conversation options, by id. */
class OptionCatalog {
    /** One conversation option. */
    class Option
}
