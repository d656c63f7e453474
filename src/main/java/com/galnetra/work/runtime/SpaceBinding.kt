package com.galnetra.work.runtime

/** The app space the runtime has bound its links to. */
class SpaceBinding
