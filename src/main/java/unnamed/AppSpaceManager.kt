/*
 * Keeps the app's current space selection for one account at a time in a single StateFlow, and
 * stores per-account selections, team catalogs, active-space labels, pending spaces and storage
 * keys in SharedPreferences. Every state change goes through updateState while holding lock;
 * updateState publishes the new state, reports the scope to WorkspaceRuntimeTracker and calls the
 * listener. A switchToken counter is bumped by restores, switch starts, adoption and clears, so
 * catalog loads and switches can tell when a newer operation has superseded them. Catalog fetches
 * run outside the lock and re-check the token and account before applying results. init must run
 * first; until then, reads return null, empty or false and writes are skipped.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import com.galnetra.work.sdk.aichat.remote.model.AppSpaceId
import com.galnetra.work.sdk.aichat.remote.model.AvailableTeam
import com.galnetra.work.sdk.aichat.remote.model.RemoteSpaceSnapshot
import com.galnetra.work.sdk.aichat.remote.model.SpacePayloadParser
import com.galnetra.work.space.SpaceTelemetry
import com.alibaba.fastjson.JSON
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-wide singleton, so every caller shares the same state, token and preferences.
 */
object AppSpaceManager {
    /**
     * Returns this same object; it adds no state of its own.
     */
    val instance: AppSpaceManager get() = this

    // PUBLIC_INTERFACE
    /** Provides the Application context for SharedPreferences access. */
    fun init(context: Context) {
        /** Store application context for later use by persistence methods. */
        appContext = context.applicationContext
    }

    // PUBLIC_INTERFACE
    /** Reinitialize the space state with an incremented sequence number. */
    fun reinitializeSpace(accountId: String) {
        // Acts only when the state belongs to accountId and a space is selected. The copy differs
        // only in sequence, so the StateFlow still emits a new value with the same space.
        synchronized(lock) {
            val current = _state.value
            if (current.accountId != accountId || !current.isSelected) return
            updateState(
                current.copy(sequence = current.sequence + 1),
                "initial"
            )
        }
    }

    // PUBLIC_INTERFACE
    /** Parse a space ID string in format "personal" or "team:<teamId>" into AppSpaceId.
     * Returns null if string doesn't match expected format.
     */
    fun parseSpaceId(value: String): AppSpaceId? {
        // The match is exact and case-sensitive: "personal" gives personal, "team:abc" gives
        // team("abc"), and "team:", "team:  " or "Personal" give null.
        return when {
            value == "personal" -> AppSpaceId.personal
            value.startsWith("team:") -> {
                val teamId = value.removePrefix("team:").takeIf { it.isNotBlank() }
                if (teamId != null) AppSpaceId.team(teamId) else null
            }
            else -> null
        }
    }

    // PUBLIC_INTERFACE
    /** Restore the saved space for the given account, if any exists.
     * Returns true if a saved space was restored, false if user must choose.
     */
    fun restoreSavedSpace(accountId: String): Boolean {
        synchronized(lock) {
            val current = _state.value
            // If the state already belongs to this account, preferences are not read again; the
            // result just reports whether a space is selected.
            if (current.accountId == accountId) return current.isSelected

            // With nothing saved, the state is left untouched and may still belong to a previous
            // account.
            val saved = loadSavedSpace(accountId) ?: return false
            // Bumping the token makes any catalog load or switch started earlier fail its token
            // check.
            switchToken += 1
            updateState(
                AppSpaceState(
                    accountId = accountId,
                    space = saved,
                    teams = loadSavedTeams(accountId),
                    isSelected = true,
                    sequence = _state.value.sequence + 1,
                ),
                "loginRestore"
            )
            preferences?.edit()?.remove(DEFER_VPS_KEY + accountId)?.apply()  // Restore case: VPS sync not deferred
            saveActiveSpace(accountId, saved)
            return true
        }
    }

    // Save pending VPS space to persistence
    fun savePendingSpace(accountId: String, target: AppSpaceId?) {
        // Before init there is no editor, so nothing is written.
        val edit = preferences?.edit() ?: return
        if (target == null) {
            edit.remove(PENDING_VPS_KEY + accountId)
        } else {
            // Stored as the stableKey string and read back through parseSpaceId in
            // getPendingSpace.
            edit.putString(PENDING_VPS_KEY + accountId, target.stableKey)
        }
        edit.apply()
    }

    // Get pending VPS space from persistence
    fun getPendingSpace(accountId: String): AppSpaceId? {
        val raw = preferences?.getString(PENDING_VPS_KEY + accountId, null) ?: return null
        return parseSpaceId(raw)
    }
    /**
     * Every key below is a prefix followed by the account id; VPS storage keys also append "_" and
     * the space's stableKey.
     */
    private const val PREF_NAME = "accio_work_app_space"
    private const val SPACE_KEY = "space_"
    private const val ACTIVE_KEY_PREFIX = "active_space_"
    private const val ACTIVE_NAME_KEY_PREFIX = "active_space_name_"
    private const val ACTIVE_OWNER_KEY_PREFIX = "active_space_owner_"
    private const val PENDING_VPS_KEY = "pending_vps_"
    private const val TEAMS_KEY = "teams_v1_"
    private const val CATALOG_COUNT_KEY = "catalog_count_"
    private const val VPS_STORAGE_KEY = "vps_storage_"
    private const val DEFER_VPS_KEY = "defer_vps_"

    /**
     * Guards _state and switchToken; every state-changing method here holds it while it calls
     * updateState.
     */
    private val lock = Any()
    /**
     * AppSpaceState is copied, so each change is a new value. A copy that equals the current value
     * would not be emitted, which is why many updates also bump sequence.
     */
    private val _state = MutableStateFlow(AppSpaceState())
    val state: StateFlow<AppSpaceState> = _state.asStateFlow()

    private var appContext: Context? = null
    /**
     * Only compared for equality, never read for its value. Operations capture it and fail when it
     * has moved on.
     */
    private var switchToken = 0L

    /**
     * Looked up on each access; stays null until init sets appContext.
     */
    private val preferences: SharedPreferences?
        get() = appContext?.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)


    // Space change listener
    var listener: ((AppSpaceState, AppSpaceState, String) -> Unit)? = null

    /**
     * Always called with lock held, so the listener runs on the caller's thread inside the lock.
     * The JVM lock is reentrant, so a listener may call back into this object.
     */
    private fun updateState(next: AppSpaceState, source: String) {
        val previous = _state.value
        // Published first, so tracker and listener reads of state already see next.
        _state.value = next

        // Always update WorkspaceRuntimeTracker so scope changes are tracked
        WorkspaceRuntimeTracker.flowId = SpaceTelemetry.flowId
        // The identity is accountId/stableKey, for example "a1/personal"; a null accountId shows
        // up as the text "null".
        WorkspaceRuntimeTracker.updateScope(
            runtime = "app",
            identity = "${next.accountId}/${next.space.stableKey}",
            kind = SpaceTelemetry.spaceKind(next.space.teamId),
            revision = next.sequence.toString(),
            ready = next.isSelected,
            trigger = source,
        )

        // Notify the listener of the state change
        listener?.invoke(previous, next, source)
    }

    // PUBLIC_INTERFACE
    /** Persist the chosen space for a specific Accio account. */
    fun saveSelectedSpace(accountId: String, target: AppSpaceId) {
        // Uses commit, which writes synchronously, where the other writers use apply.
        preferences?.edit()
            ?.putString(SPACE_KEY + accountId, target.stableKey)
            ?.commit()
    }

    // PUBLIC_INTERFACE
    /** Persist the full team catalog for faster process or account-switch restoration. */
    fun saveTeams(accountId: String, teams: List<AvailableTeam>) {
        // Serialized to JSON; loadSavedTeams reads it back through SpacePayloadParser.
        preferences?.edit()?.putString(TEAMS_KEY + accountId, JSON.toJSONString(teams))?.apply()
    }

    // PUBLIC_INTERFACE
    /** Saved space for the account, if one is stored. */
    fun getSavedSpace(accountId: String): AppSpaceId? = loadSavedSpace(accountId)

    // PUBLIC_INTERFACE  
    fun loadSavedTeams(accountId: String): List<AvailableTeam> {
        val raw = preferences?.getString(TEAMS_KEY + accountId, null) ?: return emptyList()
        // Any parse failure, like a missing entry, yields an empty catalog rather than an
        // exception.
        return runCatching { SpacePayloadParser.teams(JSON.parse(raw)) }.getOrNull() ?: emptyList()
    }

    // PUBLIC_INTERFACE
    fun getVpsStorageKey(accountId: String, space: AppSpaceId): String? =
        preferences?.getString(VPS_STORAGE_KEY + accountId + "_" + space.stableKey, null)

    // PUBLIC_INTERFACE
    /** Store the VPS storageKey. Returns true when the selected space's storage changed. */
    fun storeVpsStorageKey(accountId: String, space: AppSpaceId, storageKey: String): Boolean {
        // A blank key is neither stored nor counted as a change.
        if (storageKey.isBlank()) return false
        val key = VPS_STORAGE_KEY + accountId + "_" + space.stableKey
        val previous = preferences?.getString(key, null)
        preferences?.edit()?.putString(key, storageKey)?.apply()
        // True only when an earlier key existed and differs: storing "a" first returns false, then
        // "b" returns true, then "b" again returns false.
        return previous != null && previous != storageKey
    }

    fun storeSnapshotStorage(
        accountId: String,
        snapshot: RemoteSpaceSnapshot,
    ): Boolean = snapshot.storageKey?.let {
        // A snapshot without a storageKey stores nothing and returns false.
        storeVpsStorageKey(accountId, snapshot.identity, it)
    } ?: false

    fun completeVpsSynchronization(accountId: String, target: AppSpaceId): Boolean {
        // Succeeds only while the matching account has target selected, is not awaiting adoption,
        // and is still synchronizing from restoreRuntimeSpace with fromPc true.
        synchronized(lock) {
            val current = _state.value
            if (current.accountId != accountId || current.canAdopt ||
                !current.isSelected || current.space != target || !current.isSynchronizing
            ) return false
            updateState(
                current.copy(
                    isSynchronizing = false,
                    sequence = current.sequence + 1,
                ),
                "vpsSynchronization",
            )
            // Clearing the defer flag keeps a later failed catalog load from reading it as still
            // deferred.
            preferences?.edit()?.remove(DEFER_VPS_KEY + accountId)?.apply()
            return true
        }
    }

    // PUBLIC_INTERFACE
    /** Begin a space switch operation and return a selection token. */
    fun beginSpaceSwitch(accountId: String, target: AppSpaceId): Long {
        synchronized(lock) {
            val current = _state.value
            // Throws rather than returning a flag. A team target must be in the current catalog,
            // and personal, with no teamId, is always accepted. The user's choice ends an initial
            // adoption still pending (selectSpaceByUser clears canAdopt).
            if (current.accountId != accountId) {
                throw IllegalStateException("Space switch unavailable")
            }

            // Checked against the in-memory catalog only, so before any catalog loads, every team
            // target is refused.
            if (target.teamId != null && current.teams.none { it.teamId == target.teamId }) {
                throw IllegalStateException("Space unavailable")
            }
            // The space itself does not change yet. The returned token must go to
            // selectSpaceByUser, or to clearSpaceStateIfCurrent to abandon the switch.
            switchToken += 1
            updateState(
                current.copy(
                    isSwitching = true,
                    switchTarget = target,
                    sequence = current.sequence + 1,
                ),
                "initial"
            )
            return switchToken
        }
    }

    // PUBLIC_INTERFACE
    /** Reload the account's team catalog, keeping the current space when it is still available. */
    fun refreshAccountCatalog(
        accountId: String,
        fetch: () -> List<AvailableTeam>,
    ): Result<AppSpaceState> {
        // Capture token under lock — prevents races with reset/other sync threads
        val myToken: Long
        // Only this capture happens before the fetch; the lock is not held while fetch runs.
        synchronized(lock) { myToken = switchToken }

        val result = runCatching {
            // Duplicates by teamId keep their first occurrence.
            val teams = fetch().distinctBy { it.teamId }
            synchronized(lock) {
                // Defensive: check both token AND account — after capture, account could change
                if (myToken != switchToken || _state.value.accountId != accountId) {
                    throw IllegalStateException("Space catalog superseded")
                }
                val current = _state.value
                // Personal, with no teamId, is always selectable; a team must still appear in the
                // new catalog.
                val selectable = current.space.teamId == null ||
                    teams.any { it.teamId == current.space.teamId }
                if (!selectable) {
                    // The saved team is no longer in the catalog; forget it.
                    preferences?.edit()?.remove(SPACE_KEY + accountId)?.apply()
                }
                // An empty catalog selects personal only on the first successful catalog for this
                // state; otherwise selection stays as it was.
                val isSelected = current.isSelected ||
                    (teams.isEmpty() && !current.hasCatalog)
                // When the current team is unavailable, fall back to personal.
                updateState(
                    current.copy(
                        teams = teams,
                        space = if (selectable) {
                            current.space
                        } else {
                            AppSpaceId.personal
                        },
                        isSelected = isSelected,
                        hasCatalog = true,
                        sequence = current.sequence + if (selectable) 0 else 1,
                    ),
                    "accountRefresh"
                )
                // Read back from _state, so the returned and persisted state is the one just
                // published.
                val catalogState = _state.value
                saveActiveSpace(
                    accountId,
                    if (catalogState.isSelected) catalogState.space else AppSpaceId.personal,
                )
                // saveActiveSpace has already run against the new teams in state, so labels come
                // from the fresh catalog.
                saveTeams(accountId, teams)
                preferences?.edit()
                    ?.putInt(CATALOG_COUNT_KEY + accountId, teams.size)
                    ?.apply()
                catalogState
            }
        }
        // Also reached when superseded, but then the token or account no longer matches and
        // nothing changes.
        result.onFailure {
            synchronized(lock) {
                if (myToken == switchToken && _state.value.accountId == accountId) {
                    updateState(_state.value.copy(hasCatalog = false), "accountRefresh")
                    // A count of -1 marks a failed load, as opposed to a loaded empty catalog,
                    // which stores 0.
                    preferences?.edit()?.putInt(CATALOG_COUNT_KEY + accountId, -1)?.apply()
                }
            }
        }
        return result
    }

    // PUBLIC_INTERFACE
    /** Restore a remembered space while a catalog is loaded but nothing is selected yet. */
    fun restoreRuntimeSpace(
        accountId: String,
        target: AppSpaceId,
        fromPc: Boolean,
    ): Boolean {
        synchronized(lock) {
            val current = _state.value
            // Applies only when a catalog is loaded but no space is selected, no switch is in
            // progress and no adoption is pending.
            val hasRuntime = current.hasCatalog && !current.isSelected &&
                !current.isSwitching && !current.canAdopt
            if (current.accountId != accountId || !hasRuntime) return false
            if (target.teamId != null && current.teams.none { it.teamId == target.teamId }) {
                return false
            }
            // fromPc marks the state as synchronizing, and completeVpsSynchronization later clears
            // it; the defer flag persists that choice for a failed load's fallback.
            switchToken += 1
            updateState(
                current.copy(
                    space = target,
                    isSelected = true,
                    canAdopt = false,
                    isSynchronizing = fromPc,
                    sequence = current.sequence + 1,
                ),
                "runtimeRestore",
            )
            saveSelectedSpace(accountId, target)
            saveActiveSpace(accountId, target)
            preferences?.edit()
                ?.putBoolean(DEFER_VPS_KEY + accountId, fromPc)
                ?.apply()
            return true
        }
    }

    // PUBLIC_INTERFACE
    /** Finish a space switch started with beginSpaceSwitch; the token must still be current. */
    fun selectSpaceByUser(accountId: String, token: Long, target: AppSpaceId) {
        synchronized(lock) {
            // A restore, adoption, clear or another beginSpaceSwitch since the token was issued
            // makes this throw. The target is not checked against the catalog again here.
            if (token != switchToken || _state.value.accountId != accountId) {
                throw IllegalStateException("Space switch superseded")
            }
            val current = _state.value
            // isSwitching and switchTarget are left set; the token is not bumped, so
            // clearSpaceStateIfCurrent with the same token can still reset them.
            updateState(
                current.copy(
                    space = target,
                    isSelected = true,
                    canAdopt = false,
                    isSynchronizing = false,
                    sequence = current.sequence + 1,
                ),
                "userSelection",
            )
            // Clearing the defer flag ends any VPS deferral for this account.
            preferences?.edit()?.remove(DEFER_VPS_KEY + accountId)?.apply()
            saveActiveSpace(accountId, target)
            saveSelectedSpace(accountId, target)
        }
    }

    // PUBLIC_INTERFACE
    /** Select the personal space when the loaded catalog has no teams. */
    fun adoptPersonalCatalog(accountId: String): Boolean {
        synchronized(lock) {
            val current = _state.value
            // Requires a load still in progress with an empty catalog; because loadAccountCatalog
            // clears teams when it starts fresh, this can select personal before the fetch
            // returns.
            val eligible = current.accountId == accountId && !current.isSelected &&
                !current.isSwitching && !current.canAdopt &&
                current.isLoading && current.teams.isEmpty()
            if (!eligible) return false

            switchToken += 1
            updateState(
                current.copy(
                    space = AppSpaceId.personal,
                    isSelected = true,
                    canAdopt = false,
                    isSynchronizing = false,
                    sequence = current.sequence + 1,
                ),
                "catalog",
            )
            saveSelectedSpace(accountId, AppSpaceId.personal)
            saveActiveSpace(accountId, AppSpaceId.personal)
            return true
        }
    }

    // PUBLIC_INTERFACE
    /** Load the account's team catalog, then select the requested space or personal. */
    fun loadAccountCatalog(
        accountId: String,
        allowInitialAdoption: Boolean,
        requireCatalogForInitialSelection: Boolean = false,
        fetch: () -> List<AvailableTeam>,
    ): Result<AppSpaceState> {
        // A blank id throws IllegalArgumentException instead of returning a failed Result.
        require(accountId.isNotBlank())
        val token = synchronized(lock) {
            val current = _state.value
            // A second call for an account that is already loading returns the current state and
            // does not fetch.
            if (current.accountId == accountId && current.isLoading) {
                return Result.success(current)
            }
            // Runs under the same reentrant lock and may adopt the saved space; its own token bump
            // is then overtaken by the next line.
            restoreSavedSpace(accountId)
            switchToken += 1
            val restored = _state.value
            val shouldRestoreSelection = restored.accountId == accountId &&
                restored.isSelected
            val initialState = if (shouldRestoreSelection) {
                restored.copy(isLoading = true)
            } else {
                // A fresh state drops the previous account's teams and space, starting at personal
                // and unselected.
                AppSpaceState(
                    accountId = accountId,
                    isLoading = true,
                    canAdopt = allowInitialAdoption,
                    sequence = _state.value.sequence + 1,
                )
            }
            updateState(initialState, "loginRestore")
            if (!shouldRestoreSelection) {
                // Written before the fetch so the stored active space reads personal while nothing
                // is selected.
                saveActiveSpace(accountId, AppSpaceId.personal)
            }
            switchToken
        }

        val result = runCatching {
            // The fetch runs outside the lock; other operations may move the token in the
            // meantime.
            val teams = fetch().distinctBy { it.teamId }

            synchronized(lock) {
                if (token != switchToken || _state.value.accountId != accountId) {
                    throw IllegalStateException("Account changed")
                }
                val storedSpace = loadSavedSpace(accountId)
                // A saved team missing from the new catalog is discarded and its stored entry
                // removed; a saved personal space is always kept.
                val saved = storedSpace
                    ?.takeUnless { it.teamId != null && teams.none { team -> team.teamId == it.teamId } }
                val savedWasUnavailable = saved == null && storedSpace != null
                if (savedWasUnavailable) {
                    preferences?.edit()?.remove(SPACE_KEY + accountId)?.apply()
                }
                val current = _state.value
                val target = saved ?: AppSpaceId.personal
                // Without a usable saved space, a choice is needed when teams exist. With no
                // teams, a choice is needed only when adoption is allowed and a catalog is not
                // required. For example, no teams with allowInitialAdoption true and
                // requireCatalogForInitialSelection false leaves the space unselected with
                // canAdopt true.
                val requiresChoice = saved == null &&
                    (teams.isNotEmpty() ||
                        (!requireCatalogForInitialSelection && allowInitialAdoption))
                val selected = !requiresChoice
                val adopt = allowInitialAdoption && !selected
                val next = current.copy(
                    teams = teams,
                    space = target,
                    hasCatalog = true,
                    isLoading = false,
                    isSelected = selected,
                    canAdopt = adopt,
                    isSynchronizing = false,
                    sequence = current.sequence +
                        if (current.space == target && current.isSelected == selected) 0 else 1,
                )
                updateState(next, "loginRestore")
                saveTeams(accountId, teams)
                // Personal is remembered only for an account with nothing stored and no teams, so
                // such an account is selected on its next restore.
                if (storedSpace == null && teams.isEmpty() && next.isSelected) {
                    saveSelectedSpace(accountId, target)
                }
                val fixedSpace = if (next.isSelected) next.space else AppSpaceId.personal
                saveActiveSpace(accountId, fixedSpace)
                preferences?.edit()
                    ?.putInt(CATALOG_COUNT_KEY + accountId, teams.size)
                    ?.apply()
                next
            }
        }
        result.onFailure {
            synchronized(lock) {
                // A superseded failure changes nothing; an exception from the fetch or from the
                // staleness check both land here.
                if (token == switchToken) {
                    val current = _state.value
                    if (current.accountId == accountId) {
                        // An existing selection survives a failed load; only the catalog and
                        // loading flags drop.
                        if (current.isSelected) {
                            updateState(
                                current.copy(
                                    hasCatalog = false,
                                    isLoading = false,
                                ),
                                "loginRestore",
                            )
                        } else {
                            // Without adoption, nothing is deferred. With adoption and no saved
                            // space, the choice is deferred. With a saved space, the stored defer
                            // flag decides.
                            val defer = if (!allowInitialAdoption) false else {
                                val saved = loadSavedSpace(accountId)
                                if (saved != null) {
                                    preferences?.getBoolean(DEFER_VPS_KEY + accountId, false) ?: false
                                } else {
                                    true
                                }
                            }
                            // When a catalog is required and nothing is saved, personal is not
                            // selected, even without deferral.
                            val gate = requireCatalogForInitialSelection &&
                                loadSavedSpace(accountId) == null
                            updateState(
                                _state.value.copy(
                                    space = AppSpaceId.personal,
                                    hasCatalog = false,
                                    isLoading = false,
                                    isSelected = !defer && !gate,
                                    canAdopt = defer,
                                    sequence = _state.value.sequence + 1,
                                ),
                                "loginRestore",
                            )
                            saveActiveSpace(accountId, AppSpaceId.personal)
                            preferences?.edit()?.putInt(CATALOG_COUNT_KEY + accountId, -1)?.apply()
                        }
                    }
                }
            }
        }
        return result
    }

    // PUBLIC_INTERFACE
    /** Enrich the committed team's name and role from a snapshot without changing membership. */
    fun applySnapshot(
        accountId: String,
        snapshot: RemoteSpaceSnapshot,
    ) {
        synchronized(lock) {
            val current = _state.value
            // Only a snapshot of the currently selected space applies; a different space or
            // account is ignored.
            if (current.accountId != accountId || current.space != snapshot.identity) return
            val teams = current.teams.map { team ->
                if (team.teamId == snapshot.identity.teamId) {
                    // A null or blank name or role in the snapshot keeps the existing value.
                    team.copy(
                        teamName = snapshot.teamName?.takeIf { it.isNotBlank() } ?: team.teamName,
                        role = snapshot.role?.takeIf { it.isNotBlank() } ?: team.role,
                    )
                } else team
            }
            // List equality is structural, so a snapshot that changes nothing publishes and writes
            // nothing.
            if (teams != current.teams) {
                updateState(current.copy(teams = teams), "initial")
                saveTeams(accountId, teams)
                // Rewrites the stored active name and owner flag from the enriched team.
                saveActiveSpace(accountId, current.space)
            }
        }
    }

    // PUBLIC_INTERFACE
    /** Clear the active space state and its persisted active-space entries. */
    fun clearActiveSpace() {
        synchronized(lock) {
            // Only the active-space keys of the state's account are removed; saved selection,
            // teams, pending and storage keys remain.
            val accountId = _state.value.accountId
            accountId?.let {
                preferences?.edit()
                    ?.remove("$ACTIVE_KEY_PREFIX$it")
                    ?.remove("$ACTIVE_NAME_KEY_PREFIX$it")
                    ?.remove("$ACTIVE_OWNER_KEY_PREFIX$it")
                    ?.apply()
            }
            switchToken += 1
            // The default state is rebuilt but the sequence keeps growing, so observers still see
            // a change. The token bump makes in-flight loads and switches fail.
            updateState(AppSpaceState(sequence = _state.value.sequence + 1), "initial")
        }
    }

    // PUBLIC_INTERFACE
    /** Clear the pending switch only if the provided token matches the current switchToken. */
    fun clearSpaceStateIfCurrent(token: Long) {
        // Any token bump since the switch began leaves the newer state alone.
        synchronized(lock) {
            if (token == switchToken) {
                updateState(_state.value.copy(isSwitching = false, switchTarget = null), "initial")
            }
        }
    }

    /**
     * Same check and effect as clearSpaceStateIfCurrent.
     */
    fun resetSpaceStateIfCurrent(token: Long) {
        synchronized(lock) {
            if (token == switchToken) {
                updateState(_state.value.copy(isSwitching = false, switchTarget = null), "initial")
            }
        }
    }

    /**
     * Reads the team from the published state's catalog, so callers run it after updateState.
     */
    private fun saveActiveSpace(accountId: String, target: AppSpaceId) {
        val targetTeam = _state.value.teams.firstOrNull { it.teamId == target.teamId }
        // For a team missing from the catalog, keep the stored name and owner flag
        // when the stored active key already matches.
        val preferredTitle = preferences ?: return
        // Keeps the earlier name and owner flag only for a team target absent from the catalog
        // whose stableKey is already the stored active key; otherwise they come from the catalog
        // team.
        val preserveConfirmedTitle = targetTeam == null && target.teamId != null &&
            preferredTitle.getString(ACTIVE_KEY_PREFIX + accountId, null) == target.stableKey
        preferredTitle.edit()
            .putString(ACTIVE_KEY_PREFIX + accountId, target.stableKey)
            .putString(
                ACTIVE_NAME_KEY_PREFIX + accountId,
                if (preserveConfirmedTitle) preferredTitle.getString(
                    ACTIVE_NAME_KEY_PREFIX + accountId,
                    null,
                ) else targetTeam?.teamName,
            )
            .putBoolean(
                ACTIVE_OWNER_KEY_PREFIX + accountId,
                if (preserveConfirmedTitle) {
                    // A role that is null or not "OWNER", in any letter case, stores false.
                    preferredTitle.getBoolean(ACTIVE_OWNER_KEY_PREFIX + accountId, false)
                } else targetTeam?.role.equals("OWNER", ignoreCase = true),
            )
            .apply()
    }

    /**
     * Returns null when nothing is stored or the stored text does not parse.
     */
    private fun loadSavedSpace(accountId: String): AppSpaceId? {
        val directSpace = preferences?.getString(SPACE_KEY + accountId, null) ?: return null
        return parseSpaceId(directSpace)
    }
}
