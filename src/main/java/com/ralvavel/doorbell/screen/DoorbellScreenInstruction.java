/*
 * Shows the help pages in a WebView, starting from a home URL whose language path is chosen by
 * NativeService.isLunarSetting(). MyWebViewClient keeps link navigation inside the view and shows
 * the close control whenever the loaded link is not the home URL. Load errors blank the page and
 * put the no-network text in the title. Back steps through WebView history until the home page or
 * the start of history is reached and then leaves the screen, while close leaves at once.
 */
package com.ralvavel.doorbell.screen;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvetro.call.R;
import com.ralvavel.doorbell.NativeService;

import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.utils.utils;

public class DoorbellScreenInstruction extends BaseScreen {
	private static final String TAG = DoorbellScreenInstruction.class.getCanonicalName();

	private final INgnSipService mSipService;
	private final INgnConfigurationService mConfigurationService;
	
	private TextView  mTitle,mTvclose;
	private LinearLayout mllback,mllclose;
	private WebSettings mWebSettings = null;
	private WebView web_show_info_detail = null;
	private boolean ishome=true;
	private String homeurl;
	
	public static final int WORD_HTML = 8;
	
	public DoorbellScreenInstruction() {
		super(SCREEN_TYPE.DOORBELL_INSTRUCTION, TAG);
		mSipService = getEngine().getSipService();
		mConfigurationService = getEngine().getConfigurationService();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doorbell_screen_instruction);
		
		mTitle = (TextView) findViewById(R.id.screen_home_texttitle1);
		
		web_show_info_detail = (WebView) findViewById(R.id.web_show_info_detail);
		
		mWebSettings = web_show_info_detail.getSettings();
		// SINGLE_COLUMN lays content out to fit the screen width, and UTF-8 is used for pages that
		// declare no encoding.
		mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		mWebSettings.setDefaultTextEncodingName("UTF-8");
		
		mWebSettings.setBlockNetworkImage(false);
		
		mllback =(LinearLayout) findViewById(R.id.screen_text_back);
		mllclose =(LinearLayout) findViewById(R.id.screen_text_close);
		// Hidden on the home page; shown once the user follows a link away from it or a load
		// fails.
		mllclose.setVisibility(View.INVISIBLE);
		if(NativeService.isLunarSetting()) {
			homeurl="http://www.doorbell-help.example/VillaBell/cn/index.html";
		} else {
			homeurl="http://www.doorbell-help.example/VillaBell/en/index.html";
		}
		web_show_info_detail.loadUrl(homeurl);
		web_show_info_detail.setWebViewClient(new MyWebViewClient());
	}

	@Override
	protected void onDestroy() {
		if(utils.DEBUG){
			Log.i(TAG, "onDestroy ++++");
		}
		super.onDestroy();
	}
	
	public class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			
			if(homeurl.equals(url)){
				ishome=true;
				mllclose.setVisibility(View.INVISIBLE);
			}else{
				ishome=false;
				mllclose.setVisibility(View.VISIBLE);
			}
			return true;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.i(TAG, "onPageStarted()--");
	        super.onPageStarted(view, url, favicon);
		}
		
	    @Override
	    public void onPageFinished(WebView view, String url) {
			Log.i(TAG, "onPageFinished()--");
	        super.onPageFinished(view, url);
	    }

	    @Override
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	        super.onReceivedError(view, errorCode, description, failingUrl);
	        Log.i(TAG, "onReceivedError()--\n errorCode=" + errorCode + " \ndescription=" + description + " \nfailingUrl="+failingUrl);
			// Replaces the WebView's built-in error page with an empty HTML document.
			view.loadData("", "text/html", "UTF-8");
			mTitle.setText(getString(R.string.string_toast_no_network));
			mllclose.setVisibility(View.VISIBLE);
	    }
	}
	
	public void backbuttonlistener(View target) {
		goBackWebView();
	}

	public void backtextlayoutlistener(View target) {
		goBackWebView();
	}

	/**
	 * Leaves the screen when the home URL is showing or there is no history; otherwise it goes
	 * back one page. Example: home, then page A, then page B. Back goes to A, then to home, and
	 * the next back leaves.
	 */
	private void goBackWebView(){
		String thisurl=web_show_info_detail.getUrl();
		if(homeurl.equals(thisurl) || !web_show_info_detail.canGoBack()){
			onScreenBack();
		}else{
			web_show_info_detail.goBack();
		}
	}
	
	public void closetextlayoutlistener(View target) {
		onScreenBack();
	}
	
	private void onScreenBack(){
		super.back();
	}
	
}
