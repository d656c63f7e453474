package unnamed

/**
 * The colour and size helpers under the name some callers use.
 */
typealias ColorResolver = AppUtils
