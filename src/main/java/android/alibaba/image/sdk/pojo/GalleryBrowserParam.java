package android.alibaba.image.sdk.pojo;

import java.util.Map;

/**
 * How the gallery opens: the page shown first, whether the page indicator and the edit action
 * show, the business module and extra values handed to the gallery. Made with its Builder.
 */
public class GalleryBrowserParam {

    private int position;
    private boolean showIndicator;
    private boolean showEdit;
    private String bizModule;
    private Map<String, String> extras;
    /** Below 0: the gallery is started without waiting for a result. */
    private int requestCode = -1;
    private boolean allowAppContext;

    public int getPosition() {
        return position;
    }

    public boolean isShowIndicator() {
        return showIndicator;
    }

    public boolean isShowEdit() {
        return showEdit;
    }

    public String getBizModule() {
        return bizModule;
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public boolean isAllowAppContext() {
        return allowAppContext;
    }

    public static class Builder {

        private final GalleryBrowserParam param = new GalleryBrowserParam();

        public Builder position(int position) {
            param.position = position;
            return this;
        }

        public Builder showIndicator(boolean showIndicator) {
            param.showIndicator = showIndicator;
            return this;
        }

        public Builder showEdit(boolean showEdit) {
            param.showEdit = showEdit;
            return this;
        }

        public Builder extras(Map<String, String> extras) {
            param.extras = extras;
            return this;
        }

        public GalleryBrowserParam build() {
            return param;
        }
    }
}
