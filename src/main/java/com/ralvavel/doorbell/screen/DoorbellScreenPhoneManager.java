/*
 * Shows the phones bound to one doorbell and lets the user remove one. onCreate reads the doorbell
 * slot index from the launching intent, binds the views of eight fixed rows and calls showPhones.
 * showPhones hides every row, checks network and registration state, and posts the doorbell id to
 * the register server's dbstatus.jsp. setPhoneClients places each entry of the reply into a row by
 * its position, records the entry's client id and, for the row that matches this device's own
 * identity, writes a role value that the caller then commits. Clicking a row stores its position
 * in selectbell, and showDeleteTip checks the stored role before DeleteDoorBellRequireServer posts
 * the removal to deldb.jsp and reloads the list on success.
 */
package com.ralvavel.doorbell.screen;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.calvetro.call.R;
import com.ralvavel.doorbell.CustomDialogNor;
import com.ralvavel.doorbell.DoorbellEigine;
import com.ralvavel.doorbell.NativeService;
import com.ralvavel.doorbell.Tools;

import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.utils.utils;
import org.eclipse.paho.android.service.MqttAndroidClient;

/**
 * Per-row state lives in separate numbered fields rather than arrays. Rows 1 to 8 match positions
 * 0 to 7 in the server reply, in selectbell and in getSelectBellid, and any change to the row
 * count must touch all of these together.
 */
public class DoorbellScreenPhoneManager extends BaseScreen{
	 private static final String TAG =  DoorbellScreenPhoneManager.class.getCanonicalName();

	 private LinearLayout mRule,mMyRole,mLyPhone1,mLyPhone2,mLyPhone3,mLyPhone4,mLyPhone5,mLyPhone6,mLyPhone7,mLyPhone8,mLyRuleTip;
	 private TextView  mTvRule,mTvMyRole,mTvPhone1,mTvRole1,mTvPhone2,mTvRole2,mTvPhone3,mTvRole3,mTvPhone4,mTvRole4,mTvPhone5,mTvRole5;
	 private TextView  mTvPhone6,mTvRole6,mTvPhone7,mTvRole7,mTvPhone8,mTvRole8,mTvID1,mTvID2,mTvID3,mTvID4,mTvID5,mTvID6,mTvID7,mTvID8;
	 private ImageView mImgMyRole,mImgPhone1,mImgRole1,mImgDel1,mImgPhone2,mImgRole2,mImgDel2,mImgPhone3,mImgRole3,mImgDel3,mImgPhone4,mImgRole4,mImgDel4;
	 private ImageView mImgPhone5,mImgRole5,mImgDel5,mImgPhone6,mImgRole6,mImgDel6,mImgPhone7,mImgRole7,mImgDel7,mImgPhone8,mImgRole8,mImgDel8;  
	 private String model;
	 private static Toast mToast;
	 private int mindex = -1;
	 /**
	  * Client id of each row, taken from the part before '@' in its server entry. getSelectBellid
	  * reads these by selectbell to build the removal request.
	  */
	 String clientid1 = "",clientid2 ="",clientid3 ="",clientid4 ="",clientid5 ="",clientid6= "",clientid7 ="",clientid8 ="";
	 /**
	  * Position of this doorbell in the per-doorbell configuration arrays (id, role, room, MQTT
	  * flag). It stays -1 until onCreate parses the intent extra, and every array lookup below
	  * depends on it.
	  */
	 private int doorIndex = -1;
	 /**
	  * True while the rule tip layout is hidden. rulelayoutlistener flips it together with the
	  * visibility.
	  */
	 private boolean Rulehiddlen = true;
	 /**
	  * Set when the stored role is 3 and a room id longer than one character is configured. The
	  * request id is then built from the room id, and a matching row reports this device as an
	  * extension instead of writing a role.
	  */
	 boolean isExtension = false;
	 /**
	  * Cleared before each reply entry and set when that entry's client id starts with the
	  * six-character prefix checked in setPhoneClients, so it reflects only the entry being
	  * processed.
	  */
	 boolean hasIndoorDevice= false;
	 
	 /**
	  * Row position (0 to 7) where this device's own identity appeared, recorded only in extension
	  * mode. showDeleteTip allows deletion when it is 0 or 1, and showPhones resets it to -1 on
	  * every reload.
	  */
	 private int myindex = -1;
	 
	 /**
	  * Row position chosen for deletion. The row click handlers set it to 1 through 7, and the
	  * first row's handler never changes it.
	  */
	 private int selectbell =0;
	 
	/**
	 * Both services are obtained once in the constructor from the engine. The configuration
	 * service holds the per-doorbell settings indexed by doorIndex.
	 */
	private final INgnSipService mSipService;
	private final INgnConfigurationService mConfigurationService;
	
	/**
	 * Spinner shown while a request is in flight. The request callbacks cancel whichever dialog
	 * this field holds when they run.
	 */
	public ProgressDialog pBar;
	 
	 
	 /**
	  * Registers the screen type and tag with BaseScreen and caches the services, so they are
	  * available before onCreate runs.
	  */
	 public DoorbellScreenPhoneManager(){
			super(SCREEN_TYPE.DOORBELL_PHONEMANAGER, TAG);
			mSipService = getEngine().getSipService();
			mConfigurationService = getEngine().getConfigurationService(); 
	 }
	 
	
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
	     super.onCreate(savedInstanceState);
	     this.setContentView(R.layout.doorbell_screen_phonemanager);
         // The extra must be a decimal string: Integer.valueOf throws NumberFormatException on
         // null or non-numeric text. A value outside the configuration arrays fails at the first
         // array lookup.
         String strindex = this.getIntent().getStringExtra(
						"flag");
	     doorIndex = Integer.valueOf(strindex).intValue();
	     
	      mRule = (LinearLayout)findViewById(R.id.ly_rule);
	      mLyRuleTip = (LinearLayout)findViewById(R.id.ly_ruletip);
	      // The rule tip starts hidden, which matches the Rulehiddlen value set next.
	      mLyRuleTip.setVisibility(View.GONE);
	      Rulehiddlen = true;
	      mMyRole = (LinearLayout)findViewById(R.id.ly_role);

	      mTvMyRole = (TextView)findViewById(R.id.tv_role);
	      mImgMyRole = (ImageView)findViewById(R.id.img_myrole);
	      // The own-role row stays hidden until setPhoneClients finds this device's identity in
	      // the reply.
	      mMyRole.setVisibility(View.GONE);
	      
	      // Each of the eight rows has the same seven views: layout, phone label, platform icon,
	      // role text and icon, id text and delete icon.
	      mLyPhone1 = (LinearLayout)findViewById(R.id.ly_phone1);
	      mTvPhone1 = (TextView)findViewById(R.id.tv_phone1);
	      mImgPhone1 = (ImageView)findViewById(R.id.img_phone1);
	      mTvRole1 = (TextView)findViewById(R.id.tv_role1);
	      mImgRole1 = (ImageView)findViewById(R.id.img_role1);
	      mTvID1 	= (TextView)findViewById(R.id.tv_id1);
	      mImgDel1 = (ImageView)findViewById(R.id.img_del1);
	      
	      mLyPhone2 = (LinearLayout)findViewById(R.id.ly_phone2);
	      mTvPhone2 = (TextView)findViewById(R.id.tv_phone2);
	      mImgPhone2 = (ImageView)findViewById(R.id.img_phone2);
	      mTvRole2 = (TextView)findViewById(R.id.tv_role2);
	      mImgRole2 = (ImageView)findViewById(R.id.img_role2);
	      mTvID2 	= (TextView)findViewById(R.id.tv_id2);
	      mImgDel2 = (ImageView)findViewById(R.id.img_del2);
	      
	      mLyPhone3 = (LinearLayout)findViewById(R.id.ly_phone3);
	      mTvPhone3 = (TextView)findViewById(R.id.tv_phone3);
	      mImgPhone3 = (ImageView)findViewById(R.id.img_phone3);
	      mTvRole3 = (TextView)findViewById(R.id.tv_role3);
	      mImgRole3 = (ImageView)findViewById(R.id.img_role3);
	      mTvID3 	= (TextView)findViewById(R.id.tv_id3);
	      mImgDel3 = (ImageView)findViewById(R.id.img_del3);
	      
	      mLyPhone4 = (LinearLayout)findViewById(R.id.ly_phone4);
	      mTvPhone4 = (TextView)findViewById(R.id.tv_phone4);
	      mImgPhone4 = (ImageView)findViewById(R.id.img_phone4);
	      mTvRole4 = (TextView)findViewById(R.id.tv_role4);
	      mImgRole4 = (ImageView)findViewById(R.id.img_role4);
	      mTvID4 = (TextView)findViewById(R.id.tv_id4);
	      mImgDel4 = (ImageView)findViewById(R.id.img_del4);
	      
	      mLyPhone5 = (LinearLayout)findViewById(R.id.ly_phone5);
	      mTvPhone5 = (TextView)findViewById(R.id.tv_phone5);
	      mImgPhone5 = (ImageView)findViewById(R.id.img_phone5);
	      mTvRole5 = (TextView)findViewById(R.id.tv_role5);
	      mImgRole5 = (ImageView)findViewById(R.id.img_role5);
	      mTvID5 = (TextView)findViewById(R.id.tv_id5);
	      mImgDel5 = (ImageView)findViewById(R.id.img_del5);
	      
	      mLyPhone6 = (LinearLayout)findViewById(R.id.ly_phone6);
	      mTvPhone6 = (TextView)findViewById(R.id.tv_phone6);
	      mImgPhone6 = (ImageView)findViewById(R.id.img_phone6);
	      mTvRole6 = (TextView)findViewById(R.id.tv_role6);
	      mImgRole6 = (ImageView)findViewById(R.id.img_role6);
	      mTvID6 = (TextView)findViewById(R.id.tv_id6);
	      mImgDel6 = (ImageView)findViewById(R.id.img_del6);
	      
	      mLyPhone7 = (LinearLayout)findViewById(R.id.ly_phone7);
	      mTvPhone7 = (TextView)findViewById(R.id.tv_phone7);
	      mImgPhone7 = (ImageView)findViewById(R.id.img_phone7);
	      mTvRole7 = (TextView)findViewById(R.id.tv_role7);
	      mImgRole7 = (ImageView)findViewById(R.id.img_role7);
	      mTvID7 = (TextView)findViewById(R.id.tv_id7);
	      mImgDel7 = (ImageView)findViewById(R.id.img_del7);
	      
	      mLyPhone8 = (LinearLayout)findViewById(R.id.ly_phone8);
	      mTvPhone8 = (TextView)findViewById(R.id.tv_phone8);
	      mImgPhone8 = (ImageView)findViewById(R.id.img_phone8);
	      mTvRole8 = (TextView)findViewById(R.id.tv_role8);
	      mImgRole8 = (ImageView)findViewById(R.id.img_role8);
	      mTvID8 = (TextView)findViewById(R.id.tv_id8);
	      mImgDel8 = (ImageView)findViewById(R.id.img_del8);
	      
	       // Loads the list at once; the same call runs again after a successful deletion.
	       showPhones();
	 }
	 
	    	
	 /**
	  * Hides all eight rows first, so rows from an earlier load disappear when the new reply is
	  * shorter. The network check runs first, and because of && the registration check and its
	  * toast are skipped when the network is down. isExtension and myindex are reset because the
	  * request and the reply handling derive them again.
	  */
	 public void showPhones() {
		 mLyPhone1.setVisibility(View.GONE);
		 mLyPhone2.setVisibility(View.GONE);
		 mLyPhone3.setVisibility(View.GONE);
		 mLyPhone4.setVisibility(View.GONE);
		 mLyPhone5.setVisibility(View.GONE);
		 mLyPhone6.setVisibility(View.GONE);
		 mLyPhone7.setVisibility(View.GONE);
		 mLyPhone8.setVisibility(View.GONE);
		 if (networkConnectedPrompt() && registeredPrompt()) {
				// Created before the request is sent, so the callbacks have a dialog to cancel.
				pBar = new ProgressDialog(DoorbellScreenPhoneManager.this);
				pBar.setMessage(getString(R.string.text_please_wait));
				pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pBar.show();
			isExtension = false;
			myindex = -1;
			doSearchAddPhoneStatusReq();
		} 
	 }
	 
	 
	 /**
	  * Builds the device id sent to dbstatus.jsp. With a stored 12-character id and role 3, a room
	  * id of two or more characters replaces the first three characters and isExtension is set;
	  * for example, id ABC123456789 with room 0102 becomes 0102123456789. Otherwise the stored id
	  * is sent unchanged, even when it is empty.
	  */
	 private void doSearchAddPhoneStatusReq(){
	    		RequestParams params = new RequestParams();
	    		String device = this.mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
	    		int role = this.mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[doorIndex], 0); 
	    		if (device != null && device.length() == 12 && role== 3){
	    			String roomid = this.mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ROOM[doorIndex], "");
	    			if (roomid.length() > 1){
	    				device = roomid+ device.substring(3,12);
	    				isExtension  = true;
	    			}
	    		}
	    		params.addQueryStringParameter("device", device);
		        // The request is sent asynchronously to the register server on port 8080, and the
		        // results come back through the callback below.
		        HttpUtils http = new HttpUtils();
		        http.send(HttpRequest.HttpMethod.POST, 
		                "http://"+NgnConfigurationEntry.REGISTER_SERVER_DOMAIN+":8080/register/dbstatus.jsp",
		                params,
		                new RequestCallBack<String>() {
									
									@Override
									public void onSuccess(ResponseInfo<String> responseInfo) {
										if (utils.DEBUG) {
											   Log.i(TAG, "ZXS local search:"+responseInfo.result);
										}
										// The spinner is cancelled before the reply is examined,
										// on every success path.
										pBar.cancel();
										// The literal reply none means no phones are bound.
										if (responseInfo.result.equals("none") ){
										   toastShow(getString(R.string.no_phones));
										}else if(responseInfo.result.length() > 0) {
										   // Entries are separated by ':' and each has the form
										   // clientid@label. For idA@label1:idB, row 1 gets idA
										   // and label1 and row 2 gets idB with no label. Position
										   // i counts empty entries too, so an empty entry leaves
										   // its row hidden. Positions past 7 match no case in
										   // setPhoneClients and are ignored, and String.split
										   // drops trailing empty strings.
										   String [] sArray = responseInfo.result.split(":");	
										   if (sArray.length > 0){
											   for(int i=0;i<sArray.length;i++) {
												    // Cleared for each entry, so the role decision for
												    // an entry depends only on that entry's own client
												    // id.
												    hasIndoorDevice = false;
												    if (sArray[i].length() >0){
												        setPhoneClients(i,sArray[i]);
												    }
											   }
											   // Persists any role values setPhoneClients wrote
											   // with putInt while the entries were processed.
											   mConfigurationService.commit();
										   }else {
											   toastShow(getString(R.string.no_phones));
										   }
										}else {
										   toastShow(getString(R.string.no_phones));
										}
									}
									
									@Override
									public void onFailure(HttpException error, String msg) {
										// A transport failure leaves every row hidden and shows
										// the search-failed toast.
										pBar.cancel();
										toastShow(getString(R.string.search_doorbell_fail));
									}
								});
	    	}
	 
	   /**
	    * Fills row i (0 to 7) from one reply entry. When the entry's id equals this device's IMPI
	    * identity, it also fills the own-role row. Row 0 is always labeled administrator and rows
	    * 1 to 7 user. The id is read with substring(0,3) and substring(0,6), so it must be at
	    * least six characters long.
	    */
	   void setPhoneClients(int i,String value) {
		 	String nativeid = this.mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI,NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
		 	// Index 0 is the client id; index 1, when present, is the label shown in the phone
		 	// text view.
		 	String [] sArraysub = value.split("@");
	        switch(i){
	           case 0:
	        	     clientid1 = sArraysub[0];
	     		     mLyPhone1.setVisibility(View.VISIBLE);
	     		     // An id starting with ios gets the iOS icon, and every other id gets the
	     		     // Android icon.
	     		     if (sArraysub[0].substring(0,3).equals("ios")) {
	     		    	    mImgPhone1.setImageResource(R.drawable.ios);
	     		     }else {
	     		    	     mImgPhone1.setImageResource(R.drawable.android);
	     		     }
	     		    if (sArraysub[0].substring(0,6).equals("000822")){
	     		    	  hasIndoorDevice = true;
	     		    } 
	     		   if (sArraysub.length > 1){
	     		       mTvPhone1.setText(sArraysub[1]); 
	     		   }
	     		   mImgRole1.setImageResource(R.drawable.role1);
	     		   mTvRole1.setText(getString(R.string.administrator));
	     		  // nativeid is this device's own identity, read from configuration with its
	     		  // default value. A match marks this row as the user's own.
	     		  if (nativeid.equals(sArraysub[0])){
	     			 mTvID1.setText("ID:"+sArraysub[0]+"("+getString(R.string.me)+")");
	     			 mMyRole.setVisibility(View.VISIBLE);
	     			 // In extension mode no role is written, so the stored role stays 3, the value
	     			 // that caused the request id to be rebuilt.
	     			 if (isExtension){
	     				myindex = 0;
	     				String roomid = this.mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ROOM[doorIndex], "");
	     				mTvMyRole.setText(roomid+" "+getResources().getString(R.string.extension_number));
	     			 }else {
	     				 mTvMyRole.setText(getString(R.string.my_role) +": "+getString(R.string.administrator));
			    		 mImgMyRole.setImageResource(R.drawable.role1);
			    		 // Committed by doSearchAddPhoneStatusReq after all entries have been
			    		 // processed.
			    		 mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[doorIndex], 1);
	     			 }
	     		  }else {
	     			 // When row 1 belongs to another phone, the delete icon is set on all eight
	     			 // rows, including rows this reply leaves hidden.
	     			 mTvID1.setText("ID:"+sArraysub[0]);
	     			 mImgDel1.setImageResource(R.drawable.home_del);
	     			 mImgDel2.setImageResource(R.drawable.home_del);
	     			 mImgDel3.setImageResource(R.drawable.home_del);
	     			 mImgDel4.setImageResource(R.drawable.home_del);
	     			 mImgDel5.setImageResource(R.drawable.home_del);
	     			 mImgDel6.setImageResource(R.drawable.home_del);
	     			 mImgDel7.setImageResource(R.drawable.home_del);
	     			 mImgDel8.setImageResource(R.drawable.home_del);
	     		  }
	        	   break;
	           case 1:
	        	   clientid2 = sArraysub[0];
	     		   mLyPhone2.setVisibility(View.VISIBLE);
	     		   if (sArraysub[0].substring(0,3).equals("ios")) {
	     		    	  mImgPhone2.setImageResource(R.drawable.ios);
	     		   }else {
	     			    	  mImgPhone2.setImageResource(R.drawable.android);
	     		   }
	     		  // This flag feeds the own-role choice below when the entry is this device's own.
	     		  if (sArraysub[0].substring(0,6).equals("000822")){
     		    	  hasIndoorDevice = true;
     		  } 
	     		   if (sArraysub.length > 1){
	     			  mTvPhone2.setText(sArraysub[1]); 
	     		   }
	     		   mImgRole2.setImageResource(R.drawable.role2);
	     		   mTvRole2.setText(getString(R.string.user));
	     		  if (nativeid.equals(sArraysub[0])){
		     			 mTvID2.setText("ID:"+sArraysub[0]+"("+getString(R.string.me)+")");
		     			mMyRole.setVisibility(View.VISIBLE);
		     			 if (isExtension){
		     				myindex = 1;
		     				String roomid = this.mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ROOM[doorIndex], "");
		     				mTvMyRole.setText(roomid+" "+getResources().getString(R.string.extension_number));
		     			 }else {
		     				// hasIndoorDevice refers only to this entry's own id, because it is
		     				// cleared before each entry. An own id with the checked prefix stores
		     				// role 1, and any other own id stores 2.
		     				if (hasIndoorDevice) {
		     				      mTvMyRole.setText(getString(R.string.my_role) +": "+getString(R.string.administrator));
							      mImgMyRole.setImageResource(R.drawable.role1);
							      mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[doorIndex], 1);
							    }else {
							           mTvMyRole.setText(getString(R.string.my_role) +": "+getString(R.string.user));
							           mImgMyRole.setImageResource(R.drawable.role2);
							           mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[doorIndex], 2);
							    }
		     		     }
		     		  }else {
		     			 mTvID2.setText("ID:"+sArraysub[0]);
		     		  }
	        	   break;
	           // Rows 3 to 8 repeat the row 2 logic with their own views and myindex values 2 to
	           // 7.
	           case 2:
	        	   clientid3 = sArraysub[0];
	        	   mLyPhone3.setVisibility(View.VISIBLE);
     		       if (sArraysub[0].substring(0,3).equals("ios")) {
     		    	  mImgPhone3.setImageResource(R.drawable.ios);
     		       }else {
     			      mImgPhone3.setImageResource(R.drawable.android);
     		       }
     		     if (sArraysub[0].substring(0,6).equals("000822")){
   		    	         hasIndoorDevice = true;
   		        } 
     		       if (sArraysub.length > 1){
     		          mTvPhone3.setText(sArraysub[1]); 
     		       }
     		   mImgRole3.setImageResource(R.drawable.role2);
     		   mTvRole3.setText(getString(R.string.user));
     		  if (nativeid.equals(sArraysub[0])){
	     			 mTvID3.setText("ID:"+sArraysub[0]+"("+getString(R.string.me)+")");
	     			mMyRole.setVisibility(View.VISIBLE);
	     			 if (isExtension){
	     				myindex = 2;
	     				String roomid = this.mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ROOM[doorIndex], "");
	     				mTvMyRole.setText(roomid+" "+getResources().getString(R.string.extension_number));
	     			 }else {
	     				if (hasIndoorDevice) {
		     				      mTvMyRole.setText(getString(R.string.my_role) +": "+getString(R.string.administrator));
						          mImgMyRole.setImageResource(R.drawable.role1);
						          mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[doorIndex], 1);
						    }else {
						    	  mTvMyRole.setText(getString(R.string.my_role) +": "+getString(R.string.user));
						          mImgMyRole.setImageResource(R.drawable.role2);
						          mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[doorIndex], 2);
						    }
	     		     }
	     		  }else {
	     			 mTvID3.setText("ID:"+sArraysub[0]);
	     		  }	        	   
	        	   break;
	           case 3:
	        	   clientid4 = sArraysub[0];
	        	   mLyPhone4.setVisibility(View.VISIBLE);
    		       if (sArraysub[0].substring(0,3).equals("ios")) {
    		    	  mImgPhone4.setImageResource(R.drawable.ios);
    		       }else {
    			      mImgPhone4.setImageResource(R.drawable.android);
    		       }
    		     if (sArraysub[0].substring(0,6).equals("000822")){
  		    	         hasIndoorDevice = true;
  		         } 
    		       if (sArraysub.length > 1){
    		           mTvPhone4.setText(sArraysub[1]); 
    		       }
    		   mImgRole4.setImageResource(R.drawable.role2);
    		   mTvRole4.setText(getString(R.string.user));
    		  if (nativeid.equals(sArraysub[0])){
	     			 mTvID4.setText("ID:"+sArraysub[0]+"("+getString(R.string.me)+")");
	     			mMyRole.setVisibility(View.VISIBLE);
	     			 if (isExtension){
	     				myindex = 3;
	     				String roomid = this.mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ROOM[doorIndex], "");
	     				mTvMyRole.setText(roomid+" "+getResources().getString(R.string.extension_number));
	     			 }else {
	     				  if (hasIndoorDevice) {
		   				      mTvMyRole.setText(getString(R.string.my_role) +": "+getString(R.string.administrator));
						      mImgMyRole.setImageResource(R.drawable.role1);
						      mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[doorIndex], 1);
						 }else {
						    	  mTvMyRole.setText(getString(R.string.my_role) +": "+getString(R.string.user));
						          mImgMyRole.setImageResource(R.drawable.role2);
						          mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[doorIndex], 2);
						 }
	     		     }
	     		  }else {
	     			 mTvID4.setText("ID:"+sArraysub[0]);
	     		  }	   
	        	   break;
	           case 4:
	        	   clientid5 = sArraysub[0];
	        	   mLyPhone5.setVisibility(View.VISIBLE);
    		       if (sArraysub[0].substring(0,3).equals("ios")) {
    		    	  mImgPhone5.setImageResource(R.drawable.ios);
    		       }else {
    			      mImgPhone5.setImageResource(R.drawable.android);
    		       }
    		     if (sArraysub[0].substring(0,6).equals("000822")){
  		    	         hasIndoorDevice = true;
  		         } 
    		       if (sArraysub.length > 1){
    		         mTvPhone5.setText(sArraysub[1]); 
    		       }
    		   mImgRole5.setImageResource(R.drawable.role2);
    		   mTvRole5.setText(getString(R.string.user));
    		  if (nativeid.equals(sArraysub[0])){
	     			 mTvID5.setText("ID:"+sArraysub[0]+"("+getString(R.string.me)+")");
	     			mMyRole.setVisibility(View.VISIBLE);
	     			 if (isExtension){
	     				myindex = 4;
	     				String roomid = this.mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ROOM[doorIndex], "");
	     				mTvMyRole.setText(roomid+" "+getResources().getString(R.string.extension_number));
	     			 }else {
	     				 if (hasIndoorDevice) {
		   				      mTvMyRole.setText(getString(R.string.my_role) +": "+getString(R.string.administrator));
						      mImgMyRole.setImageResource(R.drawable.role1);
						      mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[doorIndex], 1);
						 }else {
						    	  mTvMyRole.setText(getString(R.string.my_role) +": "+getString(R.string.user));
						          mImgMyRole.setImageResource(R.drawable.role2);
						          mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[doorIndex], 2);
						 }
	     		     }
	     		  }else {
	     			 mTvID5.setText("ID:"+sArraysub[0]);
	     		  }	   
	        	   
	        	   break;
	           case 5:
	        	   clientid6 = sArraysub[0];
	        	   mLyPhone6.setVisibility(View.VISIBLE);
    		       if (sArraysub[0].substring(0,3).equals("ios")) {
    		    	   mImgPhone6.setImageResource(R.drawable.ios);
    		       }else {
    			      mImgPhone6.setImageResource(R.drawable.android);
    		       }
    		       if (sArraysub[0].substring(0,6).equals("000822")){
	   		    	   hasIndoorDevice = true;
	   		       } 
    		       if (sArraysub.length > 1){
    		         mTvPhone6.setText(sArraysub[1]); 
    		       }
    		   mImgRole6.setImageResource(R.drawable.role2);
    		   mTvRole6.setText(getString(R.string.user));
    		  if (nativeid.equals(sArraysub[0])){
	     			 mTvID6.setText("ID:"+sArraysub[0]+"("+getString(R.string.me)+")");
	     			mMyRole.setVisibility(View.VISIBLE);
	     			 if (isExtension){
	     				myindex = 5;
	     				String roomid = this.mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ROOM[doorIndex], "");
	     				mTvMyRole.setText(roomid+" "+getResources().getString(R.string.extension_number));
	     			 }else {
	     				 if (hasIndoorDevice) {
		   				      mTvMyRole.setText(getString(R.string.my_role) +": "+getString(R.string.administrator));
						      mImgMyRole.setImageResource(R.drawable.role1);
						      mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[doorIndex], 1);
						 }else {
						    	  mTvMyRole.setText(getString(R.string.my_role) +": "+getString(R.string.user));
						          mImgMyRole.setImageResource(R.drawable.role2);
						          mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[doorIndex], 2);
						 }
	     		     }
	     		  }else {
	     			 mTvID6.setText("ID:"+sArraysub[0]);
	     		  }	   
	        	   break;
	           case 6:
	        	   clientid7 = sArraysub[0];
	        	   mLyPhone7.setVisibility(View.VISIBLE);
    		       if (sArraysub[0].substring(0,3).equals("ios")) {
    		    	  mImgPhone7.setImageResource(R.drawable.ios);
    		       }else {
    			      mImgPhone7.setImageResource(R.drawable.android);
    		       }
    		     if (sArraysub[0].substring(0,6).equals("000822")){
 		    	     hasIndoorDevice = true;
 		         } 
    		       if (sArraysub.length > 1){
    		         mTvPhone7.setText(sArraysub[1]); 
    		       }
    		   mImgRole7.setImageResource(R.drawable.role2);
    		   mTvRole7.setText(getString(R.string.user));
    		  if (nativeid.equals(sArraysub[0])){
	     			 mTvID7.setText("ID:"+sArraysub[0]+"("+getString(R.string.me)+")");
	     			mMyRole.setVisibility(View.VISIBLE);
	     			 if (isExtension){
	     				myindex = 6;
	     				String roomid = this.mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ROOM[doorIndex], "");
	     				mTvMyRole.setText(roomid+" "+getResources().getString(R.string.extension_number));
	     			 }else {
	     				 if (hasIndoorDevice) {
		   				      mTvMyRole.setText(getString(R.string.my_role) +": "+getString(R.string.administrator));
						      mImgMyRole.setImageResource(R.drawable.role1);
						      mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[doorIndex], 1);
						 }else {
						    	  mTvMyRole.setText(getString(R.string.my_role) +": "+getString(R.string.user));
						          mImgMyRole.setImageResource(R.drawable.role2);
						          mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[doorIndex], 2);
						 }
	     		     }
	     		  }else {
	     			 mTvID7.setText("ID:"+sArraysub[0]);
	     		  }		        	   
	        	   break;
	           case 7:
	        	   clientid8 = sArraysub[0];
	        	   mLyPhone8.setVisibility(View.VISIBLE);
    		      if (sArraysub[0].substring(0,3).equals("ios")) {
    		    	 mImgPhone8.setImageResource(R.drawable.ios);
    		      }else {
    			     mImgPhone8.setImageResource(R.drawable.android);
    		      }
    		     if (sArraysub[0].substring(0,6).equals("000822")){
		    	         hasIndoorDevice = true;
		         } 
    		      if (sArraysub.length > 1){
    		         mTvPhone8.setText(sArraysub[1]); 
    		      }
    		   mImgRole8.setImageResource(R.drawable.role2);
    		   mTvRole8.setText(getString(R.string.user));
    		  if (nativeid.equals(sArraysub[0])){
	     			 mTvID8.setText("ID:"+sArraysub[0]+"("+getString(R.string.me)+")");
	     			mMyRole.setVisibility(View.VISIBLE);
	     			 if (isExtension){
	     				myindex = 7;
	     				String roomid = this.mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ROOM[doorIndex], "");
	     				mTvMyRole.setText(roomid+" "+getResources().getString(R.string.extension_number));
	     			 }else {
	     				 if (hasIndoorDevice) {
		   				      mTvMyRole.setText(getString(R.string.my_role) +": "+getString(R.string.administrator));
						      mImgMyRole.setImageResource(R.drawable.role1);
						      mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[doorIndex], 1);
						 }else {
						    	  mTvMyRole.setText(getString(R.string.my_role) +": "+getString(R.string.user));
						          mImgMyRole.setImageResource(R.drawable.role2);
						          mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[doorIndex], 2);
						 }
	     		     }
	     		  }else {
	     			 mTvID8.setText("ID:"+sArraysub[0]);
	     		  }	   
	        	   break;
	        }
	   }
	 
	   /**
	    * Toggles the rule tip. Rulehiddlen must track the visibility, because it decides which way
	    * the next click goes.
	    */
	   public void rulelayoutlistener(View target){
		   if (Rulehiddlen) {
			   Rulehiddlen = false;
			   mLyRuleTip.setVisibility(View.VISIBLE);
		   }else {
			   Rulehiddlen = true;
			   mLyRuleTip.setVisibility(View.GONE);
		   }
	   }
	   public void rolelayoutlistener(View target){
		   
	   }
	   
	   
	   /**
	    * Row 1 is the one labeled administrator. Its handler only shows a toast and leaves
	    * selectbell unchanged.
	    */
	   public void phone1layoutlistener(View target){
		      toastShow(getString(R.string.admin_delete_not));
	   }
	   
	   /**
	    * Rows 2 to 8 store their zero-based position (1 to 7) before asking for confirmation.
	    */
	   public void phone2layoutlistener(View target){
		      selectbell = 1;
		      showDeleteTip() ;
	   }
	   
	   public void phone3layoutlistener(View target){
		      selectbell = 2;
		      showDeleteTip();
	   }
	   
	   public void phone4layoutlistener(View target){
		      selectbell = 3;
		      showDeleteTip();
	   }
	   
	   public void phone5layoutlistener(View target){
		     selectbell = 4;
		     showDeleteTip();
	   }
	   
	   public void phone6layoutlistener(View target){
		      selectbell = 5;
		      showDeleteTip();
	   }
	   
	   public void phone7layoutlistener(View target){
		       selectbell = 6;
		       showDeleteTip();
	   }
	   
	   public void phone8layoutlistener(View target){
		      selectbell = 7;
		      showDeleteTip() ;
	   }
	   
	   /**
	    * Deletion is offered when the stored role for this doorbell is 1, or in extension mode
	    * when this device's own id appeared in row 1 or 2 (myindex 0 or 1). The role is read from
	    * configuration, so it reflects what the last setPhoneClients run wrote. Otherwise only the
	    * delete_user_tip1 toast is shown.
	    */
	   private void showDeleteTip() {
		    int isadmin = this.mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[doorIndex], 0);
		    if (isadmin == 1 || (isExtension && (myindex >= 0) && (myindex <=1))) {
		    	CustomDialogNor.Builder builder = new CustomDialogNor.Builder(
					this);
		    	builder.setMessage(getResources().getString(
					R.string.delete_user_tip3));
		    	builder.setTitle(getResources().getString(
					R.string.delete_user_tip2));
		    	builder.setPositiveButton(getResources().getString(
				R.string.text_ok),
		      		new android.content.DialogInterface.OnClickListener() {
						    @Override
						    public void onClick(DialogInterface dialog, int which) {
							  dialog.dismiss();
							  DeleteDoorBellRequireServer();
							  // A new non-cancelable spinner replaces pBar, and the delete
							  // request's callbacks cancel this dialog.
							  pBar = new ProgressDialog(DoorbellScreenPhoneManager.this);
							  pBar.setMessage(getString(R.string.string_changing_wait));
							  pBar.setCancelable(false);
							  pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							  pBar.show(); 
						     }
					      });
		    	builder.setNegativeButton(getResources().getString(
				R.string.text_cancel),
			  	new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
					});
		
		     builder.create().show();
		  }else {
		       toastShow(getString(R.string.delete_user_tip1)); 
		  }
	 }
		    
	/**
	 * Removes the selected client from this doorbell on the register server, and sends nothing
	 * when the selected row's id is empty. The value parameter is sip:<clientid>@<realm>; for
	 * example, client idB under realm R gives sip:idB@R.
	 */
	private void DeleteDoorBellRequireServer(){
    		RequestParams params = new RequestParams();
    		String id = getSelectBellid();
    		if (id.length() != 0){
    			String username = this.mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
    			String domain = this.mConfigurationService.getString(NgnConfigurationEntry.NETWORK_REALM, NgnConfigurationEntry.DEFAULT_NETWORK_REALM);
    			
    			int role = this.mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[doorIndex], 0); 
	    		// Same username derivation as the search request, a room id plus the last nine
	    		// characters for role 3. It also sets isExtension, which showPhones resets on the
	    		// reload after success.
	    		if (username != null && username.length() == 12 && role== 3){
	    			String roomid = this.mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ROOM[doorIndex], "");
	    			if (roomid.length() > 1){
	    				username  = roomid+ username.substring(3,12);
	    				isExtension  = true;
	    			}
	    		}
			    params.addQueryStringParameter("username",username );
			    params.addQueryStringParameter("value", "sip:"+id+"@"+domain);
		        HttpUtils http = new HttpUtils();
		        http.send(HttpRequest.HttpMethod.POST, 
		                "http://"+NgnConfigurationEntry.REGISTER_SERVER_DOMAIN+":8080/register/deldb.jsp",
		                params,
		                new RequestCallBack<String>() {
									
									@Override
									public void onSuccess(ResponseInfo<String> responseInfo) {
										       // Any successful response counts as a deletion
										       // without inspecting the body, and showPhones then
										       // reloads the list from the server.
										       pBar.cancel();
										       toastShow(getString(R.string.delete_doorbell_success));
										       showPhones();
									}
									
									@Override
									public void onFailure(HttpException error, String msg) {
										       // A failure keeps the current rows and reports a
										       // network problem.
										       pBar.cancel();
										       toastShow(getString(R.string.string_toast_no_network));
									}
								});
    		}
    		    	
	}
	   
	   
	/**
	 * Maps selectbell 0 to 7 to the stored client id of rows 1 to 8. Any other value returns an
	 * empty string, which makes DeleteDoorBellRequireServer send nothing.
	 */
	private String getSelectBellid(){
	    	String id ="";
	    	switch(selectbell){
	    	  case 0:
	    		    id = clientid1;
	    		    break;
	    	  case 1:
	    		   id = clientid2;
	    		   break;
	    	  case 2:
	    		   id = clientid3;
	    		   break;
	    	  case 3:
	    		   id = clientid4;
	    		   break;
	    	  case 4:
	    		   id = clientid5;
	    		   break;
	    	  case 5:
	    		   id = clientid6;
	    		   break;
	    	  case 6:
	    		   id = clientid7;
	    		   break;
	    	  case 7:
	    		   id = clientid8;
	    		   break;
	    	     
	    	}
	    	return id;
	 }
	   
	   @Override
	   protected void onDestroy() {
		  
		   if (utils.DEBUG){
			   Log.i(TAG, "onDestroy ++++");
		   }
		  super.onDestroy();
		   
	   }
	   
	   
	    /**
	     * Shows the no-network toast and returns false when Tools.isNetworkAvailable reports no
	     * network.
	     */
	    public boolean networkConnectedPrompt(){
		 boolean connected = true;
		 if (!Tools.isNetworkAvailable(this)) {
			 toastShow(getString(R.string.string_toast_no_network));
			 connected = false;
		 }
		 return connected;
	    }
		
        /**
         * Checks the link used for this doorbell. With the MQTT flag set, a missing, disconnected
         * or closed client makes NativeService start connecting, shows a connecting toast and
         * returns false at once. A client that is not connected, yet neither disconnected nor
         * closed, falls through to the not-registered toast. Without the flag, SIP registration
         * from the DoorbellEigine singleton decides. It returns true only when the chosen link is
         * up.
         */
        public boolean registeredPrompt(){
        	boolean registered = false;
		boolean isconnnected = true;
		boolean rtn = this.mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
		if (rtn) {
			MqttAndroidClient mMqttclient =  NativeService.getMqttAndroidClientInstace();
			if (mMqttclient== null ||! mMqttclient.isConnected()){
				isconnnected = false;
				if (mMqttclient== null|| (mMqttclient != null&& (mMqttclient.isDisconnected() ||mMqttclient.isClosed()))){
					if (utils.DEBUG){
						Log.e(TAG, "registeredPrompt mqtt");
					}
					NativeService.strartConnectMqttServer();
					toastShow(getString(R.string.incall_connect_prompt));
					return registered;
				}
			}
		}else {
		   if (!DoorbellEigine.getInstance().getSipService().isRegistered()){
	    		isconnnected = false;
		   }
		}
		if (!isconnnected) {
			 toastShow(getString(R.string.string_toast_no_register));
		}else {
			registered = true;
		}
		return registered;
        }
		
	   /**
	    * One static Toast is reused, so a new message replaces the text of the toast already
	    * showing instead of queuing behind it. It is built from the application context, so the
	    * static field does not reference this activity.
	    */
	   private void toastShow(String mtoast){
		 if(mToast == null){
				mToast = Toast.makeText(getApplicationContext(), mtoast, Toast.LENGTH_SHORT);  
		  }else{
				mToast.setText(mtoast);
		  }			  
		  mToast.show();
	   }
	     
	   
	   /**
	    * Both back controls go through onScreenBack to BaseScreen.back.
	    */
	   public void backbuttonlistener(View target){
   	        onScreenBack();
	   }
   
      public void backtextlayoutlistener(View target){
   	        onScreenBack();
      }
   
      private void onScreenBack() {
	        super.back();
     }
	   
	

}
