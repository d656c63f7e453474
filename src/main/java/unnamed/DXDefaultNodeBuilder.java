/*
 * Turns list data into widget nodes for a container layout. It tries the candidate templates in
 * dxWidgetNodeList in order through the inherited createWidgetNode and keeps the first non-null
 * node. When no template yields a node, a placeholder node with visibility set to GONE stands in,
 * so each requested position gets exactly one node. generateWidgetNode handles one item, and
 * generateWidgetNodes handles a range and returns its nodes in position order.
 */
package unnamed;

import androidx.annotation.NonNull;

import com.taobao.analysis.v3.FalcoSpan;
import com.taobao.android.dinamicx.widget.DXAbsContainerBaseLayout;
import com.taobao.android.dinamicx.widget.DXWidgetNode;
import com.taobao.android.dinamicx.widget.recycler.manager.datasource.DXDataSourceLruManager;

import java.util.ArrayList;
import java.util.List;

public class DXDefaultNodeBuilder extends DXBaseNodeBuilder {

    @Override
    public DXWidgetNode generateWidgetNode(DXAbsContainerBaseLayout containerBaseLayout, @NonNull Object data, List<Object> dataList, List<DXWidgetNode> dxWidgetNodeList, int position, FalcoSpan falcoSpan) {

        com.taobao.android.dinamicx.widget.q widgetNode = null;
        // A null or empty template list skips the search and falls through to the placeholder.
        if (dxWidgetNodeList != null && !dxWidgetNodeList.isEmpty()) {
            for (int i = 0; i < dxWidgetNodeList.size(); i++) {
                widgetNode = createWidgetNode(containerBaseLayout, dxWidgetNodeList.get(i), data, dataList, position, falcoSpan, false);
                if (widgetNode != null) {
                    break;
                }
            }
        }
        if (widgetNode == null) {
            DXWidgetNode placeholderNode = new DXPlaceholderNode();
            placeholderNode.setDXRuntimeContext(containerBaseLayout.getDXRuntimeContext().a(placeholderNode));
            placeholderNode.setVisibility(2); // GONE
            return placeholderNode;
        }
        return widgetNode;
    }

    @Override
    public ArrayList<DXWidgetNode> generateWidgetNodes(DXAbsContainerBaseLayout containerBaseLayout, List<Object> dataList, List<DXWidgetNode> dxWidgetNodeList, int positionStart, int itemCount, FalcoSpan falcoSpan) {

        ArrayList<DXWidgetNode> result = new ArrayList<>();

        // With no templates or no data, the batch returns an empty list rather than placeholders.
        if (dxWidgetNodeList == null || dxWidgetNodeList.isEmpty()) {
            return result;
        }

        if (dataList == null || dataList.isEmpty()) {
            return result;
        }

        // itemCount acts as the exclusive end position, not a count: positionStart 2 with
        // itemCount 5 builds positions 2, 3 and 4, three nodes. dataList must hold at least
        // itemCount items, or get throws.
        for (int position = positionStart; position < itemCount; position++) {

            Object data = dataList.get(position);

            com.taobao.android.dinamicx.widget.q widgetNode = null;
            for (int i = 0; i < dxWidgetNodeList.size(); i++) {
                widgetNode = createWidgetNode(containerBaseLayout, dxWidgetNodeList.get(i), data, dataList, position, falcoSpan, false);
                if (widgetNode != null) {
                    break;
                }
            }

            //如果是null，使用占位节点
            if (widgetNode == null) {
                DXWidgetNode placeholderNode = new DXPlaceholderNode();
                placeholderNode.setDXRuntimeContext(containerBaseLayout.getDXRuntimeContext().a(placeholderNode));
                placeholderNode.setVisibility(2); // GONE
                result.add(placeholderNode); //把这个null节点加入结果中，保证从positionStart到itemCount都存在结果。
            } else {
                //放入返回结构
                result.add(widgetNode);
            }

        }
        return result;
    }

    public DXDefaultNodeBuilder(DXDataSourceLruManager obtainDataSourceLruManager) {
        // Hands the LRU data source manager to the base builder.
        super(obtainDataSourceLruManager);
    }

    public DXDefaultNodeBuilder() {
    }

}
