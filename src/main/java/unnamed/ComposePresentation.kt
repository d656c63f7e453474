/*
 * Bundles four boolean presentation flags into one value compared field by field.
 */
package unnamed

data class ComposePresentation(
    val collapsed: Boolean,
    val showExtras: Boolean,
    val reserveExtras: Boolean,
    val showBottomInset: Boolean,
)
