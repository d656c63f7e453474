/*
 * Shows one folder at a time as a list, folders ahead of files, starting from the Download folder.
 * Clicking a folder opens it, and clicking a file adds it to or removes it from the adapter's
 * selection list. The finish button passes a copy of that list to the hosting FileChooserActivity.
 * switchRootDirPath moves the root, and backToParentDir climbs one level but never above that
 * root. showDir fills the adapter only once it exists, so onCreateView builds the adapter before
 * it shows the root.
 */
package com.alibaba.hermes.im.ui.filechooser;

import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.im.common.model.media.FileChooserItem;
import com.galnetra.android.app.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The in-app file browser: folders first, then files, of one folder under the chosen root (the
 * Download folder or the whole storage). Files are ticked up to the cap; the finish button hands
 * them to FileChooserActivity.send.
 */
public class FileChooserFragment extends Fragment implements FileChooserAdapter.OnItemClickListener {

    /**
     * Argument keys written by newInstance and read back in onCreateView.
     */
    private static final String ARG_MAX = "maxSelect";
    private static final String ARG_FINISH = "finishButtonType";

    private FileChooserAdapter mAdapter;
    private TextView mFinishButton;
    /**
     * The top folder the user may climb back to; backToParentDir stops here.
     */
    private File mRootDir;
    /**
     * The folder on screen, set by every showDir call even before the adapter exists.
     */
    private File mCurrentDir;

    public static FileChooserFragment newInstance(int maxSelect, String finishButtonType) {
        FileChooserFragment fragment = new FileChooserFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MAX, maxSelect);
        args.putString(ARG_FINISH, finishButtonType);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hermes_file_chooser, container, false);
        // Without a max in the arguments, the adapter's default cap applies.
        mAdapter = new FileChooserAdapter(this, getArguments().getInt(ARG_MAX, FileChooserAdapter.DEF_SELECT_MAX));
        RecyclerView list = view.findViewById(R.id.file_chooser_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(mAdapter);
        mFinishButton = view.findViewById(R.id.file_chooser_finish);
        // Only the exact string "send" gives the send label; null or any other value gives the
        // done label.
        mFinishButton.setText("send".equals(getArguments().getString(ARG_FINISH))
                ? R.string.chat_file_chooser_send : R.string.chat_file_chooser_done);
        mFinishButton.setOnClickListener(v -> {
            // The activity gets a new list, not the adapter's live one, so later ticks don't
            // change what was handed over. An empty selection, or a host that isn't
            // FileChooserActivity, makes the click do nothing.
            if (!mAdapter.getSelectedItems().isEmpty() && getActivity() instanceof FileChooserActivity) {
                ((FileChooserActivity) getActivity()).send(new ArrayList<>(mAdapter.getSelectedItems()));
            }
        });
        // mAdapter is already set here, so showDir fills the list with the Download folder at
        // once.
        switchRootDirPath(true);
        return view;
    }

    /** true: the Download folder; false: the whole storage. */
    public void switchRootDirPath(boolean defaultDir) {
        mRootDir = defaultDir
                ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                : Environment.getExternalStorageDirectory();
        showDir(mRootDir);
    }

    /** Goes up one folder; false at the root. */
    public boolean backToParentDir() {
        // Stops in three cases: nothing shown yet, already at the root, or at the top of the file
        // system with no parent.
        if (mCurrentDir == null || mCurrentDir.equals(mRootDir) || mCurrentDir.getParentFile() == null) {
            return false;
        }
        showDir(mCurrentDir.getParentFile());
        return true;
    }

    @Override
    public void onItemClick(FileChooserItem item, boolean isSelected) {
        // A folder click only navigates and leaves the selection as it is.
        if (!item.isFile()) {
            showDir(new File(item.getPath()));
            return;
        }
        List<FileChooserItem> selected = mAdapter.getSelectedItems();
        // The contains check keeps a file from being listed twice when a select event repeats; an
        // unselect removes it whether or not it was listed.
        if (isSelected && !selected.contains(item)) {
            selected.add(item);
        } else if (!isSelected) {
            selected.remove(item);
        }
        // The finish button is enabled only while at least one file is ticked.
        mFinishButton.setEnabled(!selected.isEmpty());
    }

    private void showDir(File dir) {
        mCurrentDir = dir;
        // Hidden entries are left out. listFiles gives null when the folder can't be listed, which
        // shows as an empty list.
        File[] children = dir.listFiles(f -> !f.isHidden());
        List<File> files = children == null ? Collections.<File>emptyList() : Arrays.asList(children);
        List<FileChooserItem> items = new ArrayList<>();
        for (File f : files) {
            // Two passes over the same array put folders first, then files, each in listFiles's
            // order; entries that are neither are dropped.
            if (f.isDirectory()) {
                items.add(FileChooserItem.of(f));
            }
        }
        for (File f : files) {
            if (f.isFile()) {
                items.add(FileChooserItem.of(f));
            }
        }
        // Before onCreateView the items are built and then discarded, but mCurrentDir still moves.
        if (mAdapter != null) {
            mAdapter.setItems(items);
        }
    }
}
