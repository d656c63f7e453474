/*
 * Deep-copies a widget node tree. cloneTree clones the root through cloneNode, drops whatever
 * children that copy holds, then recurses into each source child and appends the results in the
 * source's order. cloneNode builds the new node, gives it a runtime context and lets it copy the
 * source's state. A null node, or a build that yields null, makes either method return null.
 */
package unnamed;

import com.taobao.android.dinamicx.DXRuntimeContext;
import com.taobao.android.dinamicx.widget.DXWidgetNode;

public class DXWidgetNodeCloner {

  public static DXWidgetNode cloneTree(DXRuntimeContext dxRuntimeContext, DXWidgetNode dxWidgetNode) {
    if (dxWidgetNode == null) {
      return null;
    }

    DXWidgetNode targetRoot = (DXWidgetNode) cloneNode(dxRuntimeContext, dxWidgetNode, true);
    if (targetRoot == null) {
      return null;
    }

    if (dxWidgetNode.getChildren() != null) {
      // Clearing first means the copy ends with exactly one recursive clone for each source child.
      targetRoot.removeAllChild();
      for (int i = 0; i < dxWidgetNode.getChildren().size(); i++) {
        DXWidgetNode childWidgetNode = (DXWidgetNode) dxWidgetNode.getChildren().get(i);
        DXWidgetNode targetChild = cloneTree(dxRuntimeContext, childWidgetNode);
        targetRoot.addChild(targetChild, false);
      }
    }
    return targetRoot;
  }

  public static Object cloneNode(DXRuntimeContext dxRuntimeContext, DXWidgetNode node, boolean deep) {
    if (node == null) {
      return null;
    }

    DXWidgetNode newNode = (DXWidgetNode) node.build(null);
    if (newNode == null) {
      return null;
    }
    // The source node's own context wins. The passed-in context is used only when the source has
    // none, and with neither the copy is left without one.
    if (node.getDXRuntimeContext() != null) {
      newNode.setDXRuntimeContext(node.getDXRuntimeContext().a(newNode));
    } else if (dxRuntimeContext != null) {
      newNode.setDXRuntimeContext(dxRuntimeContext.a(newNode));
    }

    // This runs after the context is attached, so the copy already has its context while it copies
    // the source.
    newNode.onClone(node, deep);
    return newNode;
  }

}
