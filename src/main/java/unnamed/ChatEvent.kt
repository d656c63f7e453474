package unnamed

/** The chat view model posts finished renders as its events. */
typealias ChatEvent = RenderCompleteData
