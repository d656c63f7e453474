package unnamed

import com.galnetra.work.sdk.aichat.remote.model.AppSpaceId
import com.galnetra.work.sdk.aichat.remote.model.AvailableTeam

/**
 * The App space of the signed-in account as AppSpaceManager holds it: which space is chosen, the
 * teams the account may switch to, and where the choice stands. [sequence] grows with every change
 * observers must treat as a new epoch.
 */
data class AppSpaceState(
    val accountId: String? = null,
    val space: AppSpaceId = AppSpaceId.personal,
    val teams: List<AvailableTeam> = emptyList(),
    /** A space is chosen (restored, picked, or adopted from the catalog). */
    val isSelected: Boolean = false,
    /** A catalog load for [accountId] is running (AppSpaceManager sets it only while it loads). */
    val isLoading: Boolean = false,
    /** The runtime may adopt the space the remote side reports instead of asking the user. */
    val canAdopt: Boolean = false,
    val isSwitching: Boolean = false,
    /** A saved team catalog exists for the account. */
    val hasCatalog: Boolean = false,
    /** The chosen space still waits for the remote (VPS) side to follow. */
    val isSynchronizing: Boolean = false,
    val sequence: Long = 0L,
    /** The space a switch in progress is moving to; null when no switch runs. */
    val switchTarget: AppSpaceId? = null,
) {
    /** The names the space policy reads: a chosen space, one still waiting for the VPS side, and the space itself. */
    val isActive: Boolean get() = isSelected
    val isPending: Boolean get() = isSynchronizing
    val spaceId: AppSpaceId get() = space

    /** The names the work runtime reads: a chosen space counts as connected, a VPS still following as restoring. */
    val isConnected: Boolean get() = isSelected
    val isRestoring: Boolean get() = isSynchronizing
    /** No space chosen yet, and the one the remote side reports may be adopted. */
    val awaitingInitialSpace: Boolean get() = canAdopt && !isSelected
    /** The catalog is loaded but nothing is chosen or adoptable: the user has to pick a space. */
    val isBlocked: Boolean get() = isReady && !isSelected && !canAdopt
    /** The name the runtime, session and home read: the account's team catalog is fetched and no load is running. */
    val isReady: Boolean get() = hasCatalog && !isLoading
    /** Team spaces are offered to this account. */
    val workspaceEnabled: Boolean get() = teams.isNotEmpty()
    /** The names the sidebar reads: the account belongs to a team, and the teams it may switch to. */
    val hasTeam: Boolean get() = teams.isNotEmpty()
    val teamMembers: List<AvailableTeam> get() = teams
    /** The names the space status tracker reads: the account, a chosen space, a PC-restored space the VPS still follows, an adoptable first space. */
    val account: String? get() = accountId
    val isRuntimeSelected: Boolean get() = isSelected
    val isPcRestored: Boolean get() = isSynchronizing
    val isInitPending: Boolean get() = canAdopt
    val spaceEpoch: Long get() = sequence
    val version: Long get() = sequence
    val isAnonymous: Boolean get() = accountId.isNullOrBlank()
    val isResolved: Boolean get() = isSelected && !isSwitching

    /** The names the space sheet and the connector binding read: a catalog fetched for the account, a load still running, a chosen space nothing is still moving, the space itself and its sequence. */
    val catalogLoaded: Boolean get() = hasCatalog
    val refreshing: Boolean get() = isLoading
    val synced: Boolean get() = isSelected && !isSwitching && !isSynchronizing
    val currentSpace: AppSpaceId get() = space
    val generation: Long get() = sequence

    /** The names space telemetry reads: the chosen space, the offered teams, and a choice no switch is still changing. */
    val currentSpaceId: AppSpaceId get() = space
    val availableTeams: List<AvailableTeam> get() = teams
    val isCommitted: Boolean get() = isSelected && !isSwitching

    /** The account's catalog load ended without a catalog (AppSpaceManager clears both flags on failure). */
    val hasFailed: Boolean get() = accountId != null && !isLoading && !hasCatalog
    /** The names the chat screen's VPS session reuse reads: the space the connection serves, its epoch, and a failed catalog load. */
    val endpoint: AppSpaceId get() = space
    val connectionVersion: Long get() = sequence
    val hasError: Boolean get() = hasFailed
    /** The logical space key outbound requests and stores use: the team id, null for the personal space. */
    val storageKey: String? get() = space.teamId
    /** What a VPS launch is told: the chosen space, settled when no switch runs; a PC-restored space the VPS still has to follow is not sent. */
    internal val vpsLaunch: VpsSpaceLaunchContext
        get() = VpsSpaceLaunchContext(accountId, space, sequence, isSelected, !isSwitching, isSynchronizing)
}
