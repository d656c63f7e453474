/*
 * Checks the player manager's cap: with the configured maximum set to 2, a third request takes the
 * player from the first holder and runs that holder's release listener. A holder that gave its
 * player back is not called afterwards. The manager is reached through getInstance, and the config
 * namespace is emptied after the test.
 */
package com.alibaba.sdk.android.mediaplayer.utils.aliyun_player_manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.taobao.orange.OrangeConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** J104: players beyond the configured maximum take the oldest holder's player away. */
@RunWith(RobolectricTestRunner.class)
public class AliyunPlayerManagerTest {

    /**
     * Holds the names of holders whose release listener ran, in call order.
     */
    private final List<String> released = new ArrayList<>();

    private OnAliyunPlayerReleaseListener holder(String name) {
        return () -> released.add(name);
    }

    @After
    public void tearDown() {
        // Empties the namespace so later tests in the JVM do not inherit the cap of 2.
        OrangeConfig.getInstance().setConfigs("asc_video_performance", Collections.emptyMap());
    }

    @Test
    public void configuredMaximumEvictsTheOldestHolder() {
        OrangeConfig.getInstance().setConfigs("asc_video_performance",
                Collections.singletonMap("aliyun_player_max_size", "2"));
        AliyunPlayerManager manager = AliyunPlayerManager.getInstance();
        OnAliyunPlayerReleaseListener first = holder("first");
        OnAliyunPlayerReleaseListener second = holder("second");
        OnAliyunPlayerReleaseListener third = holder("third");

        assertNotNull(manager.getAliyunPlayer(RuntimeEnvironment.getApplication(), first));
        manager.getAliyunPlayer(RuntimeEnvironment.getApplication(), second);
        manager.getAliyunPlayer(RuntimeEnvironment.getApplication(), third);
        assertEquals(Collections.singletonList("first"), released);

        // a holder that gave its player back is not asked again
        manager.removeAliyunPlayer(second);
        // The holders are now third and fourth, which is within the cap of 2, so no listener runs.
        manager.getAliyunPlayer(RuntimeEnvironment.getApplication(), holder("fourth"));
        assertEquals(Collections.singletonList("first"), released);
        // A null context yields no player.
        assertNull(manager.getAliyunPlayer(null, holder("none")));
        // Hands back third's player before the test ends, since the manager outlives the test.
        manager.removeAliyunPlayer(third);
    }
}
