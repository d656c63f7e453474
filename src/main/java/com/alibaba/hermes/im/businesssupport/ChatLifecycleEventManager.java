/*
 * Fans out chat page lifecycle and message events to a process-wide set of observers, seeded in
 * the static block with five business handlers. Each dispatch method loops over every observer in
 * the set. In release builds an exception is swallowed so the remaining observers still run; in
 * debug builds it is rethrown, which ends that dispatch. The message-related events also time each
 * observer call and report any call over 48 ms. Because the set is a HashSet, observers run in no
 * fixed order, and registering an equal observer twice keeps one copy.
 */
package com.alibaba.hermes.im.businesssupport;

import android.alibaba.track.base.model.TrackMap;
import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.hermes.im.adapter.ChatAdapter;
import com.alibaba.hermes.im.presenter.PresenterChat;
import com.alibaba.im.common.message.ImMsgInfo;
import com.alibaba.openatm.model.ImMessage;
import com.alibaba.openatm.util.ImLog;
import com.alibaba.openatm.util.ImUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 将聊天页面生命周期及消息事件分发给所有已注册的 ChatLifecycleObserver，
 * 并对耗时过长的观察者做监控上报。
 */
public class ChatLifecycleEventManager {

    private static final String TAG = "ChatLifecycleEventManager";
    /**
     * Static and unlocked. Its iterator is fail-fast, so adding or removing an observer while a
     * dispatch loop is running makes that loop throw outside its try block.
     */
    private static final Set<ChatLifecycleObserver> sObservers;

    static {
        // Built once at class load, so these default observers are shared by every chat page. Any
        // state an observer keeps per page must be keyed by page, as DynamicCardBusiness does by
        // fragment.
        sObservers = new HashSet<>();
        sObservers.add(new OrderChatSupportBusiness());
        sObservers.add(new AutoSendMsgBusiness());
        sObservers.add(new VideoVoiceGuideBusiness());
        sObservers.add(new DynamicCardBusiness());
        sObservers.add(new NotificationSettingGuideBusiness());
    }

    /**
     * 加入观察者
     */
    public static void addObserver(ChatLifecycleObserver observer) {
        if (null != observer) {
            // A null observer is ignored. Membership uses equals and hashCode, so adding an equal
            // observer again has no effect.
            sObservers.add(observer);
        }
    }

    public static void removeObserver(ChatLifecycleObserver observer) {
        if (null != observer) {
            sObservers.remove(observer);
        }
    }

    @NonNull
    public static Set<ChatLifecycleObserver> getAllObservers() {
        // A read-only view backed by the live set, so later addObserver and removeObserver calls
        // show through it.
        return Collections.unmodifiableSet(sObservers);
    }

    /**
     * 处理返回键返回事件
     *
     * @return 如果处理了返回事件
     */
    public static boolean onBackKeyDown() {
        boolean processed = false;
        // There is no short-circuit: every observer is asked even after one has handled the key,
        // and the result is true if any returned true. For example, if A returns true and B
        // returns false, B is still called and the result is true.
        for (ChatLifecycleObserver observer : sObservers) {
            try {
                if (observer.onBackKeyDown()) {
                    processed = true;
                }
            } catch (Exception e) {
                // In debug builds the exception leaves the loop, so observers after the failing
                // one miss the event. In release builds it is dropped without a log and the loop
                // continues.
                if (ImLog.debug()) {
                    throw e;
                }
            }
        }

        return processed;
    }

    public static void onChatPageCreate(PresenterChat presenterChat, ChatAdapter chatAdapter) {
        for (ChatLifecycleObserver observer : sObservers) {
            try {
                observer.onChatPageCreate(presenterChat, chatAdapter);
            } catch (Exception e) {
                if (ImLog.debug()) {
                    throw e;
                }
            }
        }
    }

    public static void onChatPageDestroy(PresenterChat presenterChat) {
        for (ChatLifecycleObserver observer : sObservers) {
            try {
                observer.onChatPageDestroy(presenterChat);
            } catch (Exception e) {
                if (ImLog.debug()) {
                    throw e;
                }
            }
        }
    }

    public static void onChatPagePause(PresenterChat presenterChat) {
        for (ChatLifecycleObserver observer : sObservers) {
            try {
                observer.onChatPagePause(presenterChat);
            } catch (Exception e) {
                if (ImLog.debug()) {
                    throw e;
                }
            }
        }
    }

    public static void onChatPageResume(PresenterChat presenterChat) {
        for (ChatLifecycleObserver observer : sObservers) {
            try {
                observer.onChatPageResume(presenterChat);
            } catch (Exception e) {
                if (ImLog.debug()) {
                    throw e;
                }
            }
        }

    }

    public static void onChatPageStop(PresenterChat presenterChat) {
        for (ChatLifecycleObserver observer : sObservers) {
            try {
                observer.onChatPageStop(presenterChat);
            } catch (Exception e) {
                if (ImLog.debug()) {
                    throw e;
                }
            }
        }
    }

    /**
     * 首次加载完成回调
     */
    public static void onMessagesFirstLoad(Uri intentData, Context context, PresenterChat presenterChat) {
        for (ChatLifecycleObserver observer : sObservers) {
            try {
                // Times only this observer's call, using elapsedRealtime, which wall-clock changes
                // do not affect. For example, a start of 1000 and an end of 1060 give a cost of
                // 60, which is over 48, so a monitor event naming the observer's class is sent.
                long costStart = SystemClock.elapsedRealtime();
                observer.onMessagesFirstLoad(intentData, context, presenterChat);
                long cost = SystemClock.elapsedRealtime() - costStart;
                if (cost > 48) {
                    // Only the class's simple name is reported, and an anonymous observer class
                    // gives an empty name.
                    ImUtils.monitorUT("ChatLifecycleObserverMonitor", new TrackMap("observerEvent", "onMessagesFirstLoad").addMap("observerCost", cost).addMap("observerName", observer.getClass().getSimpleName()));
                    if (ImLog.debug()) {
                        ImLog.eMsg(TAG, "cost too long, observer=" + observer.getClass().getSimpleName() + ",cost=" + cost);
                    }
                }
            } catch (Exception e) {
                if (ImLog.debug()) {
                    throw e;
                }
            }
        }
    }

    /**
     * 消息拉取回调
     */
    public static void onMessagesLoad(Context fragmentContext, PresenterChat presenterChat,
                                      ImMessage tipsMsg, List<ImMessage> origin, List<ImMessage> last,
                                      boolean fetched) {
        for (ChatLifecycleObserver observer : sObservers) {
            try {
                long costStart = SystemClock.elapsedRealtime();
                // The same list objects go to every observer in turn, so a change one observer
                // makes to origin or last is seen by the observers after it.
                observer.onMessagesLoad(fragmentContext, presenterChat, tipsMsg, origin, last, fetched);
                long cost = SystemClock.elapsedRealtime() - costStart;
                if (cost > 48) {
                    ImUtils.monitorUT("ChatLifecycleObserverMonitor", new TrackMap("observerEvent", "onMessagesLoad").addMap("observerCost", cost).addMap("observerName", observer.getClass().getSimpleName()));
                    if (ImLog.debug()) {
                        ImLog.eMsg(TAG, "cost too long, observer=" + observer.getClass().getSimpleName() + ",cost=" + cost);
                    }
                }
            } catch (Exception e) {
                if (ImLog.debug()) {
                    throw e;
                }
            }
        }
    }

    public static void onMsgReceive(ImMessage receive) {
        for (ChatLifecycleObserver observer : sObservers) {
            try {
                long costStart = SystemClock.elapsedRealtime();
                observer.onMsgReceive(receive);
                long cost = SystemClock.elapsedRealtime() - costStart;
                if (cost > 48) {
                    ImUtils.monitorUT("ChatLifecycleObserverMonitor", new TrackMap("observerEvent", "onMsgReceive").addMap("observerCost", cost).addMap("observerName", observer.getClass().getSimpleName()));
                    if (ImLog.debug()) {
                        ImLog.eMsg(TAG, "cost too long, observerName=" + observer.getClass().getSimpleName() + ",cost=" + cost);
                    }
                }
            } catch (Exception e) {
                if (ImLog.debug()) {
                    throw e;
                }
            }
        }
    }

    public static void onMsgSent(ImMessage message, boolean sent) {
        for (ChatLifecycleObserver observer : sObservers) {
            try {
                long costStart = SystemClock.elapsedRealtime();
                observer.onMsgSent(message, sent);
                long cost = SystemClock.elapsedRealtime() - costStart;
                if (cost > 48) {
                    ImUtils.monitorUT("ChatLifecycleObserverMonitor", new TrackMap("observerEvent", "onMsgSent").addMap("observerCost", cost).addMap("observerName", observer.getClass().getSimpleName()));
                    if (ImLog.debug()) {
                        ImLog.eMsg(TAG, "cost too long, observerName=" + observer.getClass().getSimpleName() + ",cost=" + cost);
                    }
                }
            } catch (Exception e) {
                if (ImLog.debug()) {
                    throw e;
                }
            }
        }
    }

    /**
     * imMsgInfo may be null and is passed to every observer as it is.
     */
    public static void onTextMsgSendBegin(PresenterChat presenterChat, String inputText, @Nullable ImMsgInfo imMsgInfo) {
        for (ChatLifecycleObserver observer : sObservers) {
            try {
                long costStart = SystemClock.elapsedRealtime();
                observer.onTextMsgSendBegin(presenterChat, inputText, imMsgInfo);
                long cost = SystemClock.elapsedRealtime() - costStart;
                if (cost > 48) {
                    ImUtils.monitorUT("ChatLifecycleObserverMonitor", new TrackMap("observerEvent", "onTextMsgSendBegin").addMap("observerCost", cost).addMap("observerName", observer.getClass().getSimpleName()));
                    if (ImLog.debug()) {
                        ImLog.eMsg(TAG, "cost too long, observerName=" + observer.getClass().getSimpleName() + ",cost=" + cost);
                    }
                }
            } catch (Exception e) {
                if (ImLog.debug()) {
                    throw e;
                }
            }
        }
    }
}
