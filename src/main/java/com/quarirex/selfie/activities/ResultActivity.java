/*
 * Shows the JPEG files found in the temporary selfie directory as a checkable grid and, on
 * request, moves the checked ones into the selfie images directory and deletes the rest.
 * LoadImagesTask lists the files on a background thread and fills the shared mCount, mArrPath and
 * mThumbnailsselection. The adapter, the select-all box, the keep button and KeepPhotosTask all
 * read those fields afterwards, and the adapter and select-all listener are attached only once
 * loading finishes. Each file starts checked unless its absolute path came in the
 * "pathsNotToSelect" extra, and mDialog tracks the progress dialog on screen so onDestroy can
 * dismiss it.
 */
package com.quarirex.selfie.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;

import com.quarirex.selfie.utils.StorageUtils;
import com.quarirex.selfish.R;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.io.File;
import java.util.List;

public class ResultActivity extends Activity {

	GridView mGridView;
	Button mKeepBtn;
	CheckBox mCheckBoxSelectAll;
	/**
	 * Absolute paths from the launching intent whose files start unchecked; null when the extra is
	 * absent.
	 */
	String[] mPathsNotToSelect;

	/**
	 * One keep flag per entry of mArrPath, with length mCount; null until LoadImagesTask's
	 * background step runs.
	 */
	private boolean[] mThumbnailsselection;
	private int mCount;
	private String[] mArrPath;
	
	Drawable mLoadingPhotoDrawable;
	
	/**
	 * Set to true as soon as any KeepPhotosTask is constructed, before it runs.
	 */
	boolean mFilesKept = false;
	/**
	 * The progress dialog currently showing, if any, so onDestroy can dismiss it; each task clears
	 * it when it finishes.
	 */
	AlertDialog mDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.result_screen);

		Intent intent = getIntent();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if(extras != null){
				if (extras.containsKey("pathsNotToSelect")) {
					mPathsNotToSelect = extras.getStringArray("pathsNotToSelect");
				}
			}
		}
		
		Resources res = getResources();
        mLoadingPhotoDrawable = res.getDrawable(R.drawable.ic_action_picture);
        
		mCheckBoxSelectAll = (CheckBox) findViewById(R.id.checkBoxSelectAll);
		// Checked to match the all-true default selection, but disabled and without a listener
		// until LoadImagesTask has filled the selection array.
		mCheckBoxSelectAll.setChecked(true);
		mCheckBoxSelectAll.setEnabled(false);
		mGridView = (GridView) findViewById(R.id.gridview);
		

		// Image loading keeps running during normal scrolling and pauses only while the grid is
		// flung.
		mGridView.setOnScrollListener(new PauseOnScrollListener(ImageLoader
				.getInstance(), false, true));
		

		mKeepBtn = (Button) findViewById(R.id.keepBtn);
		mKeepBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mKeepBtn.isEnabled()) {
					// Disabled at once so repeated taps cannot start a second KeepPhotosTask; only
					// the "no" answer below, or dismissing its question, enables it again.
					mKeepBtn.setEnabled(false);

					// Counts the checked photos; with none checked, keeping would delete every
					// file, so the user is asked to confirm first.
					int cntr = 0;
					for (int i = 0; i < mThumbnailsselection.length; i++) {
						if (mThumbnailsselection[i]) {
							cntr++;
						}
					}
					if (cntr == 0) {
						new AlertDialog.Builder(ResultActivity.this)
								.setTitle(R.string.dialog_no_photos_selected_title)
								.setMessage(
										R.string.dialog_no_photos_selected)
								.setPositiveButton(R.string.yes,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												new KeepPhotosTask(false)
														.execute();
											}
										})
								.setNegativeButton(R.string.no,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												mKeepBtn.setEnabled(true);
											}
										})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {

											@Override
											public void onCancel(DialogInterface dialog) {
												mKeepBtn.setEnabled(true);
											}
										})
								.setIcon(
										android.R.drawable.ic_dialog_alert)
								.show();
						
					} else {
						new KeepPhotosTask(false).execute();
					}
				}

			}
		});

		// The selection array is still null here, so this shows the delete-all label until
		// onPostExecute updates it.
		updateKeepButtonText();

		new LoadImagesTask().execute();
	}

	@Override
	public void onBackPressed() {
		// A confirmation appears only once photos are loaded and there is at least one; otherwise
		// back behaves normally.
		if (mThumbnailsselection != null) {
			if (mThumbnailsselection.length > 0) {
				new AlertDialog.Builder(ResultActivity.this)
						.setTitle(R.string.dialog_exit_no_save_title)
						.setMessage(R.string.dialog_exit_no_save)
						.setPositiveButton(R.string.yes,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// "Yes" keeps every photo: all flags are forced true and
										// the silent task moves them, while this activity finishes
										// at once rather than in the task's onPostExecute.
										for (int i = 0; i < mThumbnailsselection.length; i++) {
											mThumbnailsselection[i] = true;
										}

										new KeepPhotosTask(true).execute();
										finish();
									}
								})
						.setNegativeButton(R.string.no,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// "No" closes the screen without moving or deleting any
										// file.
										mKeepBtn.setEnabled(true);
										finish();
									}
								}).setIcon(android.R.drawable.ic_dialog_alert)
						.show();
			} else {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Counts the true flags; with 3 of 5 checked, button_keep is formatted with 3, while 0
	 * switches to the delete-all label, matching what KeepPhotosTask would do.
	 */
	protected void updateKeepButtonText() {
		int cntr;
		if (mThumbnailsselection != null) {
			cntr = 0;
			for (int i = 0; i < mThumbnailsselection.length; i++) {
				if (mThumbnailsselection[i]) {
					cntr++;
				}
			}
		} else {
			cntr = 0;
		}

		if (cntr > 0) {
			mKeepBtn.setText(String.format(getResources().getString(
					R.string.button_keep), cntr));
		} else {
			mKeepBtn.setText(getResources().getString(
					R.string.button_keep_delete_all));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A dialog still showing when the activity is destroyed would leave its window attached to
		// a dead activity, so it is dismissed here.
		if (mDialog != null) {
			if (mDialog.isShowing()) {
				mDialog.dismiss();
				mDialog = null;
			}
		}
	}

	/**
	 * Lists the temporary JPEGs in the background, then attaches the animated adapter and enables
	 * select-all on the UI thread.
	 */
	class LoadImagesTask extends AsyncTask<Object, Integer, Object> {
		private static final int INITIAL_DELAY_MILLIS = 300;
		private ProgressDialog mProgressDialog = new ProgressDialog(
				ResultActivity.this);
		private ImageAdapter mImageAdapter;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Registered so onDestroy can close it; it is non-cancelable so the grid cannot be
			// used before the arrays exist.
			mDialog = mProgressDialog;

			mProgressDialog.setCancelable(false);
			mProgressDialog.setMessage("Loading Photos...");
			mProgressDialog.show();

			mImageAdapter = new ImageAdapter();
		}

		@SuppressLint("DefaultLocale")
		@Override
		protected Object doInBackground(Object... params) {

			// Runs off the UI thread and writes the activity's shared fields; the UI reads them
			// only from onPostExecute on.
			List<File> files = StorageUtils.getJpgFilesFromDir(StorageUtils
					.getTempSelfieImagesDirectory());

			mCount = files.size();
			mArrPath = new String[mCount];
			mThumbnailsselection = new boolean[mCount];
			File file;
			
			for (int i = 0; i < mCount; i++) {
				file = files.get(i);
				mArrPath[i] = file.getAbsolutePath();
				// Every file defaults to checked and is unchecked only when its absolute path
				// equals an entry of mPathsNotToSelect exactly; for files a.jpg and b.jpg with
				// b.jpg's path in the extra, the flags become [true, false].
				mThumbnailsselection[i] = true;

				if (mPathsNotToSelect != null) {
					for (int j = 0; j < mPathsNotToSelect.length; j++) {
						if (mArrPath[i].equals(mPathsNotToSelect[j])) {
							mThumbnailsselection[i] = false;
							break;
						}
					}
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			updateKeepButtonText();

			SwingBottomInAnimationAdapter adapter = new SwingBottomInAnimationAdapter(
					mImageAdapter);
			// The wrapper animates cells swinging in from the bottom, with a 300 ms initial delay.
			adapter.setAbsListView(mGridView);
			adapter.getViewAnimator().setInitialDelayMillis(
					INITIAL_DELAY_MILLIS);
			mGridView.setAdapter(adapter);

			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}

			// Enabled only now because its listener writes all mCount flags; attaching it after
			// setChecked(true) in onCreate also keeps that initial check from firing it.
			mCheckBoxSelectAll.setEnabled(true);
			mCheckBoxSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					for (int i = 0; i < mCount; i++) {
						mThumbnailsselection[i] = isChecked;
					}
					// Rebinding the visible cells makes their checkboxes and borders follow the
					// new flags.
					mImageAdapter.notifyDataSetChanged();
					updateKeepButtonText();
				}
			});
			
			mDialog = null;
		}

	}

	/**
	 * Binds grid cells by position into mArrPath and mThumbnailsselection, reporting mCount items
	 * and reusing recycled cells through a ViewHolder stored as the view tag.
	 */
	public class ImageAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ImageAdapter() {
			mInflater = (LayoutInflater) ResultActivity.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return mCount;
		}

		public Object getItem(int position) {
			// Items are identified only by their index.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			final ViewHolder holder;
			final View viewOfItem;
			if (convertView == null) {
				holder = new ViewHolder();
				viewOfItem = mInflater.inflate(R.layout.gallery_item,
						mGridView, false);
				holder.mImageview = (ImageView) viewOfItem
						.findViewById(R.id.thumbImage);
				holder.mCheckbox = (CheckBox) viewOfItem
						.findViewById(R.id.itemCheckBox);
				viewOfItem.setTag(holder);
			} else {
				viewOfItem = convertView;
				holder = (ViewHolder) viewOfItem.getTag();
			}

			// The item position is stored as the view id so the click listeners can find it
			holder.mCheckbox.setId(position);
			holder.mImageview.setId(position);
			
			holder.mCheckbox.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The stored flag, not the checkbox's own toggled state, decides the new
					// value; the checkbox and the cell border are then set to agree with it.
					CheckBox cb = (CheckBox) v;
					int id = cb.getId();
					if (mThumbnailsselection[id]) {
						cb.setChecked(false);
						mThumbnailsselection[id] = false;
						viewOfItem.setBackgroundResource(R.drawable.item_border_background);
					} else {
						cb.setChecked(true);
						mThumbnailsselection[id] = true;
						viewOfItem.setBackgroundResource(R.drawable.item_border_background_selected);
					}
					updateKeepButtonText();
				}
			});
			
			
			holder.mImageview.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// mIsClicked blocks further taps from starting another viewer until onResume
					// clears it.
					if (!mIsClicked) {
						mIsClicked = true;
			            int id =  v.getId();
			            
			            // The viewer receives the thumbnail's on-screen position and size, the
			            // current orientation, the file path and a read-only flag, and the default
			            // window transition is suppressed.
			            int pos[] = new int[2]; //x,y
			            v.getLocationOnScreen(pos);
			            
			            int orientation = getResources().getConfiguration().orientation;
			            
	                    Intent intent = new Intent();
	                    intent.setClass(ResultActivity.this, ViewImageActivity.class);
			            intent.putExtra("readonly", true);
			            intent.putExtra("path", mArrPath[id]);
			            intent.putExtra("orientation", orientation);
		                intent.putExtra("left", pos[0]);
		                intent.putExtra("top", pos[1]);
		                intent.putExtra("width", v.getWidth());
		                intent.putExtra("height", v.getHeight());
	                    startActivityForResult(intent, 0);
	                    overridePendingTransition(0, 0);
					}
				}
			});

			// Recycled cells may still carry CENTER_CROP from an earlier image, so each bind
			// resets to CENTER; the listener switches to CENTER_CROP once the bitmap has loaded.
			holder.mImageview.setScaleType(ImageView.ScaleType.CENTER);
			
			ImageLoader.getInstance().displayImage(
					Uri.fromFile(new File(mArrPath[position])).toString(),
					holder.mImageview, new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri,
								View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							holder.mImageview
									.setScaleType(ImageView.ScaleType.CENTER_CROP);
						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {
						}
					});

			// Checkbox and border are set from the flags on every bind because recycled views keep
			// the previous item's state.
			holder.mCheckbox.setChecked(mThumbnailsselection[position]);

			if (mThumbnailsselection[position])
				viewOfItem.setBackgroundResource(R.drawable.item_border_background_selected);
			else
				viewOfItem.setBackgroundResource(R.drawable.item_border_background);

			holder.mId = position;
			return viewOfItem;
		}
	}
	
	/**
	 * Shared by every thumbnail click listener and reset in onResume.
	 */
	private boolean mIsClicked = false;

	/**
	 * Cached child views of one grid cell, kept as the cell's tag.
	 */
	class ViewHolder {
		int mId;
		CheckBox mCheckbox;
		ImageView mImageview;
	}

	/**
	 * Applies the selection to the files: each checked file is moved into the selfie images
	 * directory under its own name and passed to the gallery scanner, and each unchecked file is
	 * deleted. The silent variant shows no dialog and does not finish the activity itself.
	 */
	class KeepPhotosTask extends AsyncTask<Object, Integer, Object> {
		private ProgressDialog mProgressDialog = new ProgressDialog(
				ResultActivity.this);
		private boolean mSilent = false;

		public KeepPhotosTask(boolean silent) {
			mSilent = silent;
			mFilesKept = true;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (!mSilent) {
				mDialog = mProgressDialog;

				mProgressDialog.setCancelable(false);
				mProgressDialog.setMessage(getResources().getString(
						R.string.dialog_keeping_selected_photos));
				mProgressDialog.show();
			}
		}

		@Override
		protected Object doInBackground(Object... params) {
			int count = mThumbnailsselection.length;
			String path;
			for (int i = 0; i < count; i++) {
				path = mArrPath[i];

				if (mThumbnailsselection[i]) {
					// The target directory is created on demand, with a single mkdir, before each
					// move.
					File sel_img_dir = new File(StorageUtils
							.getSelfieImagesDirectory());
					if (!sel_img_dir.exists()) {
						sel_img_dir.mkdir();
					}
					File source = new File(path);
					File dest = new File(StorageUtils.getSelfieImagesDirectory(),
							source.getName());
					try {
						// The file is moved by renaming rather than copied, then the destination
						// path is handed to StorageUtils.scanFileToGallery.
						source.renameTo(dest);
						StorageUtils.scanFileToGallery(ResultActivity.this, dest);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					try {
						new File(path).delete();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}

			mDialog = null;

			// Only the visible variant closes the screen here; the back-press path already called
			// finish itself.
			if (!mSilent) {
				finish();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-arms thumbnail taps after returning from ViewImageActivity or any other pause.
		mIsClicked = false;
	}
}
