package com.galnetra.work.runtime

/** Paging position of the conversation list. */
class ConversationPaging
