package com.galnetra.work.aichat

/** An action of the chat screen waiting to run. */
class PendingAction
