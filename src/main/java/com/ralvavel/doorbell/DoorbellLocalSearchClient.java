/*
 * Finds doorbell servers on the local Wi‑Fi network by opening a TCP connection to each candidate
 * address, sending a search request and collecting the servers that answer. A start call marks the
 * search busy, holds a partial wake lock and spawns a coordinator thread that splits the addresses
 * among BlockSearchThread workers and joins them. Workers append replies to a shared server list.
 * Once the workers are joined, the coordinator stores the list through DoorbellSearchResultMgr,
 * notifies the callback, drops the wake lock and clears the busy flag so a new search can begin.
 */
package com.ralvavel.doorbell;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.fenvavia.utils.utils;

/**
 * One instance per process, reached through getService; only one search runs at a time, enforced
 * by mIsSearch inside the synchronized start methods.
 */
public class DoorbellLocalSearchClient {
	private static final String TAG = "CateyeLocalSearchClient";
	public final static int SEARCH_ERR_SUCCESS = 0;
	public final static int SEARCH_ERR_ALREADY_SEARCHING = 1;
	
	private Context mContext;
	private static DoorbellLocalSearchClient g_LocalSearchClient;
	private ClientCallback mClientCallback;
	/**
	 * Workers of the current search, written by the coordinator thread and also joined and nulled
	 * by stopSearch, so both sides check each slot for null.
	 */
	private BlockSearchThread[] mBolckSearchThreads;
	/**
	 * Keeps the CPU awake during a scan; acquired by the start helpers and released when the
	 * search finishes or is stopped.
	 */
	private PowerManager.WakeLock mSearchWakeLock = null;
	/**
	 * Servers found by the current search; workers add under its own lock, and this same object
	 * goes to the callback and to getServerList.
	 */
	private ArrayList<LocalServer> mServerList = new ArrayList<LocalServer>();
	private DoorbellSearchResultMgr mSearchResultMgr;
	
	private static final boolean TESTMODE = false;
	
	public static final int SEARCH_ONE_THREAD_COUNT = 8;
	private static final boolean LOG_SEARCH_IP = true;

	private static final boolean LOG_THREAD = true;
	/**
	 * Set by the start methods, cleared by onSearchFinished and stopSearch, and polled by workers
	 * before each address so a stop ends their loops early.
	 */
	private boolean mIsSearch = false;
	private static final boolean LOG_TAG = true;
	public static final int SEARCH_CONNECT_TIME_OUT = 1000;

	/**
	 * Probes its own small array of addresses one after another and reports each valid answer
	 * through onSearch.
	 */
	public class BlockSearchThread extends Thread{
		public boolean mIsStart = false;
		private int[] mSearchLoaclIpAry;
		private int mPort;
		private int mConnectTimeout;
		private int mClientLocalIpAddr;
		private String LOG_BLOCK_THREAD = "BlockSearchThread";
		public BlockSearchThread(int[] searchLocalIpAry, int port, int connectTimeoutMs, int clientLocalIpAddr){
			mSearchLoaclIpAry = searchLocalIpAry;
			mPort = port;
			mClientLocalIpAddr = clientLocalIpAddr;
			mConnectTimeout = connectTimeoutMs;
		}
		/**
		 * Writes a DoorbellProtocol header at offset 0, then the request text right after it,
		 * carrying this device's Wi‑Fi MAC, package name and local SIP port. Returns header size
		 * plus text length, the byte count to send.
		 */
		private int codeSearchReq(byte[] reqBuf){
			DoorbellProtocol.Head head = new DoorbellProtocol.Head();
			DoorbellProtocol.SearchReq req = new DoorbellProtocol.SearchReq();
			req.mac = Tools.getWifiMac(mContext);
			req.name = mContext.getPackageName();
			req.localSipPort = DoorbellLocalServer.LOCAL_SIP_PORT;
			String reqText = DoorbellProtocol.codeSearchReq(req);
			head.command = DoorbellProtocol.PROTOCOL_SEARCH_REQ;
			head.len = reqText.length();
			
			head.code(reqBuf, 0);
			System.arraycopy(reqText.getBytes(), 0, reqBuf, head.getLen(), head.len);
			
			return head.getLen() + head.len;
		}
		/**
		 * Any failure for one address (connect timeout, negative readFully result, bad length,
		 * error in the response) only skips that address; the finally block closes whatever stream
		 * or socket is still open.
		 */
		@Override
		public void run() {
			if(mSearchLoaclIpAry == null ||
					mSearchLoaclIpAry.length <= 0){
				return;
			}
			
			int len = mSearchLoaclIpAry.length;
			if(utils.DEBUG && LOG_SEARCH_IP){
				Log.i(LOG_BLOCK_THREAD, "search threadid:" + getId()+" ip len:" + len+" >>>>>>>>>>>>>");
			}
			
			for(int i=0;i<mSearchLoaclIpAry.length;i++){
				if(LOG_SEARCH_IP){
					Log.i(LOG_BLOCK_THREAD, "search threadid:" + getId()+" ip["+i+"]:" + Tools.localIpToString(mSearchLoaclIpAry[i]));
				}
			}
			byte[] rspBuf = new byte[DoorbellProtocol.MAX_DATA_LEN];
			byte[] reqBuf = new byte[DoorbellProtocol.MAX_DATA_LEN];
			Socket clientSocket = null;
			InputStream mInput = null;
			OutputStream mOutput = null;
			// Encoded once before the loop, since the request does not depend on the target
			// address.
			int reqLen = codeSearchReq(reqBuf);
			if(utils.DEBUG && LOG_THREAD){
				Log.i(LOG_BLOCK_THREAD, "thread id:" + getId()+" local ip:" + Tools.localIpToString(mClientLocalIpAddr));
			}
			DoorbellProtocol.Head rspHead = new DoorbellProtocol.Head();
			for(int i=0;i<mSearchLoaclIpAry.length;i++){
				// Checked before each connection, so after stopSearch a worker finishes at most
				// the address it is probing.
				if(!mIsSearch){
					break;
				}
				int curLocalIpAddr  = mSearchLoaclIpAry[i];
				// Skips the phone's own address and a zero entry.
				if(mClientLocalIpAddr == curLocalIpAddr){//地址是本地地址
					continue;
				}
				
				if(curLocalIpAddr == 0){
					continue;
				}
				String serverIp = Tools.localIpToString(curLocalIpAddr);
				try {
					if(utils.DEBUG && LOG_SEARCH_IP){
						Log.i(LOG_BLOCK_THREAD, "thread id:" + getId()+" connect to "+serverIp+":"+mPort +",mConnectTimeout:" + mConnectTimeout);
					}
					InetAddress serverAddr = null;
						clientSocket = new Socket();
						clientSocket.connect(new InetSocketAddress(serverIp, mPort),mConnectTimeout);
						mInput = clientSocket.getInputStream();
						mOutput = clientSocket.getOutputStream();
						serverAddr = clientSocket.getInetAddress();
						
						if(utils.DEBUG && LOG_SEARCH_IP){
							Log.i(LOG_BLOCK_THREAD, "thread id:" + getId()+",send data len:" + reqLen);
						}
						mOutput.write(reqBuf, 0, reqLen);
						mOutput.flush();
						if(utils.DEBUG && LOG_SEARCH_IP){
							Log.i(LOG_BLOCK_THREAD, "thread id:" + getId()+",read data len:" + rspHead.getLen() + "+++++");
						}
						// Reads exactly the fixed header size first; a negative result skips the
						// address, with the finally block still closing the socket.
						if(Tools.readFully(mInput, rspBuf, rspHead.getLen()) < 0){
							continue;
						}
						rspHead.decode(rspBuf, 0);
						// The body length must lie in 0..1024 before it is used as a read count
						// into rspBuf.
						if(rspHead.len < 0 || rspHead.len > 1024){
							if(utils.DEBUG && LOG_SEARCH_IP){
								Log.i(LOG_BLOCK_THREAD, "get data too length:" + rspHead.len );
							}
							continue;
						}
						if(Tools.readFully(mInput, rspBuf, rspHead.len) < 0){
							continue;
						}
						String strprotocol = new String(rspBuf,0, rspHead.len);
						if(utils.DEBUG && LOG_SEARCH_IP){
							Log.i(LOG_BLOCK_THREAD, "threadid:"+getId()+" from " + serverAddr.getHostAddress() + " "+ strprotocol);
						}
						// Only a response with err equal to 0 is recorded.
						DoorbellProtocol.SearchResp searchRsp = DoorbellProtocol.parseSearchResp(strprotocol);
						if(searchRsp.err != 0){
							if(utils.DEBUG && LOG_SEARCH_IP){
								Log.e(LOG_BLOCK_THREAD, "parseSearchResp error");
							}						
							continue;
						}
						// Closed and nulled before onSearch so the finally block does not close
						// them a second time.
						if(mInput!=null){
							mInput.close();
							mInput = null;
						}
						if(mOutput!=null){
							mOutput.close();
							mOutput = null;
						}
						if(clientSocket!=null){
							clientSocket.close();
							clientSocket = null;
						}
						onSearch(searchRsp, serverAddr);
					} catch (Exception e) {
						if(utils.DEBUG && LOG_SEARCH_IP){
							Log.e(LOG_BLOCK_THREAD, "threadid:"+getId()+" connect to "+serverIp+":"+mPort +" error");
						}
					}finally{
						if(mOutput!=null){
							try {
								mOutput.close();
								mOutput = null;
							} catch (Exception e) {}
						}
						if(mInput!=null){
							try {
								mInput.close();
								mInput = null;
							} catch (Exception e) {}
						}
						if(clientSocket!=null){
							try {
								clientSocket.close();
								clientSocket = null;
							} catch (Exception e) {}
						}
					}
				}
				if(utils.DEBUG && LOG_SEARCH_IP){
					Log.i(LOG_BLOCK_THREAD, "threadid:"+getId()+" search finished!");
				}
			}
		}

	public interface ClientCallback{
		void onSearchFinish(ArrayList<LocalServer> servers, int err);
	}

	private DoorbellLocalSearchClient(Context context){
		mContext = context;
		mSearchResultMgr = DoorbellSearchResultMgr.getInstance();
		PowerManager localPowerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		mSearchWakeLock = ((PowerManager)localPowerManager).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CateyeLocalSearchClient");
	}
	public static DoorbellLocalSearchClient getService(Context context){
		if(g_LocalSearchClient == null){
			g_LocalSearchClient = new DoorbellLocalSearchClient(context);
		}
		return g_LocalSearchClient;
	}

	/**
	 * Appends under the mServerList lock because all worker threads append to the shared mServerList.
	 */
	private void onSearch(DoorbellProtocol.SearchResp searchRsp, InetAddress serverAddr){
		LocalServer server = new LocalServer();
		// The address comes from the connected socket, not from the response body; name, MAC,
		// status and SIP port come from the parsed response.
		server.localIntIp = Tools.netIpBytesToInt(serverAddr.getAddress());
		server.strIp = serverAddr.getHostAddress();
		server.serverName = searchRsp.servername;
		server.strMac = searchRsp.mac;
		server.serverStatus = searchRsp.serverStatus;
		server.localSipPort = searchRsp.serverport;//每个主机的sip端口号也可能不一样
		if(utils.DEBUG && LOG_SEARCH_IP){
			Log.i(TAG, "onSearch ip:"+server.strIp+" name:" + server.serverName);
		}
		synchronized(mServerList){
			mServerList.add(server);
		}
	}
	/**
	 * Synchronized with the start and stop methods, so no new search can begin between saving
	 * results and clearing mIsSearch.
	 */
	private synchronized void onSearchFinished(int err){
		if(err == SEARCH_ERR_SUCCESS){
			// Stored results are replaced, not merged: the previous set is cleared, each server
			// found now is added, and the set is saved once.
			mSearchResultMgr.clearSearchResult();
			for(int i=0;i<mServerList.size();i++){
				LocalServer server = mServerList.get(i);
				DoorbellSearchResultMgr.SearchResult item = new DoorbellSearchResultMgr.SearchResult();
				item.localIntIp = server.localIntIp;
				item.strName = server.serverName;
				item.localSipPort = server.localSipPort;
				item.strMac = server.strMac;
				mSearchResultMgr.addSearchResult(item, false);
			}
			mSearchResultMgr.saveSearchResult();
		}
		
		// The callback receives the live mServerList, not a copy, so a later clearSearchList or
		// new search changes what the receiver holds.
		if(mClientCallback != null){
			mClientCallback.onSearchFinish(mServerList, err);
		}
		if(mSearchWakeLock.isHeld()){
			mSearchWakeLock.release();
		}
		// Cleared last, after the callback, so a start request made from inside the callback is
		// refused as already searching.
		mIsSearch = false;
	}
	/**
	 * Joins every worker, which ends after the address it is probing because mIsSearch is already
	 * false, then empties the slots and releases the wake lock. The coordinator, also waiting on
	 * these workers, still reaches onSearchFinished afterwards but finds no callback.
	 */
	private void stopBlockSearchThreads(){
		for(int i=0;mBolckSearchThreads != null && i<mBolckSearchThreads.length;i++){
			try {
				if(mBolckSearchThreads[i] != null){
					mBolckSearchThreads[i].join();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			mBolckSearchThreads[i] = null;
		}
		if(mSearchWakeLock.isHeld()){
			mSearchWakeLock.release();
		}
	}
	/**
	 * Splits the inclusive range searchLocalIpStart..searchLocalIpEnd into consecutive chunks, one
	 * worker each, all started before any is joined, on a coordinator thread so the caller returns
	 * at once.
	 */
	private void startBlockSearchThreads(final int searchLocalIpStart, final int searchLocalIpEnd, final int onethreadSearchCount,final int localIpAddr){
		if(!mSearchWakeLock.isHeld()){
			mSearchWakeLock.acquire();
		}
		//启动线程进行搜寻
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Range size divided by chunk size, rounded up, at least one. With 254 addresses
				// and chunks of 20: 254/20 = 12, 12*20 = 240 < 254, so 13 threads.
				int len = searchLocalIpEnd - searchLocalIpStart + 1;
				int threadCount = len / onethreadSearchCount;
				if(threadCount <= 0){
					threadCount = 1;
				}
				
				if((threadCount * onethreadSearchCount) < len){
					threadCount += 1;
				}
				
				if(utils.DEBUG){
					Log.i(TAG, "search threadcount:"+threadCount+",searchLocalIpStart:"+searchLocalIpStart+",searchLocalIpEnd:"+searchLocalIpEnd);
				}
				mBolckSearchThreads = new BlockSearchThread[threadCount];
				for(int i=0;i<threadCount;i++){
					int curLocalIpStart = (searchLocalIpStart + (onethreadSearchCount * i)); 
					int curLocalIpEnd = searchLocalIpStart + (onethreadSearchCount * (i+1));
					// Chunk ends are exclusive and clamped to searchLocalIpEnd + 1. The 13th chunk
					// of the example runs start + 240 to start + 260, clamped to start + 254, so
					// it holds 14 addresses.
					if(curLocalIpEnd > searchLocalIpEnd + 1){//会超过搜寻范围
						curLocalIpEnd = searchLocalIpEnd + 1;
					}
					
					int aryLen = (curLocalIpEnd - curLocalIpStart);
					if(aryLen > 0){
						int[] searchLocalIpAry = new int[aryLen];
						if(utils.DEBUG){
							Log.i(TAG, "search aryLen:" + aryLen);
						}
						for(int k=0,pos=0; k<aryLen; k++){
							int curLocalIp =  curLocalIpStart + k;
							searchLocalIpAry[pos++] = curLocalIp;
						}
						
						mBolckSearchThreads[i] = new BlockSearchThread(searchLocalIpAry, DoorbellLocalServer.LOCAL_LISTEN_PORT, SEARCH_CONNECT_TIME_OUT/*connect time out*/, localIpAddr);
						mBolckSearchThreads[i].start();
					}
				}
				
				for(int i=0;i<threadCount;i++){
					try {
						if(mBolckSearchThreads[i] != null){
							if(utils.DEBUG){
								Log.i(TAG, "search wait threadid:" + mBolckSearchThreads[i].getId());
							}
							mBolckSearchThreads[i].join();
						}
						mBolckSearchThreads[i] = null;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if(utils.DEBUG){
					Log.i(TAG, "search finished  >>>>>>>>>>>>>>>>>>>>>");
				}
				// Reports success after the joins even when no server answered; an empty list is a
				// normal result.
				onSearchFinished(SEARCH_ERR_SUCCESS);
			}
		}).start();
	}

	/**
	 * Probes only addresses stored by earlier searches, one worker per address with a 3000 ms
	 * connect timeout, and finishes through onSearchFinished like the subnet scan.
	 */
	private void startBlockSearchHistroyThreads(final int localIpAddr){
		if(!mSearchWakeLock.isHeld()){
			mSearchWakeLock.acquire();
		}
		//启动线程进行搜寻
		new Thread(new Runnable() {
			@Override
			public void run() {
				int[] histroyLocalIps = mSearchResultMgr.getSearchHistroyLocalIps();
				if(histroyLocalIps != null){
					if(utils.DEBUG){
						Log.i(TAG, "startBlockSearchHistroyThreads  histroycount:"+histroyLocalIps.length);
					}
					BlockSearchThread[] threads = new BlockSearchThread[histroyLocalIps.length];
					mBolckSearchThreads = new BlockSearchThread[histroyLocalIps.length];
					for(int i=0; i<histroyLocalIps.length; i++){						
						// The slot for the phone's own address stays null, which the join loop
						// below allows for.
						if(histroyLocalIps[i] != localIpAddr){
							int[] tmpLocalIpAry = {histroyLocalIps[i]};
							if(utils.DEBUG){
								Log.i(TAG, "startBlockSearchHistroyThreads histroy["+ i + "]:"+ Tools.localIpToString(tmpLocalIpAry[0]));
							}
							mBolckSearchThreads[i] = new BlockSearchThread(tmpLocalIpAry, DoorbellLocalServer.LOCAL_LISTEN_PORT, 3000,localIpAddr);
							mBolckSearchThreads[i].start();
						}
					}
					
					for(int i=0; i<histroyLocalIps.length; i++) {
						try {
							if(utils.DEBUG){
								Log.i(TAG, "startBlockSearchHistroyThreads wait  threadid:"+ mBolckSearchThreads[i].getId());
							}
							if(mBolckSearchThreads[i] != null){
								mBolckSearchThreads[i].join();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						mBolckSearchThreads[i] = null;
					}

					if(utils.DEBUG){
						Log.i(TAG, "search finished  >>>>>>>>>>>>>>>>>>>>>");
					}
					onSearchFinished(SEARCH_ERR_SUCCESS);
				}else{
					onSearchFinished(SEARCH_ERR_SUCCESS);
				}
			}
		}).start();
	}	
	/**
	 * Returns 0 after starting a background scan of 254 addresses around the phone's Wi‑Fi
	 * address, or -1 after telling the running search's callback SEARCH_ERR_ALREADY_SEARCHING.
	 */
	public synchronized int startSearch(ClientCallback callback, int onethreadSearchCount){
		if(utils.DEBUG){
			Log.i(TAG, "startSearch++++++++++++");
		}
		int ret = -1;
		if(mIsSearch){
			if(utils.DEBUG){
				Log.e(TAG, "startSearch current is starting");
			}
			if(mClientCallback != null){
				mClientCallback.onSearchFinish(mServerList, SEARCH_ERR_ALREADY_SEARCHING);
			}
		}else{
			mIsSearch = true;
			mClientCallback = callback;
			mServerList.clear();
			int localIpAddr = Tools.getWifiLocalIpLocalInt(mContext);
			// Clears the lowest eight bits of the int and adds 1 and 254; for example 0x0A000005
			// gives 0x0A000001 to 0x0A0000FE.
			int ipstart = (localIpAddr &0xffffff00)+1;
			int ipend = (localIpAddr &0xffffff00)+254;

			if(utils.DEBUG){
				Log.i(TAG, "startSearch localip:" + Tools.localIpToString(localIpAddr));
			}
			startBlockSearchThreads(ipstart, ipend,20,localIpAddr);
			if(utils.DEBUG){
				Log.i(TAG, "startSearch-------------------");
			}
			ret = 0;
		}
		return ret;
	}
	/**
	 * Same busy check and setup as startSearch, but probes stored addresses instead of the subnet.
	 */
	public synchronized int startSearchHistroy(ClientCallback callback){
		if(utils.DEBUG){
			Log.i(TAG, "startSearchHistroy++++++++++++");
		}
		int ret = -1;
		if(mIsSearch){
			if(utils.DEBUG){
				Log.e(TAG, "startSearch current is starting");
			}
			if(mClientCallback != null){
				mClientCallback.onSearchFinish(mServerList, SEARCH_ERR_ALREADY_SEARCHING);
			}
		}else{
			mIsSearch = true;
			mClientCallback = callback;
			mServerList.clear();
			int localIpAddr = Tools.getWifiLocalIpLocalInt(mContext);

			if(utils.DEBUG){
				Log.i(TAG, "startSearchHistroy localip:" + Tools.localIpToString(localIpAddr));
			}
			startBlockSearchHistroyThreads(localIpAddr);
			if(utils.DEBUG){
				Log.i(TAG, "startSearchHistroy-------------------");
			}
			ret = 0;
		}
		return ret;
	}	
	/**
	 * Parses alternating name and address fields separated by "@"; "front@host1@back@host2" gives
	 * two servers. An address that InetAddress.getByName cannot resolve throws
	 * UnknownHostException, leaving entries already added in the list; a trailing name without an
	 * address is ignored.
	 */
	public synchronized int addSearchIp(String value) throws UnknownHostException{
		String[] sArray = value.split("@");
		if(utils.DEBUG){
			Log.i(TAG,"addSearchIp====" + value +"==="+sArray.length);
		}
		if(sArray.length > 0){
			for(int i=0;i<sArray.length;i++){
				if(i%2 !=0){
					if(utils.DEBUG){
						Log.i(TAG,"addSearchIp22 ===="+sArray[i] +"i=="+i);
					}
					LocalServer server = new LocalServer();
					server.localIntIp = Tools.netIpBytesToInt(InetAddress.getByName(sArray[i]).getAddress());
					server.strIp = sArray[i];
					server.serverName = sArray[i-1];
					// No response supplies these, so manual entries get a fixed MAC string, status
					// 0 and SIP port 0.
					server.strMac = "888888";
					server.serverStatus = 0;
					server.localSipPort = 0;
					if(utils.DEBUG){
						Log.i(TAG, "onSearch ip:"+server.strIp+" name:" + server.serverName);
					}
					mServerList.add(server);
				}
			}
			//搜索完成,保存一下搜索结果吧
			mSearchResultMgr.clearSearchResult();
			// Rebuilt from the whole list, so servers from the last search still in mServerList
			// are saved with the new entries.
			for(int i=0;i<mServerList.size();i++){
				LocalServer server2 = mServerList.get(i);
				DoorbellSearchResultMgr.SearchResult item = new DoorbellSearchResultMgr.SearchResult();
				item.localIntIp = server2.localIntIp;
				item.strName = server2.serverName;
				item.localSipPort = server2.localSipPort;
				item.strMac = server2.strMac;
				mSearchResultMgr.addSearchResult(item, false);
			}
			mSearchResultMgr.saveSearchResult();
			return 0;
		}
		return 0;
	}	
	/**
	 * Does nothing when idle. Otherwise drops the callback first, so the stopped search reports to
	 * nobody, then clears the flag and blocks until workers end. Always returns 0.
	 */
	public synchronized int stopSearch(){
		if(utils.DEBUG){
			Log.i(TAG, "stopSearch++++++++++++");
		}
		
		int ret = 0;
		if(mIsSearch ){
			mClientCallback = null;
			mIsSearch = false;
			stopBlockSearchThreads();
			if(utils.DEBUG){
				Log.i(TAG, "stopSearch--------------");
			}
			ret = 0;
		}
		return ret;
	}
	public synchronized boolean isSearch(){
		return mIsSearch;
	}
	/**
	 * The live shared list, which workers may still be appending to during a search.
	 */
	public ArrayList<LocalServer> getServerList(){
		return mServerList;
	}
	public void clearSearchList() {
		mServerList.clear();
	}
}
