/*
 * Ranks conversations most recently updated first, because b.updatedAt is compared against
 * a.updatedAt.
 */
package com.galnetra.work.runtime

import com.galnetra.work.runtime.vo.ConversationVO


class ConversationRecencyOrder : Comparator<ConversationVO> {
  override fun compare(a: ConversationVO, b: ConversationVO): Int =
    compareValues(b.updatedAt, a.updatedAt)
}
