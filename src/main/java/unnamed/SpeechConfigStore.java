/*
 * Keeps the speech settings in the private "accio_speech_config" preferences behind one lazily
 * created instance, built on SourcingBase's application context. Getters read the preferences
 * directly, so a value that was saved but not yet committed still reads back as the old stored
 * value or its default. Every save except saveConfigVersion goes into a single shared editor that
 * commit() applies and then drops.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.android.sourcingbase.SourcingBase;

import java.util.Arrays;
import java.util.List;

/**
 * The speech settings as last applied, kept in shared preferences. Each value reads back its
 * default until saved; saves are buffered until commit().
 */
public class SpeechConfigStore {

    private static final String PREFS = "accio_speech_config";
    /**
     * The field is volatile so that the double-checked getInstance never hands another thread a
     * half-constructed instance.
     */
    private static volatile SpeechConfigStore sInstance;

    private final SharedPreferences prefs;
    /**
     * A null editor means no saves are pending. It is only touched inside the synchronized edit()
     * and commit().
     */
    private SharedPreferences.Editor editor;

    private SpeechConfigStore(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The first null check skips locking once the instance exists. The second check stops two
     * threads that both saw null from each building an instance.
     */
    public static SpeechConfigStore getInstance() {
        if (sInstance == null) {
            synchronized (SpeechConfigStore.class) {
                if (sInstance == null) {
                    sInstance = new SpeechConfigStore(SourcingBase.getInstance().getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    /**
     * This is synchronized so that concurrent saves share one editor. Without it, two editors
     * could be created and the overwritten one's values would never be applied.
     */
    private synchronized SharedPreferences.Editor edit() {
        if (editor == null) {
            editor = prefs.edit();
        }
        return editor;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background.
     * Clearing the field makes the next save start a new batch. If nothing was saved, commit()
     * does nothing.
     */
    public synchronized void commit() {
        if (editor != null) {
            editor.apply();
            editor = null;
        }
    }

    public String getConfigVersion() {
        return prefs.getString("configVersion", null);
    }

    /** The version is written at once, apart from the buffered values. */
    public void saveConfigVersion(String version) {
        prefs.edit().putString("configVersion", version).apply();
    }

    public boolean isShowSpeech() {
        return prefs.getBoolean("showSpeech", false);
    }

    public void saveShowSpeech(boolean value) {
        edit().putBoolean("showSpeech", value);
    }

    /**
     * A missing or empty stored value gives the seven default codes. A stored value is split on
     * commas, so "en,fr" becomes [en, fr]. Either way the list comes from Arrays.asList, so it is
     * fixed-size.
     */
    public List<String> getLanguageEnableList() {
        String joined = prefs.getString("languageEnableList", null);
        if (TextUtils.isEmpty(joined)) {
            return Arrays.asList("en", "es", "pt", "fr", "de", "ja", "ko");
        }
        return Arrays.asList(joined.split(","));
    }

    public void saveLanguageEnableList(List<String> languages) {
        // A null list stores null, which putString treats as removing the key. An empty list joins
        // to "". After a commit, both cases read back as the default list.
        edit().putString("languageEnableList", languages == null ? null : TextUtils.join(",", languages));
    }

    public boolean isWebSocketPreConnect() {
        return prefs.getBoolean("webSocketPreConnect", true);
    }

    public void saveWebSocketPreConnect(boolean value) {
        edit().putBoolean("webSocketPreConnect", value);
    }

    public boolean isAppendAudioWavHeader() {
        return prefs.getBoolean("appendAudioWavHeader", false);
    }

    public void saveAppendAudioWavHeader(boolean value) {
        edit().putBoolean("appendAudioWavHeader", value);
    }

    public boolean isNeedLanguageList() {
        return prefs.getBoolean("needLanguageList", true);
    }

    public void saveNeedLanguageList(boolean value) {
        edit().putBoolean("needLanguageList", value);
    }

    public int getAudioTimeOut() {
        return prefs.getInt("audioTimeOut", 120);
    }

    public void saveAudioTimeOut(int seconds) {
        edit().putInt("audioTimeOut", seconds);
    }

    public boolean isDownGradeAliYun() {
        return prefs.getBoolean("downGradeAliYun", true);
    }

    public void saveDownGradeAliYun(boolean value) {
        edit().putBoolean("downGradeAliYun", value);
    }

    public String getHost() {
        return prefs.getString("host", null);
    }

    public void saveHost(String host) {
        edit().putString("host", host);
    }

    public boolean isAudioDataBinaryFormat() {
        return prefs.getBoolean("audioDataBinaryFormat", true);
    }

    public void saveAudioDataBinaryFormat(boolean value) {
        edit().putBoolean("audioDataBinaryFormat", value);
    }

    public boolean isOpenAudioSilence() {
        return prefs.getBoolean("openAudioSilence", true);
    }

    public void saveOpenAudioSilence(boolean value) {
        edit().putBoolean("openAudioSilence", value);
    }
}
