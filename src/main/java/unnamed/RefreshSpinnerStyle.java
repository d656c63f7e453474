package unnamed;

/**
 * How a refresh header moves while the list is pulled (DinamicX's refresh layout asks its header);
 * only the default style is named in the tree.
 */
public enum RefreshSpinnerStyle {
    DEFAULT
}
