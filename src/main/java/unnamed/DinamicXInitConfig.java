/*
 * Holds five settings collected by a Builder. Each with- setter and L store one value and return
 * the same builder, so calls chain, and build copies the current values into the final fields. A
 * setter left uncalled leaves its field null, or false for flag. The builder can be reused, and
 * each later build sees its latest values.
 */
package unnamed;

import com.taobao.android.dinamicx.IDXDarkModeInterface;
import com.taobao.android.dinamicx.template.download.IDXDownloader;
import com.taobao.android.dinamicx.widget.IDXWebImageInterface;

/**
 * Stand-in for DinamicX's global configuration, which the app builds with its Builder and hands to
 * DinamicXEngine.R: the image, monitor, download and dark-mode hooks and one switch. The names are
 * the ones the project's code calls.
 */
public class DinamicXInitConfig {

    public final IDXWebImageInterface webImageInterface;
    public final Object monitor;
    public final IDXDownloader downloader;
    public final boolean flag;
    public final IDXDarkModeInterface darkModeInterface;

    /**
     * Values are copied field by field, so changing the builder after build leaves this config as
     * it was.
     */
    private DinamicXInitConfig(Builder builder) {
        webImageInterface = builder.webImageInterface;
        monitor = builder.monitor;
        downloader = builder.downloader;
        flag = builder.flag;
        darkModeInterface = builder.darkModeInterface;
    }

    public static class Builder {
        private IDXWebImageInterface webImageInterface;
        private Object monitor;
        private IDXDownloader downloader;
        private boolean flag;
        private IDXDarkModeInterface darkModeInterface;

        public Builder withWebImageInterface(IDXWebImageInterface webImageInterface) {
            this.webImageInterface = webImageInterface;
            return this;
        }

        public Builder withMonitor(Object monitor) {
            this.monitor = monitor;
            return this;
        }

        public Builder withDownloader(IDXDownloader downloader) {
            this.downloader = downloader;
            return this;
        }

        /**
         * Sets flag and returns the same builder for chaining, like the other setters.
         */
        public Builder L(boolean flag) {
            this.flag = flag;
            return this;
        }

        public Builder withDarkModeInterface(IDXDarkModeInterface darkModeInterface) {
            this.darkModeInterface = darkModeInterface;
            return this;
        }

        /**
         * Each call makes a new config from the builder's values at that moment.
         */
        public DinamicXInitConfig build() {
            return new DinamicXInitConfig(this);
        }
    }
}
