/*
 * Wraps each conversation operation of the parent service in a try/catch on Throwable, so a
 * failure inside the parent never reaches the caller as an exception. Callback-style methods turn
 * the caught Throwable into an onError call carrying the Throwable and its message. Methods that
 * return a value fall back to null or 0, and the void methods without a callback drop the error.
 * Each override only delegates to super, so the real work and any threading stay in the parent.
 * The one exception is the three-argument getConversationById, which posts its error to the main
 * thread.
 */
package com.alibaba.im.common.conversation;

import android.alibaba.track.base.model.TrackFrom;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.android.intl.imbase.chat.pojo.BaseChatParam;
import com.alibaba.dingpaas.aim.AIMConversation;
import com.alibaba.im.common.ImEngine;
import com.alibaba.im.common.conversation.model.RecentContactConv;
import com.alibaba.openatm.callback.ImCallback;
import com.alibaba.openatm.model.ImConversation;
import com.alibaba.openatm.openim.model.AllConvUnread;
import com.alibaba.openatm.openim.model.InputContent;

import java.util.List;

/**
 * 捕获父类方法抛出的异常，并通过回调返回错误
 */
public class ImConversationServiceDTTryCatch extends ImConversationServiceDT {

    /**
     * Passes the engine straight to the parent; this class adds no state of its own, so every
     * difference in behavior lies in the overrides below.
     */
    public ImConversationServiceDTTryCatch(final ImEngine imEngine) {
        super(imEngine);
    }

    /**
     * @param chatParam       参数
     * @param imCallback      回调
     */
    @Override
    public void createConversation(BaseChatParam chatParam, final ImCallback<ImConversation> imCallback,
                                   @Nullable TrackFrom from) {
        // Catching Throwable rather than Exception also covers Errors thrown synchronously by the
        // parent; anything the parent reports later through imCallback is not seen by this catch.
        try {
            super.createConversation(chatParam, imCallback, from);
        } catch (Throwable throwable) {
            // A null callback leaves no way to tell the caller, so the error is dropped; every
            // callback-style override below uses the same null check.
            if (imCallback != null) {
                // onError runs on whichever thread called createConversation, because no thread
                // switch happens here.
                imCallback.onError(throwable, throwable.getMessage());
            }
        }
    }

    /**
     * 创建会话草稿
     *
     * @param conversationId
     * @param inputContent
     * @param imCallback
     */
    @Override
    public void createConversationDraft(String conversationId, InputContent inputContent, ImCallback<Boolean> imCallback) {
        try {
            // If the parent throws while creating the draft, the callback gets onError instead of
            // a Boolean result.
            super.createConversationDraft(conversationId, inputContent, imCallback);
        } catch (Throwable throwable) {
            if (imCallback != null) {
                imCallback.onError(throwable, throwable.getMessage());
            }
        }
    }

    /**
     * 删除会话
     *
     * @param conversationId
     * @param imCallback
     */
    @Override
    public void deleteConversation(String conversationId, ImCallback<Boolean> imCallback,
                                   @Nullable TrackFrom from) {
        try {
            // The TrackFrom value is forwarded unchanged; only the exception handling differs from
            // the parent.
            super.deleteConversation(conversationId, imCallback, from);
        } catch (Throwable throwable) {
            if (imCallback != null) {
                imCallback.onError(throwable, throwable.getMessage());
            }
        }
    }

    /**
     * 删除会话草稿
     *
     * @param conversationId
     * @param imCallback
     */
    @Override
    public void deleteConversationDraft(String conversationId, ImCallback<Boolean> imCallback) {
        try {
            // When the parent throws, no Boolean result arrives for the draft deletion, only
            // onError.
            super.deleteConversationDraft(conversationId, imCallback);
        } catch (Throwable throwable) {
            if (imCallback != null) {
                imCallback.onError(throwable, throwable.getMessage());
            }
        }
    }

    /**
     * 通过id查询会话
     *
     * @param conversationId id
     * @return 会话
     */
    @Nullable
    @Override
    public ImConversation findConversationById(String conversationId) {
        try {
            // A lookup that throws and a lookup that finds nothing look the same to the caller,
            // since both yield null.
            return super.findConversationById(conversationId);
        } catch (Throwable throwable) {

        }
        // Reached only when super threw; the Throwable is discarded without being logged.
        return null;
    }

    /**
     * 查询当前聊天会话
     *
     * @param targetAliId
     * @return
     */
    @Override
    public ImConversation findConversationByTargetAliId(final String targetAliId) {
        try {
            // Uses the same null fallback as findConversationById, but this override has no
            // @Nullable annotation, so callers still need to check for null.
            return super.findConversationByTargetAliId(targetAliId);
        } catch (Throwable exception) {

        }
        return null;
    }



    /**
     * Unlike the other callback overrides, this one delivers the error later on the main thread,
     * so onError runs after this method has already returned.
     */
    @Override
    public void getConversationById(String conversationId, @NonNull final ImCallback<ImConversation> imCallback,
                                    @Nullable TrackFrom from) {
        try {
            super.getConversationById(conversationId, imCallback, from);
        } catch (final Throwable throwable) {
            if (imCallback != null) {
                // 在主线程回调错误
                Handler mainHandler = new Handler(Looper.getMainLooper());
                // A new Handler bound to the main Looper is created for each failure; posting puts
                // onError into the main thread's message queue.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Uses the captured catch parameter, which is declared final so the
                        // anonymous Runnable can read it.
                        imCallback.onError(throwable, throwable.getMessage());
                    }
                });
            }

        }
    }

    /**
     * 获取草稿
     *
     * @param conversationId
     * @param imCallback
     */
    @Override
    public void getConversationDraft(String conversationId, ImCallback<com.alibaba.openatm.openim.model.InputContent> imCallback) {
        try {
            // If the parent throws, the draft callback receives only onError and never an
            // InputContent.
            super.getConversationDraft(conversationId, imCallback);
        } catch (Throwable throwable) {
            if (imCallback != null) {
                imCallback.onError(throwable, throwable.getMessage());
            }
        }
    }

    /**
     * Each unread-count overload is wrapped on its own, so a throw from this parent overload still
     * reaches imCallback.
     */
    @Override
    public void getConversationsUnreadCount(final ImCallback<AllConvUnread> imCallback,
                                            @Nullable TrackFrom from) {
        try {
            super.getConversationsUnreadCount(imCallback, from);
        } catch (Throwable throwable) {
            if (imCallback != null) {
                imCallback.onError(throwable, throwable.getMessage());
            }
        }
    }

    @Override
    public void getConversationsUnreadCount(final boolean includeUnreadMute, final boolean withOwner,
                                            final ImCallback<AllConvUnread> imCallback,
                                            @Nullable TrackFrom from) {
        try {
            // The two flags are forwarded unchanged; a throw is reported synchronously on the
            // calling thread.
            super.getConversationsUnreadCount(includeUnreadMute, withOwner, imCallback, from);
        } catch (Throwable throwable) {
            if (imCallback != null) {
                imCallback.onError(throwable, throwable.getMessage());
            }
        }
    }

    /**
     * 查询指定会话未读消息数
     *
     * @param conversationId 会话 id
     */
    @Override
    public int getUnreadNum(String conversationId) {
        try {
            // 0 also serves as the failure value, so a caller cannot tell a throw apart from a
            // conversation with no unread messages.
            return super.getUnreadNum(conversationId);
        } catch (Throwable e) {
        }
        return 0;
    }

    /**
     * In this overload the callback parameter is named callback, and it gets the same null check
     * and onError reporting.
     */
    @Override
    public void getUnreadNum(String conversationId, boolean withCoinsMessage,
                             ImCallback<Integer> callback, @Nullable TrackFrom from) {
        try {
            super.getUnreadNum(conversationId, withCoinsMessage, callback, from);
        } catch (Throwable throwable) {
            if (callback != null) {
                callback.onError(throwable, throwable.getMessage());
            }
        }
    }

    /**
     * This overload reports errors synchronously on the calling thread, unlike the three-argument
     * getConversationById above, which posts to the main thread.
     */
    @Override
    public void getConversationById(String conversationId, final boolean index,
                                    final ImCallback<ImConversation> imCallback, @Nullable TrackFrom from) {
        try {
            super.getConversationById(conversationId, index, imCallback, from);
        } catch (Throwable throwable) {
            if (imCallback != null) {
                imCallback.onError(throwable, throwable.getMessage());
            }
        }
    }

    /**
     * 获取对应的会话是否是免打扰会话
     *
     * @param conversationId 会话Id
     * @param imCallback     是否是消息免打扰，回调true/false
     */
    @Override
    public void isMute(String conversationId, ImCallback<Boolean> imCallback) {
        try {
            // On a throw, the callback gets onError instead of the true/false mute state.
            super.isMute(conversationId, imCallback);
        } catch (Throwable throwable) {
            if (imCallback != null) {
                imCallback.onError(throwable, throwable.getMessage());
            }
        }
    }

    /**
     * 获取会话列表
     *
     * @param startIndex 起始页
     */
    @Override
    public void listConversationAliIds(int startIndex, final ImCallback<List<RecentContactConv>> imCallback, TrackFrom from) {
        try {

            // Any throw while listing ends this page request and is reported through imCallback.
            super.listConversationAliIds(startIndex, imCallback, from);
        } catch (Throwable throwable) {
            if (imCallback != null) {
                imCallback.onError(throwable, throwable.getMessage());
            }
        }
    }

    /**
     * 获取会话列表
     *
     * @param startIndex 起始页
     */
    @Override
    public void listConversations(int startIndex, int pageSize, final ImCallback<List<ImConversation>> imCallback,
                                  @Nullable TrackFrom from) {
        try {
            // startIndex and pageSize are forwarded unchanged, so whatever the parent throws for a
            // bad value comes back as onError.
            super.listConversations(startIndex, pageSize, imCallback, from);
        } catch (Throwable throwable) {
            if (imCallback != null) {
                imCallback.onError(throwable, throwable.getMessage());
            }
        }
    }

    /**
     * 全部标记为已读
     */
    @Override
    public void markAllReaded(final ImCallback<?> imCallback) {
        try {
            // The wildcard callback type fits here because this wrapper only ever calls onError
            // and never inspects a result.
            super.markAllReaded(imCallback);
        } catch (Throwable throwable) {
            if (imCallback != null) {
                imCallback.onError(throwable, throwable.getMessage());
            }
        }
    }

    @Override
    public void markConversationRead(String conversationId) {
        try {
            // With no callback and no return value, a failed mark-as-read is lost and the caller
            // has no way to learn of it.
            super.markConversationRead(conversationId);
        } catch (Throwable throwable) {
        }
    }

    /**
     * 设置消息免打扰
     *
     * @param conversationId 会话Id
     * @param imCallback     是否是消息免打扰，回调true/false
     */
    @Override
    public void mute(String conversationId, ImCallback<Boolean> imCallback) {
        try {
            // A throw while muting is sent to imCallback as onError, never as a false result.
            super.mute(conversationId, imCallback);
        } catch (Throwable throwable) {
            if (imCallback != null) {
                imCallback.onError(throwable, throwable.getMessage());
            }
        }
    }

    /**
     * 消息免打扰接口
     *
     * @param conversationId 会话Id
     * @param isMute         是否是消息免打扰
     * @param imCallback     是否是消息免打扰，回调true/false
     */
    @Override
    public void mute(String conversationId, boolean isMute, ImCallback<Boolean> imCallback) {
        try {

            // isMute chooses muting or unmuting and is forwarded as is, so a failure in either
            // direction reaches imCallback.
            super.mute(conversationId, isMute, imCallback);
        } catch (Throwable throwable) {
            if (imCallback != null) {
                imCallback.onError(throwable, throwable.getMessage());
            }
        }
    }

    /**
     * 会话置顶
     *
     * @param conversationId
     * @param imCallback
     */
    @Override
    public void pinConversation(String conversationId, ImCallback<Boolean> imCallback) {
        try {
            // A throw while pinning is reported as onError; no Boolean false is sent in its place.
            super.pinConversation(conversationId, imCallback);
        } catch (Throwable throwable) {
            if (imCallback != null) {
                imCallback.onError(throwable, throwable.getMessage());
            }
        }
    }

    /**
     * 删除本地会话
     *
     * @param conversationId
     * @param imCallback
     */
    @Override
    public void removeLocalConversation(String conversationId, @Nullable final ImCallback<Boolean> imCallback) {

        try {
            // imCallback is @Nullable here, and the null check means a caller that passes no
            // callback still has the exception swallowed.
            super.removeLocalConversation(conversationId, imCallback);
        } catch (Throwable throwable) {
            if (imCallback != null) {
                imCallback.onError(throwable, throwable.getMessage());
            }
        }
    }

    /**
     * 保存会话列表
     */
    @Override
    public void saveConversationList(@Nullable List<AIMConversation> convs) {
        try {
            // Failures while saving are swallowed; convs may be null and is passed to the parent
            // unchanged.
            super.saveConversationList(convs);
        } catch (Throwable throwable) {

        }
    }

    /**
     * 设置消息非免打扰
     *
     * @param conversationId 会话Id
     * @param imCallback     取消免打扰是否成功，回调true/false
     */
    @Override
    public void unmute(String conversationId, ImCallback<Boolean> imCallback) {

        try {

            // If unmuting throws, imCallback receives onError instead of the true/false success
            // value.
            super.unmute(conversationId, imCallback);
        } catch (Throwable throwable) {
            if (imCallback != null) {
                imCallback.onError(throwable, throwable.getMessage());
            }
        }
    }

    /**
     * 会话取消置顶
     *
     * @param conversationId
     * @param imCallback
     */
    @Override
    public void unpinConversation(String conversationId, ImCallback<Boolean> imCallback) {
        try {
            // This mirrors pinConversation: a throw while unpinning reaches imCallback as onError.
            super.unpinConversation(conversationId, imCallback);
        } catch (Throwable throwable) {
            if (imCallback != null) {
                imCallback.onError(throwable, throwable.getMessage());
            }
        }
    }
}
