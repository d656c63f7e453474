/*
 * Empty subclass that exposes SequencesKt___SequencesKt's members under this name.
 */
package unnamed

import kotlin.sequences.SequencesKt___SequencesKt

class SequenceUtilsKt : SequencesKt___SequencesKt() {
}
