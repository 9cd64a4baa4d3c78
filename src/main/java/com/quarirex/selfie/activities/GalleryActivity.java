/*
 * Lists the JPEG files of the selfie folder in a grid and fills each cell with a thumbnail decoded
 * off the main thread. loadImages reads the folder into mArrPath and then installs a fresh
 * ThumbnailAdapter over it. The adapter and the click listener both index that same array, so the
 * array must be filled before the adapter is set. A tap starts ViewImageActivity for a result,
 * sending the whole path list, the tapped index and the cell's place and size on screen. A
 * RESULT_OK answer makes loadImages run again.
 */
package com.quarirex.selfie.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.quarirex.selfie.utils.StorageUtils;
import com.quarirex.selfie.utils.ThumbnailUtils;
import com.quarirex.selfish.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * The kept selfies as a grid of thumbnails. A tap opens them all in ViewImageActivity's pager, at
 * the one tapped; the list is read again when the viewer deleted or saved a file.
 */
public class GalleryActivity extends Activity {

	GridView mGridView;
	/**
	 * Starts empty rather than null, so getCount is 0 and safe before the first read of the
	 * folder.
	 */
	String[] mArrPath = new String[0];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_screen);

		mGridView = (GridView) findViewById(R.id.gridview);
		mGridView.setColumnWidth(ThumbnailUtils.getThumnailWidth(this));
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				int pos[] = new int[2]; //x,y
				// These are the tapped cell's screen coordinates; they are sent with its size so
				// the viewer knows where the picture stood on screen.
				v.getLocationOnScreen(pos);

				Intent intent = new Intent(GalleryActivity.this, ViewImageActivity.class);
				intent.putExtra("pathId", position);
				intent.putExtra("pathArray", mArrPath);
				intent.putExtra("path", mArrPath[position]);
				intent.putExtra("orientation", getResources().getConfiguration().orientation);
				intent.putExtra("left", pos[0]);
				intent.putExtra("top", pos[1]);
				intent.putExtra("width", v.getWidth());
				intent.putExtra("height", v.getHeight());
				startActivityForResult(intent, 0);
				// Zero resources mean no enter or exit window animation for this switch.
				overridePendingTransition(0, 0);
			}
		});

		loadImages();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result keeps the current list, including RESULT_CANCELED from a back press.
		if (resultCode == RESULT_OK) {
			loadImages();
		}
	}

	protected void loadImages() {
		List<File> files = StorageUtils.getJpgFilesFromDir(StorageUtils.getSelfieImagesDirectory());
		mArrPath = new String[files.size()];
		for (int i = 0; i < mArrPath.length; i++) {
			mArrPath[i] = files.get(i).getAbsolutePath();
		}
		// A new adapter, rather than a change notice, makes the grid build every cell again from
		// the new array.
		mGridView.setAdapter(new ThumbnailAdapter());
	}

	class ThumbnailAdapter extends BaseAdapter {

		public int getCount() {
			return mArrPath.length;
		}

		public Object getItem(int position) {
			return mArrPath[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View viewOfItem = convertView;
			if (viewOfItem == null) {
				viewOfItem = LayoutInflater.from(GalleryActivity.this).inflate(R.layout.gallery_item, parent, false);
				// The check box is hidden only when the cell is inflated; a recycled view already
				// has it hidden.
				viewOfItem.findViewById(R.id.itemCheckBox).setVisibility(View.GONE);
			}

			// The tag tells a recycled view that a thumbnail still loading belongs to another path.
			ImageView imageView = (ImageView) viewOfItem.findViewById(R.id.thumbImage);
			imageView.setTag(mArrPath[position]);
			// The placeholder shows until the task delivers, and it also clears a recycled view's
			// old thumbnail.
			imageView.setImageResource(R.drawable.ic_action_picture);
			// Each bind starts its own task, so scrolling back to a cell decodes its file again.
			new LoadThumbnailTask(imageView).execute(mArrPath[position]);
			return viewOfItem;
		}
	}

	static class LoadThumbnailTask extends AsyncTask<String, Integer, Bitmap> {

		/**
		 * Held weakly so that a pending task does not keep a closed screen's views alive.
		 */
		WeakReference<ImageView> mImageView;
		Context mContext;
		String mPath;

		LoadThumbnailTask(ImageView imageView) {
			mImageView = new WeakReference<ImageView>(imageView);
			// Uses the application context, so the task holds no reference to the activity.
			mContext = imageView.getContext().getApplicationContext();
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// Kept for onPostExecute, which runs after this and compares it with the view's tag at
			// that moment.
			mPath = params[0];
			return ThumbnailUtils.getThumbnail(mPath, mContext);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			ImageView imageView = mImageView.get();
			// Drops the result when decoding gave null, the view is gone, or the view was rebound
			// in the meantime, e.g. a cell reused for position 5 while position 0 was still
			// decoding.
			if (bitmap != null && imageView != null && mPath.equals(imageView.getTag())) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}
}
