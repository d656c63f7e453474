package android.alibaba.support.hybird.model;

/**
 * The tab bar a page asks for (read from the page's JSON). Its presence alone is what the page
 * container acts on.
 */
public class HybridTabInfo {
}
