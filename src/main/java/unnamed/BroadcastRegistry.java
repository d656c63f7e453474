/*
 * Keeps receivers grouped by action string and fans a JSON payload out to each receiver registered
 * for that action. ActionReceiver wraps a subclass's onReceived in a ReceiverHolder; register and
 * addReceiver file holders in a per-action set, so adding the same holder instance twice has no
 * effect. dispatch calls each holder with "onReceive" and the payload, then drops holders flagged
 * once. unregister removes one holder, unregisterAll the whole action. The map and sets are plain
 * HashMap and HashSet with no locking.
 */
package unnamed;

import com.alibaba.fastjson.JSONObject;
import com.taobao.android.abilitykit.AKIAbilityCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class BroadcastRegistry {
    public static final String CALLBACK_ON_RECEIVE = "onReceive";
    public static final String KEY_ACTION = "action";
    /**
     * Receivers sit in a HashSet, so the order in which one action's receivers are called is
     * unspecified.
     */
    public Map<String, HashSet<ReceiverHolder>> listenersByAction = new HashMap();

    public static abstract class ActionReceiver {
        public String action;
        public ReceiverHolder holder;

        public ActionReceiver(String str) {
            this.action = str;
            // Built with no context and once set to false, so this receiver stays registered until
            // unregister or unregisterAll.
            this.holder = new ReceiverHolder(new AKIAbilityCallback() {
                @Override
                public void callback(String key, AbilityResult abilityResult) {
                    JSONObject jSONObject;
                    // Other keys are ignored; data that is not a JSONObject reaches onReceived as
                    // null.
                    if ("onReceive".equals(key)) {
                        if (abilityResult.getData() instanceof JSONObject) {
                            jSONObject = (JSONObject) abilityResult.getData();
                        } else {
                            jSONObject = null;
                        }
                        ActionReceiver.this.onReceived(jSONObject);
                    }
                }
            }, null, false);
        }

        public abstract void onReceived(JSONObject jSONObject);
    }

    public static class ReceiverHolder {
        public AKIAbilityCallback callback;
        public AbilityContext context;
        // Removed from the registry after its first dispatch.
        public boolean once;

        public ReceiverHolder(AKIAbilityCallback aKIAbilityCallback, AbilityContext abilityContext, boolean z) {
            this.callback = aKIAbilityCallback;
            this.context = abilityContext;
            this.once = z;
        }
    }

    public void register(ActionReceiver actionReceiver) {
        if (actionReceiver.holder != null && actionReceiver.action != null) {
            addReceiver(actionReceiver.action, actionReceiver.holder);
        }
    }

    public void addReceiver(String str, ReceiverHolder receiverHolder) {
        if (str != null && receiverHolder != null) {
            HashSet<ReceiverHolder> hashSet = this.listenersByAction.get(str);
            if (hashSet == null) {
                hashSet = new HashSet<>();
                this.listenersByAction.put(str, hashSet);
            }
            hashSet.add(receiverHolder);
        }
    }

    public void dispatch(String str, JSONObject jSONObject) {
        if (str != null) {
            if (this.listenersByAction.containsKey(str)) {
                // Once-only holders are collected here and removed after the loop, since removing
                // them from the set while iterating would throw ConcurrentModificationException.
                ArrayList arrayList = new ArrayList();
                HashSet<ReceiverHolder> hashSet = this.listenersByAction.get(str);
                if (hashSet != null && !hashSet.isEmpty()) {
                    Iterator<ReceiverHolder> it = hashSet.iterator();
                    while (it.hasNext()) {
                        ReceiverHolder next = it.next();
                        if (next.once) {
                            arrayList.add(next);
                        }
                        // Callbacks run synchronously on the dispatching thread; they must not add
                        // or remove receivers for this same action during dispatch, as that
                        // changes the set under iteration.
                        next.callback.callback("onReceive", new JsonObjectHolder(jSONObject));
                    }
                }
                Iterator it2 = arrayList.iterator();
                while (it2.hasNext()) {
                    hashSet.remove((ReceiverHolder) it2.next());
                }
            }
        }
    }

    public void unregister(ActionReceiver actionReceiver) {
        if (actionReceiver != null && actionReceiver.action != null && actionReceiver.holder != null && this.listenersByAction.get(actionReceiver.action) != null) {
            this.listenersByAction.get(actionReceiver.action).remove(actionReceiver.holder);
        }
    }

    public void unregisterAll(String str) {
        if (str != null) {
            // Drops the whole set, so later dispatches of this action find no key and do nothing.
            this.listenersByAction.remove(str);
        }
    }
}
