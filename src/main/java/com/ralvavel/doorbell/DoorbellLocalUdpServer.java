/*
 * Runs a background thread that listens on a UDP multicast group for discovery probes and answers
 * each with this device's configured identity and door password. start() checks that Wi‑Fi is on
 * and associated, sets the run flag and launches mServerRun. stop() clears the flag and closes the
 * socket so the blocking receive returns. The run flag, thread and socket are shared between
 * callers and the server thread, and start, stop and the thread's exit path lock on the instance.
 * processRecvMsg is a separate handler for parsed protocol messages that builds a search response
 * and records the requester.
 */
package com.ralvavel.doorbell;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.utils.utils;

public class DoorbellLocalUdpServer 
{
	/**
	 * Pairs a parsed protocol header with its text payload; processRecvMsg reads the incoming
	 * request from this type.
	 */
	public static class SocketMsg
	{
		public DoorbellProtocol.Head head;
		public String data;
	}
	
	/**
	 * Output slot for processRecvMsg: on success it receives a new header and the encoded response
	 * body.
	 */
	public static class SendMsg
	{
		public DoorbellProtocol.Head head;
		public String data;
	}
	
	private static final String TAG = "CateyeLocalServer";
	private static final boolean LOG_TAG = true;
    /**
     * Size of the receive buffer; DatagramPacket truncates a longer datagram to its first 1024
     * bytes.
     */
    public static final int UDP_DATA_LEN	= 1024;
    /**
     * The multicast socket binds to this port, and discovery replies are sent to it too, so probes
     * and replies share one port.
     */
    public static final int LOCAL_LISTEN_PORT = 8068;
    /**
     * Advertised as serverport in the search response built by processRecvMsg.
     */
    public static final int LOCAL_SIP_PORT = 9168;
    public static final String LOCAL_CALL_NUM = "501";
    
    
    private PowerManager.WakeLock mConnectWakeLock = null;
    private Handler mHandler = null;
    private Context mContext;
    private MulticastSocket mServerSocket;
    /**
     * Written by start/stop and read by the server loop without the lock; volatile so the thread
     * sees stop() clearing it.
     */
    private volatile boolean mIsServerRun = false;
    InetAddress localAddr;
    
	/**
	 * Runs on mHandler once the delay set by addWakeLockTimeout expires; it locks on the wake lock
	 * so a release cannot interleave with a re-acquire.
	 */
	private Runnable mWakeLockTimeout = new Runnable() {
		public void run() {
			synchronized (mConnectWakeLock) {
				if (mConnectWakeLock.isHeld()) {
					mConnectWakeLock.release();
				}
			}
		}
	};
    
    
    /**
     * new Handler() binds to the Looper of the calling thread, so the first createServer call must
     * come from a thread that has one, and the release runnable then runs on that thread.
     */
    private DoorbellLocalUdpServer(Context context)
    {
    	mContext = context;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mConnectWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        mHandler = new Handler();
    }
    
    private static DoorbellLocalUdpServer g_LocalServer = null;
    /**
     * Lazily creates the single instance; later calls return it and ignore their context.
     */
    public static DoorbellLocalUdpServer createServer(Context context)
    {
    	if (g_LocalServer == null)
    	{
    		g_LocalServer = new DoorbellLocalUdpServer(context);
    	}
    	return g_LocalServer;
    }
    
    public static DoorbellLocalUdpServer getLocalServer()
    {
    	return g_LocalServer;
    }
    
    public synchronized boolean isStart()
    {
    	return mIsServerRun;
    }
    
    /**
     * Returns 0 when the thread was launched or is already running, and -1 when Wi‑Fi is off or
     * not associated; the flag is set before the thread starts so an immediate stop() sees a
     * running server.
     */
    public synchronized int start()
    {
		if (utils.DEBUG) Log.i(TAG, "start++++++++++++++++");
    	int nRet = 0;
    	do
    	{
    		if (mIsServerRun)
    		{
    			if (utils.DEBUG) Log.e(TAG, "start alread started");
    			nRet = 0;
    			break;
    		}
    		
    		WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            if (!wifi.isWifiEnabled())
            {
        		if (utils.DEBUG) Log.e(TAG, "start wifi is not enabled");
        		nRet = -1;
        		break;
            }

    		WifiInfo wifiInfo = wifi.getConnectionInfo();
    		if (wifiInfo.getNetworkId() < 0)
    		{
        		if (utils.DEBUG) Log.e(TAG, "start getNetworkId:" + wifiInfo.getNetworkId());
        		nRet = -1;
        		break;
    		}
    		
    		try
    		{
    			mIsServerRun = true;
    			mServerThread = new Thread(mServerRun);
    			mServerThread.start();
    		}
    		catch (Exception e)
    		{
    			e.printStackTrace();
    		}
    		if (utils.DEBUG) Log.i(TAG, "start-----------------");
    	} while (false);
    	
    	return nRet;
    }
    
    private Thread mServerThread;
    /**
     * If stop runs before the thread has opened its socket, mServerSocket is still null here; the
     * thread then finds the flag false after setup, skips the loop and closes the socket itself.
     */
    public synchronized void stop()
    {
		if (utils.DEBUG) Log.i(TAG, "stop++++++++++++++++");
		
		if (mIsServerRun)
		{
			mIsServerRun = false;
			try
			{
				if (mServerThread != null)
				{
					mServerThread.interrupt();
				}
				if (mServerSocket != null)
				{
					// Closing the socket makes the blocked receive throw, so the loop re-checks
					// the flag and ends; interrupt alone does not unblock a datagram receive.
					mServerSocket.close();
				}
				mServerThread = null;
				mServerSocket = null;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			if (utils.DEBUG) Log.i(TAG, "stop----------------------");
		}
    }
    
	/**
	 * Acquires the lock if needed and restarts the release countdown, so a stream of packets keeps
	 * the device awake until timeout ms after the last one; e.g. packets at 0 and 2000 ms with
	 * 3000 release it at 5000 ms.
	 */
	private void addWakeLockTimeout(int timeout) {
		synchronized (mConnectWakeLock) {
			if (!mConnectWakeLock.isHeld()) {
				mConnectWakeLock.acquire();
			}
			mHandler.removeCallbacks(mWakeLockTimeout);
			mHandler.postDelayed(mWakeLockTimeout, timeout);
		}
	}

    
    private Runnable mServerRun = new Runnable()
    {
		@Override
		public void run() 
		{
            if (utils.DEBUG) Log.i(TAG, "CateyeLocalServer thread start2>>>>>>>>>>>>");
	        byte[] recvBuf = new byte[UDP_DATA_LEN];
	        
			try
			{
                // Zero means no Wi‑Fi address is available, so the thread gives up before opening
                // any socket.
                int nlocalLocalIp = Tools.getWifiLocalIpLocalInt(mContext);
                if (nlocalLocalIp == 0)
                {
                    if (utils.DEBUG) Log.e(TAG, "local udp server start error,localip:" + Tools.localIpToString(nlocalLocalIp));
                    mIsServerRun = false;
                    mServerThread = null;
                	return;
                }
                
                localAddr = InetAddress.getByName("239.0.0.1");
                mServerSocket = new MulticastSocket(LOCAL_LISTEN_PORT);
                if (localAddr == null)
                {
                    if (utils.DEBUG) Log.e(TAG, "local addr is null");
                    mIsServerRun = false;
                    mServerThread = null;
                	return;
                }
                // Joining the group lets datagrams addressed to the multicast group reach this
                // socket, not only ones sent directly to the port.
                mServerSocket.joinGroup(localAddr);
                mServerSocket.setLoopbackMode(true);//true=disable
			}
			catch (Exception e)
			{
				// Any setup failure closes a half-opened socket and leaves the server stopped, so
				// start() can be called again.
				e.printStackTrace();
				if (mServerSocket != null)
				{
					mServerSocket.close();
					mServerSocket = null;
				}
				mIsServerRun = false;
				mServerThread = null;
				return;
			}
			
			while (mIsServerRun)
			{
				try
				{
					DatagramPacket pack = new DatagramPacket(recvBuf, UDP_DATA_LEN);
					// Blocks until a datagram arrives or stop() closes the socket; in the latter
					// case the exception is caught below and the loop condition ends the thread.
					mServerSocket.receive(pack);
                    if (utils.DEBUG) Log.i(TAG, "ZXS recvPack----------");
                    addWakeLockTimeout(3000);
                    
					// Checked again because stop() may have cleared the flag while receive was
					// blocked.
					if (mIsServerRun)
					{
						// Copies only the bytes received this time, since recvBuf is reused and
						// may still hold the tail of a longer earlier packet.
						byte[] buf = new byte[pack.getLength()];
						System.arraycopy(recvBuf, 0, buf, 0, pack.getLength());
						
						String strrec = new String(buf);
						
						// Only this exact payload matches, with no padding or newline; every other
						// payload is ignored without a reply.
						if (strrec.equals("searchreq"))
						{
                            String servername = DoorbellEigine.getInstance().getConfigurationService().getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
                            String serverDoorPswd = DoorbellEigine.getInstance().getConfigurationService().getString(NgnConfigurationEntry.DOORBELL_PASSWORD, "888888");
                            // Fields are joined with colons, e.g. identity 1001 and password 1234
                            // give "searchrsp:1001:1234".
                            String strrsp = "searchrsp" + ":" + servername + ":" + serverDoorPswd;
                            byte[] bytes = strrsp.getBytes();
                            DatagramPacket sendPack = new DatagramPacket(bytes, bytes.length);

                            // Sent to the multicast group on the listening port, so every group
                            // member receives the reply, not only the sender of the probe.
                            sendPack.setAddress(localAddr);
                            sendPack.setPort(LOCAL_LISTEN_PORT);
                            mServerSocket.send(sendPack);
                            if (utils.DEBUG) Log.i(TAG, "ZXS sendPack----------");
						    // Sleeping after each reply limits answers to roughly one per second,
						    // however fast probes arrive.
						    Thread.sleep(1000);
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			
			try
			{
				if (mServerSocket != null)
				{
                    mServerSocket.leaveGroup(localAddr);
                    mServerSocket.close();
					mServerSocket = null;
				}
			}
			catch (Exception e)
			{
				
			}
			
	        // Clears the shared state only if no newer thread has replaced this one, so a quick
	        // stop then start is not undone when the old thread exits.
	        synchronized (DoorbellLocalUdpServer.this)
	        {
	            if (mServerThread == Thread.currentThread())
	            {
	                mIsServerRun = false;
	                mServerThread = null;
	            }
	        }
            if (utils.DEBUG) Log.i(TAG, "CateyeLocalServer thread exit>>>>>>>>>>");
		}
    };
	
	/**
	 * Returns ERR_NOERR after filling outMsg for a valid search request, the parser's error code
	 * for a malformed one, and -1 for any other command, leaving outMsg untouched.
	 */
	public int processRecvMsg(InetAddress remoteAddress, SocketMsg sockMsg, SendMsg outMsg)
	{
		int nRet = -1;
		
		do
		{			
			DoorbellProtocol.Head head = sockMsg.head;

			if (utils.DEBUG) Log.i(TAG, "processRecvMsg command:" + head.command);
			switch (head.command)
			{
			case DoorbellProtocol.PROTOCOL_SEARCH_REQ:
			{
				DoorbellProtocol.SearchReq req = DoorbellProtocol.parseSearchReq(sockMsg.data);
				if (req.err != Error.ERR_NOERR)
				{
					if (utils.DEBUG) Log.e(TAG, "PROTOCOL_SEARCH_REQ:\n" + sockMsg.data);
					if (utils.DEBUG) Log.e(TAG, "PROTOCOL_SEARCH_REQ err:" + req.err);
					nRet = req.err;
					break;
				}

				String servername = DoorbellEigine.getInstance().getConfigurationService().getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
				String serverDoorPswd = DoorbellEigine.getInstance().getConfigurationService().getString(NgnConfigurationEntry.DOORBELL_PASSWORD, "888888");
				
				DoorbellProtocol.SearchResp rsp = new DoorbellProtocol.SearchResp();
				rsp.servername = servername;
				rsp.mac = serverDoorPswd;
				rsp.serverStatus = 1;
				rsp.serverport = LOCAL_SIP_PORT;
				
				outMsg.head = new DoorbellProtocol.Head();
				outMsg.data = DoorbellProtocol.codeSearchResp(rsp);
				outMsg.head.len = outMsg.data.length();
				outMsg.head.command = DoorbellProtocol.PROTOCOL_SEARCH_RESP;
				outMsg.head.verssion = DoorbellProtocol.VER;
				
				// remember the device that sent the search request
				DoorbellSearchResultMgr.SearchResult searchItem = new DoorbellSearchResultMgr.SearchResult();
				// The record is keyed by the MAC the requester reported, so a repeat request from
				// one device replaces its entry; passing true writes the list to storage at once.
				searchItem.localIntIp = Tools.netIpBytesToInt(remoteAddress.getAddress());
				searchItem.strName = req.name;
				searchItem.localSipPort = req.localSipPort;
				searchItem.strMac = req.mac;
				DoorbellSearchResultMgr.getInstance().addSearchResult(searchItem,true);
				
				nRet = Error.ERR_NOERR;
			}
				break;
			default:
				break;
			}			
		} while (false);
		
		return nRet;
	}
}
