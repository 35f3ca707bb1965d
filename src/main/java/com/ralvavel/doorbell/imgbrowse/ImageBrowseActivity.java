/*
 * Shows a full-screen pager over a list of image file names passed in the intent. It opens at the
 * index given as the string extra "flag" and shows "current/total" in the title. A page change
 * listener keeps the title in step with the pager. Sharing copies the current image into the
 * system media store and offers it through a chooser. A negative start index closes the screen at
 * once.
 */
package com.ralvavel.doorbell.imgbrowse;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.calvetro.call.R;
import com.ralvavel.doorbell.screen.BaseScreen;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.utils.utils;

public class ImageBrowseActivity extends BaseScreen {
	private static final String TAG = ImageBrowseActivity.class.getCanonicalName();
	private ViewPager search_viewpager;
	private TextView title;
	PagerAdapter adapter;
	private int position ;

	private  List<String> imgs ;

    /**
     * Registers this screen with BaseScreen as type DOORBELL_PHOTO_PREVIEW, using the class's
     * canonical name as its tag.
     */
    public ImageBrowseActivity() {
        super(SCREEN_TYPE.DOORBELL_PHOTO_PREVIEW, TAG);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_browse);

		// A missing or non-numeric "flag" makes Integer.parseInt throw a NumberFormatException.
		position=Integer.parseInt(getIntent().getStringExtra("flag")) ;
		imgs=getIntent().getStringArrayListExtra("imgs");

		search_viewpager = (ViewPager) findViewById(R.id.imgs_viewpager);
		// Keeps two pages on each side of the current one alive.
		search_viewpager.setOffscreenPageLimit(2);
		title = (TextView) findViewById(R.id.screen_item_doorbell_title) ;

		if (utils.DEBUG) {
			Log.i(TAG, "position:" + position );
		}


		if (position<0) {
			if (utils.DEBUG) {
				Log.e(TAG, "position:return" );
			}
			// The screen ends before an adapter is made, so adapter stays null; onBack and
			// onDestroy check for this.
			backbuttonlistener(null);
		} else {

			if (utils.DEBUG) {
				Log.i(TAG, "imgs :" + imgs.size() );
			}

			// The title is one-based; for example, index 0 with 5 images shows "1/5".
			title.setText(String.valueOf((position+1)) + "/" + String.valueOf(imgs.size()));

			adapter = new MyViewPagerAdapter(this, imgs);
			search_viewpager.setAdapter(adapter);

			// Called after setAdapter so that the pager opens at the chosen image.
			search_viewpager.setCurrentItem(position);

			search_viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					// This position parameter hides the field, so the field keeps the starting
					// index.
					title.setText((position+1) + "/" + imgs.size());

					if (utils.DEBUG) {
						Log.i(TAG, "PagerAdapter onPageSelected");
					}
				}

				@Override
				public void onPageScrollStateChanged(int state) {

					if (utils.DEBUG) {
						Log.i(TAG, "PagerAdapter onPageScrollStateChanged" );
					}
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

					if (utils.DEBUG) {
						Log.i(TAG, "PagerAdapter onPageScrolled" );
					}
				}
			        });

			if (utils.DEBUG) {
				Log.i(TAG, "onCreate end" );
			}
		}
	}

	public void deletebuttonlistener(View view) {
	}

	/**
	 * 分享图片
	 * @param view
	 */
	public void sharebuttonlistener(View view) {

		// Uses the page currently shown, not the starting index, joined to PHOTO_DIR.
		String path = NgnConfigurationEntry.PHOTO_DIR + File.separator + imgs.get(search_viewpager.getCurrentItem());

		String url = insertImageToSystem(NgnApplication.getContext(), path);
		//分享给
		Intent imageIntent = new Intent(Intent.ACTION_SEND);
		// The MIME type is always image/jpeg, whatever the file is.
		imageIntent.setType("image/jpeg");

		imageIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));

		startActivity(Intent.createChooser(imageIntent, getString(R.string.share_device)));
	}

	/**
	 * 插入图片到系统图田 目录 返回图片路径
	 * @param context
	 * @param path
	 * @return
	 */
	private static String insertImageToSystem(Context context, String path) {
		String url="";
		try {
			// Copies the file into the media store under the title "QR.png" and returns its URI
			// string. If the file is not found, the exception is caught and "" is returned.
			url= MediaStore.Images.Media.insertImage(context.getContentResolver(), path, "QR.png", "");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return url;
	}

	/**
	 * 返回
	 * @param view
	 */
	public void backtextlayoutlistener(View view) {
		super.back();
	}

	/**
	 * 返回
	 * @param view
	 */
	public void backbuttonlistener(View view) {
		super.back();
	}

	public void onBack(View v)
	{
		// adapter is null when the start index was negative.
		if (adapter!=null) {
			adapter.notifyDataSetChanged();
		}


		super.back();
	}

	@Override
	protected void onDestroy() {

		if (utils.DEBUG) {
			Log.i(TAG, "onDestroy ++++" );
		}
		if (adapter!=null) {
			adapter.notifyDataSetChanged();
		}

		super.onDestroy();
	}
	
}
