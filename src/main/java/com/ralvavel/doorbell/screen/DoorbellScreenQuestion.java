/*
 * Shows a help page of questions from the configured HTTP server in a WebView. It loads one page
 * when NativeService reports the lunar setting and an English page otherwise. A nested
 * WebViewClient keeps link clicks inside the same WebView and logs when a page starts and
 * finishes. On a load error it blanks the view and puts the no-network message in the title. The
 * back controls return to the previous screen.
 */
package com.ralvavel.doorbell.screen;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.calvetro.call.R;
import com.ralvavel.doorbell.NativeService;

import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.utils.utils;

public class DoorbellScreenQuestion extends BaseScreen {
	
	private static final String TAG = DoorbellScreenQuestion.class.getCanonicalName();

	private TextView mTitle;
	
	private final INgnSipService mSipService;
	private final INgnConfigurationService mConfigurationService;

	private WebView web_show_info_detail = null;
	private WebSettings mWebSettings = null;
	
	public DoorbellScreenQuestion() {
		super(SCREEN_TYPE.DOORBELL_QUESTION, TAG);

		mSipService = getEngine().getSipService();
		mConfigurationService = getEngine().getConfigurationService();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.doorbell_screen_question);
		
		mTitle = (TextView) findViewById(R.id.screen_home_texttitle1);
		
		web_show_info_detail = (WebView) findViewById(R.id.web_show_info_detail);
		mWebSettings = web_show_info_detail.getSettings();
		// Single-column layout rewraps the page to the screen width. UTF-8 is the fallback
		// encoding, and network images are allowed to load.
		mWebSettings.setLayoutAlgorithm(LayoutAlgorithm.SINGLE_COLUMN);
		mWebSettings.setDefaultTextEncodingName("UTF-8");
		mWebSettings.setBlockNetworkImage(false);
		
		if(NativeService.isLunarSetting()){
			web_show_info_detail.loadUrl("http://"+NgnConfigurationEntry.HTTP_SERVER_DOMAIN+":8080/jspsmartupload/question.htm");
		}else{
			web_show_info_detail.loadUrl("http://"+NgnConfigurationEntry.HTTP_SERVER_DOMAIN+":8080/jspsmartupload/question_en.htm");
		}
		
		web_show_info_detail.setWebViewClient(new MyWebViewClient());
	}
	
	@Override
	protected void onDestroy() {
		if (utils.DEBUG) Log.i(TAG, "onDestroy ++++");
		
		super.onDestroy();
	}
	
	public void backbuttonlistener(View target) {
		onScreenBack();
	}
	
	public void backtextlayoutlistener(View target) {
		onScreenBack();
	}
	
	private void onScreenBack() {
		super.back();
	}
	
	public class MyWebViewClient extends WebViewClient{
	    	
	    	@Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.i(TAG, "-MyWebViewClient->shouldOverrideUrlLoading()--");
	            view.loadUrl(url);
	            return true;
	        }
	    	
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.i(TAG, "-MyWebViewClient->onPageStarted()--");
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Log.i(TAG, "-MyWebViewClient->onPageFinished()--");
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				Log.i(TAG, "-MyWebViewClient->onReceivedError()--"
						+ "\n errorCode="+errorCode+" \ndescription="+description+" \nfailingUrl="+failingUrl);
				// Loading empty HTML replaces the WebView's own error page. The title text changes
				// instead, which relies on mTitle having been found in onCreate.
				view.loadData("", "text/html", "UTF-8");
				mTitle.setText(getString(R.string.string_toast_no_network));
			}
	    }
	
}
