/*
 * Builds and shows the picker's album list. newInstance stores the video flag in the arguments.
 * onCreateView sets up the RecyclerView and its adapter. onViewCreated then runs the album load as
 * a job tied to this fragment, puts an "all albums" entry first and hands the list to the adapter.
 * Taps come back through onItemClicked, which passes the item to the listener from
 * setOnAlbumPickListener. The adapter exists before the load starts because onCreateView runs
 * before onViewCreated.
 */
package android.alibaba.support.base.activity.toolbox.fragment;

import android.alibaba.support.base.activity.toolbox.adapter.MultiAlbumAdapter;
import android.alibaba.support.base.activity.toolbox.data.model.AlbumItem;
import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.async.contracts.Job;
import android.nirvana.core.async.contracts.Success;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galnetra.android.app.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.AlbumLoader;

/**
 * The picker's album list, shown over the picker: "all albums" first, then each media-store
 * album with its cover and count. A tap hands the album to the listener.
 */
public class FragmentMultiAlbum extends Fragment implements MultiAlbumAdapter.OnItemClickListener {

    /**
     * Argument key for the needVideo flag, read back in onViewCreated; a missing bundle there
     * means false.
     */
    private static final String ARG_NEED_VIDEO = "_name_need_video";

    public interface OnAlbumPickListener {
        void onAlbumPicked(AlbumItem albumItem);
    }

    /**
     * Null until the host sets it; taps are ignored until then.
     */
    private OnAlbumPickListener mOnAlbumPickListener;
    private MultiAlbumAdapter mAdapter;

    public static FragmentMultiAlbum newInstance(boolean needVideo) {
        FragmentMultiAlbum fragment = new FragmentMultiAlbum();
        Bundle args = new Bundle();
        args.putBoolean(ARG_NEED_VIDEO, needVideo);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnAlbumPickListener(OnAlbumPickListener listener) {
        mOnAlbumPickListener = listener;
    }

    /**
     * True while the list is added and not hidden.
     */
    public boolean isShown() {
        return isAdded() && !isHidden();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_multi_album, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recyler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Kept in a field because the success callback of the load fills it later.
        mAdapter = new MultiAlbumAdapter(getContext());
        mAdapter.setItemClickListener(this);
        recyclerView.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A fragment made without newInstance has no arguments, so its albums load without video.
        final boolean needVideo = getArguments() != null && getArguments().getBoolean(ARG_NEED_VIDEO);
        TaskFactory.forSupportFragmentJob(this, new Job<List<AlbumItem>>() {
            @Override
            public List<AlbumItem> doJob() {
                // requireActivity throws IllegalStateException if the fragment has no activity
                // when the job runs.
                return AlbumLoader.getInstance(requireActivity()).loadAlbums(needVideo);
            }
        }).success(new Success<List<AlbumItem>>() {
            @Override
            public void result(@Nullable List<AlbumItem> albums) {
                List<AlbumItem> list = new ArrayList<>();
                // "All albums": no bucket, the newest item's cover, the count of every album.
                AlbumItem all = new AlbumItem();
                if (albums != null && !albums.isEmpty()) {
                    // Example: two albums with counts 3 and 5 give the first entry a count of 8
                    // and the cover of the first album in the loaded list.
                    int count = 0;
                    for (AlbumItem album : albums) {
                        count += album.getCount();
                    }
                    all.setCount(count);
                    all.setData(albums.get(0).getData());
                    all.contentUri = albums.get(0).contentUri;
                    list.add(all);
                    list.addAll(albums);
                } else {
                    // With no albums the list still holds the bare entry, with count 0 and no
                    // cover, so the adapter never gets an empty list.
                    list.add(all);
                }
                mAdapter.setAlbums(list);
            }
        }).fire();
    }

    @Override
    public void onItemClicked(View view, AlbumItem item) {
        // Passes the tapped item through as is, including the first entry with no bucket id.
        if (mOnAlbumPickListener != null) {
            mOnAlbumPickListener.onAlbumPicked(item);
        }
    }
}
