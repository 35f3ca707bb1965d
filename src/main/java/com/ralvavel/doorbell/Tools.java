/*
 * Static helpers for an Android app: file handling (delete, pre-size, read, write, list by
 * suffix), an HTTP size lookup, running external commands, network and Wi-Fi queries, IPv4
 * conversions, rebooting into recovery and launching a camera activity. The methods are
 * independent and share no fields; only runCommand is synchronized. The IPv4 helpers use two int
 * layouts: one, as read by intToIp, holds the first octet in the low byte. The other, used by
 * localIpToString and StringIpToInt, holds it in the high byte. intNetToLocal and htoni swap
 * between the two.
 */
package com.ralvavel.doorbell;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;

import org.fenvavia.utils.utils;

public class Tools {

	/**
	 * The delete result is discarded and errors are only printed, so callers cannot tell whether
	 * the file is gone.
	 */
	public static void deleteFile(String filepath) {
		try {
			File f = new File(filepath);
			f.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A URL without '/' gives "", and one ending in '/' also gives "".
	 */
	public static String getFileNameFromUrl(String url) {
		String filename = "";
		// 截取最后一个'/'之后的文件名 .../download.apk ==>download.apk
		int i = url.lastIndexOf('/');
		if (i != -1) {
			filename = url.substring(i + 1, url.length());
		}
		return filename;
	}

	public static String getFilePathFromUrl(String basePath, String url) {
		String filename = "";
		// 截取最后一个'/'之后的文件名 .../download.apk ==>download.apk
		int i = url.lastIndexOf('/');
		if (i != -1) {
			filename = url.substring(i + 1, url.length());
		}
		// Adds a '/' only when basePath lacks a trailing one, e.g. "/sdcard" and ".../a.apk" give
		// "/sdcard/a.apk"; an empty basePath makes charAt(-1) throw.
		return basePath.charAt(basePath.length() - 1) == '/' ? basePath
				+ filename : basePath + "/" + filename;
	}

	/**
	 * Opens the connection only to read the Content-Length header, so it returns -1 when the
	 * server sends no length and 0 on any exception.
	 */
	public static int getOTAPackSize(String URL) {
		int filesize = 0;

		try {
			URL url = new URL(URL);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5 * 1000);
			conn.setRequestMethod("GET");
			// 获取资源大小,单位是byte
			filesize = conn.getContentLength();
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return filesize;
	}
    
    
	/**
	 * Pre-sizes the file so later writes at any offset below filesize fit. Returns false for a
	 * size of zero or less, or on any error.
	 */
	public static boolean initFile(int filesize,String filepath)
	{
		if (filesize>0) 
		{
		try {
			File f = new File(filepath);
			if(!f.exists())
			{
				f.createNewFile();
			}
			RandomAccessFile raf = new RandomAccessFile(f, "rwd");
			// 设置长度
			raf.setLength( filesize);		
			raf.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		}
		return false;
	}
	
	public static void close(Closeable c)
	{
		if(c!=null){
			try {
				c.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static boolean isFileExist(String filepath) {
		File f = new File(filepath);
		return f.exists();
	}

	public static int getFileSize(String file) {
		File myFile = new File(file);
		// A missing file gives 0; lengths above Integer.MAX_VALUE wrap when cast to int.
		return (int) myFile.length();
	}

	/**
	 * kb is truncated before formatting: 1572864 bytes gives kb 1536 and mb 1.5, so "1.5M"; 2000
	 * bytes gives kb 1, so "1.0K"; 500 gives "500B".
	 */
	public static String formatSize(int filesize) {
		String filesStr = "";
		int kb = filesize / 1024;
		float mb = kb / 1024.f;
		if (mb >= 1) {
			filesStr += String.format("%1$,3.1f", mb) + "M";
		} else if (kb >= 1) {
			filesStr += String.format("%1$,3.1f", kb * 1.f) + "K";
		} else {
			filesStr += String.format("%1$,d", filesize) + "B";
		}
		return filesStr;
	}
	
	/**
	 * exec runs the string directly, without a shell, and waitFor blocks until exit. Any completed
	 * run returns true whatever the exit code; false means exec or waiting threw.
	 */
	public static boolean runRootCommand(String command) {  
        Process process = null;  
        DataOutputStream os = null;  
        try {  
            process = Runtime.getRuntime().exec(command);  
            process.waitFor();  
        } catch (Exception e) {  
            if(utils.DEBUG) Log.d("*** DEBUG ***", "Unexpected error - Here is what I know: "  
                    + e.getMessage());  
            return false;  
        } finally {  
            try {  
                if (os != null) {  
                    os.close();  
                }  
                // If exec threw, process is still null here, and the empty catch absorbs the
                // resulting exception.
                process.destroy();  
            } catch (Exception e) {  
            }  
        }  
        return true;  
    }  
	/**
	 * Class-level synchronization runs one command at a time. With a null workdirectory nothing is
	 * run and "" is returned. Stderr is merged into stdout, and the output is read until end of
	 * stream.
	 */
	synchronized public static String runCommand(String []cmd,String workdirectory)
	{
		StringBuffer result=new StringBuffer();
		try { 
			   ProcessBuilder builder = new ProcessBuilder(cmd);
			   InputStream in=null;
			   if(workdirectory!=null)
			   {
				   File workdir=new File(workdirectory);
				   builder.directory(workdir);
				   builder.redirectErrorStream(true);
				   Process process = builder.start();
				   in = process.getInputStream();
			   int len=-1;
			   byte[]re=new byte[1024];
			   while((len=in.read(re))!=-1)
			   {
					result=result.append(new String(re,0,len));
			   }
			   }
				if (in!= null) {
					in.close();
				}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return result.toString();
	}
	public static boolean isNetworkAvailable(Context ctx) 
	{
		boolean isNetworkOK = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) ctx
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			// Returns true only when an active network exists and reports itself available; every
			// other case, including exceptions, ends at false.
			if (activeNetwork != null && activeNetwork.isAvailable()) {
				return true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return isNetworkOK;
	}
	public static String getWifiMac(Context ctx) 
	{
		try {
			WifiManager cm = (WifiManager) ctx
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo activeNetwork = cm.getConnectionInfo();
			if (activeNetwork != null) {
			 // Returns null when no connection info exists or a call throws.
			 return activeNetwork.getMacAddress();
		}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	/**
	 * Reverses byte order, e.g. 0x0100A8C0 becomes 0xC0A80001. The pieces occupy disjoint bytes,
	 * so + acts as OR. The top byte uses >>> so its sign bit is not smeared.
	 */
	public static int intNetToLocal(int netInt)
	{
		int pos_0=(netInt&0x000000FF)<<24;
		int pos_1=(netInt&0x0000FF00)<<8;
		int pos_2=(netInt&0x00FF0000)>>8;
		int pos_3=(netInt&0xFF000000)>>>24;
		int result= pos_0+pos_1+pos_2+pos_3;
		return result;
	}
	public static int getWifiLocalIpLocalInt(Context ctx) 
	{
		try {
			WifiManager cm = (WifiManager) ctx
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo activeNetwork = cm.getConnectionInfo();
			if (activeNetwork != null) {
			 int ip=activeNetwork.getIpAddress();
			 // Yields the high-byte-first form; 0 means no info or an error.
			 return intNetToLocal(ip);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return 0;
	}
	private static String intToIp(int i) {
		 
	       return (i & 0xFF )  + "." +  
	    ((i >> 8 ) & 0xFF) + "." + 
	    ((i >> 16 ) & 0xFF) + "."+
	    ( i >> 24 & 0xFF) ;
	}
	public static String getWifiLocalIpLocalStr(Context ctx) 
	{
		try {
			WifiManager cm = (WifiManager) ctx
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo activeNetwork = cm.getConnectionInfo();
			if (activeNetwork != null) {
			 int ip=activeNetwork.getIpAddress();
			 return intToIp(ip);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return "";
	}
	
	public static String getDataFilePath(String fileName,Context context)
	{
		return context.getFilesDir().getAbsolutePath()+File.separator+fileName;
	}
	/**
	 * Same byte swap as intNetToLocal, done octet by octet.
	 */
	public static int htoni(int value){
		int ip[]={0,0,0,0};
		ip[0]= value&0x000000FF;
		ip[1]= (value>>8)&0x000000FF;
		ip[2]= (value>>16)&0x000000FF;
		ip[3]= (value>>24)&0x000000FF;
		int result=(ip[0]<<24)+(ip[1]<<16)+(ip[2]<<8)+ip[3];
		return result;
	}
	
	public static String localIpToString(int localIntIp)
	{
		int ip[]={0,0,0,0};
		ip[0]=(localIntIp>>24)&0xFF;
		ip[1]=(localIntIp>>16)&0xFF;
		ip[2]=(localIntIp>>8)&0xFF;
		ip[3]=(localIntIp)&0xFF;
		String ipstr=ip[0]+"."+ip[1]+"."+ip[2]+"."+ip[3];
		return ipstr;
	}
	/**
	 * Inverse of localIpToString. Fewer than four dot-separated parts throws
	 * ArrayIndexOutOfBoundsException, and non-numeric parts throw NumberFormatException. Parts
	 * beyond the fourth are ignored.
	 */
	public static int StringIpToInt(String s)
	{
		int ip[]={0,0,0,0};
		String[]sArray=s.split("\\.");
		if(utils.DEBUG) Log.i("ZXS", "StringIpToInt ===="+s+"array"+sArray[0]+"aray"+sArray[1]);
		ip[0]=Integer.valueOf(sArray[0]);
		ip[1]=Integer.valueOf(sArray[1]);
		ip[2]=Integer.valueOf(sArray[2]);
		ip[3]=Integer.valueOf(sArray[3]);
		int value=  ((ip[0]&0x000000FF)<<24)
				+  ((ip[1]&0x000000FF)<<16)
				+  ((ip[2]&0x000000FF)<<8)
				+(ip[3]&0x000000FF) ;
		return value;
	}
	public static int netIpBytesToInt(byte[]Ip4)
	{
		// Masking with 0xFF undoes sign extension of byte values above 127, so {192,168,0,1} gives
		// 0xC0A80001.
		int value=  ((Ip4[0]&0x000000FF)<<24)
				+  ((Ip4[1]&0x000000FF)<<16)
				+  ((Ip4[2]&0x000000FF)<<8)
				+(Ip4[3]&0x000000FF) ;
		return value;
	}
	// 两个IP地址是否在同一个网段内
	public static boolean isSameLocalNetwork(int  netIp1, int netIp2)
	{
		// Compares only the top three bytes, so 0xC0A80001 and 0xC0A800FE match. These bytes are
		// the first three octets only for high-byte-first ints.
		int IP_MASK_ = 0xFFFFFF00;
		if ((netIp1 & IP_MASK_) == (netIp2 & IP_MASK_))
		{
			return true;
		}
		return false;
	}
	public static String readFile(String file)
	{
		String info=null;
		try
		{
		    File myFile =new    File(file);  
	        FileInputStream fis =new FileInputStream(myFile); 
	        // One read of the whole file into a buffer one byte larger than the file; any
	        // exception leaves info null.
	        byte[] info_r=new byte[(int)myFile.length()+1];
	        fis.read(info_r);
	        info=new String(info_r,0, (int)myFile.length());
	        fis.close();
		}catch(Exception ex)
		{
			
		}
		return info;
   } 
	public static boolean saveFile(String data,String path)
	{
	    try   
        {  
            File myFile =new    File(path);  
            FileOutputStream fos =new FileOutputStream(myFile);  
            fos.write(data.getBytes());  
            fos.close();  
        }  
        catch(Exception ex)  
        {  
        	ex.printStackTrace();
        }  
        return true;
	}
	/**
	 * Creates the directory path if needed. It then deletes and recreates filePath, so the new
	 * content fully replaces the old. Returns true only after the write and flush succeed, and out
	 * is closed in every case.
	 */
	public static boolean writeCommand(String path,String filePath, String cmd){
		File f = new File(path);
		OutputStream out = null;
		boolean result = false;
		try {
			if (!f.exists()) {
				f.mkdirs();
			} 
			
			f = new File(filePath);
			f.setWritable(true);
			f.setReadable(true);
			if(f.exists()) f.delete();
			if (!f.exists()) {
				f.createNewFile();
			} 
			out = new FileOutputStream(f);
	
			out.write(cmd.getBytes());
			out.flush();
			result = true;
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			close(out);
		}
		return result;
	}
	public static void recovery(Context context) {
		PowerManager pm=(PowerManager)context.getSystemService(context.POWER_SERVICE);
		// PowerManager.reboot needs the REBOOT permission; the "recovery" reason restarts the
		// device into recovery mode.
		pm.reboot("recovery");
	}
	
	/**
	 * Keeps the leading run of letters, digits, '_' and '.', e.g. "cam_1.mp4 x" gives "cam_1.mp4";
	 * an invalid first character gives "".
	 */
	public static String getCharStr(String content) {
		int len = content.length();
		for(int i=0; i<len; i++) {
			if(!Character.isLetterOrDigit(content.charAt(i)) && content.charAt(i) != '_' && content.charAt(i) != '.') {
				if(i == 0) content = "";
				else content = content.substring(0, i);
				break;
			}
		}
		return content;
	}
	
	/**
	 * Expects an uppercase X, as in "1280X720", which gives {1280,720}. Without an X, index is -1
	 * and substring throws, leaving {0,0}. A bad height keeps the parsed width with 0.
	 */
	public static int[] parseResolution(String str) {
		int ret[] = new int[2];
		int index = str.indexOf("X");
		try {
			ret[0] = Integer.parseInt(str.substring(0, index));
			ret[1] = Integer.parseInt(str.substring(index+1));
		} catch(Exception e) {
			
		}
		return ret;
	}
	/** Reads len bytes into buf; -1 when the stream ends first, else len. */
	public static int readFully(InputStream in, byte[] buf, int len) throws IOException {
		int off = 0;
		// read may return fewer bytes than asked, so the loop requests the rest at offset off;
		// bytes read before an early end stay in buf.
		while (off < len) {
			int n = in.read(buf, off, len - off);
			if (n < 0) {
				return -1;
			}
			off += n;
		}
		return off;
	}
	public static void closeSocket(Socket socket) {
		if(socket != null) {
			try {
				// Errors on close are ignored.
				socket.close();
			} catch (Exception e) {
				
			}
		}
	}
	
	// 开启摄像机
	public static void startCamera(Context context) {
		if(utils.DEBUG) Log.i("tools", "startCamera++++++++++++");
		Intent intent = new Intent();
	    // Picks the gallery3d camera launcher from API 16 and the older camera package below.
	    // NEW_TASK allows starting from a non-Activity context. A failed launch is only printed.
	    if(Build.VERSION.SDK_INT >= 16)
	    	intent.setComponent(new ComponentName("com.android.gallery3d", "com.android.camera.CameraLauncher"));
	    else
	    	intent.setComponent(new ComponentName("com.android.camera", "com.android.camera.Camera"));
	    try {
	    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    context.startActivity(intent);
	    } catch(Exception e) {
	    	e.printStackTrace();
	    }
	}
	
	public static void forceStopCamera(Context context) {
		if(utils.DEBUG) Log.i("tools", "forceStopCamera++++++++++++");
	}
	
	/**
	 * Returns null when the directory is missing, cannot be listed or holds no regular file whose
	 * name ends with type. Otherwise it returns absolute paths sorted ascending.
	 */
	public static String[] getFilePaths(String dir, String type) {
		String[] ary = null;
		ArrayList<String> selFilelist = new ArrayList<String>();
		File file = new File(dir);
		if(file.exists()) {
			File[] filelist = file.listFiles();
			if(filelist == null) return null;
			String path = null;
			for(int i=0; i<filelist.length; i++) {
				path = filelist[i].getName();
				if(filelist[i].isFile() && path.endsWith(type))
					selFilelist.add(filelist[i].getAbsolutePath());
			}
		}
		
		if(selFilelist != null && selFilelist.size() > 0) {
			ary = new String[selFilelist.size()];
			selFilelist.toArray(ary);
			String tmp1, tmp2;
			// 按照名字排序
			for(int i=0; i<ary.length-1; i++) {
				// tmp1 holds the smallest value found so far for slot i, and each swap moves the
				// smaller entry into i. For [c,a,b], i=0 gives [a,c,b] and i=1 gives [a,b,c].
				tmp1 = ary[i];
				for(int j=i+1; j<ary.length; j++) {
					tmp2 = ary[j];
					if(tmp1.compareTo(tmp2) > 0) {
						ary[i] = tmp2;
						ary[j] = tmp1;
						tmp1 = tmp2;
					}
				}
			}
			return ary;
		}
		
		return ary;
	}
	
	public static String getFileName(String path) {
		String name = "";
		int index = path.lastIndexOf("/");
		// A path without '/' gives "".
		if(index >= 0)
			name = path.substring(index+1);
		return name;
	}
}
