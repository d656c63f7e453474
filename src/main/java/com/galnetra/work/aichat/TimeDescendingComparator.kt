/*
 * Orders artifacts newest first: with extractedAt values 200 and 100, the 200 artifact comes
 * first.
 */
package com.galnetra.work.aichat

import unnamed.ArtifactRef
import kotlin.comparisons.compareValues

class TimeDescendingComparator : Comparator<ArtifactRef> {
    override fun compare(a: ArtifactRef, b: ArtifactRef): Int {
        return compareValues(b.extractedAt, a.extractedAt)
    }
}
