// Stand-in for the network SDK's assist manager: optional capabilities looked up by type.
package anet.channel.assist;

import android.content.Context;

public interface IAssistManager {
    void initialize(Context context);

    boolean isInitialized();

    ICapability getCapability(int type);
}
