/*
 * Collects a problem description and a contact string, then POSTs them with the configured
 * identity and a timestamp to a feedback endpoint, optionally attaching a sys.log file. onCreate
 * binds the views and, when the screen is launched with flag "push", prefills the description and
 * records that fact. The radio toggle flips ischeck, which decides whether the log is attached.
 * The submit handler validates both fields, shows a blocking spinner and calls doSubmitRequest,
 * whose callbacks close the spinner and show a result dialog that navigates back. Every message
 * goes through one static Toast that is reused.
 */
package com.ralvavel.doorbell.screen;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.ralvavel.doorbell.LogcatHelper;
import com.ralvavel.doorbell.Tools;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.utils.utils;

public class DoorbellScreenFeedback extends BaseScreen  {

    private static final String TAG = DoorbellScreenFeedback.class.getCanonicalName();
    private static final String DELETE_DOORBELL_RESPONCE = "com.ralvavel.doorbell.deletersp";

    public  static int doorIndex = 0;
    /**
     * Evaluated once, when the class loads; doSubmitRequest looks for sys.log directly inside this
     * directory.
     */
    public  static String ROOT_PATH = Environment.getExternalStorageDirectory().getPath()+File.separator+"DoorBell";

    private ImageView mBack;
    private TextView mTitleTv;
    private BroadcastReceiver mBroadCastRecv;
    public ProgressDialog pBar; 
    private EditText mEdDetail;
    private EditText mEdConnect;
    private ImageView mCheck;
    /**
     * Decides whether the log file is attached. It is reset to true on every onCreate, so the
     * option starts on each time the screen opens.
     */
    private boolean ischeck = true;
    /**
     * Set only when the launch intent carries flag "push"; the result dialogs then call
     * onScreenBack twice instead of once.
     */
    private boolean ispushentry = false;
    /**
     * Static, so repeated messages replace each other instead of queueing, even across instances
     * of this screen.
     */
    private static Toast mToast;
    private String mUploadFile = null;
    /**
     * This instance initializer runs during construction, so the final field is assigned before
     * onCreate runs.
     */
    private final INgnConfigurationService mConfigurationService;{
        mConfigurationService = getEngine().getConfigurationService();
    }



    public DoorbellScreenFeedback() {
        super(SCREEN_TYPE.DOORBELL_FEEDBACK, TAG);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.doorbell_screen_feedback);
        if(utils.DEBUG)
            Log.i(TAG, "onCreate++++++++++");
        // The extra may be absent, giving null, which the later check handles before comparing.
        String ispush = getIntent().getStringExtra("flag");
        mBack = (ImageView) findViewById(R.id.screen_title_back);

        mTitleTv = (TextView) findViewById(R.id.screen_item_doorbell_title);

        ispushentry = false;
        mEdDetail = (EditText) findViewById(R.id.ed_detail);
        mEdConnect = (EditText) findViewById(R.id.ed_connect);
        ischeck = true;
        mCheck = (ImageView) findViewById(R.id.page_two_icon2);
        // ischeck was just set to true, so the radio icon starts in the on state, matching the
        // flag.
        if(ischeck){
            mCheck.setImageResource(R.drawable.btn_radio_on);
        }else{
            mCheck.setImageResource(R.drawable.btn_radio_off);
        }
            
        // The null test comes first, so a missing extra never reaches equals; only the exact value
        // "push" counts.
        if((ispush !=null) && ispush.equals("push")){
            ispushentry = true;
            mEdDetail.setText(getString(R.string.push_problem));
        }
        
    }



    @Override
    protected void onDestroy() {
        if(utils.DEBUG)
            Log.i(TAG, "onDestroy ++++");
        super.onDestroy();
    }
    /**
     * The icon and the flag change together, so the picture always matches what doSubmitRequest
     * will read.
     */
    public void checklayoutlistener(View target){
        if(ischeck){
            ischeck = false;
            mCheck.setImageResource(R.drawable.btn_radio_off);
        }else{
            ischeck = true;
            mCheck.setImageResource(R.drawable.btn_radio_on);
        }
    }
    
    /**
     * The network is checked before the fields. Each field is trimmed, so text made only of spaces
     * counts as empty. The description is checked before the contact, so at most one toast appears
     * per tap.
     */
    public void submitlayoutlistener(View target){
        if(networkConnectedPrompt()){
            
            String detail = mEdDetail.getText().toString().trim();
            if(detail == null || detail.length()==0){  
                toastShow(getString(R.string.problem_detail)+getString(R.string.string_empty));
                return; 
            }
            String connect =mEdConnect.getText().toString().trim();
            if(connect == null || connect.length()==0){  
                toastShow(getString(R.string.problem_connect)+getString(R.string.string_empty));
                return; 
            }
            // The spinner cannot be cancelled by the user; only the request callbacks close it.
            pBar = new ProgressDialog(DoorbellScreenFeedback.this);
            pBar.setMessage(getString(R.string.string_changing_wait));
            pBar.setCancelable(false);
            pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pBar.show();
            doSubmitRequest();
        }
    }
    
    private void doSubmitRequest() {
        if(networkConnectedPrompt()){
        RequestParams params = new RequestParams();
        // Falls back to the default identity when none is configured.
        String id = mConfigurationService.getString(
                NgnConfigurationEntry.IDENTITY_IMPI,
                NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
        String detail = mEdDetail.getText().toString().trim();
        String connect =mEdConnect.getText().toString().trim();
        // The pattern joins date and time with an underscore and keeps the colons, in the device's
        // default time zone.
        SimpleDateFormat   formatter   =   new   SimpleDateFormat   ("yyyy-MM-dd_HH:mm:ss");     
        Date   curDate   =   new   Date(System.currentTimeMillis());
        String dateText   =   formatter.format(curDate);   
        // The text fields travel in the query string even though the method is POST; only the log
        // file goes in the body.
        params.addQueryStringParameter("id",id);
        params.addQueryStringParameter("detail",detail);
        params.addQueryStringParameter("connect",connect);
        params.addQueryStringParameter("date",dateText);
        // A file is attached only when the option is on and the file exists. The logcat helper is
        // stopped just before attaching, and nothing here restarts it.
        if(ischeck){
            File file_video = new File(ROOT_PATH + File.separator,"sys.log");
            if(file_video.exists()){
                LogcatHelper.getInstance(DoorbellScreenFeedback.this).stop();
                params.addBodyParameter("file",file_video);
            }
        }
        if(utils.DEBUG)
            Log.i(TAG, "doSubmitRequest");
        HttpUtils http = new HttpUtils();
        // Plain http on port 8080 to the configured server domain; the library delivers the
        // callbacks below.
        http.send(HttpRequest.HttpMethod.POST,
                "http://"+NgnConfigurationEntry.HTTP_SERVER_DOMAIN+":8080/jspsmartupload/feedback.jsp",
                params,
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // The null check guards against a spinner that was never created.
                        if(pBar!=null)
                            pBar.cancel();
                        if(utils.DEBUG)
                            Log.i(TAG, "doSubmitRequest success= "+responseInfo);
                        CustomDialogNor.Builder builder = new CustomDialogNor.Builder(DoorbellScreenFeedback.this);
                        builder.setMessage(getResources().getString(R.string.submit_success));
                        builder.setTitle(getResources().getString(R.string.problem_feedback));
                        builder.setPositiveButton(getResources().getString(R.string.text_ok),
                                new DialogInterface.OnClickListener() {
                                    // The dialog is dismissed before navigating. A second back
                                    // runs only for a push launch, so that flow also leaves the
                                    // screen opened before this one.
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        onScreenBack();
                                        if(ispushentry)
                                            onScreenBack();
                                    }
                                });
                        builder.create().show();

                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if(pBar!=null)
                            pBar.cancel();
                        if(utils.DEBUG)
                            Log.i(TAG, "doSubmitRequest fail= "+msg);
                        CustomDialogNor.Builder builder = new CustomDialogNor.Builder(DoorbellScreenFeedback.this);
                        builder.setMessage(getResources().getString(R.string.submit_fail));
                        builder.setTitle(getResources().getString(R.string.problem_feedback));
                        builder.setPositiveButton(getResources().getString(R.string.text_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        onScreenBack();
                                        if(ispushentry)
                                            onScreenBack();
                                    }
                                });
                        builder.create().show();
                    }
        });
     }
    }
    
    /**
     * This handler and the next take a View so they can serve as click handlers; both simply go
     * back.
     */
    public void backbuttonlistener( View target){
        onScreenBack();
    }
    public void backtextlayoutlistener( View target){
        onScreenBack();
    }


    /**
     * Routes every exit through BaseScreen.back.
     */
    private void onScreenBack(){
        super.back();

    }
    /**
     * Returns true when a network is available; otherwise it shows a toast and returns false, so
     * callers only need to test the result.
     */
    public boolean networkConnectedPrompt() {
        boolean isConnected = true;
        if (!Tools.isNetworkAvailable(this)) {
            toastShow(getString(R.string.string_toast_no_network));
            isConnected = false;
        }
        return isConnected;
    }
    /**
     * Asks the engine singleton's SIP service whether it is registered; on false it shows a toast
     * and returns false.
     */
    public boolean registeredPrompt() {
        boolean isRegistered = true;
        if (!DoorbellEigine.getInstance().getSipService().isRegistered()) {
            toastShow(getString(R.string.string_toast_no_register));
            isRegistered = false;
        }
        return isRegistered;
    }
    /**
     * Uses the application context, so the static toast does not hold a reference to this
     * activity. On later calls setText replaces the message in place.
     */
    private void toastShow(String mtoast) {
        if (mToast == null) {
            mToast = Toast.makeText(getApplicationContext(), mtoast, Toast.LENGTH_SHORT);
        }else{
            mToast.setText(mtoast);
        }
        mToast.show();
    }


}
