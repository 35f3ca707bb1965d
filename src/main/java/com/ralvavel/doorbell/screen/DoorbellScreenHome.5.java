package com.ralvavel.doorbell.screen;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.heytap.mcssdk.PushManager;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.calvetro.call.R;
import com.ralvavel.doorbell.BuildProperties;
import com.ralvavel.doorbell.DoorbellEigine;
import com.ralvavel.doorbell.RedPointView;
import com.ralvavel.doorbell.Tools;
import com.ralvavel.doorbell.Utils.UpdateConfig;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.utils.utils;

public class DoorbellScreenHome extends BaseScreen implements View.OnClickListener, ViewPager.OnPageChangeListener {
	
	private static String TAG = DoorbellScreenHome.class.getCanonicalName();

	private static boolean mReEntryApp = true; //是否是第一次从video 退出来 
	
	private BroadcastReceiver mSipBroadCastRecv;
	private TextView mDeviceStatus, mTitleDB;
	private TextView mDeviceName;
	private ImageView mNewsIcon, mNoDisturb, mBattery, mWifiSingal;  
	private LinearLayout mLLIncallBg;
	
	private ViewPager vp;  
	private ViewPagerAdapter vpAdapter;  
	private List<View> views;  
	      
	private ImageView[] dots ;  
	private int currentIndex;
	
	private LayoutInflater inflater;
	
	private RedPointView mVisitorRedIcon = null;
	private RedPointView mHistoryRedIcon = null;
	
	private final INgnConfigurationService mConfigurationService = DoorbellEigine.getInstance().getConfigurationService();
	private final INgnSipService mSipService = getEngine().getSipService();
	
	/**EMUI 系统适配 */
	public int isEMUI2(){
		int emuiApiLevel = 0;
		try {
            @SuppressWarnings("rawtypes")
			Class cls = Class.forName("android.os.SystemProperties");  
            @SuppressWarnings("unchecked")
			Method method = cls.getDeclaredMethod("get", new Class[]{String.class});  
            final String strlevel = (String)method.invoke(cls, "ro.build.hw_emui_api_level");

            if(utils.DEBUG){
        	Log.i(TAG, "strlevel=" + strlevel);
            }

            if(strlevel.length()>0){
            	emuiApiLevel = Integer.parseInt(strlevel);
            }
		} catch (Exception e){
            e.printStackTrace();  
        }
		return emuiApiLevel;
	}
	
	private boolean isModelEnable(){
    	return true;
    }
	
	public static boolean isMIUI() {  
		BuildProperties prop;
		boolean result = false;
	    try {  
	        prop = BuildProperties.newInstance();  
	        result = prop.getProperty("ro.miui.ui.version.code", null) != null  
	                || prop.getProperty("ro.miui.ui.version.name", null) != null  
	                || prop.getProperty("ro.miui.internal.storage", null) != null;  
	    } catch (IOException e) {  
	        result = false;  
	    }  
	    return result;  
	}  
	
	public static boolean isMIUI2(){
		if(utils.DEBUG){
          Log.i(TAG, "Build.MANUFACTURER="+Build.MANUFACTURER);
		}
		return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
	  }

    
    private void initViews() {
    	//实例化ArrayList对象  
        inflater = LayoutInflater.from(this);
        
        int count = getDoorBellCount();
        
        views = new ArrayList<View>();
        
        //实例化支引导页  
        if(count>=1){ 
          views.add(inflater.inflate(R.layout.home_device_one, null));  
        }
        if(count>=2){ 
          views.add(inflater.inflate(R.layout.home_device_two, null));  
        }
        if(count>=3){ 
          views.add(inflater.inflate(R.layout.home_device_three, null));  
        }
        if(count>=4){ 
          views.add(inflater.inflate(R.layout.home_device_four, null));  
        }
        //实例化ViewPager  
        vpAdapter = new ViewPagerAdapter(views, this);  
        vp = (ViewPager) findViewById(R.id.viewpager);  
        //绑定Adapter  
        vp.setAdapter(vpAdapter);  
        //绑定回调  
        vp.setOnPageChangeListener(this);  
    }
    
    private void initDots() { 
    	LinearLayout ll = (LinearLayout) findViewById(R.id.ll);
    	ImageView dotimg1 = (ImageView) findViewById(R.id.dot_1);
    	ImageView dotimg2 = (ImageView) findViewById(R.id.dot_2);
    	ImageView dotimg3 = (ImageView) findViewById(R.id.dot_3);
    	ImageView dotimg4 = (ImageView) findViewById(R.id.dot_4);
    	
    	if(views.size()>=2){
    		dotimg1.setVisibility(View.VISIBLE);
        	dotimg2.setVisibility(View.VISIBLE);  	
    	}else{
    		dotimg1.setVisibility(View.GONE);
        	dotimg2.setVisibility(View.GONE);  	
    	}
        
    	if(views.size()>=3){ 
    		dotimg3.setVisibility(View.VISIBLE);
    	}
    	else{
    		dotimg3.setVisibility(View.GONE);
    	}
    	
    	if(views.size()>=4){ 
    		dotimg4.setVisibility(View.VISIBLE);
    	}
    	else{
    		dotimg4.setVisibility(View.GONE);
    	}
    	
        
        dots = new ImageView[views.size()];  
        
        for(int i = 0; i < views.size(); ++i){  
            dots[i] = (ImageView) ll.getChildAt(i);  
            dots[i].setEnabled(true);  
        }  
        currentIndex = 0;  
        if(views.size()>0){
        dots[currentIndex].setEnabled(false);  
        }
    }
    
    private void setCurrentDot(int position){ 
        if (position < 0 || position > views.size() - 1 || currentIndex == position) {  
            return ;  
        }
        dots[position].setEnabled(false);  
        dots[currentIndex].setEnabled(true);  
        currentIndex = position;  
        
    }

	private int getDoorBellCount() {
	  int count = 0;
	  
	  for(int i=0;i<4;i++){
		  String mTmpstr = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[i], "");
		  if(mTmpstr.length()>0){
			  count++;
		  }
	  }
	  return count;
	}

	
	public static Bitmap postScale(Bitmap bitMap, int newWidth, int newHeight){  
        // 获得图片的宽高  
        int width = bitMap.getWidth();  
        int height = bitMap.getHeight();  
        // 计算缩放比例  
        float scaleWidth = (float) newWidth / width;  
        float scaleHeight = (float) newHeight / height;  
        // 取得想要缩放的matrix参数  
        Matrix matrix = new Matrix();  
        matrix.postScale(scaleWidth, scaleHeight);  
        // 得到新的图片  
        Bitmap newBitMap = Bitmap.createBitmap(bitMap, 0, 0, width, height,matrix, true);  
        return newBitMap;  
	}
	
    @Override
	protected void onDestroy() {
		if(utils.DEBUG){
		Log.i(TAG, "onDestroy ++++");
		}
		

		if(mSipBroadCastRecv != null){
   			unregisterReceiver(mSipBroadCastRecv);
   	    	mSipBroadCastRecv = null ;
   		}
		super.onDestroy();
	}
    

    @Override
	protected void onResume() {
		super.onResume();
		
		if(mSipBroadCastRecv == null){
    		registerBroadCast();
    	}
		
		updateView();
		
		if (PushManager.isSupportPush(this)) {
		   PushManager.getInstance().requestNotificationPermission();
		}

		if(NgnConfigurationEntry.PHONE_SECLECT_DOORBELL == -1){
	      return; //未选择门铃
		}
		
		NgnConfigurationEntry.VisitorNews = mConfigurationService.getInt(NgnConfigurationEntry.VICTORY_NEWS, 0);
		mVisitorRedIcon.setContent(NgnConfigurationEntry.VisitorNews);
		if(NgnConfigurationEntry.VisitorNews>0){
		mVisitorRedIcon.show();
		}else{
		mVisitorRedIcon.hide();	
		}
		
		NgnConfigurationEntry.HistoryNews = mConfigurationService.getInt(NgnConfigurationEntry.HISTORY_NEWS, 0);
		mHistoryRedIcon.setContent(NgnConfigurationEntry.HistoryNews);
		if(NgnConfigurationEntry.HistoryNews>0){
		mHistoryRedIcon.show();
		}else{
		mHistoryRedIcon.hide();	
		}
		
		if(utils.DEBUG){
			Log.i(TAG, "onResume");
		}

		if(Tools.isNetworkAvailable(this)){
			    if(mSipService.isRegistered() == false){
				      Intent intent = new Intent("com.ralvavel.doorbell.refreshforregister"); //发送广播让主service 重启sip注册
				      sendBroadcast(intent);
			    }
		}
		
		
		if(mReEntryApp){
			
			if(NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >= 0){
			
				if(!NgnConfigurationEntry.NoneedRefreshOnline){
					NgnConfigurationEntry.FirstRefreshOnline[0]=false;
					NgnConfigurationEntry.FirstRefreshOnline[1]=false;
					NgnConfigurationEntry.FirstRefreshOnline[2]=false;
					NgnConfigurationEntry.FirstRefreshOnline[3]=false;				
				
					if(NgnConfigurationEntry.FirstRefreshOnline[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL] == false){
					   if(doGetDeviceInfo(1)){
					      NgnConfigurationEntry.FirstRefreshOnline[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL] = true;
					   }
					}else{
						NgnConfigurationEntry.NormalRefreshOnline[1]=false;
						NgnConfigurationEntry.NormalRefreshOnline[2]=false;
						NgnConfigurationEntry.NormalRefreshOnline[3]=false;
					   doGetDeviceInfo(3);
					}
				}
			}
		}

		mReEntryApp = true ;
		
		NgnConfigurationEntry.NoneedRefreshOnline = false;
		

		
		// 需要时重新上传bell names
		
	   boolean update = mConfigurationService.getBoolean(NgnConfigurationEntry.UPDATE_BELL_NAMES, true);
	   if(update){
		   doUpdatePushBellNames();
	   }
	   
	   // 手动点击了消息 
	   	
	   if(NgnConfigurationEntry.PUSH_CLICK !=null && NgnConfigurationEntry.PUSH_CLICK.length()>0){
	   	Intent intenta = new Intent("com.ralvavel.doorbell.pushclick"); 
	   	if(NgnConfigurationEntry.PUSH_CLICK.contains("jpeg")){
	   	 intenta.putExtra("flag", "jpeg");		
	   	}else{
	   	 intenta.putExtra("flag", "jpeg");	
	   	}
			
		int i;
		for(i=0;i<4;i++){
				    String mstr = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[i], "");
				    if(mstr.length()>0 && NgnConfigurationEntry.PUSH_CLICK.contains(mstr)){
				    intenta.putExtra("id", mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[i], ""));
				    break;
				    }
		}
		if(i==4 && NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >= 0){ //还没有 就默认一个
		   intenta.putExtra("id", mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], ""));
		}
		sendBroadcast(intenta);
		
		}
		
		NgnConfigurationEntry.PUSH_CLICK = "";
		
	}
    
	@Override
    protected void onPause() {
		if(utils.DEBUG){
		Log.i(TAG, "onPause");
		}

		if(mSipBroadCastRecv!=null){
			unregisterReceiver(mSipBroadCastRecv);
			mSipBroadCastRecv=null;
		}
		
        super.onPause();
        
		if(NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >= 0){
			onWindowFocusChanged(true);
        }
	}
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        if(NgnConfigurationEntry.PHONE_SECLECT_DOORBELL == -1){
   	          return; //未选择门铃
   	    }

        if((mConfigurationService.getInt(NgnConfigurationEntry.SCREEN_AV_SIZE_ADJUST, 0)<2)){
			    
			   int[] location = new int[2];
			   mLLIncallBg.getLocationOnScreen(location);  
			   int x = location[0];
			   int y = location[1];
			   
			   // 状态栏高度
			   Rect frame = new Rect();
		       getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		       int statusBarHeight = frame.top;
		    	
		       DoorbellScreenAV.mvideoleft_y = y - statusBarHeight;
		        
		       mConfigurationService.putInt(NgnConfigurationEntry.SCREEN_AV_SIZE[1], DoorbellScreenAV.mvideoleft_y);
		       mConfigurationService.putInt(NgnConfigurationEntry.SCREEN_AV_SIZE_ADJUST, 2);
		       mConfigurationService.commit();
		  }
        
		super.onWindowFocusChanged(hasFocus);
    }

	    
	@Override
	public boolean hasMenu() {
		return false;
	}

	@Override
	public boolean createOptionsMenu(Menu menu) {
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){

		  case 0:
			onExitClick();
			break;

		}
		return true;
	}

	private void doUpdatePushBellNames(){
		RequestParams params = new RequestParams(); 
		
		// 添加请求参数  
		String username = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
		params.addQueryStringParameter("username", username);   //sip-id
		
		params.addQueryStringParameter("phoneinfo", "android" + String.valueOf(Build.VERSION.SDK_INT)+"@"+Build.MODEL + "@" + this.getPackageName() + "@" + UpdateConfig.getVerCode(this));
		
		String value="";
		for(int i=0;i<4;i++){
			String mstr = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[i], "");
	    	if(mstr.length()>0){
	    		value += mstr;
	    		value += ":";
	    		value += mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[i], "");
	    		value += "@";
	    	}
		}
		
		params.addQueryStringParameter("bellinfo", value); 
		
		// 创建HttpUtils对象  
		HttpUtils	http = new HttpUtils(); 
		// 通过send方法发送请求  
		http.send(HttpRequest.HttpMethod.POST, "http://" + NgnConfigurationEntry.NPU_SERVER_DOMAIN +":8080/register/pushbells.jsp", params, new RequestCallBack<String>(){
		
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
		            if(utils.DEBUG){
			       Log.i(TAG, "ZXS local search:" + responseInfo.result);
		            }

		           mConfigurationService.putBoolean(NgnConfigurationEntry.UPDATE_BELL_NAMES, false);
		           mConfigurationService.commit();
			} 
	
			@Override
			public void onFailure(HttpException error, String msg) {
			}
		});
	}
    
    /* 更新电量和信号强度 */
    private void showVoltageIcon(){

		if(NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >= 0){
   	    	if(mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_NO_DISTURB[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], false)){
			    mNoDisturb.setImageResource(R.drawable.home_doorbell_invalid);
   	    	}else{
			    mNoDisturb.setImageResource(R.drawable.home_doorbell_valid);
   	    	}
   	    	
   	   String mStr = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_ALARM_TIME_SWITCH[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL],  "1#");
   	      if(mStr.equals("2#")){
   	  }
   	             
   	        
   	     if(NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >= 0 && (!NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL])){
   	    	      
		          mBattery.setVisibility(View.INVISIBLE);  
		          mWifiSingal.setVisibility(View.INVISIBLE);
		          
   	     }else{
   	    	 
   	    	 String model = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_MODEL[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], "");
   	    	 
   	    	  if(model.contains("018") || model.contains("av") || model.contains("709") || model.contains("908") || model.contains("1006") || model.contains("705")){
   	    		   // 这些型号不显示电量
   	    		   if(mBattery != null){
   	    		    mBattery.setVisibility(View.INVISIBLE); 
   	    		   }
   	    	  }else{
   	    	   int voltage = NgnConfigurationEntry.DOORBELL_VOLTAGE[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL];
   	    	   
   	    	   if(voltage>0){
	   	   	    mBattery.setVisibility(View.VISIBLE); 
		           	      	
		           	     if(voltage < 0x14){
	       		  mBattery.setImageResource(R.drawable.battery_1);
	       	     }else if(voltage >= 0x14  && voltage <0x28){
	       		  mBattery.setImageResource(R.drawable.battery_2);
	       	     }else if(voltage >= 0x28  && voltage <0x3c){
	       		  mBattery.setImageResource(R.drawable.battery_3);
	       	     }else if(voltage >= 0x3c  && voltage <0x50){
		              mBattery.setImageResource(R.drawable.battery_4);
	       	     }else if(voltage >= 0x50){
		              mBattery.setImageResource(R.drawable.battery_5);
	       	     }
	           	      
	   	    }else{
	   	       mBattery.setVisibility(View.INVISIBLE);          	   	    	   
	   	    }
   	    	  }
   	    	   mWifiSingal.setVisibility(View.VISIBLE);
        	      
        	      int mwifi = NgnConfigurationEntry.DOORBELL_WIFI[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL];
   	     	       if(mwifi <=50){ 
   	     	    	  mWifiSingal.setImageResource(R.drawable.wifi_icon_4);
           	      }else if(mwifi > 50 && mwifi <= 70){
           	    	  mWifiSingal.setImageResource(R.drawable.wifi_icon_3); 
           	      }else if(mwifi > 70 && mwifi <= 80){
           	    	  mWifiSingal.setImageResource(R.drawable.wifi_icon_2); 
           	      }else if(mwifi > 80 && mwifi < 100){
           	    	  mWifiSingal.setImageResource(R.drawable.wifi_icon_1); 
           	      }else{
      	    	       mWifiSingal.setVisibility(View.INVISIBLE); 
           	      }
   	     }
   	   }
    }
    	
    /* 更新是否在线 */
    private void updateMqttOnline(){

		if(NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >= 0){
   	    if(NgnConfigurationEntry.DOORBELL_PWD_ERROR[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL]){
    

   	    	if(NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL]){
   	    	
   		        if(mDeviceName != null){
		           if(NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >= 0){
                   mDeviceName.setText(mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], ""));
		           }
   		        }
   		       
   		        if(mDeviceStatus != null){
                mDeviceStatus.setText(getResources().getString(R.string.text_info_online));
                mDeviceStatus.setTextColor(Color.rgb(0x65, 0x99, 0xfe));
   		        }
       	        
   	    	}else{
   	    		
       		        if(mDeviceName != null){
       			       if(NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >= 0){
                       mDeviceName.setText(mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], ""));
       			       }
   		            }
   		            if(mDeviceStatus != null){
                    mDeviceStatus.setText(getResources().getString(R.string.text_info_outline));
                    mDeviceStatus.setTextColor(Color.rgb(0xa1, 0xa1, 0xa1));
   		            }
   	    		
   	    	}
   	    	
   	    	if(!isModelEnable()){
   	    		if(mDeviceStatus!=null){
                    mDeviceStatus.setText(getResources().getString(R.string.model_error));
                    mDeviceStatus.setTextColor(Color.rgb(0xAD, 0x1E, 0x20));
   	    		}
   	    	}
   	    	
   	    }else{
   	    	
   	    		 if(mBattery != null){
   	    		   mBattery.setVisibility(View.INVISIBLE); 
   	    		 }
   	    		 if(mWifiSingal!=null){
   	    		 mWifiSingal.setVisibility(View.INVISIBLE); 
   	    		 }
   	    	
   	    	 if(mTitleDB != null){
   	    		    	            	
   	    		    if(mDeviceName != null){
   			       if(NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >= 0){
                      mDeviceName.setText(mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], ""));
   			       }
		            }
   		            if(mDeviceStatus != null){
                    mDeviceStatus.setText(getResources().getString(R.string.string_pwd_error));
                    mDeviceStatus.setTextColor(Color.rgb(0xAD, 0x1E, 0x20));
   		            }
   		             	
	         }
   	    	
   	    }
   	    	
   	    	if(NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >= 0 && mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_UPDATE_FLAG[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], false)){
   	    	    mNewsIcon.setVisibility(View.VISIBLE); 
   	    	  }else{
   	    	  mNewsIcon.setVisibility(View.INVISIBLE); 
   	    	 }
		}
    }
    
}
