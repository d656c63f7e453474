/*
 * Keeps a stack of per-activity keys that follows the app's activity lifecycle and derives a
 * tracking id from it, published as the "activity_id" property of BusinessTrackInterface. The
 * lifecycle callbacks push a key on create, drop keys above an activity when it resumes, remove a
 * key on destroy, and save and restore each activity's key and ids through its instance-state
 * bundle so a recreated activity keeps its entries. After each change, refreshActivityId joins the
 * topmost non-empty id and an append id with the separator and caches both halves, which newly
 * created activities then inherit. An industry JSON string is loaded once on a background queue
 * from preferences and mirrored into the same property store.
 */
package unnamed;

import android.alibaba.track.base.BusinessTrackInterface;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.async.contracts.Job;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alibaba.android.sourcingbase.SourcingBase;

import java.util.HashMap;
import java.util.Stack;

/**
 * Tracks activity lifecycle callbacks and maintains a hierarchy of activity IDs.
 * Used for tracking user navigation and storing contextual information like industry information.
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * These two keys are written to the instance-state bundle in onActivitySaveInstanceState and
     * read back in onActivityCreated.
     */
    public static final String KEY_ACTIVITY_ID_MODIFIED_VALUE = "_activity_id_modified_value";
    public static final String KEY_APPEND_ACTIVITY_ID_MODIFIED_VALUE = "_append_activity_id_modified_value";
    public static final String KEY_ACTIVITY_ID = "activity_id";
    public static final String KEY_INDUSTRY_JSON = "industry_json";

    public static final String KEY_SP_INDUSTRY_JSON = "sp_industry_json";

    /**
     * Key for storing a hash of the activity to uniquely identify instances.
     * The hash is based on the simple class name and hashCode of the activity.
     */
    public static final String KEY_ACTIVITY_HASH = "_activity_hash";

    /**
     * Key for storing the identity of the intent that was processed by activity lifecycle callbacks.
     */
    public static final String KEY_ACTIVITY_INTENT_IDENTITY = "_activity_intent_identity";


    /**
     * The one shared tracker; the field is public and not final.
     */
    public static ActivityTracker INSTANCE = new ActivityTracker();
    /**
     * Both fields hold the halves of the last published id, set by refreshActivityId and
     * appendActivityId, and a newly created activity with no id of its own inherits them.
     */
    public String currentActivityId = null;
    public String subActivityId = null;
    public String industryJson = null;
    /**
     * Set to true before a load starts and also by saveIndustryJson and clearIndustryJson, so any
     * later loadIndustryJson call does nothing.
     */
    public boolean industryJsonLoaded = false;
    /**
     * Joins the stack id and the append id in refreshActivityId; it can be replaced only with a
     * non-empty value.
     */
    public String separator = "$";
    /**
     * Holds keys from getActivityHash, with the most recently created or resumed tracked activity
     * on top; both maps are keyed by the same strings.
     */
    public Stack<String> activityStack = new Stack<>();
    /**
     * onActivityDestroyed removes entries here together with the stack entry.
     */
    public HashMap<String, String> activityIdMap = new HashMap<>();
    /**
     * Append id per activity key; values may be null when neither saved state nor the current
     * subActivityId supplied one.
     */
    public HashMap<String, String> appendActivityIdMap = new HashMap<>();

    public static ActivityTracker getInstance() {
        return INSTANCE;
    }


    public void loadIndustryJson() {
        if (!industryJsonLoaded) {
            // The flag is raised before the job is submitted, so a second call made while the job
            // is still queued does not submit another load.
            industryJsonLoaded = true;
            TaskFactory.forJob(new Job<Void>() {
                @Override
                public Void doJob() throws Exception {
                    try {
                        // Any failure is swallowed, which leaves industryJson and the published
                        // property unchanged.
                        loadIndustryJsonFromPrefs();
                    } catch (Throwable e) {
                        // Ignore exceptions when loading industry JSON
                    }
                    return null;
                }

                private void loadIndustryJsonFromPrefs() {
                    industryJson = PreferenceHelper.getStringFromFile(SourcingBase.getInstance().getApplicationContext(), ActivityTracker.KEY_SP_INDUSTRY_JSON, ActivityTracker.KEY_INDUSTRY_JSON);
                    BusinessTrackInterface.getInstance().setProperty(KEY_INDUSTRY_JSON, industryJson);
                }
            }).submit(ExecutorRegistry.getDefaultQueue());
        }
    }

    /**
     * Clears both cached halves and removes the published property; removal errors are ignored.
     */
    public void resetActivityIds() {
        currentActivityId = null;
        subActivityId = null;
        try {
            BusinessTrackInterface.getInstance().removeProperty(KEY_ACTIVITY_ID);
        } catch (Exception ignore) {
        }
    }

    /**
     * The maps are cleared together with the stack so that no key is left in one without the
     * other.
     */
    public void clearAllStacks() {
        activityStack.clear();
        activityIdMap.clear();
        appendActivityIdMap.clear();
        resetActivityIds();
    }


    public void clearIndustryJson() {
        try {
            industryJsonLoaded = true;
            industryJson = null;
            BusinessTrackInterface.getInstance().removeProperty(KEY_INDUSTRY_JSON);
            // The stored preference is overwritten with an empty string rather than deleted.
            PreferenceHelper.putStringInFile(SourcingBase.getInstance().getApplicationContext(),KEY_SP_INDUSTRY_JSON,KEY_INDUSTRY_JSON,"");
        } catch (Exception ignore) {
        }
    }

    public String getIntentAppendId(Intent intent) {
        return null;
    }

    public String getIntentActivityId(Intent intent) {
        return null;
    }

    /**
     * A new key is the simple class name plus hashCode, e.g. "MainActivity" and 12345 give
     * "MainActivity12345". An existing extra is reused and the key is written back into the
     * intent, so repeated calls return the same key and a recreated instance whose extra was
     * restored from saved state maps to its old entries.
     */
    public String getActivityHash(Activity activity) {
        Intent intent = activity.getIntent();
        if (intent == null) {
            intent = new Intent();
            activity.setIntent(intent);
        }
        String hash = null;
        if (intent.hasExtra(KEY_ACTIVITY_HASH)) {
            hash = intent.getStringExtra(KEY_ACTIVITY_HASH);
        }
        if (TextUtils.isEmpty(hash)) {
            hash = activity.getClass().getSimpleName() + activity.hashCode();
        }
        intent.putExtra(KEY_ACTIVITY_HASH, hash);
        return hash;
    }

    public String getCurrentActivityId() {
        return currentActivityId;
    }

    public String getSubActivityId() {
        return subActivityId;
    }

    /**
     * Scans from top to bottom, skips a key equal to the one just checked, and returns the first
     * non-empty mapped id. For example, stack [A, B] with A→"home" and B→"" yields "home"; it
     * returns "" when no key has an id.
     */
    public String buildActivityIdFromStack() {
        StringBuilder result = new StringBuilder();
        String prefix = null;
        for (int i = activityStack.size() - 1; i >= 0; i--) {
            String id = activityStack.elementAt(i);
            if (!TextUtils.equals(prefix, id)) {
                if (activityIdMap.containsKey(id) && !TextUtils.isEmpty(activityIdMap.get(id))) {

                    result.append(activityIdMap.get(id));
                    break;
                }
                prefix = id;
            }
        }
        return result.toString();
    }

    /**
     * Example: stack [A, B], where A has id "home" and append "tab", and B has id "cart" and
     * append "tab". At i=0 the ids differ and the appends match, so null is returned. If A's id
     * were "cart" with append "x", the loop would stop at A and return "tab".
     */
    public String getLastAppendId() {
        if (activityStack.isEmpty()) {
            return null;
        }
        String id = activityIdMap.get(activityStack.lastElement());
        String appendId = appendActivityIdMap.get(activityStack.lastElement());
        // With exactly one map entry, the top activity's append id is returned without the walk.
        if (activityIdMap.size() != 1) {
            // Walk down the stack; the append id is dropped if an activity with another id already carries it
            for (int i = activityStack.size() - 2; i >= 0
                    && (!TextUtils.equals(id, activityIdMap.get(activityStack.get(i)))
                    || TextUtils.equals(appendId, appendActivityIdMap.get(activityStack.get(i)))); i--) {
                if (!TextUtils.equals(id, activityIdMap.get(activityStack.get(i)))
                        && TextUtils.equals(appendId, appendActivityIdMap.get(activityStack.get(i)))) {
                    return null;
                }
            }
        }
        return appendId;
    }

    public void registerCallbacks(Application application) {
        // Unregistering first keeps repeated calls from delivering each callback twice, which
        // would push the same key twice on create.
        application.unregisterActivityLifecycleCallbacks(this);
        application.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (isIgnoredActivity(activity)) {
            return;
        }

        Intent intent = activity.getIntent();
        if (intent == null) {
            intent = new Intent();
            activity.setIntent(intent);
        }

        // Records the hashCode of the current intent object; updateStackIfIdentityChanged compares
        // a later intent against this value.
        intent.putExtra(KEY_ACTIVITY_INTENT_IDENTITY, String.valueOf(intent.hashCode()));

        // Restore activity hash from saved state if available
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_ACTIVITY_HASH)) {
            String tempKey = savedInstanceState.getString(KEY_ACTIVITY_HASH);
            if (!TextUtils.isEmpty(tempKey)) {
                intent.putExtra(KEY_ACTIVITY_HASH, tempKey);
            }
        }

        // A saved value wins whenever the key is present in the bundle; an empty result falls back
        // to the inherited current id.
        String id = (savedInstanceState != null && savedInstanceState.containsKey(KEY_ACTIVITY_ID_MODIFIED_VALUE)) ?
                savedInstanceState.getString(KEY_ACTIVITY_ID_MODIFIED_VALUE) : getIntentActivityId(intent);

        if (TextUtils.isEmpty(id)) {
            id = getCurrentActivityId();
        }

        String appendId = (savedInstanceState != null && savedInstanceState.containsKey(KEY_APPEND_ACTIVITY_ID_MODIFIED_VALUE)) ?
                savedInstanceState.getString(KEY_APPEND_ACTIVITY_ID_MODIFIED_VALUE) : getIntentAppendId(intent);

        if (TextUtils.isEmpty(appendId)) {
            appendId = getSubActivityId();
        }

        String key = getActivityHash(activity);
        // The new activity's key goes on top, and refreshActivityId then republishes the id from
        // the updated stack.
        activityStack.push(key);
        activityIdMap.put(key, id);
        appendActivityIdMap.put(key, appendId);

        refreshActivityId();
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (isIgnoredActivity(activity)) {
            return;
        }

        String key = getActivityHash(activity);
        // Only the first occurrence is removed, along with its map entries.
        if (activityStack.contains(key)) {
            activityStack.remove(key);
            activityIdMap.remove(key);
            appendActivityIdMap.remove(key);
        }

        refreshActivityId();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // No action needed on pause
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (isIgnoredActivity(activity)) {
            return;
        }


        // Resuming an activity that is lower in the stack pops every key above it, along with
        // their map entries; e.g. resuming A in [A, B, C] leaves [A].
        String key = getActivityHash(activity);
        if (activityStack.contains(key)) {
            while (!activityStack.isEmpty() && !TextUtils.equals(activityStack.peek(), key)) {
                String t = activityStack.pop();
                activityIdMap.remove(t);
                appendActivityIdMap.remove(t);
            }
        }

        // This runs after the trim, so any update sees this activity's key on top.
        updateStackIfIdentityChanged(activity);


        refreshActivityId();
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        if (isIgnoredActivity(activity)) {
            return;
        }

        String hash = getActivityHash(activity);
        // The ids and the key are saved so onActivityCreated can rebuild the same entry when the
        // activity is recreated.
        outState.putString(KEY_ACTIVITY_ID_MODIFIED_VALUE, activityIdMap.get(hash));
        outState.putString(KEY_APPEND_ACTIVITY_ID_MODIFIED_VALUE, appendActivityIdMap.get(hash));
        outState.putString(KEY_ACTIVITY_HASH, hash);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (isIgnoredActivity(activity)) {
            return;
        }

        updateStackIfIdentityChanged(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // No action needed on stop
    }

    public final boolean isIgnoredActivity(Activity activity) {
        return activity.getClass().getName().contains("DisplayLeakActivity");
    }

    /**
     * Ids are recomputed from the intent or the inherited values, but they are stored only if the
     * key is already tracked; keys above it are discarded first. An untracked activity only
     * triggers a refresh.
     */
    public final void updateStackForActivity(Activity activity) {
        Intent mIntent = activity.getIntent();
        String id = getIntentActivityId(mIntent);

        if (TextUtils.isEmpty(id)) {
            id = getCurrentActivityId();
        }

        String appendId = getIntentAppendId(mIntent);
        if (TextUtils.isEmpty(appendId)) {
            appendId = getSubActivityId();
        }

        String key = getActivityHash(activity);
        if (activityStack.contains(key)) {
            while (!activityStack.isEmpty() && !TextUtils.equals(activityStack.peek(), key)) {
                String t = activityStack.pop();
                activityIdMap.remove(t);
                appendActivityIdMap.remove(t);
            }
            activityIdMap.put(key, id);
            appendActivityIdMap.put(key, appendId);
        }
        refreshActivityId();
    }

    /**
     * The property is set directly without touching the stack; activities created afterwards
     * inherit rootId, and the next refresh republishes from the stack.
     */
    public void setCurrentActivityId(String rootId) {
        BusinessTrackInterface.getInstance().setProperty(KEY_ACTIVITY_ID, rootId);
        currentActivityId = rootId;
        subActivityId = null;
    }

    /**
     * Joins the currently published id with "^", e.g. "home" and "search" give "home^search". When
     * nothing is published, appendId alone is used.
     */
    public void appendActivityId(String appendId) {
        String id = BusinessTrackInterface.getInstance().getProperty(KEY_ACTIVITY_ID);
        String combinedId = id;
        if (TextUtils.isEmpty(id)) {
            combinedId = appendId;
        } else if (!TextUtils.isEmpty(appendId)) {
            combinedId = id + "^" + appendId;
        }
        BusinessTrackInterface.getInstance().setProperty(KEY_ACTIVITY_ID, combinedId);
        // currentActivityId keeps the id as it was before joining, not the combined string.
        currentActivityId = id;
        subActivityId = appendId;
    }

    public void setSeparator(@NonNull String separator) {
        if (!TextUtils.isEmpty(separator)) {
            this.separator = separator;
        }
    }

    public void saveIndustryJson(String industryJson) {
        try {
            industryJsonLoaded = true;
            this.industryJson = industryJson;
            BusinessTrackInterface.getInstance().setProperty(KEY_INDUSTRY_JSON, industryJson);
            PreferenceHelper.putStringInFile(SourcingBase.getInstance().getApplicationContext(),KEY_SP_INDUSTRY_JSON,KEY_INDUSTRY_JSON,this.industryJson);
        } catch (Exception ignore) {
        }
    }

    /**
     * Example: a stack id "home", append "tab" and separator "$" publish "home$tab"; with no stack
     * id only "tab" is published; if both are empty the property is removed.
     */
    public void refreshActivityId() {
        String id = buildActivityIdFromStack();
        String appendId = getLastAppendId();
        String finalId;
        if (!TextUtils.isEmpty(id)) {
            finalId = id;
            if (!TextUtils.isEmpty(appendId)) {
                finalId = finalId + separator + appendId;
            }
        } else {
            finalId = appendId;
        }
        if (!TextUtils.isEmpty(finalId)) {
            BusinessTrackInterface.getInstance().setProperty(KEY_ACTIVITY_ID, finalId);
            // currentActivityId holds only the stack-derived half, which may be empty when only an
            // append id was published.
            currentActivityId = id;
            subActivityId = appendId;
        } else {
            resetActivityIds();
        }
    }

    public final void updateStackIfIdentityChanged(Activity activity) {
        Intent intent = activity.getIntent();
        if (intent != null) {
            String identity = null;
            if (intent.hasExtra(KEY_ACTIVITY_INTENT_IDENTITY)) {
                identity = intent.getStringExtra(KEY_ACTIVITY_INTENT_IDENTITY);
            }
            // If identity is missing or different, update the stack
            if (TextUtils.isEmpty(identity) || !TextUtils.equals(identity, String.valueOf(intent.hashCode()))) {
                updateStackForActivity(activity);
            }
        }
    }
}
