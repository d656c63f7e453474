package com.galnetra.work.runtime

import com.galnetra.work.runtime.vo.ConversationVO

import unnamed.ComparatorUtils

class ConversationRecencyComparator : Comparator<ConversationVO> {
  /**
   * Arguments swapped, so the most recently updated conversation sorts first.
   */
  override fun compare(a: ConversationVO, b: ConversationVO): Int =
    ComparatorUtils.compareTimes(b.updatedAt, a.updatedAt)
}
