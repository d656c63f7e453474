package com.galnetra.work.aichat

/** State of the chat view. */
class ViewState
