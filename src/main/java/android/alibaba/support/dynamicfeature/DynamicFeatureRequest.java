/*
 * Mutable option set for a feature-module install: module names, languages, request mode,
 * confirmation handling, target page, listener and per-request flags. Managers and the loading
 * screen read and write these directly through public fields. newBuilder creates one request and
 * returns an anonymous Builder whose methods forward to the request's setters and return the
 * builder, so build returns that same instance. Languages are normalised and de-duplicated on add,
 * and module names are de-duplicated. The load config is created on first access.
 */
package android.alibaba.support.dynamicfeature;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class DynamicFeatureRequest {

    /**
     * Each call makes a new request, but build returns the captured object without copying it.
     * Builder calls made after build still change it, and calling build twice returns the same
     * instance.
     */
    public static Builder newBuilder() {
        final DynamicFeatureRequest request = new DynamicFeatureRequest();
        return new Builder() {
            @Override
            public Builder addLanguage(String language) {
                request.addLanguage(language);
                return this;
            }

            @Override
            public Builder addRequestModuleName(String moduleName) {
                request.addRequestModuleName(moduleName);
                return this;
            }

            @Override
            public Builder autoFallbackDeferredInstall(boolean enable) {
                request.setAutoFallbackDeferredInstall(enable);
                return this;
            }

            @Override
            public Builder autoInitWhenSuccess(boolean enable) {
                request.setAutoInitWhenSuccess(enable);
                return this;
            }

            @Override
            public DynamicFeatureRequest build() {
                return request;
            }

            @Override
            public Builder cancelAll(boolean cancel) {
                request.setCancelAll(cancel);
                return this;
            }

            @Override
            public Builder cancelCurrent(boolean cancel) {
                request.setCancelCurrent(cancel);
                return this;
            }

            @Override
            public Builder ignoreUserConfirmation(boolean ignore) {
                request.setIgnoreUserConfirmation(ignore);
                return this;
            }

            @Override
            public Builder setBlockInstallFinishType(String finishType) {
                request.setBlockInstallFinishType(finishType);
                return this;
            }

            @Override
            public Builder setCurrentActivity(Activity currentActivity) {
                request.setCurrentActivity(currentActivity);
                return this;
            }

            // The parameter cannot be named request without hiding the captured request object.
            @Override
            public Builder setImmediatelyRequest(boolean request1) {
                request.setImmediatelyRequest(request1);
                return this;
            }

            @Override
            public Builder setLanguage(String language) {
                request.setLanguage(language);
                return this;
            }

            @Override
            public Builder setLanguages(List<String> languages) {
                request.setLanguages(languages);
                return this;
            }

            @Override
            public Builder setListener(DynamicFeatureListener listener) {
                request.setListener(listener);
                return this;
            }

            @Override
            public Builder setRequestMode(DynamicRequestMode requestMode) {
                request.setRequestMode(requestMode);
                return this;
            }

            @Override
            public Builder setRequestModules(List<String> requestModules) {
                request.setRequestModules(requestModules);
                return this;
            }

            @Override
            public Builder setTargetArgs(Bundle targetArgs) {
                request.setTargetArgs(targetArgs);
                return this;
            }

            @Override
            public Builder setTargetSchema(String targetSchema) {
                request.setTargetSchema(targetSchema);
                return this;
            }
        };
    }

    /**
     * The constructor default is DEFERRED_REQUEST; the loading screen asks for ASYNC_REQUEST.
     */
    public enum DynamicRequestMode {
        ASYNC_REQUEST,
        DEFERRED_REQUEST,
        BLOCK_REQUEST,
    }

    /**
     * Every method except build returns the builder, so calls can be chained in any order.
     */
    public interface Builder {
        Builder addLanguage(String language);

        Builder addRequestModuleName(String moduleName);

        Builder autoFallbackDeferredInstall(boolean enable);

        Builder autoInitWhenSuccess(boolean enable);

        DynamicFeatureRequest build();

        Builder cancelAll(boolean cancel);

        Builder cancelCurrent(boolean cancel);

        Builder ignoreUserConfirmation(boolean ignore);

        Builder setBlockInstallFinishType(String finishType);

        Builder setCurrentActivity(Activity currentActivity);

        Builder setImmediatelyRequest(boolean request);

        Builder setLanguage(String language);

        Builder setLanguages(List<String> languages);

        Builder setListener(DynamicFeatureListener listener);

        Builder setRequestMode(DynamicRequestMode requestMode);

        Builder setRequestModules(List<String> requestModules);

        Builder setTargetArgs(Bundle targetArgs);

        Builder setTargetSchema(String targetSchema);
    }

    /**
     * Public fields are written directly by other classes, for example the loading screen sets
     * started, so the setters are not the only way state changes.
     */
    public DynamicFeatureLoadingActivity.FinishType blockInstallFinishType;
    public Activity currentActivity;
    public DynamicFeatureListener listener;
    public boolean autoFallbackDeferredInstall;
    public boolean autoInitWhenSuccess;
    public boolean cancelAll;
    public boolean cancelCurrent;
    public boolean ignoreUserConfirmation;
    public boolean immediatelyRequest;
    public List<String> languages;
    public DynamicRequestMode requestMode;
    public List<String> requestModuleNames;
    public Bundle targetArgs;
    public String targetSchema;
    /**
     * No setter or builder method covers this field, so its default of 5 changes only through the
     * field itself.
     */
    public int maxRetryCount;
    public boolean started;
    public boolean silentMode;
    public boolean consentGranted;
    /**
     * Stays null until getLoadConfig first creates it.
     */
    public WidgetSnapshotCapture loadConfig;

    /**
     * Defaults: deferred mode, confirmation ignored, fallback to deferred install enabled,
     * auto-init off. Both lists start empty, targetSchema is "" rather than null, and targetArgs
     * is null.
     */
    public DynamicFeatureRequest() {
        requestMode = DynamicRequestMode.DEFERRED_REQUEST;
        requestModuleNames = new ArrayList<String>();
        languages = new ArrayList<String>();
        ignoreUserConfirmation = true;
        autoInitWhenSuccess = false;
        cancelCurrent = false;
        cancelAll = false;
        targetSchema = "";
        targetArgs = null;
        currentActivity = null;
        autoFallbackDeferredInstall = true;
        blockInstallFinishType = null;
        maxRetryCount = 5; // default value is 5;
        immediatelyRequest = false;
        started = false;
        silentMode = false;
        consentGranted = false;
        loadConfig = null;
    }

    public void setCancelCurrent(boolean cancel) {
        cancelCurrent = cancel;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public void setIgnoreUserConfirmation(boolean ignore) {
        ignoreUserConfirmation = ignore;
    }

    public void setImmediatelyRequest(boolean request) {
        immediatelyRequest = request;
    }

    /**
     * Replaces all languages with one normalised entry. A null language is stored as null, because
     * normalizeLanguage returns it unchanged.
     */
    public void setLanguage(String language) {
        String formatString = normalizeLanguage(language);
        languages.clear();
        languages.add(formatString);
    }

    /**
     * A fresh list replaces the old one before the null check, so passing null clears the
     * languages. Entries go through addLanguage, which normalises and de-duplicates them, e.g.
     * ["zh-Hans", "zh"] becomes ["zh"].
     */
    public void setLanguages(List<String> languages) {
        this.languages = new ArrayList<String>();
        if (languages == null) return;
        for (String language : languages) {
            addLanguage(language);
        }
    }

    public void setRequestMode(DynamicRequestMode requestMode) {
        this.requestMode = requestMode;
    }

    /**
     * Stores the caller's list itself, with no copy and no de-duplication, so later changes by the
     * caller appear here and addRequestModuleName adds into that list.
     */
    public void setRequestModules(List<String> requestModules) {
        this.requestModuleNames = requestModules;
    }

    public void setTargetArgs(Bundle targetArgs) {
        this.targetArgs = targetArgs;
    }

    public void setTargetSchema(String targetSchema) {
        this.targetSchema = targetSchema;
    }

    public void setListener(DynamicFeatureListener listener) {
        this.listener = listener;
    }

    /**
     * Normalisation happens before the duplicate check, so adding "ZH-HANS" after "zh" changes
     * nothing.
     */
    public void addLanguage(String language) {
        String formatString = normalizeLanguage(language);
        if (languages.contains(formatString)) return;
        languages.add(formatString);
    }

    /**
     * A null list is recreated first, so this works after setRequestModules(null). Repeated names
     * are added only once.
     */
    public void addRequestModuleName(String moduleName) {
        if (requestModuleNames == null) requestModuleNames = new ArrayList<String>();

        if (requestModuleNames.contains(moduleName)) return;
        requestModuleNames.add(moduleName);
    }

    /**
     * Only "zh-Hans", in any letter case, is rewritten to "zh"; any other value, "zh-Hant" or null
     * included, is returned as it is.
     */
    public final String normalizeLanguage(String language) {
        if ("zh-Hans".equalsIgnoreCase(language)) {
            return "zh";
        }
        return language;
    }


    /**
     * Null until setBlockInstallFinishType is called; after that it is never null, because parse
     * falls back to JUMP_TO_TARGET_PAGE.
     */
    public DynamicFeatureLoadingActivity.FinishType getBlockInstallFinishType() {
        return blockInstallFinishType;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Returns the internal list itself, so entries added through it skip normalisation and
     * de-duplication.
     */
    public List<String> getLanguages() {
        return languages;
    }

    public DynamicRequestMode getRequestMode() {
        return requestMode;
    }

    public List<String> getRequestModuleNames() {
        return requestModuleNames;
    }

    public Bundle getTargetArgs() {
        return targetArgs;
    }

    public String getTargetSchema() {
        return targetSchema;
    }

    /**
     * Created on first call and then reused, so the confirmation flags the loading screen writes
     * stay with this request.
     */
    public WidgetSnapshotCapture getLoadConfig() {
        if (loadConfig == null) {
            loadConfig = new WidgetSnapshotCapture();
        }
        return loadConfig;
    }

    public DynamicFeatureListener getListener() {
        return listener;
    }

    public boolean isAutoFallbackDeferredInstall() {
        return autoFallbackDeferredInstall;
    }

    public boolean isAutoInitWhenSuccess() {
        return autoInitWhenSuccess;
    }

    public boolean isCancelAll() {
        return cancelAll;
    }

    public boolean isCancelCurrent() {
        return cancelCurrent;
    }

    public boolean isIgnoreUserConfirmation() {
        return ignoreUserConfirmation;
    }

    public boolean isImmediatelyRequest() {
        return immediatelyRequest;
    }

    public boolean hasLanguages() {
        return languages.size() > 0 ;
    }

    /**
     * Counts languages and modules separately; for example one language and one module gives
     * false, while two modules give true.
     */
    public boolean hasMultipleItems() {
        return languages.size() > 1 || requestModuleNames.size() > 1;
    }

    /**
     * True when either list has at least one entry.
     */
    public boolean hasAnyItems() {
        return languages.size() > 0 || requestModuleNames.size()  > 0;
    }


    public void setAutoFallbackDeferredInstall(boolean autoFallbackDeferredInstall) {
        this.autoFallbackDeferredInstall = autoFallbackDeferredInstall;
    }

    public void setAutoInitWhenSuccess(boolean autoInitWhenSuccess) {
        this.autoInitWhenSuccess = autoInitWhenSuccess;
    }

    /**
     * Parses the text, so "onActivityResult" gives ON_ACTIVITY_RESULT while null, "" or any other
     * value gives JUMP_TO_TARGET_PAGE.
     */
    public void setBlockInstallFinishType(String finishType) {
        this.blockInstallFinishType = DynamicFeatureLoadingActivity.FinishType.parse(finishType);
    }


    public void setCancelAll(boolean cancelAll) {
        this.cancelAll = cancelAll;
    }
}
