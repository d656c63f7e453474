package unnamed;

import android.net.Uri;
import android.nirvana.core.bus.route.transform.IUrlTransform;
import android.text.TextUtils;

import java.util.ArrayDeque;

/**
 * The url transforms the route bus applies to a schema before routing it. The first transform
 * that targets the schema and gives a non-empty result wins.
 */
public class UrlTransformManager {
    private static final UrlTransformManager INSTANCE = new UrlTransformManager();

    private final ArrayDeque<IUrlTransform> mTransforms = new ArrayDeque<>();

    public static UrlTransformManager getInstance() {
        return INSTANCE;
    }

    public void addTransform(IUrlTransform transform) {
        addTransform(transform, false);
    }

    /**
     * @param addFirst put the transform ahead of those already added
     */
    public synchronized void addTransform(IUrlTransform transform, boolean addFirst) {
        if (transform == null) {
            return;
        }
        if (addFirst) {
            mTransforms.addFirst(transform);
        } else {
            mTransforms.addLast(transform);
        }
    }

    /**
     * @return the rewritten schema, or null when no transform changes it
     */
    public String rewrite(RouteRequest request, String schema, Uri referer) {
        request.onTransformStartLog(schema);
        String result = null;
        IUrlTransform[] transforms;
        synchronized (this) {
            transforms = mTransforms.toArray(new IUrlTransform[0]);
        }
        for (IUrlTransform transform : transforms) {
            if (!transform.checkTargetSchemas(schema)) {
                continue;
            }
            request.onTransformLog(transform);
            String transformed = transform.transform(schema, referer);
            if (!TextUtils.isEmpty(transformed)) {
                result = transformed;
                break;
            }
        }
        request.onTransformEndLog(result);
        return result;
    }
}
