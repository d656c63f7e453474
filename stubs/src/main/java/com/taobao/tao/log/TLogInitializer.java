// Stand-in for the TLog SDK's initializer: keeps the init state that log helpers ask before
// writing through TLog, the level and the user nick of the log. Nothing here opens a log file;
// 0 means TLog was not initialized. The uploader, message sender and monitor have no log server
// to talk to and are only kept.
package com.taobao.tao.log;

import android.app.Application;
import android.content.Context;

import com.taobao.android.tlog.message.TLogMessage;
import com.taobao.android.tlog.uploader.TLogUploader;
import com.taobao.tlog.remote.TLogRemoteMonitor;

public class TLogInitializer {
    private static final TLogInitializer INSTANCE = new TLogInitializer();

    private volatile int initState;

    public static TLogInitializer getInstance() {
        return INSTANCE;
    }

    private volatile boolean debugMode;

    public String accsServiceId;
    public String ossBucketName;
    private String rsaPublishKey;
    private volatile String userNick;
    private LogLevel logLevel;
    private TLogUploader logUploader;
    private TLogMessage messageSender;
    private TLogRemoteMonitor monitor;

    public int getInitState() {
        return initState;
    }

    /** In debug mode every level is written. */
    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public void changeRsaPublishKey(String key) {
        this.rsaPublishKey = key;
    }

    public void setUserNick(String nick) {
        this.userNick = nick;
    }

    public String getUserNick() {
        return userNick;
    }

    public void setLogUploader(TLogUploader uploader) {
        this.logUploader = uploader;
    }

    public void setMessageSender(TLogMessage sender) {
        this.messageSender = sender;
    }

    public void settLogMonitor(TLogRemoteMonitor monitor) {
        this.monitor = monitor;
    }

    public Builder builder(Context context, LogLevel level, String dir, String processName,
                           String appKey, String appVersion) {
        return new Builder(level);
    }

    /** The settings of one init; init() applies them and marks TLog initialized. */
    public class Builder {
        private final LogLevel level;
        private String nick;

        Builder(LogLevel level) {
            this.level = level;
        }

        public Builder setApplication(Application application) {
            return this;
        }

        public Builder setSecurityKey(String securityKey) {
            return this;
        }

        public Builder setUserNick(String nick) {
            this.nick = nick;
            return this;
        }

        public Builder setUtdid(String utdid) {
            return this;
        }

        public Builder enableZstd(boolean enable) {
            return this;
        }

        public void init() {
            logLevel = level;
            userNick = nick;
            initState = 1;
        }
    }
}
