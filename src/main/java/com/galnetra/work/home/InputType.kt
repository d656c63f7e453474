package com.galnetra.work.home

/** The compose bar's input form: collapsed to one line, or expanded for typing. */
enum class InputType {
    COLLAPSED,
    INPUT,
}
