package android.alibaba.support.base.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A page fragment whose view is the layout getLayoutContent() names (none when it is 0, and the
 * subclass makes its own view); once inflated, initBodyControl gets the view to find and bind its
 * parts. onScreenRotate is told of a rotation of the screen.
 */
public class MaterialParentBaseFragment extends ParentBaseFragment {

    public int getLayoutContent() {
        return 0;
    }

    public void initBodyControl(View bodyView) {
    }

    public void onScreenRotate(int rotate) {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        int layout = getLayoutContent();
        if (layout == 0) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        View bodyView = inflater.inflate(layout, container, false);
        initBodyControl(bodyView);
        return bodyView;
    }
}
