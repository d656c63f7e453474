// Stand-in for the Phenix image SDK's per-module load strategy: the module name, its scheduling and
// cache priorities and two switches, kept as given.
package com.taobao.phenix.strategy;

public class ModuleStrategy {

    public final String name;
    public final int schedulePriority;
    public final int memoryCachePriority;
    public final int diskCachePriority;
    public final boolean preloadWithLowImage;
    public final boolean scaleFromLargeImage;

    public ModuleStrategy(String name, int schedulePriority, int memoryCachePriority, int diskCachePriority,
                          boolean preloadWithLowImage, boolean scaleFromLargeImage) {
        this.name = name;
        this.schedulePriority = schedulePriority;
        this.memoryCachePriority = memoryCachePriority;
        this.diskCachePriority = diskCachePriority;
        this.preloadWithLowImage = preloadWithLowImage;
        this.scaleFromLargeImage = scaleFromLargeImage;
    }
}
