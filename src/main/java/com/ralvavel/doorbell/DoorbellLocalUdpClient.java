package com.ralvavel.doorbell;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.fenvavia.utils.utils;

public class DoorbellLocalUdpClient {
	public interface ClientCallback {

		/**
		 * serverList is this client's live list, not a copy; err is one of the SEARCH_ERR_*
		 * values.
		 */
		public void onSearchFinish(ArrayList<LocalServer> serverList, int err);
	}

	private static DoorbellLocalUdpClient g_LocalSearchClient = null;
	private static final String TAG = "CateyeLocalSearchClient";
	private static final boolean LOG_TAG = true;
	private static final boolean LOG_SEARCH_IP = true;
	private static final boolean LOG_THREAD = true;
	private Context mContext;
	private DoorbellSearchResultMgr mSearchResultMgr;
	private PowerManager.WakeLock mSearchWakeLock;
	/**
	 * Set per search and nulled by stopSearch so a cancelled search never calls back.
	 */
	private ClientCallback mClientCallback;
	private ArrayList<LocalServer> mServerList;
	private boolean mIsSearch;
	private boolean mSearchTimeout;
	private Thread mSearchThread;
	public static final int SEARCH_ERR_SUCCESS = 0;
	public static final int SEARCH_ERR_ALREADY_SEARCHING = 1;
	public static final int SEARCH_ERR_NETWORK = 2;
	/**
	 * Socket timeout in milliseconds, applied to each receive call separately.
	 */
	public static final int SEARCH_CONNECT_TIME_OUT = 1000;
	public static final int SEARCH_ONE_THREAD_COUNT = 8;

	public static class SocketMsg {
		public DoorbellProtocol.Head head;
		public String data;
	}

	public static class SendMsg {
		public DoorbellProtocol.Head head;
		public String data;

	}

	private DoorbellLocalUdpClient(Context context) {
		mServerList = new ArrayList<LocalServer>();
		mIsSearch = false;
		mSearchTimeout = false;
		mContext = context;
		mSearchResultMgr = DoorbellSearchResultMgr.getInstance();

		mSearchWakeLock = ((PowerManager) mContext.getSystemService("power"))
				.newWakeLock(1, "CateyeLocalSearchClient");
	}

	public static DoorbellLocalUdpClient getService(Context context) {
		if (g_LocalSearchClient == null)
			g_LocalSearchClient = new DoorbellLocalUdpClient(context);
		return g_LocalSearchClient;
	}

	public static final int MSG_SEARCH_TIMEOUT = 1;
	/**
	 * Created at field initialization, so it binds to the Looper of the thread that first calls
	 * getService. A MSG_SEARCH_TIMEOUT message only sets mSearchTimeout.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SEARCH_TIMEOUT:
				doAddDoorBellTimeout();
				break;
			}
		}
	};
	InetAddress localAddr;
	private MulticastSocket mMultiSocket;
	/**
	 * Text of the last datagram read by the search thread, read by onSearch.
	 */
	String searchrsp = null;

	// Parses the last multicast reply, expected as three ':'-separated fields
	private synchronized void onSearch(DoorbellProtocol.SearchResp searchRsp,
			InetAddress serverAddr) {
		// Both parameters are ignored; the fields come from searchrsp. Example:
		// "searchrsp:Door1:AA" gives serverName "Door1" and strMac "AA". Any other field count
		// adds nothing, and the IP and port stay 0.
		String[] sArray = searchrsp.split(":");
		if (sArray.length == 3) {

			if (utils.DEBUG)
				Log.i(TAG, "startSearch serverName=" + sArray[1]+"strMac=="+sArray[2]);
			LocalServer server = new LocalServer();
			server.localIntIp = 0;
			server.strIp = "";
			server.serverName = sArray[1];
			server.strMac = sArray[2];
			server.serverStatus = 0;
			server.localSipPort = 0;
			mServerList.add(server);
		}

	}

	/**
	 * On success the stored results are cleared, refilled from mServerList and saved; on error
	 * they are left untouched. The callback and wake-lock release happen in both cases.
	 */
	private synchronized void onSearchFinished(int err) {
		if (err == SEARCH_ERR_SUCCESS) {
			mSearchResultMgr.clearSearchResult();
			if (LOG_SEARCH_IP && utils.DEBUG)
				Log.i(TAG,
						"onSearchFinished+"
								+ mServerList.size());
			for (int i = 0; i < mServerList.size(); i++) {
				LocalServer server = mServerList.get(i);
				DoorbellSearchResultMgr.SearchResult item = new DoorbellSearchResultMgr.SearchResult();
				item.localIntIp = server.localIntIp;
				item.strName = server.serverName;
				item.localSipPort = server.localSipPort;
				item.strMac = server.strMac;
				if (LOG_SEARCH_IP && utils.DEBUG)
					Log.i(TAG,
							"onSearchFinished 222");
				mSearchResultMgr.addSearchResult(item, false);
			}
			if (LOG_SEARCH_IP && utils.DEBUG)
				Log.i(TAG,
						"onSearchFinished 333");
			mSearchResultMgr.saveSearchResult();
		}

		if (mClientCallback != null)
			mClientCallback.onSearchFinish(mServerList, err);
		if (mSearchWakeLock.isHeld())
			mSearchWakeLock.release();
	}

	private void doAddDoorBellTimeout() {
		if (utils.DEBUG)
			Log.i(TAG, "ZXS doAddDoorBellTimeout======");
		mSearchTimeout = true;
	}

	/**
	 * Returns SEARCH_ERR_SUCCESS once the thread is launched, or -1 if a search is running. In
	 * that case the busy error goes to the running search's callback, not the one passed here.
	 */
	public synchronized int startSearch(ClientCallback callback,
			InetAddress localipAddr ) {
		int err = SEARCH_ERR_SUCCESS;

		if (utils.DEBUG)
			Log.i(TAG, "startSearch++++++++++++");

		if (mIsSearch) {
			if (utils.DEBUG)
				Log.e(TAG, "startSearch current is starting");
			err = SEARCH_ERR_ALREADY_SEARCHING;
			onSearchFinished(err);
			return -1;
		} else {
			mIsSearch = true;
			mClientCallback = callback;
			mServerList.clear();

			mSearchTimeout = false;

			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					int searchErr = SEARCH_ERR_SUCCESS;
					MulticastSocket socket = null;

					try {
						byte[] recvBuf = new byte[1024];

						localAddr = InetAddress.getByName("239.0.0.1");
						mMultiSocket = socket = new MulticastSocket(DoorbellLocalUdpServer.LOCAL_LISTEN_PORT);

						// In Java, true disables multicast loopback, so this host's own datagrams
						// are not looped back to it.
						mMultiSocket.setLoopbackMode(true);
						mMultiSocket.setSoTimeout(SEARCH_CONNECT_TIME_OUT);
						mMultiSocket.joinGroup(localAddr);

						String str = "searchreq";
						byte[] packetData = str.getBytes();// 把数据放入数据包里面
						DatagramPacket datagram = new DatagramPacket(
								packetData, 0, packetData.length, localAddr,
								DoorbellLocalUdpServer.LOCAL_LISTEN_PORT);

						mMultiSocket.send(datagram);

						DatagramPacket datagram1 = new DatagramPacket(recvBuf,
								recvBuf.length);
						if (utils.DEBUG)
							Log.i(TAG, "ZXS searchrsp----------");
						// Skips datagrams not starting with "searchrsp" and keeps only the first
						// match. Each receive waits up to 1000 ms, so unrelated traffic can extend
						// the search.
						do {
						mMultiSocket.receive(datagram1);
						
						byte[] message = new byte[datagram1.getLength()];
						System.arraycopy(recvBuf, 0, message, 0, datagram1.getLength());
						searchrsp = new String(message);
						} while (!searchrsp.startsWith("searchrsp"));
						
						if (utils.DEBUG)
							Log.i(TAG, "ZXS searchrsp=" + searchrsp);

						
						
						onSearch(null, null);
						
					} catch (SocketTimeoutException timeout) {
						if (utils.DEBUG)
							Log.i(TAG, "search timeout, no reply");
					} catch (Exception exception) {

						exception.printStackTrace();
						searchErr = SEARCH_ERR_NETWORK;
					} finally {
						if (socket != null) {
							try {
								socket.leaveGroup(localAddr);
							} catch (Exception e) {
								e.printStackTrace();
							}
							socket.close();
						}
					}
					if (utils.DEBUG)
						Log.i(TAG, "search finished>>>>>>>>>>>");
					// Reports only if this is still the active search; after stopSearch or a newer
					// startSearch the result is dropped.
					synchronized (DoorbellLocalUdpClient.this) {
						if (mIsSearch && mSearchThread == Thread.currentThread()) {
							onSearchFinished(searchErr);
							mIsSearch = false;
						}
					}
				}

			});

			mSearchThread = thread;
			thread.start();

			if (utils.DEBUG)
				Log.i(TAG, "startSearch-------------------");
		}
		return err;
	}

	/**
	 * Always returns success. Closing the socket makes a blocked receive throw, and the thread
	 * then finds mIsSearch false and skips onSearchFinished.
	 */
	public synchronized int stopSearch() {
		int err = SEARCH_ERR_SUCCESS;
		if (utils.DEBUG)
			Log.i(TAG, "stopSearch++++++++++++");
		if (mIsSearch) {
			mClientCallback = null;
			mIsSearch = false;
			try {

				if (mMultiSocket != null) {
					mMultiSocket.leaveGroup(localAddr);
					mMultiSocket.disconnect();
					mMultiSocket.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (utils.DEBUG)
				Log.i(TAG, "stopSearch--------------");
		}
		return err;
	}

	public synchronized boolean isSearch() {
		return mIsSearch;
	}

	/**
	 * Returns the live list; startSearch and clearSearchList empty it in place.
	 */
	public ArrayList<LocalServer> getServerList() {
		return mServerList;
	}

	public void clearSearchList() {
		mServerList.clear();
	}

	/**
	 * Returns the parser's error code, or -1 for other commands. On success onSearch runs, which
	 * reads the searchrsp field rather than the parsed response.
	 */
	public int processResponse(InetAddress addr, SocketMsg msg) {
		int err = 0;

		DoorbellProtocol.Head head = msg.head;

		if (utils.DEBUG)
			Log.i(TAG, "processRecvMsg command:" + head.command);

		switch (head.command) {

		case DoorbellProtocol.PROTOCOL_SEARCH_RESP: {
			DoorbellProtocol.SearchResp rsp = DoorbellProtocol.parseSearchResp(msg.data);
			if (rsp.err != 0) {
				if (utils.DEBUG)
					Log.e(TAG, "PROTOCOL_SEARCH_RESP:\n" + msg.data);
				if (utils.DEBUG)
					Log.e(TAG, "PROTOCOL_SEARCH_RESP err:" + rsp.err);
				err = rsp.err;
				break;
			}
			onSearch(rsp, addr);
			break;
		}
		default:
			err = -1;
			break;
		}
		return err;
	}

}
