package unnamed

import com.galnetra.work.connectors.ConnectorBindingPolicy
import com.galnetra.work.sdk.auth.ConnectorBoundAccount
import com.galnetra.work.sdk.auth.ConnectorSelection

/** The account sheet works on a snapshot of the same selection the binding controller keeps. */
typealias SelectionState = ConnectorAccountSelection

/**
 * The connector accounts chosen for sending, per provider, as connect ids ("alibaba:123").
 * Providers the user edited, or that a restored draft named, are pinned: their choice is kept as
 * it is. An unpinned provider with nothing chosen takes its first usable account on refresh.
 * Providers that support only one account (ConnectorBindingPolicy.supportsProvider) hold at most one id.
 */
class ConnectorAccountSelection {
    private val selected = LinkedHashMap<String, LinkedHashSet<String>>()
    private val pinned = LinkedHashSet<String>()
    private val connected = LinkedHashSet<String>()

    /** Replaces the whole selection with [value]; [providers] become the pinned providers. */
    fun reset(value: ConnectorSelection?, providers: Collection<String>? = null) {
        selected.clear()
        pinned.clear()
        value?.connectId?.let { selected["alibaba"] = linkedSetOf(it) }
        value?.ali1688ConnectIds?.let { selected["ali1688"] = LinkedHashSet(it) }
        providers?.let { pinned.addAll(it) }
    }

    /** The selection as sent: the alibaba account and the ali1688 accounts (null when none were ever chosen). */
    fun current(): ConnectorSelection = ConnectorSelection(
        connectId = selected["alibaba"]?.firstOrNull(),
        ali1688ConnectIds = selected["ali1688"]?.toList(),
    )

    fun connectorSelection(): ConnectorSelection = current()

    fun providers(): Set<String> = pinned.toSet()

    /** Only the providers the policy offers are sent. */
    fun buildFromFilter(policy: ConnectorBindingPolicy): ConnectorSelection = current().let {
        ConnectorSelection(
            connectId = it.connectId.takeIf { "alibaba" in policy.providers },
            ali1688ConnectIds = it.ali1688ConnectIds.takeIf { "ali1688" in policy.providers },
        )
    }

    /** Providers that had a usable account at the last refresh. */
    fun connectedProviders(): Set<String> = connected.toSet()

    fun isSelected(account: ConnectorBoundAccount): Boolean =
        selected[account.provider]?.contains(account.connectId) == true

    /**
     * Brings the selection in line with freshly listed accounts. Only a confirmed load ([loaded])
     * drops chosen accounts that are gone or no longer usable; an unpinned provider left empty
     * then takes its first usable account.
     */
    fun refresh(accounts: List<ConnectorBoundAccount>, policy: ConnectorBindingPolicy, loaded: Boolean) {
        connected.clear()
        accounts.filter { it.usable }.mapTo(connected) { it.provider }
        if (!loaded) return
        for (provider in policy.providers) {
            val usable = accounts.filter { it.provider == provider && it.usable }.map { it.connectId }
            selected[provider]?.retainAll(usable.toSet())
            if (provider !in pinned && selected[provider].isNullOrEmpty() && usable.isNotEmpty()) {
                selected[provider] = linkedSetOf(usable.first())
            }
        }
    }

    /** Chooses [accounts] (for example a newly authorized one) and pins their providers. */
    fun select(accounts: List<ConnectorBoundAccount>, policy: ConnectorBindingPolicy) {
        accounts.forEach { account ->
            val ids = selected.getOrPut(account.provider) { LinkedHashSet() }
            if (policy.supportsProvider(account.provider)) ids.clear()
            ids.add(account.connectId)
            pinned.add(account.provider)
        }
    }

    fun snapshot(): ConnectorAccountSelection = ConnectorAccountSelection().also { copy ->
        selected.forEach { (provider, ids) -> copy.selected[provider] = LinkedHashSet(ids) }
        copy.pinned.addAll(pinned)
        copy.connected.addAll(connected)
    }

    /**
     * A tap on [account] in the sheet: a single-choice provider moves its choice to the account, a
     * multiple-choice provider toggles it but never clears its last account. Returns whether the
     * selection changed.
     */
    fun canSelect(account: ConnectorBoundAccount, policy: ConnectorBindingPolicy): Boolean {
        val ids = selected.getOrPut(account.provider) { LinkedHashSet() }
        val id = account.connectId
        return when {
            policy.supportsProvider(account.provider) -> if (id in ids) false else {
                ids.clear(); ids.add(id); true
            }
            id in ids -> if (ids.size == 1) false else ids.remove(id)
            else -> ids.add(id)
        }
    }

    /**
     * Carries the sheet edits of [previous] for the [edited] providers into this fresh snapshot,
     * keeping only accounts still listed as usable. Returns the providers whose edits survive.
     */
    fun reconcile(
        previous: ConnectorAccountSelection,
        edited: Set<String>,
        accounts: List<ConnectorBoundAccount>,
        policy: ConnectorBindingPolicy,
    ): Set<String> = edited.filterTo(LinkedHashSet()) { provider ->
        val usable = accounts.filter { it.provider == provider && it.usable }.map { it.connectId }.toSet()
        val kept = previous.selected[provider].orEmpty().filterTo(LinkedHashSet()) { it in usable }
        if (provider !in policy.providers || kept.isEmpty()) return@filterTo false
        selected[provider] = kept
        true
    }

    /**
     * Takes over the sheet's choice for the [changed] providers the policy offers, limited to
     * usable accounts, and pins them. Returns the providers whose choice actually changed.
     */
    fun applyEdits(
        edits: ConnectorAccountSelection,
        changed: Set<String>,
        accounts: List<ConnectorBoundAccount>,
        policy: ConnectorBindingPolicy,
    ): Set<String> = changed.filterTo(LinkedHashSet()) { provider ->
        if (provider !in policy.providers) return@filterTo false
        val usable = accounts.filter { it.provider == provider && it.usable }.map { it.connectId }.toSet()
        val next = edits.selected[provider].orEmpty().filterTo(LinkedHashSet()) { it in usable }
        if (next.isEmpty() || next == selected[provider]) return@filterTo false
        selected[provider] = next
        pinned.add(provider)
        true
    }
}
