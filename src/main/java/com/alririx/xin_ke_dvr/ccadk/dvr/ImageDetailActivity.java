/*
 * Shows image files in a swipeable pager with a top bar, a bottom bar holding share and delete,
 * and name, resolution and size text for the current image. In local mode the page list is built
 * from the LocalActivity.photoList entries whose flag is 1; otherwise it is a single MediaFile
 * built from intent extras. The adapter decodes each page's bitmap scaled down to the screen and
 * reuses a fixed pool of four PhotoView instances. Tapping a photo toggles the bars, and
 * orientation changes switch fullscreen and re-show the bars after 250 ms. Delete asks for
 * confirmation, then finishes with RESULT_OK carrying the position, plus the deleted path in local
 * mode.
 */
package com.alririx.xin_ke_dvr.ccadk.dvr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alririx.xin_ke_dvr.CCkit.custom.CustomAlertDialog;
import com.alririx.xin_ke_dvr.CCkit.model.MediaFile;
import com.alririx.xin_ke_dvr.CCkit.util.CCLog;
import com.alririx.xin_ke_dvr.R;
import com.alririx.xin_ke_dvr.ccadk.util.ImageAndVideoShare;
import com.alririx.xin_ke_dvr.ccadk.view.PhotoView;
import com.alririx.xin_ke_dvr.ccadk.view.PhotoViewAttacher;
import com.alririx.xin_ke_dvr.ccadk.view.ViewPagerFixed;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ImageDetailActivity extends Activity implements View.OnClickListener{
	private ImageButton btnBack=null;
	private RelativeLayout topLayout=null;
	private RelativeLayout bottomLayout=null;
	private TextView tvShare=null;
	private TextView tvDelete=null;
	private TextView tvTitle=null;

	/**
	 * Pages shown by the pager; pager positions, curPosition and this list's indices all refer to
	 * the same items.
	 */
	private ArrayList<MediaFile> list=new ArrayList<MediaFile>();
	private ViewPagerFixed mPager;
	/**
	 * In local mode this starts as an index into LocalActivity.photoList and onCreate remaps it to
	 * an index into list.
	 */
	private int curPosition=0;
	private MediaFile file=null;
	private boolean isLocal=false;

	private TextView tv_name,tv_resolution,tv_size;
	private CustomAlertDialog dialog=null;
	/**
	 * Pool shared by instantiateItem and destroyItem, both of which pick a view by position % 4.
	 */
	private ArrayList<PhotoView> photoViewArrayList = new ArrayList<PhotoView>();

	/**
	 * Re-shows the bars after a fullscreen or orientation switch; in landscape only the top bar
	 * comes back and the bottom bar is hidden.
	 */
	private Runnable runnable=new Runnable() {
		@SuppressLint("NewApi")

		@Override
		public void run() {
			if(isPortrait()){
				showTopBar(true);
				showBottomBar(true);
			}else{
				showTopBar(true);
				showBottomBar(false);
			}
		}
	};

	/**
	 * Posted 2000 ms after onBackPressed locks the screen to portrait, so that rotation follows
	 * the sensor again afterwards.
	 */
	private Runnable restoreSensorRunnable=new Runnable() {
		@Override
		public void run() {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
	};
	
	@SuppressLint("NewApi") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cc_activity_image_detail);
		Bundle bundle=getIntent().getExtras();
		isLocal=bundle.getBoolean("isLocal");
		if(isLocal){
			curPosition=bundle.getInt("curPos");
			list.clear();
			// Keeps only entries with flag 1 and converts curPos from a photoList index to a
			// filtered index. For example, flags [1,0,1] with curPos 2 give a two-item list and
			// curPosition 1. If the entry at curPos has another flag, file stays null.
			for(int i=0;i< LocalActivity.photoList.size();i++){
				if(LocalActivity.photoList.get(i).flag==1){
					list.add(LocalActivity.photoList.get(i));
					if(i==curPosition){
						curPosition=list.size()-1;
						file=list.get(curPosition);
					}

				}
			}
		}else{
			// Remote mode shows a single page; pos is only carried back in the delete result.
			file=new MediaFile();
			file.path=bundle.getString("path");
			file.date=bundle.getString("date");
			file.time=bundle.getString("time");
			list.add(file);
			curPosition=bundle.getInt("pos");
		}

		// The modulo-4 indexing in the adapter depends on exactly this count of views.
		for (int i = 0; i < 4; i++) {
			photoViewArrayList.add(new PhotoView(this));
		}

		initView();
	}

	@SuppressLint("NewApi") private void initView(){
		topLayout=(RelativeLayout)findViewById(R.id.title_bar);
		bottomLayout=(RelativeLayout)findViewById(R.id.bottom_bar);
		tvShare=(TextView)findViewById(R.id.tv_share);
	    tvDelete=(TextView)findViewById(R.id.tv_delete);
		tvTitle=(TextView)findViewById(R.id.toolbar_title);
		tvTitle.setText(getString(R.string.photo));
		tv_name=(TextView) findViewById(R.id.tv_name);
		tv_resolution=(TextView)findViewById(R.id.tv_resolution);
		tv_size=(TextView)findViewById(R.id.tv_size);
		// The text views were looked up just above, so the null checks inside updateInformation
		// pass here.
		updateInformation(file);
		if(isLocal){
			tvShare.setVisibility(View.VISIBLE);
		}else{
			tvShare.setVisibility(View.GONE);
		}

	    btnBack=(ImageButton)findViewById(R.id.bar_left_imgBtn);
		tvShare.setOnClickListener(this);
		tvDelete.setOnClickListener(this);
	    btnBack.setOnClickListener(this);
		mPager = (ViewPagerFixed) findViewById(R.id.viewPager);
		// onPageSelected keeps curPosition and file in step with the visible page, which the share
		// and delete handlers read.
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i1) {

			}

			@Override
			public void onPageSelected(int i) {
				curPosition = i;
				tvTitle.setText(getString(R.string.photo));
				file = list.get(i);
				updateInformation(file);
			}

			@Override
			public void onPageScrollStateChanged(int i) {

			}
		});
		mPager.setAdapter(new PagerAdapter() {


			@Override
			public int getCount() {
				return list.size();
			}

			@SuppressLint("NewApi") @Override
			public Object instantiateItem(ViewGroup container, int position) {
				// four PhotoViews are reused in rotation
				int viewIndex = position % 4;

				// Position 5 uses view 1, for example; destroyItem maps positions the same way, so
				// it removes the view this call added.
				PhotoView photoView = photoViewArrayList.get(viewIndex);

				photoView.init();


				// The file is decoded on the calling thread every time a page is instantiated.
				Bitmap bitmap=getImage(list.get(position).path);

				photoView.setImageBitmap(bitmap);

				photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {

					@Override
					public void onPhotoTap(View view, float x, float y) {
						setViewAnimation();
					}
				});

				// A double-tap gesture hides the bars if they are showing, but never shows them.
				photoView.setOnDoubleTouchListener(new PhotoViewAttacher.onDoubleTouchListener() {
					@Override
					public void touchStart() {
						CCLog.i("double touch start");
						if(topLayout.getVisibility() == View.VISIBLE) {
							setViewAnimation();
						}
					}

					@Override
					public void touchEnd() {
						CCLog.i("double touch end");
					}
				});

				container.addView(photoView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

				return photoView;

			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {

				// Same position-to-view mapping as instantiateItem.
				position = position % 4;
				container.removeView(photoViewArrayList.get(position));
			}

			@Override
			public boolean isViewFromObject(View view, Object o) {
				return view == o;
			}
		});

		// Called after setAdapter so that the starting page exists.
		mPager.setCurrentItem(curPosition);

		// Landscape starts fullscreen, and the bars are shown after a 250 ms delay.
		if(isPortrait()){
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}else{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			topLayout.postDelayed(runnable, 250);
		}
	}




	private Bitmap getImage(String path){
		DisplayMetrics dm=new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		BitmapFactory.Options opts=new BitmapFactory.Options();
        opts.inJustDecodeBounds=true;
        BitmapFactory.decodeFile(path, opts);
		// Integer division, so an image smaller than the screen gives 0. For example, a 4000x3000
		// file on a 1080x1920 display gives widthRatio 3 and heightRatio 1, so it is decoded at
		// inSampleSize 3.
		int widthRatio=opts.outWidth/dm.widthPixels;
		// Ratios of 0 or 1 leave inSampleSize at its default, so the file is decoded at full
		// resolution.
		int heightRatio=opts.outHeight/dm.heightPixels;

        if (widthRatio >= heightRatio && widthRatio > 1) {
            opts.inSampleSize = widthRatio;
        } else if (heightRatio > widthRatio && heightRatio > 1) {
            opts.inSampleSize = heightRatio;
        }
        opts.inJustDecodeBounds=false;
        return BitmapFactory.decodeFile(path, opts);
	}

	/**
	 * A null file leaves all three texts unchanged.
	 */
	private void updateInformation(MediaFile file){
		if(file!=null){
			if(tv_name!=null){
				tv_name.setText(getPhotoName(file));
			}

			if(tv_resolution!=null){
				tv_resolution.setText(getResolution(file.path));
			}

			if(tv_size!=null){
				tv_size.setText(getFileSize(file.path));
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The open delete dialog is dismissed on any configuration change, before the fullscreen
		// flag is switched.
		if(null!=dialog && dialog.isShowing() && !isFinishing()){
    		dialog.dismiss();
    	}
		if(newConfig.orientation==Configuration.ORIENTATION_PORTRAIT){
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			topLayout.postDelayed(runnable, 250);
		}else{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
					 	WindowManager.LayoutParams.FLAG_FULLSCREEN);
			topLayout.postDelayed(runnable, 250);
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {
		// In landscape, back forces portrait instead of finishing, so a second back press is
		// needed to close the screen.
		if(isPortrait()){
			finish();
		}else{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			topLayout.postDelayed(restoreSensorRunnable, 2000);
		}
	}

	/**
	 * Bar visibility is judged by topLayout alone; in portrait both bars toggle together, and in
	 * landscape only the top bar does, because showBottomBar always hides the bottom bar there.
	 */
	@SuppressLint("NewApi") private void setViewAnimation(){
		if(isPortrait()){
			if(topLayout.getVisibility()==View.GONE){
				showBottomBar(true);
				showTopBar(true);
			}else{
				showTopBar(false);
				showBottomBar(false);
			}
		}else{
			if(topLayout.getVisibility()==View.GONE){
				showTopBar(true);
			}else{
				showTopBar(false);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_share:
			// Shares only the current page's file; the share button is visible only in local mode.
			List<String> list=new ArrayList<String>();
			list.add(file.path);
			ImageAndVideoShare.shareImages(ImageDetailActivity.this, "image", "share", "photo share", list,"image/*");
			break;
		case R.id.tv_delete:
			dialog=new CustomAlertDialog(ImageDetailActivity.this, null,
					getString(R.string.del_photo_confirm),
					getString(R.string.cancel), getString(R.string.ok));
			dialog.setOnDialogButtonClickListener(new CustomAlertDialog.OnDialogButtonClickLister() {
				@Override
				public void rightClick(DialogInterface dialogInterface) {

					// Runs on the right button, labelled ok. Local mode deletes the file and
					// returns its path and curPosition, an index into the filtered list; remote
					// mode returns only pos and touches no file.
					if(isLocal){
						deleteImage(ImageDetailActivity.this.list.get(curPosition).path);
						Intent intent=new Intent();
						intent.putExtra("deleteItem", ImageDetailActivity.this.list.get(curPosition).path);
						intent.putExtra("pos",curPosition);
						setResult(RESULT_OK, intent);
						finish();
					}else{
						Intent intent=new Intent();
						intent.putExtra("pos",curPosition);
						setResult(RESULT_OK, intent);
						finish();
					}
				}

				@Override
				public void leftClick(DialogInterface dialogInterface) {

				}
			});
			dialog.show();
			break;
		case R.id.bar_left_imgBtn:
			finish();
			break;
		}
		
	}
	
	private void deleteImage(String imagePath){
		// The boolean result of delete is ignored, so a failed delete still finishes with
		// RESULT_OK.
		File file=new File(imagePath);
		if(file.exists()){
			file.delete();
		}
	}

	private boolean isPortrait(){
		// Reads the current resource configuration, so after a rotation it reflects the new
		// orientation; any orientation other than portrait counts as landscape here.
		Configuration mConfiguration = this.getResources().getConfiguration();
		 if(mConfiguration.orientation==Configuration.ORIENTATION_PORTRAIT){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Local names must have at least 16 characters, and only the first 14 are used, joined as
	 * 4/2/2 then 2:2:2 digit groups; a shorter or null name gives an empty string. Remote files
	 * show date and time, and StringBuilder writes a null field as "null".
	 */
	private String getPhotoName(MediaFile file){
		StringBuilder builder=new StringBuilder();

		if(isLocal){
			if(file.name!=null&&file.name.length()>=16){
				builder.append(file.name.substring(0, 4));  //year
				builder.append("/");
				builder.append(file.name.substring(4, 6));  //month
				builder.append("/");
				builder.append(file.name.substring(6, 8));  //day
				builder.append(" ");
				builder.append(file.name.substring(8, 10)); //hour
				builder.append(":");
				builder.append(file.name.substring(10, 12));//minute
				builder.append(":");
				builder.append(file.name.substring(12,14)); //second
			}
		}else{
			builder.append(file.date);
			builder.append(" ");
			builder.append(file.time);
		}
		return builder.toString();
	}

	private String getResolution(String path){
		// Bounds-only decode reads the dimensions without loading the pixels.
		BitmapFactory.Options opts=new BitmapFactory.Options();
		opts.inJustDecodeBounds=true;
		BitmapFactory.decodeFile(path, opts);
		return opts.outWidth+"x"+opts.outHeight;
	}

	private String getFileSize(String path){
		File file=new File(path);
		if(!file.exists()){
			return "";
		}
		DecimalFormat df=new DecimalFormat("0.00");
		// Bytes to megabytes with two decimals, for example 3,145,728 bytes gives "3.00MB"; a
		// missing file gives an empty string.
		float f=file.length()/1024f/1024f;
		return df.format(f)+"MB";
	}

	/**
	 * In portrait the name, resolution and size texts fade in or out with the bar; in landscape
	 * only the bar changes and those texts keep their current visibility.
	 */
	@SuppressLint("NewApi") private void showTopBar(boolean b){
		if(b){
			if(isPortrait()){
				topLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.cc_topbar_translate_show));
				topLayout.setVisibility(View.VISIBLE);
				tv_name.startAnimation(AnimationUtils.loadAnimation(this, R.anim.cc_alpha_show));
				tv_name.setVisibility(View.VISIBLE);
				tv_resolution.startAnimation(AnimationUtils.loadAnimation(this, R.anim.cc_alpha_show));
				tv_resolution.setVisibility(View.VISIBLE);
				tv_size.startAnimation(AnimationUtils.loadAnimation(this, R.anim.cc_alpha_show));
				tv_size.setVisibility(View.VISIBLE);

			}else{
				topLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.cc_topbar_translate_show));
				topLayout.setVisibility(View.VISIBLE);
			}
		}else{
			if(isPortrait()){
				topLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.cc_topbar_translate_hide));
				topLayout.setVisibility(View.GONE);
				tv_name.startAnimation(AnimationUtils.loadAnimation(this, R.anim.cc_alpha_hide));
				tv_name.setVisibility(View.GONE);
				tv_resolution.startAnimation(AnimationUtils.loadAnimation(this, R.anim.cc_alpha_hide));
				tv_resolution.setVisibility(View.GONE);
				tv_size.startAnimation(AnimationUtils.loadAnimation(this, R.anim.cc_alpha_hide));
				tv_size.setVisibility(View.GONE);

			}else{
				topLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.cc_topbar_translate_hide));
				topLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * In landscape the bottom bar is always hidden without animation, whatever b is.
	 */
	@SuppressLint("NewApi") private void showBottomBar(boolean b){
		if(b){
			if(isPortrait()){
				bottomLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.cc_bottombar_translate_show));
				bottomLayout.setVisibility(View.VISIBLE);
			}else{
				bottomLayout.setVisibility(View.GONE);
			}
		}else{
			if(isPortrait()){
				bottomLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.cc_bottombar_translate_hide));
				bottomLayout.setVisibility(View.GONE);
			}else{
				bottomLayout.setVisibility(View.GONE);
			}
		}
	}
}
