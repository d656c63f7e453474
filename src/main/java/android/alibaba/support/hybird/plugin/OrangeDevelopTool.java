package android.alibaba.support.hybird.plugin;

import android.taobao.windvane.jsbridge.api.WVDevelopTool;

/**
 * The developer-tool bridge ("WVDevelopTool") the app registers for debug builds; it adds nothing
 * to the container's own tool.
 */
public class OrangeDevelopTool extends WVDevelopTool {
}
