package android.nirvana.core.async;

/**
 * TaskFactory under another name.
 */
public class Async extends TaskFactory {
}
