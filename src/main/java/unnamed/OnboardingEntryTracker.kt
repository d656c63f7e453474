/*
 * Sends onboarding agent-entry exposure and click events to Analytics. bindEntry must run first:
 * it builds a scope key and an entry key, and only a new entry key sets fresh exposure params and
 * a new VisibilityGate. reportEntryExposure does nothing until an entry is bound.
 */
package unnamed

import android.os.SystemClock
import android.view.View
import java.util.UUID

class OnboardingEntryTracker {
	private var lastEntryKey: String? = null
	private var lastScopeKey: String? = null
	private var exposureParams: Map<String, String> = emptyMap()
	private var exposureThrottle = VisibilityGate()

	fun onEntryClicked(view: View) {
		reportEntryExposure(view, allowed = true, tapped = true)
		Analytics.track(":::accio_onboarding.agent_entry_clk", 2101, exposureParams)
	}

	/** A chat was dispatched from the home: the home is left, so the entry's exposure starts over when it shows again. */
	fun recordChatDispatch() {
		resetState()
	}

	fun resetState() {
		lastEntryKey = null
		lastScopeKey = null
		exposureThrottle = VisibilityGate()
	}

	fun reportEntryExposure(view: View?, allowed: Boolean, tapped: Boolean = false) {
		if (lastEntryKey == null) return
		// Exposure counts only when it is allowed and the view is on screen; a null view counts as
		// not visible.
		val visibleNow = allowed && view?.isVisibleOnScreen() == true
		if (exposureThrottle.shouldRender("entry", visibleNow, SystemClock.elapsedRealtime(), tapped)) {
			Analytics.track(":::accio_onboarding.agent_entry_exp", 2201, exposureParams)
		}
	}

	fun bindEntry(
		entry: HomeAgentEntry?,
		component: String,
		linkType: String,
		scope: String,
		agent: String,
	) {
		val newScopeKey = buildString {
			append(scope)
			append("|")
			append(agent)
			append("|")
			append(component)
		}
		// A change of scope, agent or component drops the old keys and gate before the new scope
		// key is stored.
		if (lastScopeKey != newScopeKey) {
			resetState()
			lastScopeKey = newScopeKey
		}

		val key = buildString {
			append(newScopeKey)
			append("|")
			append(entry?.accioKey.orEmpty())
			append("|")
			append(entry?.targetAccioKey.orEmpty())
		}

		// A null entry resets only the gate; the last entry key and params stay in place.
		if (entry == null) {
			exposureThrottle.reset()
			return
		}

		if (key == lastEntryKey) return
		lastEntryKey = key
		exposureThrottle = VisibilityGate()

		exposureParams = buildMap {
			put("componentName", component)
			// Each newly bound entry gets its own exposureId, which its exposure and click events
			// share.
			put("exposureId", UUID.randomUUID().toString())
			put("accioKey", entry.accioKey)
			put("targetAccioKey", entry.targetAccioKey)
			put("rcLinkType", linkType)
		}
	}
}
