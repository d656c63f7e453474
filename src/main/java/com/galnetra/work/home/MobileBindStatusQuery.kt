/*
 * Fetches the mobile binding status from the repository as a suspend function; the supplied
 * coroutine scope is not used.
 */
package com.galnetra.work.home

import com.galnetra.work.mobilebind.AccioWorkMobileBindRepository
import kotlinx.coroutines.CoroutineScope
import unnamed.MobileBindStatus

internal class MobileBindStatusQuery(
    private val repository: AccioWorkMobileBindRepository,
) : suspend (CoroutineScope) -> MobileBindStatus {
    override suspend fun invoke(scope: CoroutineScope): MobileBindStatus {
        return repository.queryStatus()
    }
}
