package com.galnetra.work.runtime

/** The app space chosen for one link. */
class SpaceSelection
