package unnamed

/** The desktop-required guide opened from the home carousel: the same guide as the agent switcher's. */
typealias CarouselDesktopGuide = DesktopGuide
