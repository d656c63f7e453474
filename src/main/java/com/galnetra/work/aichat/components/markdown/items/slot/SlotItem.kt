package com.galnetra.work.aichat.components.markdown.items.slot

/**
 * A chat item that fills a content slot: the answer's markdown names the slot by id and the
 * message's ext carries the item (sourcing results, reception overview ...).
 */
interface SlotItem
