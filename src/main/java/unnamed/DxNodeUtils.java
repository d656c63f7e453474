/*
 * Evaluates expression nodes that a widget node keeps in its data-parser map under fixed numeric
 * keys. shouldShow turns one such expression into a visibility decision, findRecyclerItem walks up
 * to the node sitting directly under a DXRecyclerLayout, and applyExprAttributes writes evaluated
 * results back as string attributes; evaluation errors are swallowed throughout.
 */
package unnamed;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.taobao.android.dinamicx.DXRuntimeContext;
import com.taobao.android.dinamicx.widget.DXRecyclerLayout;
import com.taobao.android.dinamicx.widget.DXWidgetNode;

public class DxNodeUtils {

  // 是否显示
  public static boolean shouldShow(@NonNull DXWidgetNode widget, DXRuntimeContext context) {
    // With no expression map, or no entry for this key, the widget counts as visible; only a
    // present expression can hide it.
    if (widget.getDataParsersExprNode() == null) {
      return true;
    } else if (widget.getDataParsersExprNode().get(795925L) != null) {
      ExprNode visible = (ExprNode) widget.getDataParsersExprNode().get(795925L);
      Object display = null;
      try{
        display = visible.evaluate(null, context);
      }catch (Exception e){
      }
      if(display instanceof String) {
        return "true".equalsIgnoreCase((String) display);
      }else if (display instanceof Boolean){
        return (Boolean) display;
      }else {
        // An exception during evaluation leaves display null and lands here, so a failing
        // expression hides the widget; only Boolean true or a case-insensitive "true" string shows
        // it.
        return false;
      }
    }

    return true;
  }

  public static com.taobao.android.dinamicx.widget.q findRecyclerItem(DXWidgetNode widget) {
    if (widget != null) {
      DXWidgetNode parent = widget;
      // parent moves one level up while widget trails one level behind, so each check pairs a node
      // with its direct parent; reaching the root without a match returns null.
      while (parent != null && parent.getParentWidget() != null) {
        parent = parent.getParentWidget();
        if (widget instanceof com.taobao.android.dinamicx.widget.q
            && parent instanceof DXRecyclerLayout) {
          return (com.taobao.android.dinamicx.widget.q) widget;
        }
        widget = parent;
      }
    }
    return null;
  }

  public static void applyExprAttributes(com.taobao.android.dinamicx.widget.q recyclerItem) {
    // A non-empty i() runs only v(), and the item's own expressions below are skipped.
    if (!TextUtils.isEmpty(recyclerItem.i())) {
      recyclerItem.v();
    }else{
      //item自己的表达式
      if (recyclerItem.getDataParsersExprNode() != null) {
        if (recyclerItem.getDataParsersExprNode().get(36442092789L) != null) {
          ExprNode exprNode = (ExprNode) recyclerItem.getDataParsersExprNode().get(36442092789L);
          Object result = null;
          try {
            result = exprNode.evaluate(null,
                recyclerItem.getDXRuntimeContext());
            if (result instanceof String) {
              // This key is written only for a String result, while the next key accepts any
              // non-null result through String.valueOf.
              recyclerItem.setStringAttribute(36442092789L, String.valueOf(
                  result));
            }
          } catch (Exception e) {
          }
        }
        if (recyclerItem.getDataParsersExprNode().get(5435381891761953165L) != null) {
          ExprNode exprNode = (ExprNode) recyclerItem.getDataParsersExprNode()
              .get(5435381891761953165L);
          Object result = null;
          try {
            result = exprNode.evaluate(null,
                recyclerItem.getDXRuntimeContext());
            if (result != null) {
              recyclerItem.setStringAttribute(5435381891761953165L,
                  String.valueOf(result));
            }
          } catch (Exception e) {
          }
        }
      }
    }
  }
}
