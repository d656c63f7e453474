/*
 * Builds the ordered list of login channels to offer. getDefaultLoginChannels picks a fixed set
 * for the CN app; otherwise it takes the social channels from the login default key list and adds
 * email. The other two methods start from that list and then remove or reorder entries. Each call
 * builds a new list, so callers may change it freely.
 */
package unnamed;

import android.alibaba.member.login.LoginChannel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.taobao.login4android.constants.LoginStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class LoginChannels {

    public static boolean isCnApp() {
        return SourcingBase.getInstance().getRuntimeContext().isAccioCnApp();
    }

    @NonNull
    public static List<LoginChannel> getDefaultLoginChannels() {
        LoginChannel loginChannel;
        List<LoginChannel> loginChannelList = new ArrayList<LoginChannel>();
        if (LoginChannels.isCnApp()) {
            loginChannelList.add(LoginChannel.MOBILE);
            loginChannelList.add(LoginChannel.EMAIL);
            loginChannelList.add(LoginChannel.ALIBABA);
        } else {
            // Keys that map to no channel or to a non-social channel are skipped, the order
            // follows the key list, and Google is kept only when its flag is on.
            for (String key : LoginStatus.defaultList) {
                loginChannel = LoginChannel.fromKey(key);
                if (loginChannel == null || !loginChannel.isSns()) {
                    continue;
                }
                if (loginChannel == LoginChannel.GOOGLE) {
                    if (LoginFlags.isGoogleSnsEnabled) {
                        loginChannelList.add(loginChannel);
                    }
                    continue;
                }
                loginChannelList.add(loginChannel);
            }
            // Outside the CN app, email always comes last.
            loginChannelList.add(LoginChannel.EMAIL);
        }
        return loginChannelList;
    }

    @NonNull
    public static List<LoginChannel> getChannelsExcept(LoginChannel... exceptLogingChannels) {
        List<LoginChannel> loginChannelList = getDefaultLoginChannels();
        if (exceptLogingChannels != null && exceptLogingChannels.length > 0) {
            // removeAll drops every occurrence of each excluded channel, and excluded channels
            // that are not in the list are ignored.
            loginChannelList.removeAll(Arrays.asList(exceptLogingChannels));
        }
        return loginChannelList;
    }

    /**
     * moves the given channel to the front of the default channels
     */
    @NonNull
    public static List<LoginChannel> prioritize(@Nullable LoginChannel current) {
        List<LoginChannel> loginChannelList = getDefaultLoginChannels();
        if (current == null) {
            return loginChannelList;
        }
        int index = loginChannelList.indexOf(current);
        // An index of -1 (absent) or 0 (already first) leaves the list as built. Example: [A, B,
        // EMAIL] with EMAIL gives [EMAIL, A, B].
        if (index <= 0) {
            return loginChannelList;
        }
        loginChannelList.remove(index);
        loginChannelList.add(0, current);
        return loginChannelList;
    }
}
