package com.galnetra.work.aichat

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.galnetra.work.aichat.share.ChatShareCoordinator
import com.galnetra.work.sdk.auth.ConnectorSelection

class AIChatViewModel(
    val shareCoordinator: ChatShareCoordinator,
) : ViewModel() {

    var archivedMode = false

    var pendingReloadAfterStreaming = false

    var isStreaming = false

    var connectorCompatibilityHint: String? = null

    var mainThreadRunner: ((() -> Unit) -> Boolean)? = null

    var lastSyncTime = 0L

    var connectorsRevision = 0L

    /**
     * Holds no value until first set, so observers get nothing before then.
     */
    val connectorsReadyData = MutableLiveData<Boolean>()

    val connectorSelection: LiveData<ConnectorSelection> = connectorSelectionData

    /**
     * Starts at false, so observers see a value before any load.
     */
    val isLoadingData = MutableLiveData(false)

    data class ConversationOptionBadge(
        val optionId: String,
        val displayName: String?,
        val retired: Boolean,
        val avatar: String? = null
    ) {
        // Falls back to the option id when the display name is missing or blank.
        fun getDisplayNameOrId(): String {
            // Copied to a local so the blank check and the return read the same value.
            val rawName = displayName
            return if (rawName.isNullOrBlank()) optionId else rawName
        }
    }
}
