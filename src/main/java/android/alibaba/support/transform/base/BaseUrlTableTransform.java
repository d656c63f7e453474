package android.alibaba.support.transform.base;

import android.net.Uri;
import android.nirvana.core.bus.route.transform.IUrlTransform;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A url transform driven by a table, a JSON array of rules {"url": a pattern the whole url must
 * match, "schema": the route it becomes, $1.. taking the pattern's groups}; the first rule that
 * matches wins. init() (re)reads the table; a rule that does not parse is left out.
 */
public abstract class BaseUrlTableTransform implements IUrlTransform {

    private volatile List<Pattern> mPatterns = Collections.emptyList();
    private volatile List<String> mSchemas = Collections.emptyList();

    /** The table's JSON text, or null when there is none. */
    protected abstract String loadTable();

    public void init() {
        List<Pattern> patterns = new ArrayList<>();
        List<String> schemas = new ArrayList<>();
        String table = loadTable();
        if (!TextUtils.isEmpty(table)) {
            try {
                JSONArray rules = new JSONArray(table);
                for (int i = 0; i < rules.length(); i++) {
                    JSONObject rule = rules.optJSONObject(i);
                    if (rule == null || TextUtils.isEmpty(rule.optString("url")) || TextUtils.isEmpty(rule.optString("schema"))) {
                        continue;
                    }
                    try {
                        patterns.add(Pattern.compile(rule.optString("url")));
                        schemas.add(rule.optString("schema"));
                    } catch (RuntimeException ignored) {
                    }
                }
            } catch (Exception ignored) {
            }
        }
        mPatterns = patterns;
        mSchemas = schemas;
    }

    @Override
    public String transform(String rawUrl, Uri referer) {
        List<Pattern> patterns = mPatterns;
        List<String> schemas = mSchemas;
        for (int i = 0; i < patterns.size(); i++) {
            Matcher matcher = patterns.get(i).matcher(rawUrl);
            if (matcher.matches()) {
                try {
                    return matcher.replaceFirst(schemas.get(i));
                } catch (RuntimeException e) {
                    return null;
                }
            }
        }
        return null;
    }
}
