package unnamed;

import com.taobao.android.dinamicx.IDXDarkModeInterface;
import com.taobao.android.dinamicx.template.download.IDXDownloader;
import com.taobao.android.dinamicx.widget.IDXWebImageInterface;

/**
 * Stand-in for DinamicX's global configuration, which the app builds with co2.b and hands to
 * DinamicXEngine.R: the image, monitor, download and dark-mode hooks and one switch. The names are
 * the ones the project's code calls.
 */
public class co2 {

    public final IDXWebImageInterface webImageInterface;
    public final Object monitor;
    public final IDXDownloader downloader;
    public final boolean flag;
    public final IDXDarkModeInterface darkModeInterface;

    private co2(b builder) {
        webImageInterface = builder.webImageInterface;
        monitor = builder.monitor;
        downloader = builder.downloader;
        flag = builder.flag;
        darkModeInterface = builder.darkModeInterface;
    }

    public static class b {
        private IDXWebImageInterface webImageInterface;
        private Object monitor;
        private IDXDownloader downloader;
        private boolean flag;
        private IDXDarkModeInterface darkModeInterface;

        public b T(IDXWebImageInterface webImageInterface) {
            this.webImageInterface = webImageInterface;
            return this;
        }

        public b z(Object monitor) {
            this.monitor = monitor;
            return this;
        }

        public b I(IDXDownloader downloader) {
            this.downloader = downloader;
            return this;
        }

        public b L(boolean flag) {
            this.flag = flag;
            return this;
        }

        public b F(IDXDarkModeInterface darkModeInterface) {
            this.darkModeInterface = darkModeInterface;
            return this;
        }

        public co2 v() {
            return new co2(this);
        }
    }
}
