package unnamed

import com.galnetra.android.recyclerview.base.ViewHolderCreator

/** A view-holder creator of the product detail page: holds the page's floor context for the holders it makes. */
abstract class AbstractHolderFactory(val floorContext: FloorContext) : ViewHolderCreator
