/*
 * Receives weaver module log lines with a type, text and level; each level's description is its
 * own name in lowercase.
 */
package com.taobao.weaver.log;

/**
 * A sink for the weaver module log.
 */
public interface IWMLog {

    void writeLog(String type, String log, WMLogLevel level);

    enum WMLogLevel {
        ERROR("error"), WARNING("warning"), INFO("info"), DEBUG("debug"), VERBOSE("verbose");

        private final String description;

        WMLogLevel(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }
}
