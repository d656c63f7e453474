package unnamed

import com.galnetra.work.aichat.model.ChatItem

/**
 * A process member that a closed segment's headline passes over when it picks its last member.
 * No member kind of this tree is marked with it.
 */
interface SecondaryProcessMember

/** The key a process member is rendered and reused under: its render key, else its identity. */
fun ChatItem2.itemKey(): String =
    (this as? ChatItem)?.renderKey ?: "${javaClass.simpleName}@${System.identityHashCode(this)}"

/** Whether a process member is still running: reasoning that streams or a tool group that runs. */
fun isInProgress(member: ChatItem2): Boolean =
    (member as? ReasoningItem)?.running ?: member.asToolItem()?.running ?: false
