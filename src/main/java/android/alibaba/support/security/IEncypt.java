package android.alibaba.support.security;

/**
 * A two-way cipher for short texts: what encypt writes, decypt reads back.
 */
public interface IEncypt {
    String encypt(String text);

    String decypt(String text);
}
