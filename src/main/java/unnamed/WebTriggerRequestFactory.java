/*
 * Factory that passes a list of web trigger parameters and a destination URI straight to the
 * platform builder for a web trigger registration request.
 */
package unnamed;

import android.adservices.measurement.WebTriggerRegistrationRequest;
import android.net.Uri;

import java.util.List;

public final class WebTriggerRequestFactory {
    public static WebTriggerRegistrationRequest.Builder newBuilder(List webTriggerParamsList, Uri desitination) {
        return new WebTriggerRegistrationRequest.Builder(webTriggerParamsList, desitination);
    }
}
