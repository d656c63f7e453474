/*
 * Splits horizontal boxes wider than a maximum width into pieces at breakpoints, recursing into
 * nested HorizontalBoxes. trimElement dispatches a HorizontalBox to trimPath, trims each child of
 * an HBox through trimGroup, and returns other boxes unchanged. trimPath repeatedly asks
 * trimToLength for a stack of PathSteps leading from the outer box to the innermost split point.
 * It then splits the innermost box, rebuilds each enclosing box around the two halves, and appends
 * the head to a result HBox with the gap until the remainder fits or cannot be split.
 */
package unnamed;

import java.util.List;
import java.util.Stack;

public final class PathTrimmer {
  /**
   * Finds the widest break position of the box that fits into maxWidth, pushing the split
   * positions (outermost first) onto the stack. Returns the width up to that position, or the
   * box width if no split was found.
   */
  public static float trimToLength(Stack<PathStep> stack, HorizontalBox hbox, float maxWidth) {
    List<Box> list = hbox.children;
    // offsets[i] is the summed width of the first i children, so widths 3, 4 and 5 give 0, 3, 7
    // and 12.
    float[] offsets = new float[list.size() + 1];
    offsets[0] = 0.0F;
    for (int index = 0; index < list.size(); index++) {
      Box box = list.get(index);
      offsets[index + 1] = offsets[index] + box.width;
      // Only the first child whose right edge passes maxWidth is acted on. With widths 3, 4, 5 and
      // maxWidth 8, that is index 2 (12 > 8, offsets[2] = 7).
      if (offsets[index + 1] > maxWidth) {
        int breakpoint = findPreviousBreakpoint(hbox, index);
        if (box instanceof HorizontalBox) {
          Stack<PathStep> nestedStack = new Stack<>();
          float nestedWidth = trimToLength(nestedStack, (HorizontalBox)box, maxWidth - offsets[index]);
          // The nested split is taken when it really shortened the child and either fits or this
          // level has no breakpoint to fall back on. This level's step is pushed before the nested
          // steps, so the innermost step ends on top.
          if (nestedWidth != box.width && (offsets[index] + nestedWidth <= maxWidth || breakpoint == -1)) {
            stack.push(new PathStep(index - 1, hbox));
            stack.addAll(nestedStack);
            return offsets[index] + nestedWidth;
          }
        } 
        // Falls back to the last breakpoint at or before the overflowing child. In the example
        // above, breakpoints [1] give a split after the first child and a width of 3.
        if (breakpoint != -1) {
          stack.push(new PathStep(breakpoint, hbox));
          return offsets[breakpoint];
        } 
      } 
    } 
    // Returning the full box width is the signal trimPath reads as "no split possible".
    return hbox.width;
  }
  
  /**
   * Expects breakpoints in ascending order and returns the largest one not above position. For
   * [2,5,9], position 6 gives 5, 1 gives -1 and 12 gives 9, and a null list gives -1.
   */
  public static int findPreviousBreakpoint(HorizontalBox hbox, int position) {
    List<Integer> breakpoints = hbox.breakpoints;
    if (breakpoints == null)
      return -1; 
    int size = breakpoints.size();
    int index = 0;
    if (size == 1 && hbox.breakpoints.get(0).intValue() <= position)
      return hbox.breakpoints.get(0).intValue(); 
    for (; index < hbox.breakpoints.size(); index++) {
      if (hbox.breakpoints.get(index).intValue() > position) {
        if (index == 0)
          return -1; 
        return hbox.breakpoints.get(index - 1).intValue();
      } 
    } 
    return hbox.breakpoints.get(index - 1).intValue();
  }
  
  public static Box trimElement(Box box, float maxWidth, float gap) {
    if (box instanceof HorizontalBox)
      return trimPath((HorizontalBox)box, maxWidth, gap); 
    if (box instanceof HBox)
      return trimGroup((HBox)box, maxWidth, gap); 
    return box;
  }
  
  public static Box trimPath(HorizontalBox hbox, float maxWidth, float gap) {
    HBox result = new HBox();
    Stack<PathStep> stack = new Stack<>();
    HorizontalBox remainder = null;
    // Ends when the remaining part fits or trimToLength returns the full width, i.e. no split was
    // found.
    while (hbox.width > maxWidth && trimToLength(stack, hbox, maxWidth) != hbox.width) {
      PathStep pathStep = stack.pop();
      HorizontalBox[] parts = pathStep.node.splitAt(pathStep.index - 1);
      HorizontalBox head = parts[0];
      hbox = parts[1];
      // rebuild the enclosing boxes around both halves, innermost split first
      while (!stack.isEmpty()) {
        PathStep outerStep = stack.pop();
        HorizontalBox[] outerParts = outerStep.node.splitAtOffset(outerStep.index);
        outerParts[0].appendChild(head);
        outerParts[1].insertChild(0, hbox);
        head = outerParts[0];
        hbox = outerParts[1];
      } 
      result.appendWithGap(head, gap);
      remainder = hbox;
    } 
    // When nothing was split, the original box is returned as it is instead of being wrapped in an
    // HBox.
    if (remainder != null) {
      result.appendWithGap(remainder, gap);
      return result;
    } 
    return hbox;
  }
  
  /**
   * Each child is trimmed independently against the same maxWidth, and the results are collected
   * in a new HBox.
   */
  public static Box trimGroup(HBox group, float maxWidth, float gap) {
    HBox hBox = new HBox();
    for (Box box : group.children) {
      hBox.appendChild(trimElement(box, maxWidth, gap));
    } 
    return hBox;
  }
  
  /**
   * Records the box to split and the position to split it at, with steps stacked from the
   * outermost box at the bottom to the innermost at the top.
   */
  public static class PathStep {
    public int index;
    
    public HorizontalBox node;
    
    public PathStep(int index, HorizontalBox node) {
      this.index = index;
      this.node = node;
    }
  }
}
