package android.alibaba.hermesbase.service;

import android.alibaba.hermesbase.pojo.FastReplyModel;

import java.util.List;

/**
 * The signed-in user's quick replies in the chat input: load, add, edit and remove them; the
 * viewer is shown the list after each change.
 */
public interface FastReplyPresenter {

    /** Whether no more phrases may be added. */
    boolean isCapacityFull();

    void setFastReplyView(FastReplyViewer fastReplyViewer);

    void loadFastReplyList();

    void removeFastReply(FastReplyModel model);

    void editFastReply(FastReplyModel model);

    void saveFastReply(String content);

    interface FastReplyViewer {
        void showFastReplyMessages(List<FastReplyModel> fastReplyModels);
    }
}
