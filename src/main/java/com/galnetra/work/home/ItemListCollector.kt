/*
 * Writes every skill list it receives straight into the view model's skills state, replacing the
 * previous list.
 */
package com.galnetra.work.home

import kotlinx.coroutines.flow.FlowCollector
import unnamed.Skill

internal class ItemListCollector(private val model: AccioWorkFragmentViewModel) : FlowCollector<List<Skill>> {
    override suspend fun emit(value: List<Skill>) {
        onItemsChanged(value)
    }

    suspend fun onItemsChanged(list: List<Skill>) {
        model._skills.value = list
    }
}
