/*
 * Runs a network test screen with two click handlers: one checks that a host name resolves through
 * DNS, the other that the host answers one ping. Each paints its result label blue on success and
 * red on failure. The host is the global name unless the configured device IP region contains
 * "ch". Both checks run on worker threads and report through a Handler built on the calling
 * thread. That Handler then invokes a Comparable<Boolean> used only as a callback, and its return
 * value is ignored. The back controls return to the previous screen through the base class.
 */
package com.ralvavel.doorbell.screen;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.calvetro.call.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;

import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.utils.utils;

public class DoorbellScreenNettest extends BaseScreen {
	
	private static final String TAG = DoorbellScreenNettest.class.getCanonicalName();
	private static Toast mToast;
	
	private Handler handler = new Handler();
	
	public final static String SERVER_VERSION_DATA = "com.ralvavel.doorbell.serververdata";
	public final static String ONLINE_STATE_CHANGE = "com.ralvavel.doorbell.onlinestatechange";
	
	public final static int MSG_UPDATE_VERSION = 1;
	
	private TextView mTvdns1,mTvdns2;
	private TextView mTvping1,mTvping2;
	
	private BroadcastReceiver mBroadCastRecv;
	
	public ProgressDialog pBar;
	
	private final INgnSipService mSipService;
	private final INgnConfigurationService mConfigurationService;

	/**
	 * The SIP and configuration services are taken from the engine when the screen object is
	 * constructed, before onCreate runs.
	 */
	public DoorbellScreenNettest() {
		super(SCREEN_TYPE.DOORBELL_NETTEST, TAG);

		mSipService = getEngine().getSipService();
		mConfigurationService = getEngine().getConfigurationService();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.doorbell_screen_nettest);
		
		mTvdns1 = (TextView) findViewById(R.id.tv_dns1);
		mTvping1 = (TextView) findViewById(R.id.tv_ping1);
		
		mBroadCastRecv = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				intent.getAction();
			}
		};
		
		IntentFilter intentFilter = new IntentFilter();
		
		registerReceiver(mBroadCastRecv, intentFilter);
	}
	
	@Override
	protected void onDestroy() {
		if (utils.DEBUG) Log.i(TAG, "onDestroy ++++");
		
		// Checking for null and then clearing the field means the receiver is unregistered at most
		// once.
		if (mBroadCastRecv != null) {
			unregisterReceiver(mBroadCastRecv);
        	mBroadCastRecv = null;
		}
		
		super.onDestroy();
	}
	
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			
			switch (what) {
			case MSG_UPDATE_VERSION:
				break;
			default:
				break;
			}
		}
		
	};
	
	/**
	 * The toast sits in a static field created with the application context, so later calls from
	 * any instance of this screen only swap its text and show it again instead of stacking new
	 * toasts.
	 */
	private void toastShow(String mtoast) {
        
        if (mToast == null) {
        	mToast = Toast.makeText(getApplicationContext(), mtoast, Toast.LENGTH_SHORT);
        } else {
        	mToast.setText(mtoast);
        }
        
        mToast.show();
    }
	
	public void dnstest1layoutlistener(View target) throws Exception{
		String mIpRegion="www.doorbell-global.example";
		// This is a substring test, so any region value that contains "ch" selects the alternate
		// host and every other value keeps the global one.
		if(NgnConfigurationEntry.DEVICE_IP_REGION.contains("ch")){
			mIpRegion = "www.doorbell-cn.example";
		}

		NetWorkUtils.isNetWorkAvailableOfDNS(mIpRegion, new Comparable<Boolean>() {
			@Override
			public int compareTo(Boolean obj) {
				// The Boolean is unboxed here, so a null argument would throw. The Handler below
				// always passes a real true or false.
				boolean bln = obj;
				if(bln){
					// The callback runs on the Handler's thread, which is the thread that clicked.
					// Touching the label here is therefore done on the UI thread.
					mTvdns1.setTextColor(Color.rgb(101, 153, 254));
					mTvdns1.setText(getString(R.string.connect_success));
				}else{
					mTvdns1.setTextColor(Color.rgb(173, 30, 32));
					mTvdns1.setText(getString(R.string.connect_failure));
				}
				return 0;
			}
		});
	 }

	public void pingtest1layoutlistener(View target) throws Exception{
		String mIpRegion="www.doorbell-global.example";
		if(NgnConfigurationEntry.DEVICE_IP_REGION.contains("ch")){
			mIpRegion = "www.doorbell-cn.example";
		}

		NetWorkPing.isNetWorkAvailable(mIpRegion, new Comparable<Boolean>() {
			@Override
			public int compareTo(Boolean bln1) {
				boolean bln = bln1;
				if(bln){
					mTvping1.setTextColor(Color.rgb(101, 153, 254));
					mTvping1.setText(getString(R.string.connect_success));
				}else{
					mTvping1.setTextColor(Color.rgb(173, 30, 32));
					mTvping1.setText(getString(R.string.connect_failure));
				}
				return 0;
			}
		});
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

	public static class NetWorkUtils {  
		  
		public static void isNetWorkAvailableOfDNS(final String hostname, final Comparable<Boolean> callback){  
			 // A Handler built with no Looper binds to the current thread's Looper. This method
			 // must therefore be called from a thread that has one, such as the UI thread, or the
			 // constructor throws.
			 final Handler handler = new Handler(){  
			  @Override  
			  public void handleMessage(Message msg) {  
			   super.handleMessage(msg);  
			   if(callback != null){  
				   // resCode 0 becomes true and -1 becomes false, so only a resolved address
				   // counts as success.
				   callback.compareTo(msg.arg1 == 0);  
			   }  
			  }  
			 };  
			  
			 new Thread(new Runnable() {  
			  public void run() {  
			   Message msg = new Message();  
			   int resCode = -1;  
			   try {  
			    DNSParse parse = new DNSParse(hostname);  
			    // The lookup gets its own thread so that join(3000) caps the wait at three
			    // seconds. If the lookup is still running then, get() returns null and the result
			    // is failure, while that thread carries on in the background.
			    Thread parseThread = new Thread(parse);  
			    parseThread.start();  
			    parseThread.join(3000);  
			    InetAddress address = parse.get();  
			    if(address != null){  
			     resCode = 0;  
			    }  
			   } catch (Exception e) {  
			    resCode = -1;  
			    e.printStackTrace();  
			   }finally{  
			    // Setting the code and sending in finally means every call posts exactly one
			    // message, on success, on timeout and on exception.
			    msg.arg1 = resCode;  
			    handler.sendMessage(msg);  
			   }  
			  }  
			 }).start();   
		}  
		  
		/** 
		 * 定义一个内部类，用来测试 dns 解析 
		 *  
		 */  
		private static class DNSParse implements Runnable {  
		  
			private String hostname;  
			private InetAddress address;  
		  
			public DNSParse(String hostname) {  
				this.hostname = hostname;  
			}  
		  
			/**
			 * If getByName throws, for example for an unknown host, set is never called and
			 * address stays null. That null reads as failure.
			 */
			public void run() {  
				try {  
					set(InetAddress.getByName(hostname));  
				} catch (Exception e) {  
					e.printStackTrace();  
				}  
			}  
		  
			/**
			 * Both accessors are synchronized, so the address written on the lookup thread is
			 * visible to the thread that reads it after join.
			 */
			public synchronized void set(InetAddress address) {  
				this.address = address;  
			}  
		  
			public synchronized InetAddress get() {  
				return this.address;  
			}  
		}  

	}
	
	public static class NetWorkPing {  
		  
		/**
		 * Uses the same Handler and callback pattern as the DNS check, but success is judged by
		 * the ping process's exit code.
		 */
		public static void isNetWorkAvailable(final String address, final Comparable<Boolean> callback){  
			final Handler handler = new Handler(){  
				@Override  
				public void handleMessage(Message msg) {  
					super.handleMessage(msg);  
					if(callback != null){  
						callback.compareTo(msg.arg1 == 0);  
					}  
				}  
			};  
  
			new Thread(new Runnable() {  
				@Override  
				public void run() {  
  
					Runtime runtime = Runtime.getRuntime();  
					Message msg = new Message();  
					int resCode = -1; //默认网络连接失败  
					Process process = null;  
					try {  
						process = runtime.exec("/system/bin/ping -c 1 " + address); //一个包  
						InputStreamReader isr = new InputStreamReader(process.getInputStream());  
						BufferedReader buf = new BufferedReader(isr);  
						// All ping output is read before waitFor, so the child process cannot
						// stall writing into a full pipe while this thread waits for it to exit.
						while (buf.readLine() != null) {}  
						if(process.waitFor() == 0){  
							resCode = 0;   //若退出码为0,则表示ping通成功.  
						}  
						buf.close();  
						isr.close();  
					}   
					catch (Exception e) {  
						resCode = -1;  
						e.printStackTrace();  
					}  
					finally{  
						// The process is destroyed on every path, including after an exception.
						// The result message is still posted, with -1 when the command failed.
						if (process != null) process.destroy();  
						runtime.gc();  
						msg.arg1 = resCode;  
						handler.sendMessage(msg);  
					}  
				}  
			}).start();  
		}  
	}
}
