package com.galnetra.work.home

/** A host activity that opens the work sidebar when the home's menu button is tapped. */
interface AccioWorkSidebarOpener {
    fun openAccioWorkSidebar()
}
