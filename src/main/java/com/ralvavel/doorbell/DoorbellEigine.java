/*
 * Specialises NgnEngine as the app's singleton engine, adding a lazily built screen service, the
 * native service class and notification helpers. Public show methods pick a notification id,
 * either a fixed constant or NOTIF_APP_ID plus an offset. They pass it to private builders that
 * create a notification opening DoorbellMain with optional "action" and "flag" extras. Every
 * builder posts only while the inherited mStarted flag is true, so calls made while the engine is
 * not started are dropped. Cancel and refresh methods first ask NgnAVSession or NgnMsrpSession
 * whether a matching session is active.
 */
package com.ralvavel.doorbell;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import com.ralvavel.doorbell.screen.DoorbellMain;
import com.ralvavel.doorbell.service.IScreenService;
import com.ralvavel.doorbell.service.ScreenService;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.NgnNativeService;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.sip.NgnAVSession;
import org.fenvavia.ngn.sip.NgnMsrpSession;
import org.fenvavia.ngn.utils.NgnPredicate;
import org.fenvavia.utils.utils;

public class DoorbellEigine extends NgnEngine {
	/**
	 * Notification ids. Posting again under an id already shown replaces that notification, so
	 * methods that share NOTIF_APP_ID overwrite each other.
	 */
	private static final int NOTIF_APP_ID = 19833894;
	private static final int NOTIF_AVCALL_ID = 19833892;
	private static final int NOTIF_SMS_ID = 19833893;
	private static final int NOTIF_CONTSHARE_ID = 19833895;
	private static final int NOTIF_CHAT_ID = 19833896;
	private static boolean LOG_TAG = true;
	private static final String CONTENT_TITLE = "可视对讲门铃";
	private static final String TAG = DoorbellEigine.class
			.getCanonicalName();

	private IScreenService mScreenService;

	/**
	 * Creates the instance in the inherited static sInstance on the first call and returns it
	 * typed as NgnEngine, so callers cast to DoorbellEigine to reach the helpers below.
	 */
	public static NgnEngine getInstance() {
		if (sInstance == null) {
			sInstance = new DoorbellEigine();
		}
		return sInstance;
	}

	/**
	 * Adds a debug log and returns the base class result unchanged; stop() below does the same.
	 */
	@Override
	public boolean start() {
		if (utils.DEBUG) {
			Log.i(TAG, "start+++++++++++++");
		}
		return super.start();
	}

	@Override
	public boolean stop() {
		if (utils.DEBUG) {
			Log.i(TAG, "stop+++++++++++++");
		}
		return super.stop();
	}

	/**
	 * 发送notification
	 * 
	 * @param notifId
	 *            通知id
	 * @param drawableId
	 *            notification图标
	 * @param tickerText
	 *            描述
	 */
	private void showNotification(int notifId, int drawableId, String tickerText) {
		if (utils.DEBUG) {
			Log.i(TAG, "showNotification mStarted:" + mStarted
					+ "+++++tickerText:" + tickerText);
		}
		// Nothing is built or posted unless the engine is started; otherwise the call returns
		// silently.
		if (mStarted) {
			Intent intent = new Intent(DoorbellApplication
					.getContext(), DoorbellMain.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Title and body both use tickerText, so these notifications show the same text twice.
			String title=tickerText;

			// notifId doubles as the PendingIntent request code, so each id keeps its own pending
			// intent, and FLAG_UPDATE_CURRENT replaces the extras of an existing one with those of
			// the new intent.
			PendingIntent contentIntent = PendingIntent
					.getActivity(
							DoorbellApplication
									.getContext(), notifId, intent,
							 PendingIntent.FLAG_UPDATE_CURRENT);
			Notification notification = new Notification.Builder(
					DoorbellApplication.getContext())
					.setAutoCancel(true)
					.setContentTitle(title)
					.setContentText(tickerText)
					.setContentIntent(contentIntent)
					.setSmallIcon(drawableId)
					.setWhen(System.currentTimeMillis()).build();
			mNotifManager.notify(notifId, notification);
		}
	}
	/**
	 * 发送notification
	 * 
	 * @param notifId
	 *            通知id
	 * @param drawableId
	 *            notification图标
	 * @param tickerText
	 *            描述
	 */
	private void showNotificationExt(int notifId, int drawableId, String title,String tickerText) {
		// Works like showNotification, except that the title is passed separately and no debug log
		// is written.
		if (mStarted) {
			Intent intent = new Intent(
					DoorbellApplication
							.getContext(), DoorbellMain.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent contentIntent = PendingIntent
					.getActivity(
							DoorbellApplication
									.getContext(), notifId, intent,
							 PendingIntent.FLAG_UPDATE_CURRENT);
			Notification notification = new Notification.Builder(
					DoorbellApplication.getContext())
					.setAutoCancel(true)
					.setContentTitle(title)
					.setContentText(tickerText)
					.setContentIntent(contentIntent)
					.setSmallIcon(drawableId)
					.setWhen(System.currentTimeMillis()).
					build();
			
			mNotifManager.notify(notifId, notification);
		}
	}
	/**
	 * 发送notification
	 * 
	 * @param notifId
	 *            通知id
	 * @param drawableId
	 *            notification图标
	 * @param tickerText
	 *            描述
	 */
	private void showNotificationSecurity(int notifId, int drawableId, String title, String tickerText) {
		if (mStarted) {
			Intent intent = new Intent(
					DoorbellApplication
							.getContext(), DoorbellMain.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// The "action" extra is 5 here, 3 in showNotificationVideo and 4 in
			// showNotificationUpdateVersion; plain notifications set none.
			intent.putExtra("action", 5);
			PendingIntent contentIntent = PendingIntent
					.getActivity(
							DoorbellApplication
									.getContext(), notifId, intent,
									 PendingIntent.FLAG_UPDATE_CURRENT);
			Notification notification = new Notification.Builder(
					DoorbellApplication.getContext())
					.setAutoCancel(true)
					.setContentTitle(title)
					.setContentText(tickerText)
					.setContentIntent(contentIntent)
					.setSmallIcon(drawableId)
					.setWhen(System.currentTimeMillis()).
					build();
			
			mNotifManager.notify(notifId, notification);
		}
	}
	/**
	 * 发送notification
	 * 
	 * @param notifId
	 *            通知id
	 * @param drawableId
	 *            notification图标
	 * @param tickerText
	 *            描述
	 */
	private void showNotificationVideo(String bellid,boolean autosearch,int notifId, int drawableId, String title,String path,String tickerText) {
		if (mStarted) {
			Intent intent = new Intent(
					DoorbellApplication
							.getContext(), DoorbellMain.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("action", 3);
			// With autosearch, the flag joins path, ":search:" and bellid, e.g. path "p" and
			// bellid "7" give "p:search:7"; otherwise it is the bare path.
			if(autosearch){
				intent.putExtra("flag", path+":search:" + bellid);
			}else{
				intent.putExtra("flag", path);
			}
			
			PendingIntent contentIntent = PendingIntent
					.getActivity(
							DoorbellApplication
									.getContext(), notifId, intent,
									 PendingIntent.FLAG_UPDATE_CURRENT);
			Notification notification = new Notification.Builder(
					DoorbellApplication.getContext())
					.setAutoCancel(true)
					.setContentTitle(title)
					.setContentText(tickerText)
					.setContentIntent(contentIntent)
					.setSmallIcon(drawableId)
					.setWhen(System.currentTimeMillis()).
					build();
			
			mNotifManager.notify(notifId, notification);
		}
	}
	/**
	 * 发送notification
	 * 
	 * @param notifId
	 *            通知id
	 * @param drawableId
	 *            notification图标
	 * @param tickerText
	 *            描述
	 */
	private void showNotificationUpdateVersion(int notifId, int drawableId, String title,String tickerText,String path) {
		if (mStarted) {
			Intent intent = new Intent(
					DoorbellApplication
							.getContext(), DoorbellMain.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("action", 4);
			// Uses the same "flag" key as the video notification, here holding the value passed as
			// flag to showAppNotifVersion.
			intent.putExtra("flag", path);
			PendingIntent contentIntent = PendingIntent
					.getActivity(
							DoorbellApplication
									.getContext(), notifId, intent,
									 PendingIntent.FLAG_UPDATE_CURRENT);
			Notification notification = new Notification.Builder(
					DoorbellApplication.getContext())
					.setAutoCancel(true)
					.setContentTitle(title)
					.setContentText(tickerText)
					.setContentIntent(contentIntent)
					.setSmallIcon(drawableId)
					.setWhen(System.currentTimeMillis()).
					build();
			
			mNotifManager.notify(notifId, notification);
		}
	}
	/**
	 * 显示notification
	 * 
	 * @param drawableId
	 *            notification
	 * @param tickerText
	 *            描述
	 */
	public void showAppNotif(int drawableId, String tickerText) {
		// Uses NOTIF_APP_ID, which showAppNotifExt and showAppNotifVideo share, so any of these
		// replaces the others' notification.
		showNotification(NOTIF_APP_ID, drawableId, tickerText);
	}

	/**
	 * 显示notification
	 * 
	 * @param drawableId
	 *            notification
	 * @param tickerText
	 *            描述
	 */
	public void showAppNotifExt(int drawableId, String title,String tickerText) {
		showNotificationExt(NOTIF_APP_ID, drawableId, title,tickerText);
	}
	/**
	 * 显示notification
	 * 
	 * @param drawableId
	 *            notification
	 * @param tickerText
	 *            描述
	 */
	public void showAppNotifVersion(int drawableId, String title,String tickerText,String flag) {
		// Offset 50 gives id 19833944, which differs from every fixed id above, so update notices
		// do not replace them.
		showNotificationUpdateVersion(NOTIF_APP_ID+50, drawableId, title,tickerText,flag);
	}
	/**
	 * 显示notification
	 * 
	 * @param drawableId
	 *            notification
	 * @param tickerText
	 *            描述
	 */
	public void showAppNotifSecurity(int idadd,int drawableId, String title,String tickerText) {
		// The id is NOTIF_APP_ID plus idadd, e.g. idadd 10 gives 19833904; idadd 1 or 2 gives the
		// same id as NOTIF_CONTSHARE_ID or NOTIF_CHAT_ID, and idadd 0 shares NOTIF_APP_ID.
		showNotificationSecurity(NOTIF_APP_ID+idadd, drawableId, title,tickerText);
	}
	/**
	 * 显示notification
	 * 
	 * @param drawableId
	 *            notification
	 * @param tickerText
	 *            描述
	 */
	public void showAppNotifVideo(int drawableId, String title,String path,String tickerText) {
		// An empty bellid with autosearch false means the flag extra is just path.
		showNotificationVideo("",false,NOTIF_APP_ID, drawableId, title,path,tickerText);
	}
	
	/**
	 * 显示notification
	 * 
	 * @param drawableId
	 *            notification
	 * @param tickerText
	 *            描述
	 */
	public void showAppNotifExt2(int idadd,int drawableId, String title,String tickerText) {
		showNotificationExt(NOTIF_APP_ID+idadd, drawableId, title,tickerText);
	}
	/**
	 * 显示notification
	 * 
	 * @param drawableId
	 *            notification
	 * @param tickerText
	 *            描述
	 */
	public void showAppNotifVideo2(String bellid,int idadd,int drawableId, String title,String path,String tickerText) {
		// Always uses the search form of the flag, embedding bellid after path, with an id offset
		// like showAppNotifSecurity.
		showNotificationVideo(bellid,true,NOTIF_APP_ID+idadd, drawableId, title,path,tickerText);
	}

	public void showAVCallNotif(int drawableId, String tickerText) {
	}

	/**
	 * 取消AV notification
	 */
	public void cancelAVCallNotif() {
		if (utils.DEBUG) {
			Log.d(TAG, "ZXS      cancelAVCallNotif");
		}
		// The AV call notification is kept while any AV session is active and is cancelled only
		// when there is none.
		if (!NgnAVSession.hasActiveSession()) {
			mNotifManager.cancel(NOTIF_AVCALL_ID);
		}
	}

	public void refreshAVCallNotif(int drawableId) {

		if (utils.DEBUG) {
			Log.d(TAG, "ZXS      refreshAVCallNotif");
		}
		if (!NgnAVSession.hasActiveSession()) {
			getSipService().isRegistered();
		}
	}

	public void showContentShareNotif(int drawableId, String tickerText) {
		showNotification(NOTIF_CONTSHARE_ID, drawableId, tickerText);
	}

	public void cancelContentShareNotif() {

		// Only MSRP sessions whose media type is file transfer count here; chat sessions do not
		// keep this notification.
		if (!NgnMsrpSession.hasActiveSession(new NgnPredicate<NgnMsrpSession>() {
			@Override
			public boolean apply(NgnMsrpSession session) {
				return (session != null && NgnMediaType
						.isFileTransfer(session.getMediaType()));
			}
		})) {
			mNotifManager.cancel(NOTIF_CONTSHARE_ID);
		}
	}
	/**
	 * Shows "Content sharing" under NOTIF_CONTSHARE_ID while a file-transfer session is active and
	 * cancels it otherwise; the show path still needs the engine started.
	 */
	public void refreshContentShareNotif(int drawableId) {

		if (!NgnMsrpSession.hasActiveSession(new NgnPredicate<NgnMsrpSession>() {
			@Override
			public boolean apply(NgnMsrpSession session) {
				return (session != null && NgnMediaType
						.isFileTransfer(session.getMediaType()));
			}
		})) {
			mNotifManager.cancel(NOTIF_CONTSHARE_ID);
		}else{
			showNotification(NOTIF_CONTSHARE_ID, drawableId, "Content sharing");
		}
	}

	public void showContentChatNotif(int drawableId, String tickerText) {
		showNotification(NOTIF_CHAT_ID, drawableId, tickerText);
	}

	public void cancelChatNotif() {
		// Mirrors cancelContentShareNotif, but only chat sessions count.
		if (!NgnMsrpSession.hasActiveSession(new NgnPredicate<NgnMsrpSession>() {
			@Override
			public boolean apply(NgnMsrpSession session) {
				return (session != null && NgnMediaType.isChat(session
						.getMediaType()));
			}
		})) {
			mNotifManager.cancel(NOTIF_CHAT_ID);
		}
	}
	/**
	 * Mirrors refreshContentShareNotif for chat, posting "Chat" under NOTIF_CHAT_ID.
	 */
	public void refreshChatNotif(int drawableId) {
		if (!NgnMsrpSession.hasActiveSession(new NgnPredicate<NgnMsrpSession>() {
			@Override
			public boolean apply(NgnMsrpSession session) {
				return (session != null && NgnMediaType.isChat(session
						.getMediaType()));
			}
		})) {
			mNotifManager.cancel(NOTIF_CHAT_ID);
		} else {
			showNotification(NOTIF_CHAT_ID, drawableId, "Chat");
		}
	}

	public void showSMSNotif(int drawableId, String tickerText) {
		showNotification(NOTIF_SMS_ID, drawableId, tickerText);
	}

	/**
	 * Builds one ScreenService on the first call and returns that same instance afterwards.
	 */
	public IScreenService getScreenService() {
		if (mScreenService == null) {
			mScreenService = new ScreenService();
		}
		return mScreenService;
	}

	/**
	 * Supplies NativeService as the native service class that the NgnEngine base asks for.
	 */
	@Override
	public Class<? extends NgnNativeService> getNativeServiceClass() {
		return NativeService.class;
	}
}
