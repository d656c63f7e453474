/*
 * Mutable holder for a prefetch type and URL, which default to NOT_SUPPORTED and null.
 */
package unnamed;

import com.taobao.weaver.prefetch.PrefetchType;

/**
 * Prefetch Info
 */
public class PrefetchInfo {

  public PrefetchType prefetchType = PrefetchType.NOT_SUPPORTED;
  public String prefetchUrl = null;
}
