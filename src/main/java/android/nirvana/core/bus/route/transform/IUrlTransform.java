/*
 * Decides whether a URL belongs to a transform by matching its start against a list of schemas,
 * and rewrites the URL together with its referring Uri.
 */
package android.nirvana.core.bus.route.transform;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

public interface IUrlTransform {
    String[] defaultTargetSchemas  = {"https","http"};

    default List<String> getTargetSchemas(){
        return null;
    }

    default boolean checkTargetSchemas(String url){
        List<String> targetSchemas = getTargetSchemas();
        // A null or empty list from getTargetSchemas falls back to defaultTargetSchemas, so URLs
        // starting with "https" or "http" match.
        if (targetSchemas == null || targetSchemas.isEmpty()){
            targetSchemas = Arrays.asList(defaultTargetSchemas);
        }

        if (TextUtils.isEmpty(url)) return false;
        if (targetSchemas == null || targetSchemas.size() <= 0) return false;
        return targetSchemas.stream().anyMatch(new Predicate<String>() {
            @Override
            public boolean test(String s) {
                return url.startsWith(s);
            }
        });
    }

    String transform(String rawUrl,Uri referer);
}
