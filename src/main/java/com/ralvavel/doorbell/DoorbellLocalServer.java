/*
 * Runs a TCP listener on the device's Wi‑Fi address at port 8062 and answers doorbell search
 * requests from the local network. An accept thread hands each connection to a LocalServerClient,
 * which has its own receive thread. That thread reads framed messages (a fixed-size head, then a
 * body of head.len bytes) and answers a search request with this device's identity, configured
 * password and SIP port. It also records the caller in DoorbellSearchResultMgr. A shared partial
 * wake lock is held while connections arrive and is released 3000 ms after the latest accept, when
 * all clients are also stopped. The instance is a singleton: createServer must run before
 * getLocalServer returns non-null, and start/stop share mIsServerRun with the accept thread under
 * the instance lock.
 */
package com.ralvavel.doorbell;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.utils.utils;

public class DoorbellLocalServer
{
	
	/**
	 * Singleton instance, created lazily by createServer and null until then.
	 */
	private static DoorbellLocalServer g_LocalServer = null;
	private static final String TAG = "CateyeLocalServer";
	private static final boolean LOG_TAG = true;
	public static final int LOCAL_LISTEN_PORT = 8062;
	/**
	 * SIP port advertised to searchers in the search response, not a port this class listens on.
	 */
	public static final int LOCAL_SIP_PORT = 9168;
	public static final String LOCAL_CALL_NUM= "501";
	
	
	private Context mContext;
	private PowerManager.WakeLock mConnectWakeLock;
	private Handler mHandler;
	private ServerSocket mServerSocket;
	private Thread mServerThread;
	private boolean mIsServerRun;
	/**
	 * Guarded by synchronizing on the list itself: the accept thread adds to it, while stop and
	 * the wake-lock timeout stop every entry and clear it.
	 */
	private ArrayList<LocalServerClient> mClients;
	private Runnable mWakeLockTimeout;
	
	public static class SocketMsg
	{
		public DoorbellProtocol.Head head;
    	public String data;
	}
	
	public static class SendMsg
	{
		public DoorbellProtocol.Head head;
    	public String data;
    	public boolean isCloseAftersend;
	}
	
	private DoorbellLocalServer(Context context)
	{
		mConnectWakeLock = null;
		mHandler = null;
		
		mIsServerRun = false;
		
		// Fires 3000 ms after the most recent accept, because addWakeLockTimeout reschedules it
		// each time. It releases the wake lock and then stops and drops every tracked client,
		// closing their sockets even if they are still talking.
		mWakeLockTimeout = new Runnable()
		{
			public void run()
			{
				synchronized (mConnectWakeLock)
				{
					if (mConnectWakeLock.isHeld())
						mConnectWakeLock.release();
				}
				synchronized (mClients)
				{
					for (int i = 0; i < mClients.size(); i++)
					{
						LocalServerClient c = mClients.get(i);
						if (utils.DEBUG)
							Log.i("CateyeLocalServer", "ZXS stop 6");
						c.stop();
					}
					mClients.clear();
				}

			}


		};
		// Accept loop; accept blocks until a connection arrives or stop closes the socket.
		// Exceptions are swallowed so the loop just re-checks isCurrentServerThread and exits once
		// the server is stopped or replaced.
		mServerRun = new Runnable()
		{
			public void run()
			{
				
				
				if (utils.DEBUG)
					Log.i("CateyeLocalServer", "CateyeLocalServer thread start1>>>>>>>>>>>>");
				// Local copy keeps the loop on the socket it started with even after stop nulls
				// the field.
				ServerSocket ss = mServerSocket;
				while (isCurrentServerThread())
				{
					try
					{
						Socket socket = ss.accept();
						if (utils.DEBUG)
							Log.i("CateyeLocalServer", "CateyeLocalServer thread accept");
						addWakeLockTimeout(3000);
						// Re-checked because stop may have run while accept was blocked; a late
						// connection is then closed instead of tracked.
						if (mIsServerRun)
						{
							LocalServerClient client = new LocalServerClient(socket);
							synchronized (mClients)
							{
								mClients.add(client);
								// Started while holding mClients, so a concurrent stop or timeout
								// that sees the client also sees its receive thread and can join
								// it.
								client.startRecv();
							}
						}
						else
						{
							Tools.closeSocket(socket);
						}
					}
					catch (Exception e)
					{
					}
				}
				// Cleanup only runs if this thread is still the registered one. After stop,
				// mServerThread is null and this is skipped, so an old thread never closes a
				// socket created by a later start.
				synchronized (DoorbellLocalServer.this)
				{
				if (mServerThread == Thread.currentThread())
				{
				try
				{
					if (mServerSocket != null)
					{
						mServerSocket.close();
						mServerSocket = null;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				mIsServerRun = false;
				}
				}
				if (utils.DEBUG)
					Log.i("CateyeLocalServer", "CateyeLocalServer thread exit>>>>>>>>>>");
				
			}
		};
		mClients = new ArrayList<LocalServerClient>();
		mContext = context;
		// Level 1 is PowerManager.PARTIAL_WAKE_LOCK, keeping the CPU running with the screen off;
		// "power" is Context.POWER_SERVICE.
		mConnectWakeLock = ((PowerManager)context.getSystemService("power")).newWakeLock(1, "CateyeLocalServer");
		// new Handler() binds to the constructing thread's Looper, so createServer must be called
		// on a thread that has one, otherwise it throws.
		mHandler = new Handler();

	}

	/**
	 * Later calls return the existing instance and ignore their context argument.
	 */
	public static DoorbellLocalServer createServer(Context context)
	{
		if (g_LocalServer == null)
			g_LocalServer = new DoorbellLocalServer(context);
		return g_LocalServer;
	}

	public static DoorbellLocalServer getLocalServer()
	{
		return g_LocalServer;
	}

    private Runnable mServerRun;
    
	public synchronized boolean isStart()
	{
		return mIsServerRun;
	}

	/**
	 * Both checks are needed: the flag ends the loop after stop, and the thread identity ends an
	 * old loop after a restart.
	 */
	private synchronized boolean isCurrentServerThread()
	{
		return mIsServerRun && mServerThread == Thread.currentThread();
	}
	
	/**
	 * Returns 0 on success or when already running, and -1 if binding fails. The socket binds only
	 * to the Wi‑Fi address from Tools, so other interfaces cannot reach it.
	 */
	public synchronized int start()
	{
		if (utils.DEBUG)
			Log.i("CateyeLocalServer", "start++++++++++++++++");

		if (mIsServerRun)
		{
			if (utils.DEBUG)
				Log.e("CateyeLocalServer", "start alread started");
		}
		else
		{
			int localIntIp = Tools.getWifiLocalIpLocalInt(mContext);
			String strLocalIp = Tools.localIpToString(localIntIp);
			
			try
			{
				InetSocketAddress isa = new InetSocketAddress(strLocalIp, LOCAL_LISTEN_PORT);

                mServerSocket = new ServerSocket();

				if (utils.DEBUG)
					Log.i("CateyeLocalServer", "bind " + strLocalIp + " " + LOCAL_LISTEN_PORT);
                
                // Set before bind so the buffer size applies to accepted sockets; 50 is the
                // pending-connection backlog.
                mServerSocket.setReceiveBufferSize(4096);
				// Lets a restart rebind the port while earlier connections linger in TIME_WAIT.
				mServerSocket.setReuseAddress(true);
				mServerSocket.bind(isa, 50);
				mIsServerRun = true;
				mServerThread = new Thread(mServerRun);
				mServerThread.start();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				mIsServerRun = false;
				try
				{
					if (mServerSocket != null)
						mServerSocket.close();
				}
				catch (Exception e2)
				{
				}
				mServerSocket = null;
				return -1;
			}
			if (utils.DEBUG)
				Log.i("CateyeLocalServer", "start-----------------");
		}
		return 0;
	}

	/**
	 * Clears the flag, closes the listening socket to unblock accept, then stops each client. Each
	 * client stop joins its thread while this method holds both the instance lock and mClients.
	 */
	public synchronized void stop()
	{
		if (utils.DEBUG)
			Log.i("CateyeLocalServer", "stop++++++++++++++++");

		if (mIsServerRun)
		{
			mIsServerRun = false;
			
			try
			{
				if (mServerThread != null)
					mServerThread.interrupt();
				if (mServerSocket != null)
					mServerSocket.close();
				mServerThread = null;
				mServerSocket = null;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			synchronized (mClients)
			{
				for (int i = 0; i < mClients.size(); i++)
				{
					LocalServerClient c = mClients.get(i);
					if (utils.DEBUG)
						Log.i("CateyeLocalServer", "ZXS stop 5");
					c.stop();
				}

				mClients.clear();
			}
			
			if (utils.DEBUG)
				Log.i("CateyeLocalServer", "stop----------------------");
		}
	}

	/**
	 * Acquires the lock if needed and restarts the release timer. Example: accepts at t=0 and
	 * t=2000 with 3000 ms each release at t=5000.
	 */
	private void addWakeLockTimeout(int millseconds)
	{
		synchronized (mConnectWakeLock)
		{
			if (!mConnectWakeLock.isHeld())
			{
				mConnectWakeLock.acquire();
			}
			mHandler.removeCallbacks(mWakeLockTimeout);
			mHandler.postDelayed(mWakeLockTimeout, millseconds);
		}
	}

	/**
	 * One accepted connection. It is an inner class so that processRecvMsg can reach the outer
	 * server's constants.
	 */
	public class LocalServerClient
	{
		private Socket mSocket;
		private Thread mRecvThread;
		private boolean mIsRun;
		private InputStream mInput;
		private OutputStream mOutpu;
		private long mStartTime;

		/**
		 * Opens the streams once, then loops: read one message, build a reply, send it if a head
		 * was set, and stop on read failure or when the reply asks to close. A stream failure
		 * closes the socket immediately.
		 */
		private Runnable mRecvRun = new Runnable()
		{
			@Override
			public void run()
			{
				if (utils.DEBUG)
					Log.i("CateyeLocalServer", "local client thread start>>>>>>>>>>>>>");
				try
				{
					mInput = mSocket.getInputStream();
					mOutpu = mSocket.getOutputStream();
				}
				catch (Exception e)
				{
					e.printStackTrace();
					try
					{
						if (mInput != null)
							mInput.close();
						if (mOutpu != null)
							mOutpu.close();
					}
					catch (Exception e2)
					{
					}
					Tools.closeSocket(mSocket);
					mRecvThread = null;
					mIsRun = false;
					return;
				}

				while (mIsRun)
				{

					SocketMsg recvMsg = new SocketMsg();
					// Negative means end of stream, an I/O error or a body length outside the
					// allowed range.
					if (recvOneMsg(recvMsg) < 0)
						break;

					SendMsg sendMsg = new SendMsg();
					processRecvMsg(recvMsg, sendMsg);

					if (sendMsg.head != null)
						sendOneMsg(sendMsg);

					// Every branch of processRecvMsg sets isCloseAftersend, so each connection
					// serves a single request.
					if (sendMsg.isCloseAftersend)
						break;
					
				}
				mIsRun = false;
				mRecvThread = null;
				if (utils.DEBUG)
					Log.i("CateyeLocalServer", "local client thread exit>>>>>>>>>>>>>");
			}
		};

		public long getTime()
		{
			return mStartTime;
		}

		public LocalServerClient(Socket socket)
		{
			mSocket = socket;
		}

		/**
		 * Idempotent while a receive thread exists; mStartTime, returned by getTime, records when
		 * that thread was launched.
		 */
		public boolean startRecv()
		{
			if (mRecvThread == null)
			{
				mIsRun = true;
				mStartTime = System.currentTimeMillis();
				mRecvThread = new Thread(mRecvRun);
				mRecvThread.start();
			}
			return true;
		}

		/**
		 * Closing the socket is what unblocks a pending readFully so join can return; clearing
		 * mIsRun alone would not interrupt a blocked read.
		 */
		public void stop()
		{
			mIsRun = false;
			Tools.closeSocket(mSocket);
			if (mRecvThread != null)
			{
				try
				{
					mRecvThread.join();
				}
				catch (Exception e)
				{
				}
			}
		}
		
		/**
		 * Returns 0, the parser's error code, or -1 for unknown commands. Only a valid search
		 * request fills sendMsg.head, so errors send no reply.
		 */
		public int processRecvMsg(SocketMsg msg, SendMsg sendMsg)
		{
			int err = 0;
			DoorbellProtocol.Head head = msg.head;
			
			if (utils.DEBUG)
				Log.i("CateyeLocalServer", "processRecvMsg command:" + head.command);

			switch (head.command)
			{
			case DoorbellProtocol.PROTOCOL_SEARCH_REQ:
			{
				DoorbellProtocol.SearchReq req = DoorbellProtocol.parseSearchReq(msg.data);
				if (req.err != 0)
				{
					if (utils.DEBUG)
						Log.e("CateyeLocalServer", "PROTOCOL_SEARCH_REQ:\n" + msg.data);
					if (utils.DEBUG)
						Log.e("CateyeLocalServer", "PROTOCOL_SEARCH_REQ err:" + req.err);
					err = req.err;
					sendMsg.isCloseAftersend = true;
					break;
				}
				
				String nativeid=DoorbellEigine.getInstance().getConfigurationService().getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
				String doorbell_pwd=DoorbellEigine.getInstance().getConfigurationService().getString(NgnConfigurationEntry.DOORBELL_PASSWORD, "888888");
				DoorbellProtocol.SearchResp rsp = new DoorbellProtocol.SearchResp();
				rsp.servername = nativeid ;
				// The response's mac field carries the configured doorbell password.
				rsp.mac = doorbell_pwd;
				rsp.serverStatus = 1;
				rsp.serverport=LOCAL_SIP_PORT;
				sendMsg.head = new DoorbellProtocol.Head();
				sendMsg.data = DoorbellProtocol.codeSearchResp(rsp);
				// Provisional length in characters; sendOneMsg recomputes it in UTF-8 bytes before
				// framing.
				sendMsg.head.len = sendMsg.data.length();
				sendMsg.head.command = DoorbellProtocol.PROTOCOL_SEARCH_RESP;
				sendMsg.head.verssion = DoorbellProtocol.VER;
				sendMsg.isCloseAftersend = true;

				DoorbellSearchResultMgr.SearchResult item = new DoorbellSearchResultMgr.SearchResult();
				item.localIntIp = this.getNetIpAddr();
				item.strName = req.name;
				item.localSipPort = req.localSipPort;
				item.strMac = req.mac;
				// Records the peer using its remote socket address as an int plus the name, SIP
				// port and mac it reported.
				DoorbellSearchResultMgr.getInstance().addSearchResult(item, true);
				
				break;
			}
			default:
				sendMsg.isCloseAftersend = true;
				err = -1;
				break;
			}
			return err;
		}
		
		private int sendOneMsg(SendMsg msg)
		{
			int err = -1;

			// Byte length, not character length: "é" is 1 char but 2 UTF-8 bytes, so using
			// length() would truncate the frame.
			msg.head.len = msg.data.getBytes(Charset.forName("UTF-8")).length;
			
			if (utils.DEBUG)
				Log.i("CateyeLocalServer", "sendOneMsg len:" + msg.head.len);

			byte[] sendbuf = new byte[msg.head.getLen() + msg.head.len];
			msg.head.code(sendbuf, 0);
			byte[] data = null;

			try
			{
				data = msg.data.getBytes("UTF-8");
			}
			catch (Exception e)
			{
			}
			
			// data is null only if encoding threw; err then stays -1 and nothing is written.
			if (data != null)
			{
				System.arraycopy(data, 0, sendbuf, msg.head.getLen(), data.length);

				int sendLen = msg.head.getLen() + msg.head.len;
				
				if (utils.DEBUG)
					Log.i("CateyeLocalServer", "sendOneMsg cmd:" + msg.head.command);
				try
				{
					mOutpu.write(sendbuf, 0, sendLen);
					mOutpu.flush();
					err = 0;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			return err;
		}

		/**
		 * Reads exactly getLen() head bytes, decodes them, then reads head.len body bytes. Returns
		 * 0 with msg.data set, or -1.
		 */
		private int recvOneMsg(SocketMsg msg)
		{
			int err = -1;
			
			msg.head = new DoorbellProtocol.Head();
			int recvLen = msg.head.getLen();
			byte[] recvbuf = new byte[recvLen];
			ByteBuffer bytebuf = ByteBuffer.wrap(recvbuf);
			bytebuf.position(0);
			
			if (utils.DEBUG)
				Log.i("CateyeLocalServer", "recvOneMsg read head:" + recvLen);
			try
			{
				if (Tools.readFully(mInput, recvbuf, recvLen) < 0)
				{
					if (utils.DEBUG)
						Log.i("CateyeLocalServer", "recvOneMsg read head error");
					return err;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return err;
			}

			msg.head.decode(recvbuf, 0);

			recvLen = msg.head.len;
			// A length outside 0..MAX_DATA_LEN returns -1 without reading the body, ending the
			// connection rather than allocating the requested size.
			if (recvLen < 0 || recvLen > DoorbellProtocol.MAX_DATA_LEN)
			{
				if (utils.DEBUG)
					Log.e("CateyeLocalServer", "msg too length :" + recvLen);
			}
			else
			{
				recvbuf = new byte[recvLen];
				bytebuf = ByteBuffer.wrap(recvbuf);
				bytebuf.position(0);
				
				if (utils.DEBUG)
					Log.i("CateyeLocalServer", "recvOneMsg read body:" + recvLen);
				try
				{
					if (Tools.readFully(mInput, recvbuf, recvLen) < 0)
					{
						if (utils.DEBUG)
							Log.e("CateyeLocalServer", "recvOneMsg read head error");
						return err;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					return err;
				}

				// Uses the platform default charset, which is UTF-8 on Android.
				msg.data = new String(recvbuf);
				
				if (utils.DEBUG)
					Log.i("CateyeLocalServer", "recvOneMsg cmd:" + msg.head.command + " data:" + msg.data);

				err = 0;
			}
			return err;
		}
		
		/**
		 * Returns the remote address converted by Tools, or 0 if the socket is null or the
		 * conversion throws.
		 */
		public int getNetIpAddr()
		{
			int mNetIp;
			
			mNetIp = 0;

			try
			{
				if (mSocket != null)
				{
					mNetIp = Tools.netIpBytesToInt(mSocket.getInetAddress().getAddress());
				}

			}
			catch (Exception e)
			{
			}
			return mNetIp;
		}
	}
}
