/*
 * Keeps the devices seen by discovery in memory, keyed by MAC, and persists them as a small XML
 * file in app data. The single instance loads the file when it is created. addSearchResult with
 * its save flag set, and clearSearchResult, rewrite the whole file from the map, and
 * loadSearchResult reads back the same element layout. Every access to the map is synchronized on
 * the map itself, so callers on different threads see a consistent list. Entries without a MAC are
 * never stored.
 */
package com.ralvavel.doorbell;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.fenvavia.utils.utils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SuppressLint("UseSparseArrays")
public class DoorbellSearchResultMgr 
{
	/**
	 * The log tag is the same string as the root element name.
	 */
	private String TAG = ITEM_SEARCH_RESULT;
	
	/**
	 * These element names define the layout that saveSearchResult writes and loadSearchResult
	 * expects.
	 */
	public static final String SEARCH_RESULT_FILE = "searchlist.xml";
	public static final String ITEM_SEARCH_RESULT = "searchresult";
	public static final String ITEM_SEARCH_ITEM = "item";
	public static final String ITEM_SERVER_NAME = "name";
	public static final String ITEM_SERVER_MAC = "mac";
	public static final String ITEM_IP_ADDR = "ipaddr";
	public static final String ITEM_LOCAL_SIP_PORT = "port";

	private Context mContext;
	private static DoorbellSearchResultMgr g_SearchResultMgr;
	
	/**
	 * Maps MAC to record; a second record with the same MAC replaces the first.
	 */
	private HashMap<String,SearchResult> mSearchHistroyLisg = new HashMap<String,SearchResult>();
	
	/**
	 * localIntIp holds an IPv4 address as the int built by Tools.netIpBytesToInt in
	 * processRecvMsg; loading leaves it 0 when the text is missing or not numeric.
	 */
	public static class SearchResult
	{
		public String strName;
		public int localSipPort;
		public String strMac;
		public int localIntIp;
	}
	
	/**
	 * Loads the saved list before the instance is published through the static field.
	 */
	private DoorbellSearchResultMgr(Context context)
	{
		this.mContext = context;
		loadSearchResult();
		g_SearchResultMgr = this;
	}
	
	/**
	 * Creates and loads the single instance on the first call; later calls return it and ignore
	 * their context.
	 */
	public static DoorbellSearchResultMgr createInstance(Context context)
	{
		if (g_SearchResultMgr == null)
		{
			g_SearchResultMgr = new DoorbellSearchResultMgr(context);
		}
		
		return g_SearchResultMgr;
	}
	
	public static DoorbellSearchResultMgr getInstance()
	{
		return g_SearchResultMgr;
	}
	
	/**
	 * Replaces the map with the file contents; the map is cleared first, so an absent or
	 * unparsable file leaves it empty. E.g.
	 * <searchresult><item><ipaddr>42</ipaddr><name>door</name><port>9168</port><mac>m1</mac></item></searchresult>
	 * yields one entry under key m1 with IP 42 and port 9168.
	 */
	public void loadSearchResult()
	{
		synchronized (mSearchHistroyLisg)
		{
		mSearchHistroyLisg.clear();

	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    try 
	    {
	        DocumentBuilder builder = factory.newDocumentBuilder();

	        String strReg = Tools.readFile(Tools.getDataFilePath(SEARCH_RESULT_FILE, mContext));
	        if ((strReg != null) && (strReg.length() > 0))
	        {
		        Document dom = null;
	    		InputStream is = null;     		
	        	
	    		// Removes the first exact occurrence of this doctype text before parsing; all
	    		// other content reaches the parser unchanged.
	    		String newStr = strReg.replaceFirst("<!doctype html>", " ");
                is = new ByteArrayInputStream(newStr.getBytes("UTF-8"));
	            dom = builder.parse(is);

                if (utils.DEBUG) Log.i(ITEM_SEARCH_RESULT, "load searchresult:\n" + strReg);
	            Element ele = dom.getDocumentElement();
	            // Any other root element means nothing is loaded and no error is raised.
	            if (ITEM_SEARCH_RESULT.equals(ele.getNodeName()))
	            {
		            // Matches item elements at any depth below the root, in document order.
		            NodeList childList = ele.getElementsByTagName(ITEM_SEARCH_ITEM);
		            for(int i = 0; i < childList.getLength(); i++) 
		            {
		            	SearchResult info = new SearchResult(); 

		            	Element child = (Element) childList.item(i);
		            	String name = child.getNodeName();
		            	
		                if(ITEM_SEARCH_ITEM.equals(name))
		                {
		                	NodeList itemList = child.getChildNodes();

		                	// Unknown child elements and whitespace text nodes match no branch and
		                	// are skipped.
		                	for (int j = 0; j < itemList.getLength(); j++)
		                	{
		                		Node node = itemList.item(j);
		                		name = node.getNodeName();
		                		
		                		if (ITEM_IP_ADDR.equals(name))
		                		{
		                			try{
		                			   // A missing or non-numeric value is swallowed and leaves
		                			   // the field at 0.
		                			   info.localIntIp = Integer.parseInt(node.getFirstChild().getNodeValue());
		                			}catch(Exception ee){}
		                		}
		                		else if (ITEM_SERVER_NAME.equals(name))
		                		{
		                			// An empty name element yields "" rather than null.
		                			info.strName = (node.getFirstChild() != null) ? node.getFirstChild().getNodeValue() : "";
		                		}
		                		else if (ITEM_LOCAL_SIP_PORT.equals(name))
		                		{
					                try{
                			           info.localSipPort = Integer.parseInt(node.getFirstChild().getNodeValue());
                			        }catch(Exception ee){}
		                		}
		                		else if (ITEM_SERVER_MAC.equals(name))
		                		{
		                			info.strMac = node.getFirstChild().getNodeValue();
		                		}
		                	}
		                	// Items without a MAC are dropped, and a repeated MAC overwrites the
		                	// earlier item, so the last one in the file wins.
		                	if (info.strMac != null && info.strMac.length() > 0)
		                	{
		                        mSearchHistroyLisg.put(info.strMac, info);
		                	}
		                    if (utils.DEBUG) Log.i(TAG, "addSearch item mac:" + info.strMac + ",ip:" + Tools.localIpToString(info.localIntIp));
		                }
		            }
		    		is.close();     		
	            }
	        }
	       
	    } 
	    catch (Exception e) 
	    {
	    	e.printStackTrace();
	    }
		}
	}

	
	/**
	 * Serialises the map into the layout loadSearchResult reads, without an XML declaration. An
	 * empty map writes only the empty root element, which loads back as zero entries. Items appear
	 * in HashMap iteration order, which is unspecified.
	 */
	public void saveSearchResult()
	{
        String strsave = "";
        strsave += "<" + ITEM_SEARCH_RESULT + ">";
        
        synchronized (mSearchHistroyLisg)
        {
			Set<Map.Entry<String, SearchResult>> set = mSearchHistroyLisg.entrySet();

			for (Iterator<Map.Entry<String, SearchResult>> it = set.iterator(); it.hasNext();) 
			{
			    Map.Entry<String, SearchResult> entry = (Map.Entry<String, SearchResult>)it.next();
			    SearchResult item = entry.getValue();
			    if (item.strMac != null && item.strMac.length() > 0)
			    {
			    	strsave += "<" + ITEM_SEARCH_ITEM + ">";
			    	strsave += "<" + ITEM_IP_ADDR + ">";
			    	strsave += item.localIntIp;
			    	strsave += "</" + ITEM_IP_ADDR + ">";
			    	
		    		strsave += "<" + ITEM_SERVER_NAME + ">";
		    		// Name and MAC go through DoorbellProtocol.escapeXml so markup characters
		    		// survive the round trip; the integer fields need no escaping.
		    		strsave += DoorbellProtocol.escapeXml(item.strName);
		    		strsave += "</" + ITEM_SERVER_NAME + ">";
		    		
			    	strsave += "<" + ITEM_LOCAL_SIP_PORT + ">";
			    	strsave += item.localSipPort;
			    	strsave += "</" + ITEM_LOCAL_SIP_PORT + ">";
			    	
		    		strsave += "<" + ITEM_SERVER_MAC + ">";
		    		strsave += DoorbellProtocol.escapeXml(item.strMac);
		    		strsave += "</" + ITEM_SERVER_MAC + ">";
		    		
		    		strsave += "</" + ITEM_SEARCH_ITEM + ">";
			    }
			    if (utils.DEBUG) Log.i(TAG, "save item mac:" + item.strMac + ",ip:" + Tools.localIpToString(item.localIntIp));
			}
        }
		
		strsave += "</" + ITEM_SEARCH_RESULT + ">";
		
		// The file is written after the lock is released, so it reflects the map as it was when
		// the string was built.
		Tools.saveFile(strsave, Tools.getDataFilePath(SEARCH_RESULT_FILE, mContext));
	}
	
	/**
	 * Ignores records whose MAC is null or empty; otherwise it stores or replaces by MAC and, when
	 * bSave is true, rewrites the whole file.
	 */
	public void addSearchResult(SearchResult searchResult, boolean bSave)
	{
		if (searchResult.strMac == null || searchResult.strMac.length() == 0) return;
		
		synchronized (mSearchHistroyLisg)
		{
			mSearchHistroyLisg.put(searchResult.strMac, searchResult);
            if (utils.DEBUG) Log.i(TAG, "addSearch item mac:" + searchResult.strMac + ",ip:" + Tools.localIpToString(searchResult.localIntIp));
		}
		
		if (bSave)
		{
			saveSearchResult();
		}
	}
	
	/**
	 * Leaves only an empty root element in storage, so the next load also starts empty.
	 */
	public void clearSearchResult()
	{
        synchronized (mSearchHistroyLisg)
        {
        	mSearchHistroyLisg.clear();
        }
		
        saveSearchResult();
	}
	
	/**
	 * Scans linearly for an entry with this int IP and stops at the first match; several MACs may
	 * share one IP.
	 */
	public boolean isHas(int ip)
	{
		boolean bhas = false;
        synchronized (mSearchHistroyLisg)
        {
			Set<Map.Entry<String, SearchResult>> set = mSearchHistroyLisg.entrySet();

			for (Iterator<Map.Entry<String, SearchResult>> it = set.iterator(); it.hasNext();) 
			{
			    Map.Entry<String, SearchResult> entry = (Map.Entry<String, SearchResult>)it.next();
			    SearchResult item = (SearchResult)entry.getValue();
			    
                if (utils.DEBUG) Log.i(ITEM_SEARCH_RESULT, "item: ip="+ item.strMac + ", ip=" + item.localIntIp + " " + Tools.localIpToString(item.localIntIp) + " name="+item.strName+" port="+item.localSipPort);
			    
			    if (item.localIntIp == ip)
			    {
			    	bhas = true;
			    	break;
			    }
			}
        }
        return bhas;
	}
	
	public void printSearchReslt()
	{
        synchronized (mSearchHistroyLisg)
        {
			Set<Map.Entry<String, SearchResult>> set = mSearchHistroyLisg.entrySet();

			for (Iterator<Map.Entry<String, SearchResult>> it = set.iterator(); it.hasNext();) 
			{
			    Map.Entry<String, SearchResult> entry = (Map.Entry<String, SearchResult>)it.next();
			    SearchResult item = entry.getValue();
	            
                if (utils.DEBUG) Log.i(ITEM_SEARCH_RESULT, "item: ip="+ item.strMac + ", ip=" + item.localIntIp + " " + Tools.localIpToString(item.localIntIp) + " name="+item.strName+" port="+item.localSipPort);
			}
        }
	}
	
	/**
	 * Returns null, not an empty array, when there are no entries; otherwise one IP per entry in
	 * map order, so the same IP can appear more than once.
	 */
	public int[] getSearchHistroyLocalIps()
	{
        synchronized (mSearchHistroyLisg)
        {
        	if (mSearchHistroyLisg.size() > 0)
        	{
        		int aryIps[] = new int[mSearchHistroyLisg.size()];
        		int i = 0;
				Set<Map.Entry<String, SearchResult>> set = mSearchHistroyLisg.entrySet();
	
				for (Iterator<Map.Entry<String, SearchResult>> it = set.iterator(); it.hasNext();) 
				{
				    Map.Entry<String, SearchResult> entry = (Map.Entry<String, SearchResult>)it.next();
				    SearchResult item = entry.getValue();
				    
				    aryIps[i++] = item.localIntIp;
                    if (utils.DEBUG) Log.i(TAG, "getSearchHistroyLocalIps item mac:" + item.strMac + ",ip:" + Tools.localIpToString(item.localIntIp));
				}
				return aryIps;
        	}
        }
        return null;
	}
	
	public int getSearchHistroySize()
	{
        synchronized (mSearchHistroyLisg)
        {
        	return mSearchHistroyLisg.size();
        }
	}
}
