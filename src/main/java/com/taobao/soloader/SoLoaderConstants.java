/*
 * Holds the string keys, directory names and switch names shared by the loader's config and
 * storage code. It also holds the fixed LoadStatus values that describe each load or update
 * outcome. These statuses are shared instances with a mutable message, so code that edits a
 * message works on copy(), while success is compared by identity with STATUS_SUCCESS. BoolOption
 * maps a boolean onto a pair of config strings.
 */
package com.taobao.soloader;

/**
 * @desc 常量配置
 */
public class SoLoaderConstants {

    public static final String DATA_KEY = "data";
    public static final String HAS_UPDATE_KEY = "hasUpdate";
    public static final String SOPATCH_KEY = "sopatch";
    public static final String SOLIST_KEY = "solist";
    public static final String CPU_TYPE_KEY = "cpuType";
    public static final String BASE_VERSION_KEY = "baseVersion";
    public static final String PATCH_VERSION_KEY = "patchVersion";
    public static final String PATCH_URL_KEY = "patchUrl";
    public static final String MD5_KEY = "md5";
    public static final String SIZE_KEY = "size";
    public static final String LIB_DIR_NAME = "lib";
    public static final String ROLLBACK_KEY = "rollback";

    public static final String SO_SUFFIX = ".so";
    public static final String SEPARATOR = ";";
    public static final String TRUE_STR = "true";
    public static final String FALSE_STR = "false";

    // dir
    public static final String SO_DIR_NAME = "dir_soLoader";
    /**
     * Ends with a slash, so TMP_SO_DIR is "/data/local/tmp/dir_soLoader". The test files sit
     * directly inside it, e.g. "/data/local/tmp/dir_soLoader/.so_loader_test_remote.json".
     */
    public static final String TMP_DIR_ROOT = "/data/local/tmp/";
    public static final String TMP_SO_DIR = TMP_DIR_ROOT + SO_DIR_NAME;

    // test
    public static final String TEST_SWITCH_FILE = TMP_SO_DIR + "/.so_loader_test_switch.properties";
    public static final String TEST_REMOTE_FILE = TMP_SO_DIR + "/.so_loader_test_remote.json";

    // config
    public static final String GROUP_NAME = "so_loader_group";
    public static final String SWITCH_KEY = "switch";
    public static final String IGNORE_LOCAL_CONFIG_KEY = "ignore_local_config";
    public static final String WAIT_TIME_KEY = "if_has_wait_time";
    public static final String DOWNLOAD_URL_KEY = "download_url";
    public static final long ONE_HUNDRED = 100L;
    /**
     * The three config keys that together control whether the loader is on and how it behaves.
     */
    public static final String[] SWITCH_KEYS = {SWITCH_KEY, IGNORE_LOCAL_CONFIG_KEY, WAIT_TIME_KEY};

    public static final BoolOption BOOL_OPTION = new BoolOption(TRUE_STR, FALSE_STR);
    public static final BoolOption INVERSE_BOOL_OPTION = new BoolOption(FALSE_STR, TRUE_STR);
    /**
     * Selects "100" for both true and false, so the boolean passed in has no effect on the result.
     */
    public static final BoolOption HUNDRED_OPTION = new BoolOption(String.valueOf(ONE_HUNDRED), String.valueOf(ONE_HUNDRED));

    public static final String SP_NAME = "sp_soLoader";
    public static final String NAMES_KEY = "names";
    public static final String PRE_APP_VERSION_KEY = "preAppVersion";
    public static final String UPDATE_DATA_KEY = "so_loader_update_data";
    public static final String CONFIG_FROM_KEY = "so_loader_config_from";
    public static final String FROM_ORANGE_KEY = "so_loader_from_orange";
    public static final String FROM_UPDATE_SDK_KEY = "so_loader_from_update_sdk";
    public static final String ABI_ARMEABI = "armeabi";
    public static final String ABI_ARMEABI_V7A = "armeabi-v7a";

    /**
     * Failure codes are negative and distinct among these constants. 0 is reserved for success,
     * and -11111 for the generic error that loadSoChecked starts from.
     */
    public static final LoadStatus STATUS_OFF = newStatus("soLoader is off", -1);
    public static final LoadStatus STATUS_FILE_NOT_FOUND = newStatus("so file not found", -2);
    public static final LoadStatus STATUS_DOWNLOAD_FAILED = newStatus("download so file failed", -3);
    public static final LoadStatus STATUS_NOT_SO_FILE = newStatus("not so file", -4);
    public static final LoadStatus STATUS_INVALID_OBJECT = newStatus("so object is invalid", -5);
    public static final LoadStatus STATUS_INVALID_SIZE = newStatus("so file size is invalid", -6);
    public static final LoadStatus STATUS_INVALID_MD5 = newStatus("so file md5 is invalid", -7);
    public static final LoadStatus STATUS_CONFIG_MISSING = newStatus("so config is not existed", -8);
    public static final LoadStatus STATUS_NOT_PREPARED = newStatus("so file is not prepared", -9);
    public static final LoadStatus STATUS_UPDATE_EMPTY = newStatus("update config is empty", -11);
    public static final LoadStatus STATUS_UPDATE_INVALID = newStatus("update config is invalid", -12);
    public static final LoadStatus STATUS_WAIT_TIMEOUT = newStatus("wait so ready time out", -13);
    public static final LoadStatus STATUS_LOAD_FAILED = newStatus("loadSoFailed", -14);
    public static final LoadStatus STATUS_INVALID_URL = newStatus("invalid download url", -15);

    // error
    public static final LoadStatus STATUS_ERROR = newStatus("error", -11111);

    public static final LoadStatus STATUS_SUCCESS = newStatus("success", 0);

    /**
     * Every status is created here, each copy included, so a change to this factory applies to all
     * of them.
     */
    public static LoadStatus newStatus(String message, int code) {
        LoadStatus status = new LoadStatus(message, code);

        return status;
    }

    /**
     * so加载错误实体
     */
    public static class LoadStatus {
        /**
         * Left mutable so callers can attach a library name or stack trace. Only copies should be
         * changed, because the constants are shared by every load.
         */
        public String message;
        public final int code;

        public LoadStatus(String message, int code) {
            this.message = message;
            this.code = code;
        }

        /**
         * Returns a new instance with the same message and code. It is never the same object as
         * the original, so a copy of STATUS_SUCCESS fails an identity check against it.
         */
        public LoadStatus copy() {
            return SoLoaderConstants.newStatus(message, code);
        }
    }

    public static class BoolOption {
        public final String trueValue;
        public final String falseValue;

        public BoolOption(String trueValue, String falseValue) {
            this.trueValue = trueValue;
            this.falseValue = falseValue;
        }

        /**
         * For example, BOOL_OPTION.select(true) gives "true" and INVERSE_BOOL_OPTION.select(true)
         * gives "false".
         */
        public String select(boolean value) {
            return value ? trueValue : falseValue;
        }
    }
}
