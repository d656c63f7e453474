/*
 * Orders conversations newest first by comparing updatedAt with the arguments swapped.
 */
package com.galnetra.work.runtime

import com.galnetra.work.runtime.vo.ConversationVO


class ConversationRecencyComparator : Comparator<ConversationVO> {
  override fun compare(a: ConversationVO, b: ConversationVO): Int =
    compareValues(b.updatedAt, a.updatedAt)
}
