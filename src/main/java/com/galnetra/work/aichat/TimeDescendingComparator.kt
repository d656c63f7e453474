package com.galnetra.work.aichat

import unnamed.ArtifactRef
import unnamed.ComparatorUtils

class TimeDescendingComparator : Comparator<ArtifactRef> {
    override fun compare(a: ArtifactRef, b: ArtifactRef): Int {
        // Arguments are swapped so the newest extractedAt sorts first.
        return ComparatorUtils.compareValues(b.extractedAt, a.extractedAt)
    }
}
