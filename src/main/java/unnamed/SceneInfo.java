/*
 * Plain holder of launch-scene fields, all public and left at Java defaults. Its toString prints
 * every field, with urlLaunch labelled isUrlLaunch.
 */
package unnamed;

public class SceneInfo {
    public int startType;
    public boolean urlLaunch;
    public long appLaunchTime;
    public long lastLaunchTime;
    public int deviceLevel;
    public String speedBucket;
    public String abTestBucket;

    @Override
    public String toString() {
        return "SceneInfo{" +
                "startType=" + startType +
                ", isUrlLaunch=" + urlLaunch +
                ", appLaunchTime=" + appLaunchTime +
                ", lastLaunchTime=" + lastLaunchTime +
                ", deviceLevel=" + deviceLevel +
                ", speedBucket=" + speedBucket +
                ", abTestBucket=" + abTestBucket +
                '}';
    }
}
