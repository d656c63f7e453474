/*
 * Holds the six display strings of a pull-to-refresh header in one array indexed by text type,
 * along with a state listener, a primary color and a mode that subclasses can read, and supplies
 * do-nothing defaults for the header callbacks. Each named getter and setter maps to a fixed slot:
 * 0 pulling, 1 releasing, 2 refreshing, 3 loading, 4 finish, 5 failed. setText creates a six-slot
 * array on first use, while setTexts replaces the whole array, so the slot bounds follow whichever
 * array was stored last.
 */
package unnamed;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.taobao.android.dinamicx.widget.refresh.layout.DXRefreshLayout;
import com.taobao.android.dinamicx.widget.refresh.layout.api.DXRefreshHeader;
import com.taobao.android.dinamicx.widget.refresh.layout.listener.OnStateChangedListener;

public abstract class AbstractRefreshHeader implements DXRefreshHeader {

    /**
     * Null until setText or setTexts runs, and every getter returns null while it stays null.
     */
    public String[] texts;
    public OnStateChangedListener stateListener;
    public int primaryColor;

    public int mode;


    public String getFinishText() { return getText(4); }

    public String getLoadingText() {
        return getText(3);
    }

    public String getRefreshingText() {
        return getText(2);
    }

    public String getFailedText() {
        return getText(5);
    }

    public String getPullingText() {
        return getText(0);
    }

    public String getReleasingText() {
        return getText(1);
    }

    /**
     * Returns null while no array exists. Otherwise textType must lie within the stored array's
     * length, or the array access throws ArrayIndexOutOfBoundsException.
     */
    public String getText(int textType) {
        if (texts == null) {
            return null;
        } else {
            return texts[textType];
        }
    }


    /**
     * Horizontal drag is reported as unsupported and the spinner style as DEFAULT. The callbacks
     * below ignore their arguments, and the finish callback returns 0.
     */
    @Override
    public boolean isSupportHorizontalDrag() {
        return false;
    }

    @NonNull
    @Override
    public RefreshSpinnerStyle getSpinnerStyle() {
        return RefreshSpinnerStyle.DEFAULT;
    }

    @Override
    public int onFinish(@NonNull DXRefreshLayout layout, boolean success) {
        return 0;
    }

    @Override
    public void onHorizontalDrag(float percentX, int offsetX, int offsetMax) {

    }

    @Override
    public void onInitialized(@NonNull DXRefreshLayout.i kernel, int height, int maxDragHeight) {
    }

    @Override
    public void onReleased(@NonNull DXRefreshLayout layout, int height, int maxDragHeight) {

    }

    @Override
    public void onStartAnimator(@NonNull DXRefreshLayout layout, int height, int maxDragHeight) {

    }

    /**
     * The varargs color setter ignores its input; only setPrimaryColor updates primaryColor.
     */
    @Override
    public void setPrimaryColors(@ColorInt int... colors) {

    }

    @Override
    public void onMoving(boolean isDragging, float percent, int offset, int height, int extendHeight) {

    }

    public void setFinishText(String finishText) {
        setText(4, finishText);
    }

    public void setLoadingText(String loadingText) {
        setText(3, loadingText);
    }

    public void setRefreshingText(String refreshingText) {
        setText(2, refreshingText);
    }

    public void setFailedText(String failedText) {
        setText(5, failedText);
    }

    public void setPullingText(String pullingText) {
        setText(0, pullingText);
    }

    public void setReleasingText(String releasingText) {
        setText(1, releasingText);
    }

    /**
     * 设置显示文本
     *
     * @param type    塞选类型 模式      头部-拉动时, 头部-释放时, 头部-刷新时, 尾部-刷新时, 刷新-完成时, 加载-完成时
     * @param newText 显示文本
     */
    public void setText(int type, String newText) {
        if (texts == null) {
            texts = new String[6];
        }
        // Types below 0, or at or beyond the array length, are dropped silently. For example,
        // setText(6, "x") on the default six-slot array leaves it unchanged, although the array is
        // still created first.
        if (type >= 0) {
            if (type < texts.length) {
                texts[type] = newText;
            }
        }
    }

    /**
     * 通过数组设置显示的文本
     *
     * @param newTexts 数组依次为  头部-拉动时, 头部-释放时, 头部-刷新时, 尾部-刷新时, 刷新-完成时, 加载-完成时
     */
    public void setTexts(String[] newTexts) {
        // Stores the given array reference as is, including null, which makes every getter return
        // null again. Later setText calls write into this same array.
        this.texts = newTexts;
    }


    public void setStateListener(OnStateChangedListener listener) {
        this.stateListener = listener;
    }

    public void setPrimaryColor(@ColorInt int color) {
        this.primaryColor = color;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

}
