/*
 * Holds an ordered chain of URL transforms behind a lazily created singleton and asks them in turn
 * to rewrite a URL. Transforms are appended or pushed to the front with addTransform. transformUrl
 * tries them only for a non-empty URL starting with one of the given prefixes and returns the
 * first non-empty result, or null otherwise. transformWebUrl applies it with the https and http
 * prefixes, and canTransform reports whether that gives a non-empty result.
 */
package unnamed;

import android.net.Uri;
import android.nirvana.core.bus.route.transform.IUrlTransform;
import android.text.TextUtils;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Iterator;
import java.util.function.Predicate;

/**
 * Url预解析处理链
 */
public class UrlTransformChain {

  public ArrayDeque<IUrlTransform> transforms;

  public static UrlTransformChain instance;

  public static UrlTransformChain getInstance() {
    if (instance == null) {
      synchronized (UrlTransformChain.class) {
        if (instance == null) {
          instance = new UrlTransformChain();
        }
      }
    }
    return instance;
  }

  public boolean canTransform(String url) {
    return !TextUtils.isEmpty(transformWebUrl(url));
  }

  /**
   * 添加一个Transform
   *
   * @param transform 处理链
   */
  public void addTransform(IUrlTransform transform) {
    addTransform(transform, false);
  }

  /**
   * 添加一个Transform
   *
   * @param transform 处理链
   * @param addFirst 是否添加到首个处理
   */
  public void addTransform(IUrlTransform transform, boolean addFirst) {
    if (transforms == null) {
      transforms = new ArrayDeque<>();
    }
    if (!addFirst) {
      transforms.add(transform);
    } else {
      transforms.addFirst(transform);
    }
  }

  public String transformUrl(String url, String...schemes) {
    // An empty or null URL comes back unchanged, which canTransform treats as not transformable.
    if (TextUtils.isEmpty(url)) {
      return url;
    }

    if (transforms == null || transforms.size() == 0) {
      return null;
    }

    Uri uri = null;
    try {
      uri = Uri.parse(url);
    } catch (Exception ignore){}
    if (uri == null) {
      return null;
    }

    // Prefixes are compared with startsWith on the raw URL, so "http" also matches any URL
    // beginning with "https".
    if (schemes != null && schemes.length > 0 && Arrays.stream(schemes).anyMatch(new Predicate<String>() {
      @Override
      public boolean test(String s) {
        return url.startsWith(s);
      }
    })) {
      Iterator<IUrlTransform> iterator = transforms.iterator();
      while (iterator.hasNext()) {
        IUrlTransform transform = iterator.next();
        String transformedUrl = transform.transform(url, uri);
        if (!TextUtils.isEmpty(transformedUrl)) {
          return transformedUrl;
        }
      }
    }

    return null;
  }

  /**
   * 执行路由参数预处理链
   */
  public String transformWebUrl(String url) {
    return transformUrl(url, "https","http");
  }
}
