// Stand-in for the UT analytics SDK: told of crashes the SDK catches.
package com.ut.mini.crashhandler;

public interface IUTCrashCaughtListner {
}
