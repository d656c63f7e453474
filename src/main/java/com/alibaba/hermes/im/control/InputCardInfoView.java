package com.alibaba.hermes.im.control;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.hermes.im.presenter.PresenterTranslate;
import com.alibaba.im.common.base.IInputPluginBaseView;
import com.galnetra.android.app.R;

/**
 * The plus panel under the chat input bar. It is hidden until the plus button opens it; it follows
 * the receive-translation switch so its entries can show the current state. Its entries open the
 * album (the media sheet) and the file chooser, whose picks the input bar sends.
 */
public class InputCardInfoView extends IInputPluginBaseView implements PresenterTranslate.OnTranslateConfigChangeListener {

    private final InputView3 mInputView;
    private boolean mReceiveAutoTranslate;

    public InputCardInfoView(Context context, InputView3 inputView) {
        super(context);
        mInputView = inputView;
        setVisibility(View.GONE);
        LinearLayout entries = new LinearLayout(context);
        addEntry(entries, R.id.id_input_panel_album, R.string.im_media_select_album, v -> mInputView.openAlbum());
        addEntry(entries, R.id.id_input_panel_file, R.string.chat_documents_files, v -> mInputView.openFileChooser());
        addView(entries);
    }

    private static void addEntry(LinearLayout entries, int id, int text, View.OnClickListener listener) {
        TextView entry = new TextView(entries.getContext());
        entry.setId(id);
        entry.setText(text);
        entry.setPadding(32, 32, 32, 32);
        entry.setOnClickListener(listener);
        entries.addView(entry);
    }

    /** Called before the panel opens, so it shows the input bar's current state. */
    public void notifyDataChanged() {
        requestLayout();
    }

    @Override
    public void onReceiveAutoTranslateStateChanged(boolean enabled) {
        mReceiveAutoTranslate = enabled;
    }
}
