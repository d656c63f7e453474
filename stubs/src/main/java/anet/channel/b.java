// Stand-in for the network SDK's channel configuration (the SDK's own short name): g is the
// process's default configuration; env is the server environment it talks to, appkey the app it
// serves. Callers make one with the builder a: c(app key), e(environment), a() builds.
package anet.channel;

import anet.channel.entity.ENV;

public class b {
    public static final b g = new b();

    private ENV env = ENV.ONLINE;
    private String appkey;

    public ENV getEnv() {
        return env;
    }

    public String getAppkey() {
        return appkey;
    }

    public static class a {
        private String appkey;
        private ENV env = ENV.ONLINE;

        public a c(String appkey) {
            this.appkey = appkey;
            return this;
        }

        public a e(ENV env) {
            this.env = env;
            return this;
        }

        public b a() {
            b config = new b();
            config.appkey = appkey;
            config.env = env;
            return config;
        }
    }
}
