package com.galnetra.work.aichat.components.tools.toolgroup

import com.galnetra.work.aichat.view.CollapsibleLayout

/**
 * How a row shows inside an aggregated tool group: reasoning rows stay expandable and open,
 * tool rows are flat title rows. Not animated, since the group lays its rows out at once.
 */
internal fun CollapsibleLayout.applyAggregateDetailPresentation(expandable: Boolean, expanded: Boolean) {
    setExpandable(expandable)
    setExpanded(expanded, false)
}
