/*
 * Retries a channel tracking event by rebuilding its parameters and resending them to both the
 * Google and Facebook senders. The retry counts as valid only when both sends report success.
 */
package unnamed;

import android.alibaba.support.analytics.pojo.ChannelRetry;
import android.alibaba.support.analytics.pojo.ChannelsTrackParams;
import android.alibaba.support.retry.IRetryValidator;

public class ChannelRetryValidator implements IRetryValidator<ChannelRetry> {

    @Override
    public boolean validateRetry(ChannelRetry retry) throws Exception {
        final ChannelsTrackParams params = ChannelsTrackManager.getInstance().buildParams(retry.pageName, retry.eventName, retry.params);
        if (params == null) {
            return false;
        }
        boolean result;
        // Both sends run before their results are combined, so the Facebook send still happens
        // after a failed Google send.
        boolean google = ChannelsTrackSender.sendGoogle(params.google);
        boolean facebook = ChannelsTrackSender.sendFacebook(params.facebook);
        result = google && facebook;
        return result;
    }

}
