package unnamed;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.taobao.monitor.procedure.IPage;
import com.taobao.monitor.procedure.IPageFactory;

/**
 * Creates monitoring page objects for a view through PageBuilder, always with the default
 * MonitorConfig; createStartedPage also records the fragment, an activity name and a page name.
 */
public class PageBuilderFactory implements IPageFactory {

    @NonNull
    @Override
    public IPage createPage(@NonNull View view, boolean isGlobalEnabled) {
        return new PageBuilder()
                .withConfig(MonitorConfig.DEFAULT_CONFIG)
                .withView(view)
                .withEnabled(isGlobalEnabled)
                .build();
    }

    @NonNull
    @Override
    public IPage createStartedPage(@NonNull Fragment fragments, String activityName, String pageName, @NonNull View view, boolean isGlobalEnabled) {
        // activityName becomes the builder's name and pageName its sub-name.
        return new PageBuilder()
                .withFragment(fragments)
                .withName(activityName)
                .withSubName(pageName)
                .withConfig(MonitorConfig.DEFAULT_CONFIG)
                .withView(view)
                .withEnabled(isGlobalEnabled)
                .build();
    }

}
