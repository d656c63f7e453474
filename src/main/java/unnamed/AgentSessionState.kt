package unnamed

/** The agent the chat session runs with; the first-turn flow sets it from the resolved agent. */
typealias AgentSessionState = com.galnetra.work.runtime.vo.AgentVO
