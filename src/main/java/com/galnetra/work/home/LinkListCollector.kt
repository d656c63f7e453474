/*
 * Stores each received catalog item list as the view model's models, then calls syncModelForLink
 * for the collector's link type after every update.
 */
package com.galnetra.work.home

import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import kotlinx.coroutines.flow.FlowCollector
import unnamed.CatalogItem

internal class LinkListCollector(
    private val model: AccioWorkFragmentViewModel,
    private val type: RcLinkType,
) : FlowCollector<List<CatalogItem>> {
    override suspend fun emit(value: List<CatalogItem>) {
        onLinksChanged(value)
    }

    suspend fun onLinksChanged(list: List<CatalogItem>) {
        model._models.value = list
        model.syncModelForLink(type)
    }
}
