/*
 * Shows message attachments in a grid where each cell holds a thumbnail or file-type icon, the
 * file name, the size and a download marker. Clicking an image attachment opens a gallery built
 * from every image attachment in the adapter. Clicking any other attachment first honours its
 * virus status, then downloads the file into the disk cache or opens the cached copy. The cache
 * file name is the MD5 of the URL plus the extension, and getView, onAttachmentClick and
 * AttachFileGenerator must all build it the same way. onItemClick stores the clicked item in
 * mAttachmentInfo before the click, download and open methods read it, and mTaskQueue tracks the
 * downloads in progress.
 */
package com.alibaba.intl.android.attach.adapter;

import android.alibaba.image.base.ImageRouteInterface;
import android.alibaba.image.sdk.pojo.CacheFile;
import android.alibaba.support.base.activity.ParentBaseActivity;
import android.alibaba.support.base.activity.ParentSecondaryActivity;
import android.alibaba.support.base.adapter.ParentBaseAdapter;
import android.alibaba.support.base.dialog.WarningDialog;
import android.alibaba.support.base.service.pojo.ImageInfo;
import android.alibaba.support.fs2.download.Fs2DownloadTask;
import android.alibaba.thallo.file.transport.FileTransportInterface;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.MonitorTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.nirvana.core.async.contracts.Success;
import android.nirvana.core.cache.DiskManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;

import com.galnetra.android.app.R;
import com.alibaba.intl.android.attach.EnumFileType;
import com.alibaba.intl.android.attach.base.IAdapterAttachmentGridView;
import com.alibaba.intl.android.attach.pojo.Attachment;
import com.alibaba.intl.android.attach.service.AppFileService;
import com.alibaba.intl.android.attach.util.CloudFilePreviewUtils;
import com.alibaba.intl.android.graphics.widget.RoundProgressBar;
import com.alibaba.intl.android.network.task.FileTask;
import com.alibaba.intl.android.network.task.callback.FileCallback;
import com.alibaba.intl.android.picture.utils.ImageUtil;
import com.alibaba.intl.android.picture.widget.LoadableImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import unnamed.FileHelper;
import unnamed.Md5Utils;
import unnamed.ToastHelper;

public class AdapterAttachmentGridViewWithFileInfo extends ParentBaseAdapter<Attachment> implements IAdapterAttachmentGridView<Attachment> {
	
	private final static String TAG_DOWNLOAD = "AttachmentDownload";
	/**
	 * Rebuilt on each image click with the image attachments in adapter order; getArrayCacheFile
	 * turns it into the list handed to the gallery.
	 */
	public ArrayList<ImageInfo> images = new ArrayList<ImageInfo>();
	private boolean DEBUG = false;
	/**
	 * Applied to each CacheFile only when greater than zero; otherwise the CacheFile keeps its own
	 * size.
	 */
	private int imageWidth;
	private int imageHeight;
    
    /**
     * Holds one cell's views and is stored with setTag, so a recycled cell is rebound without
     * calling findViewById again.
     */
    public static class ItemViewHolder{
        public LoadableImageView mItemThumb;
        public RoundProgressBar mItemProgressbar;
        public TextView mItemFilename;
        public TextView mItemFilesize;
        public ImageView mItemDownloadAttachment;
    }
    
    private String mUserId;
    private String mAccessToken;
    private OnAttachmentClickExtendListener mOnAttachmentClickExtendListener;

    public AdapterAttachmentGridViewWithFileInfo(Context context,
                                                 String accessToken, String userId) {
        super(context);

        mAccessToken = accessToken;
        mUserId = userId;
    }

    public AdapterAttachmentGridViewWithFileInfo(Context context,
			boolean isBusiness, String accessToken, String userId) {
		super(context);
		mAccessToken = accessToken;
		mUserId = userId;
		
	}
    
	/**
	 * Only the input is lowercased, so the extensions must be passed in lowercase; for example
	 * "Report.PDF" against {"pdf"} matches. A null input, a null array or an empty array gives
	 * false.
	 */
	private boolean checkEndsWithInStringArray(String checkItsEnd, String[] fileExtensions) {
    	if(checkItsEnd != null && fileExtensions != null && fileExtensions.length > 0){
    		checkItsEnd = checkItsEnd.toLowerCase();
    		for (String aEnd : fileExtensions){
    			if (checkItsEnd.endsWith(aEnd))
    				return true;
    		}
    	}
        return false;
     }
    
    /**获取后缀名**/
    private static String getFileExtension(String fName) {
        // Null or empty names have no extension.
        if(TextUtils.isEmpty(fName)){
            return "";
        }
        
        // Takes the text after the last dot: "a.tar.gz" gives "gz", while ".bashrc" and "readme"
        // give "" and "report." also gives "".
        return (fName.lastIndexOf(".") == -1 || fName.lastIndexOf(".")==0)?
                "":fName.substring(fName.lastIndexOf(".")+1);
    }
    
    /**
     * Uses the WebP URL only when the device supports it and the URL is set; onItemClick sets both
     * fields to the same URL.
     */
    private static String getImageInfoUrl(ImageInfo item) {
		if (ImageUtil.isSupportWebpVersion() && !TextUtils.isEmpty(item.webpImgUrl)) {
			return item.webpImgUrl;
		} else {
			return item.imgUrl;
		}
	}
    
    /**
     * Makes one CacheFile per entry of images, in the same order, so the index computed in
     * onItemClick still points at the clicked image.
     */
    public ArrayList<CacheFile> getArrayCacheFile() {
		ArrayList<CacheFile> arrayCacheFile = new ArrayList<CacheFile>();
		for (ImageInfo item : images) {
			String uri = getImageInfoUrl(item);
			CacheFile cacheFile = new CacheFile();
			cacheFile.setUri(uri);
			if (imageWidth > 0) {
				cacheFile.setWidth(imageWidth);
			}
			if (imageHeight > 0) {
				cacheFile.setHeight(imageHeight);
			}
			arrayCacheFile.add(cacheFile);
		}
		return arrayCacheFile;
	}
    
    /**
     * Only the androidx.appcompat ContextThemeWrapper is unwrapped. If the chain ends at some
     * other context, that context is returned as it is.
     */
    public static Context getBaseContext(Context context) { 
    	// Unwrap theme wrappers until a ParentSecondaryActivity is reached.
    	if (context instanceof ParentSecondaryActivity){
    		return context;
    	}
    	else if (context instanceof ContextThemeWrapper){
    		return getBaseContext(((ContextThemeWrapper) context).getBaseContext());
    	}
		
    	return context;
	}
    
    public Context getBaseContext() {
    	return getBaseContext(getContext());
    }
    
    /**
     * The argument order here is userId, then accessToken, which is the reverse of the
     * constructors.
     */
    @Override
	public void setIdAndToken(String userId, String accessToken) {
		mUserId = userId;
		mAccessToken = accessToken;
	}

	/**
	 * After storing the list, asks for virus levels of all attachments in one call with no
	 * callbacks, so nothing waits for the answer here. Nothing is asked when the list is empty or
	 * when there is no ParentSecondaryActivity behind the context.
	 */
	@Override
    public void setArrayList(ArrayList<Attachment> list) {
        super.setArrayList(list);
        
        if (list == null || list.isEmpty())
        	return;
        
        Context context = getBaseContext();
        if (context instanceof ParentSecondaryActivity){
        	ParentSecondaryActivity dialogParent = (ParentSecondaryActivity) context;
            Attachment[] attch = list.toArray(new Attachment[list.size()]);
            AppFileService fileSerivceHelper = AppFileService.getInstance();
            fileSerivceHelper.requestAttachmentVirusLevel(dialogParent, mUserId, mAccessToken, null, null, attch);
        }
    }

    /**
     * Reuses the cell's holder when the view is recycled, so every branch below must reset each
     * view it touches or stale state from another row would remain.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View viewChild = convertView;
        ItemViewHolder viewHolder = null;
        if (viewChild == null) {
            viewHolder = new ItemViewHolder();
            viewChild = getLayoutInflater().inflate(R.layout.layout_item_gridview_messge_detail, parent, false );
            viewHolder.mItemThumb = (LoadableImageView) viewChild.findViewById(R.id.id_item_attachment_image);
            viewHolder.mItemProgressbar = (RoundProgressBar) viewChild.findViewById(R.id.id_item_attachment_progressbar);
            viewHolder.mItemFilename = (TextView) viewChild.findViewById(R.id.id_item_attachment_filename);
            viewHolder.mItemFilesize = (TextView) viewChild.findViewById(R.id.id_item_attachment_filesize);
            viewHolder.mItemDownloadAttachment = (ImageView) viewChild.findViewById(R.id.id_attachment_download_icon);
            viewChild.setTag(viewHolder);
        }else {
        	viewHolder = (ItemViewHolder) viewChild.getTag();
        }
        
        Attachment bean = getItem(position);
        if (bean != null){
        	// The MIME type of fileUrl, not of the original name, decides whether the cell is
        	// treated as an image.
        	String fileType = FileHelper.getMimeTypeByName(bean.fileUrl);
        	if (CloudFilePreviewUtils.isImageType(fileType)){
        		// A usable iconPath that is an image is preferred as a smaller preview; otherwise
        		// the full file URL is loaded.
        		if (!TextUtils.isEmpty(bean.iconPath) && CloudFilePreviewUtils.isImageType(FileHelper.getMimeTypeByName(bean.iconPath))){
        			viewHolder.mItemThumb.load(bean.iconPath);
        			
        		}else{
        			viewHolder.mItemThumb.load(bean.fileUrl);
        		}
        		viewHolder.mItemDownloadAttachment.setVisibility(View.GONE);
        		viewHolder.mItemThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        		
        	}else{
        		// The file-type icon is chosen from the original file name, while the image test
        		// above used fileUrl.
        		EnumFileType type = CloudFilePreviewUtils.getFileType(mContext, bean.oraginalFileName);
        		// This dimension is passed to zoomBitmap as the size for both the file-type icon
        		// and the download icon.
        		int padding = mContext.getResources().getDimensionPixelSize(R.dimen.dimen_attachment_office_icon_width);
        		if(!TextUtils.isEmpty(bean.iconPath) 
        				&& CloudFilePreviewUtils.isImageType(FileHelper.getMimeTypeByName(bean.iconPath))){
	        		viewHolder.mItemThumb.load(bean.iconPath);
	        		viewHolder.mItemThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        		}else{
	        		Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(),
	        				CloudFilePreviewUtils.getResIdByType(type));
	        		bitmap =  ImageUtil.zoomBitmap(bitmap, padding);
	        		viewHolder.mItemThumb.setImageBitmap(bitmap);
	        		viewHolder.mItemThumb.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        		}
        		
				String fileExtention = getFileExtension(bean.oraginalFileName);
				if (TextUtils.isEmpty(bean.fileUrl)){
					viewHolder.mItemDownloadAttachment.setVisibility(View.GONE);
				}else{
					// Builds the same cache path as onAttachmentClick, so the marker disappears
					// once that download has finished.
					File downloadFile = DiskManager.getInstance().getFile("attachment_download_temp", Md5Utils.md5OfText(bean.fileUrl) + "." + fileExtention);
					if (downloadFile != null && downloadFile.exists()){
						viewHolder.mItemDownloadAttachment.setVisibility(View.GONE);
					}else{
						viewHolder.mItemDownloadAttachment.setVisibility(View.VISIBLE);
					}
				}
				
				// The bitmap is cleared when the marker is hidden, so a recycled cell does not
				// show another row's icon.
				if (viewHolder.mItemDownloadAttachment.getVisibility() == View.VISIBLE){
					Bitmap downloadBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_attachment_download);
					downloadBitmap = ImageUtil.zoomBitmap(downloadBitmap, padding);
					viewHolder.mItemDownloadAttachment.setImageBitmap(downloadBitmap);
				}else{
					viewHolder.mItemDownloadAttachment.setImageBitmap(null);
				}
        	}
        	
    		viewHolder.mItemFilename.setText(bean.oraginalFileName);
    		// A nonzero size is shown as kilobytes, for example 120 shows "120k"; otherwise the
    		// preformatted sizeAndUnit is used, and the field is hidden if that is empty too.
    		if (bean.size != 0){
    			viewHolder.mItemFilesize.setText(bean.size + "k");
    			viewHolder.mItemFilesize.setVisibility(View.VISIBLE);
    		}else if (!TextUtils.isEmpty(bean.sizeAndUnit)){
    			viewHolder.mItemFilesize.setText(bean.sizeAndUnit);
    			viewHolder.mItemFilesize.setVisibility(View.VISIBLE);
    		}else{
    			viewHolder.mItemFilesize.setVisibility(View.GONE);
    		}
    		// Each bind hides the progress bar; progress shows again only through the download
    		// callbacks.
    		viewHolder.mItemProgressbar.setVisibility(View.GONE);
        }
        return viewChild;
    }

	@Override
	public void onItemClick(final AdapterView<?> parent, final View bgview,
			final int position, long id) {
		// Cleared first, so the gallery holds only the images of this click.
		images.clear();
		Attachment imageAtt = getItem(position);
		String fileType = FileHelper.getMimeTypeByName(imageAtt.fileUrl);
		if (CloudFilePreviewUtils.isImageType(fileType)){
			int primaryIndex = -1;
			int primaryPosition = -1;
			String primaryUrl = null;
			// primaryIndex counts only the images that are kept, so primaryPosition is an index
			// into images, not an adapter position. With items [doc, A, doc, B] and a click on B,
			// images is [A, B] and primaryPosition is 1. If several items share the clicked URL,
			// the last one wins.
			for (int i = 0; i < this.getCount(); i ++){
				Attachment itemAtt = getItem(i);
				if (TextUtils.isEmpty(itemAtt.fileUrl)
						|| !CloudFilePreviewUtils.isImageType(FileHelper.getMimeTypeByName(itemAtt.fileUrl)))
					continue;

				ImageInfo imageinfo = new ImageInfo();
				imageinfo.imgUrl = itemAtt.fileUrl;
				imageinfo.webpImgUrl = imageinfo.imgUrl;
				images.add(imageinfo);
				primaryIndex++;
				
	            if(imageinfo.imgUrl != null && imageinfo.imgUrl.equals(imageAtt.fileUrl)){
	            	primaryUrl = imageinfo.imgUrl;
	            	primaryPosition = primaryIndex;
	            }
			}
			
			// The gallery opens only when the clicked URL was found among the collected images.
			if (primaryUrl != null && primaryPosition >= 0){
				jumpToPageImageGalleryBrowserExt(getContext(), getArrayCacheFile(), primaryPosition);
				BusinessTrackInterface.getInstance().trackEvent("MessageDetail", "attachment_download", null);
			}
		}else{
			// Later clicks, downloads and the file opening all read this attachment through the
			// field, so it must be set before onAttachmentClick runs.
			mAttachmentInfo = getItem(position);

			MonitorTrackInterface.getInstance().trackEvent("virus_status", new TrackMap("status", mAttachmentInfo.action).addMap("passed", String.valueOf(mAttachmentInfo.hasPassed)));

            // An attachment that has already passed skips every dialog.
            if (mAttachmentInfo.hasPassed) {//audit passed
                onAttachmentClick(bgview);
            } else {
                Context context = getBaseContext();
                if (context instanceof ParentSecondaryActivity){
                    ParentSecondaryActivity dialogParent = (ParentSecondaryActivity) context;
                    final Attachment attachment = mAttachmentInfo;

                    // action must not be null here, since a switch on a null String throws
                    // NullPointerException. NORMAL and any unknown value are recorded as passed
                    // and opened right away.
                    switch (attachment.action) {
                        case "NORMAL":
                            AppFileService.getInstance().asyncAddPassedUrl(mUserId, attachment);
                            onAttachmentClick(bgview);
                            break;
                        case "WARNING":
                            // The pass listener sits on the cancel button and only tracks the
                            // event. The failed listener sits on the continue button and is the
                            // one that records the pass and opens the file.
                            dialogParent.showPossibleWarning(context.getString(R.string.attachment_virus_low_content),
                                    context.getString(R.string.attachment_virus_low_cancel) ,new WarningDialog.OnPassWarningListener() {
                                @Override
                                public void work() {
                                    MonitorTrackInterface.getInstance().trackEvent("virus_low_cancel", new TrackMap());
                                }
                            } , context.getString(R.string.attachment_virus_low_continue) , new WarningDialog.OnFailedWarningListener() {
                                @Override
                                public void work() {
                                    MonitorTrackInterface.getInstance().trackEvent("virus_low_continue", new TrackMap());

                                    AppFileService.getInstance().asyncAddPassedUrl(mUserId, attachment);

                                    onAttachmentClick(bgview);
                                }
                            });
                            break;
                        case "BLOCK":
                            // A blocked file only gets a confirm dialog and is never downloaded or
                            // opened.
                            dialogParent.showConfirmWarning(context.getString(R.string.attachment_virus_hight_content),
                                    context.getString(R.string.attachment_virus_hight_confirm) , null , "" , null);
                            break;
                        default:
                            AppFileService.getInstance().asyncAddPassedUrl(mUserId, attachment);
                            onAttachmentClick(bgview);
                            break;
                    }
                }
            }
		}

		// Runs after every click, image or not, with the clicked attachment.
		if (null != mOnAttachmentClickExtendListener) {
            mOnAttachmentClickExtendListener.onItemClick(imageAtt);
        }
	}
	
	/**
	 * Looks up the progress bar and the download marker inside the clicked cell. Nothing is
	 * fetched when fileUrl is empty, but the view event is tracked either way.
	 */
	public void onAttachmentClick(View bgview) {
		RoundProgressBar progressbar = (RoundProgressBar) bgview.findViewById(R.id.id_item_attachment_progressbar);
		ImageView downloadAttachment = (ImageView) bgview.findViewById(R.id.id_attachment_download_icon);
		if(!TextUtils.isEmpty(mAttachmentInfo.fileUrl)){
			progressbar.setVisibility(View.VISIBLE);
			downloadAttachment.setImageDrawable(null);
			onAttachmentClick(mAttachmentInfo.fileUrl, progressbar, downloadAttachment);
		}

		BusinessTrackInterface.getInstance().trackEvent("MessageDetail", "attachment_view", null);
	}
	
	/**
	 * Fetches the virus level of one attachment. On success it goes on with onAttachmentClick,
	 * which uses whatever mAttachmentInfo holds when the answer arrives; on failure it shows a
	 * generic error toast.
	 */
	public void requestFileVirus(Attachment attachment, final String url, final RoundProgressBar progressbar, final ImageView downloadAttachment) {
		final Context context = getBaseContext();
        if (context instanceof ParentSecondaryActivity){
            ParentSecondaryActivity dialogParent = (ParentSecondaryActivity) context;
            AppFileService fileSerivceHelper = AppFileService.getInstance();
            fileSerivceHelper.requestAttachmentVirusLevel(dialogParent, mUserId, mAccessToken, new Success<Attachment[]>() {
                @Override
                public void result(Attachment[] what) {
                    onAttachmentClick(url, progressbar, downloadAttachment);
                }
            }, new android.nirvana.core.async.contracts.Error() {
                @Override
                public void error(Exception e) {
                    ToastHelper.showToast(context, R.string.common_error, Toast.LENGTH_SHORT);
                }
            }, attachment);
        }
	}
	
	/**
	 * Maps each attachment to its download task, which is removed on success, on failure or when a
	 * click cancels it.
	 */
	private HashMap<Attachment, Fs2DownloadTask> mTaskQueue = new HashMap<Attachment, Fs2DownloadTask>();
	private Attachment mAttachmentInfo;
	
	public void onAttachmentClick(String uri , final RoundProgressBar progressbar, final ImageView downloadAttachment) {
		String originalFileName = mAttachmentInfo.oraginalFileName;
		String fileExtension = getFileExtension(originalFileName);
		
		Fs2DownloadTask.FsFileNameGenerator generator = new AttachFileGenerator(fileExtension);
		// The status is first brought in line with the disk. A cached file means downloaded, and a
		// status of downloaded with no file falls back to not downloaded, so a deleted file is
		// fetched again.
		File cacheFile = DiskManager.getInstance().getFile("attachment_download_temp", Md5Utils.md5OfText(uri) + "." + fileExtension);
		if (cacheFile != null && cacheFile.exists()){
			if (DEBUG)
				cacheFile.getPath();
			
			mAttachmentInfo.attachStatus = 3;
			downloadAttachment.setVisibility(View.GONE);
		}else{
			if (mAttachmentInfo.attachStatus == 3){
				mAttachmentInfo.attachStatus = 1;
				downloadAttachment.setVisibility(View.VISIBLE);
			}
		}
		
		// 1: not downloaded, 2: downloading, 3: downloaded
		switch (mAttachmentInfo.attachStatus) {
		// Any status other than 1, 2 or 3 does nothing.
		case 1:
			startDownLoadAttachmentFile(fileExtension, generator, uri, progressbar, downloadAttachment);
			break;

		// Clicking an attachment that is still downloading cancels its running task and takes it
		// off the queue.
		case 2:
			Fs2DownloadTask fsTask = mTaskQueue.get(mAttachmentInfo);
			if (fsTask != null && fsTask.isRunning()){
				fsTask.cancel();
				mTaskQueue.remove(mAttachmentInfo);
			}
			break;
			
		case 3:
			progressbar.setVisibility(View.GONE);
			// Opens the file from the same cache path that was checked above.
			File file = DiskManager.getInstance().getFile("attachment_download_temp", Md5Utils.md5OfText(uri) + "." + fileExtension);
			openAttachmentAction(file);
			break;
		}
		
	}
    
    @Override
	public void setOnAttachmentClickExtendListener(OnAttachmentClickExtendListener listener) {
		mOnAttachmentClickExtendListener = listener;
		
	}

	@Override
	public void setOnItemActionListener(
			OnItemActionListener<Attachment> listener) {
		
	}
	
	/**
	 * mContext must be an Activity because of this cast. A finishing activity or a missing file
	 * makes the method return quietly.
	 */
	public void openAttachmentAction(File downLoadFile){
		if (mContext == null 
				|| ((Activity) mContext).isFinishing()){
            return;
        }
        
        if (downLoadFile == null || !downLoadFile.exists()){
        	return;
        }
        
        	// The viewer is picked from mAttachmentInfo's original name, so that field must point
        	// at the attachment that owns this file.
        	EnumFileType type = CloudFilePreviewUtils.getFileType(mContext, mAttachmentInfo.oraginalFileName);
	        Intent it = CloudFilePreviewUtils.getFileTypeIntent(mContext, type, downLoadFile);
	        // When no intent matches the type, nothing happens. A failed start only shows a toast
	        // when the context is a ParentBaseActivity.
	        if(it != null){
	       		 try {
						mContext.startActivity(it);
	       		 } catch (Exception e) {
	       			if (mContext instanceof ParentBaseActivity) {
	       				((ParentBaseActivity)mContext).showToastMessage(R.string.messenger_inquiry_unableopenfile, Toast.LENGTH_SHORT);
	       			}
	       		 }
	        }
	}
	
	public void startDownLoadAttachmentFile(final String fileExtension, Fs2DownloadTask.FsFileNameGenerator generator, final String uri, final RoundProgressBar progressbar, final ImageView downloadAttachment) {
		// The network check is done only when the context is a ParentBaseActivity; any other
		// context goes straight on to download.
		if (getContext() instanceof ParentBaseActivity){
			ParentBaseActivity parent = (ParentBaseActivity) getContext();
			if (!parent.isNetworkConnected()){
				ToastHelper.showToast(getContext() , R.string.common_error, Toast.LENGTH_SHORT);
				return;
			}
		}
		
		// Stored in a final local so the callbacks update the attachment that started the
		// download, even if another click changes mAttachmentInfo meanwhile.
		final Attachment attachment = mAttachmentInfo;
		Fs2DownloadTask task = mTaskQueue.get(mAttachmentInfo);
		// A second start for an attachment whose task is still running is ignored.
		if (task != null && task.isRunning()){
			return;
		}
		
		task = FileTransportInterface.getInstance().createDownloadTask();
		task.setFileType("attachment_download_temp");
		task.setFileNameGenerator(generator);
		task.setDownloadUrl(uri);
		task.setCallback(new FileCallback<String, File>() {
			
			@Override
			public void onUpdate(FileTask task, String what, long length, long currentSize) {
				// An unknown total of -1 is replaced by the current size, so with currentSize 4096
				// the bar gets max 4096 and progress 4096 instead of a negative maximum.
				if (length == -1){
					length = currentSize;
				}

				attachment.length = length;
				attachment.currentSize = currentSize;
				// The bar shows progress only after onStart has set the status to downloading.
				if (attachment.attachStatus == 2){
					progressbar.setVisibility(View.VISIBLE);
					progressbar.setMax(length);
					progressbar.setProgress(currentSize);
				}
			}
			
			@Override
			public void onSuccess(FileTask task, String what, File file) {
				progressbar.setVisibility(View.GONE);
				downloadAttachment.setVisibility(View.GONE);
				mTaskQueue.remove(attachment);
				attachment.attachStatus = 3;
				// mAttachmentInfo is set back to this attachment, so openAttachmentAction chooses
				// the viewer from the file that was just downloaded.
				mAttachmentInfo = attachment;
				openAttachmentAction(file);
			}
			
			@Override
			public void onStart(FileTask task, String what) {
				attachment.attachStatus = 2;
			}
			
			@Override
			public void onFailure(FileTask task, String what, Throwable e) {
				mTaskQueue.remove(attachment);
				// Going back to not downloaded lets the next click try again.
				attachment.attachStatus = 1;
	            ToastHelper.showToast(getContext(), R.string.messenger_public_errordata, Toast.LENGTH_SHORT);
			}
		});
		task.asyncStart();
		// The task is queued after it starts, keyed by the current mAttachmentInfo, so the running
		// check above can find it.
		mTaskQueue.put(mAttachmentInfo, task);
	}
	
	/**
	 * Names the downloaded file as the MD5 of the URL plus the extension, the same name that
	 * getView and onAttachmentClick look up under the "attachment_download_temp" type.
	 */
	public static class AttachFileGenerator implements Fs2DownloadTask.FsFileNameGenerator {
		private String ext;

        public AttachFileGenerator(String ext) {
        	this.ext = ext;
        }
		
		@Override
		public String generate(String fileUrl) {
			return Md5Utils.md5OfText(fileUrl) + "." + ext;
		}
	}
	
	/**
	 * The context must be an Activity because of this cast; the gallery opens at the given index
	 * into the list.
	 */
	public void jumpToPageImageGalleryBrowserExt(Context context, ArrayList<CacheFile> images, int position) {
		ImageRouteInterface.getInstance().jumpToImageGallery((Activity) context, 9004, 
				images, position, Boolean.FALSE);
	}
}
