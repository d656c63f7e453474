package android.alibaba.support.base.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A tab page of the home screen: its view is the layout getLayoutContent() names, and each time it
 * resumes it renders its status-bar (immersion) state. Pages drawn under the status bar answer
 * true to isNeedImmersive().
 */
public abstract class HomeBaseFragment extends ParentBaseFragment {

    @LayoutRes
    public abstract int getLayoutContent();

    public boolean isNeedImmersive() {
        return false;
    }

    public void renderImmersionState() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getLayoutContent(), container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        renderImmersionState();
    }
}
