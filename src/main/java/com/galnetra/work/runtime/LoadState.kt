package com.galnetra.work.runtime

/** Loading state of the runtime's home lists. */
class LoadState
