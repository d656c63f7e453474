/*
 * Shows album entries in a RecyclerView: setAlbums stores the list and refreshes, onBindViewHolder
 * fills each row's thumbnail, name and count, and a click hands that row's AlbumItem to the
 * registered listener. The adapter itself listens for clicks on every row. Each row's tag carries
 * the item bound to it, which is how onClick finds the item. clearAlbums empties the list and
 * drops it, after which the item count is 0.
 */
package android.alibaba.support.base.activity.toolbox.adapter;

import android.alibaba.support.base.activity.toolbox.data.model.AlbumItem;
import android.alibaba.support.imaging.view.ImagePickerImageLoadView;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galnetra.android.app.R;

import java.util.List;

public class MultiAlbumAdapter extends RecyclerView.Adapter<MultiAlbumAdapter.AlbumViewHolder> implements View.OnClickListener {

	public Context context;
	/**
	 * Held by reference from setAlbums, not copied, so clearAlbums also empties the caller's list.
	 */
	public List<AlbumItem> albums;
	public OnItemClickListener itemClickListener;

	public MultiAlbumAdapter(Context ctx) {
		context = ctx;
	}

	@Override
	public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_multi_album, parent, false);
		AlbumViewHolder holder = new AlbumViewHolder(itemView);
		// One listener serves all rows; the item is found later from the view's tag, not from the
		// adapter position.
		itemView.setOnClickListener(this);
		return holder;
	}

	@Override
	public void onBindViewHolder(AlbumViewHolder holder, int position) {
		// A null entry clears the tag and hides the row, so nothing from a previous bind shows.
		final AlbumItem item = albums.get(position);
		if (null == item) {
			holder.itemView.setTag(null);
			holder.itemView.setVisibility(View.INVISIBLE);
			return;
		}

		holder.itemView.setVisibility(View.VISIBLE);
		holder.itemView.setTag(item);
		// A content Uri, when present, is loaded in preference to the data path.
		if(item.contentUri != null){
			holder.imageView.load(item.contentUri.toString());
		} else{
			holder.imageView.load(item.getData());
		}
		if (null != item.getBucketName()) {
			holder.nameView.setText(item.getBucketName());
		} else {
			// Albums with no bucket name get the generic album label.
			holder.nameView.setText(context.getString(R.string.common_album));
		}
		
		holder.countView.setText(String.valueOf(item.getCount()));
	}

	@Override
	public int getItemCount() {
		// A null list counts as empty, which keeps onBindViewHolder from reading albums before
		// setAlbums.
		return null == albums ? 0 : albums.size();
	}

	public void setAlbums(List<AlbumItem> albums) {
		this.albums = albums;
		notifyDataSetChanged();
	}

	@Override
	public void onClick(View view) {
		if (null != itemClickListener) {
			// The item is the tag set by the last bind, so a row bound to a null entry passes
			// null.
			itemClickListener.onItemClicked(view, (AlbumItem)view.getTag());
		}
	}

	public void setItemClickListener(OnItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	public interface OnItemClickListener {

		void onItemClicked(View view, AlbumItem item);
	}

	public void clearAlbums() {
    	// The view is not notified here; the rows show the change only on the next refresh.
    	if (null != albums) {
    		albums.clear();
    		albums = null;
    	}
    }

	public static class AlbumViewHolder extends RecyclerView.ViewHolder {

		public ImagePickerImageLoadView imageView;
		public TextView nameView;
		public TextView countView;

		public AlbumViewHolder(View itemView) {
			super(itemView);
			imageView = (ImagePickerImageLoadView) itemView.findViewById(R.id.item_image);
			nameView = (TextView) itemView.findViewById(R.id.item_name);
			countView = (TextView) itemView.findViewById(R.id.item_count);
		}
	}
}
