/*
 * Gives every new thread one fixed name; no counter or other state is kept.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;

/**
 * 线程的工厂类
 */
public final class BackgroundThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable r) {
        return new Thread(r, "SplitCompatBackgroundThread");
    }
}
