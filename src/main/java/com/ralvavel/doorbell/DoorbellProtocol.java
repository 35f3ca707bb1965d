/*
 * Converts doorbell messages to and from their wire forms: a fixed 12-byte binary header (Head)
 * and small XML bodies for the search, login, heartbeat, call and accept exchanges. Each message
 * kind pairs a plain holder class with a codeX method and a parseX method. The codeX method builds
 * the XML by string concatenation. The parseX method reads it back with a DOM parser. Every parser
 * checks the root element name, walks only the root's direct children, and copies the first
 * child's value of each known tag into the holder. Parsers never throw. They set the holder's err
 * field to -1 instead, so callers must check err before trusting the other fields.
 */
package com.ralvavel.doorbell;

import android.util.Base64;

import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class DoorbellProtocol {
	/**
	 * Byte width of the version field in the header; a longer version string is cut to this many
	 * characters.
	 */
	public static final int VER_LEN = 4;
	public static final int MAX_DATA_LEN = 10240;
	public static final String VER = "1.0";
	/**
	 * Values carried in Head.command.
	 */
	public static final int PROTOCOL_UNKNOWN = 0;
	public static final int PROTOCOL_SEARCH_REQ = 1;//搜索请求
	public static final int PROTOCOL_SEARCH_RESP = 2;//搜索回应
	public static final int PROTOCOL_HEADBEAT_REQ = 3;//心跳请求
	public static final int PROTOCOL_HEADBEAT_RESP = 4;//心跳回应
	public static final int PROTOCOL_CALL_REQ = 5;//呼叫请求
	public static final int PROTOCOL_CALL_RESP = 6;//呼叫响应
	public static final int PROTOCOL_ACCEPT_RESP = 8;//接听回应
	public static final int PROTOCOL_LOGIN_REQ = 9;//服务器登录请求
	public static final int PROTOCOL_LOGIN_RESP = 10;//服务器登录回应
	/**
	 * Element names used inside the XML bodies. The RESP_ and REQ_ prefixes do not limit where a
	 * name is used: heartbeat and call requests reuse RESP_ITEM_CLIENTID and RESP_ITEM_RTSPPATH,
	 * and "mac" exists under both prefixes.
	 */
	public static final String RESP_ITEM_SERVERNAME			= "servername";
	public static final String RESP_ITEM_SERVERPORT				= "serverport";
	public static final String RESP_ITEM_MAC						= "mac";
	public static final String RESP_ITEM_SERVERSTATUS				= "serverstatus";
	public static final String RESP_ITEM_RTSPPATH						= "rtsppath";
	public static final String RESP_ITEM_CALL_STATUS						= "callstatus";
	public static final String RESP_ITEM_ACCEPT_STATUS						= "acceptstatus";
	public static final String RESP_ITEM_CLIENTID				= "clientid";
	public static final String RESP_ITEM_SEARCHRESP = "searchresp";
	public static final String RESP_ITEM_HEATBEATRESP = "heatbeatresp";
	public static final String RESP_ITEM_ACCEPTRESP = "acceptresp";
	public static final String RESP_ITEM_CALLRESP = "callresp";
	public static final String RESP_ITEM_LOGINRESP = "loginresp";
	public static final String REQ_ITEM_NAME						= "name";
	public static final String REQ_ITEM_MAC						= "mac";
	public static final String REQ_ITEM_PASSWORD						= "password";
	public static final String REQ_ITEM_LOCAL_SIP_PORT				= "sipport";
	public static final String REQ_ITEM_SEARCH = "searchreq";
	public static final String REQ_ITEM_LOGIN = "loginreq";
	public static final String REQ_ITEM_HEATBEAT = "heatbeatreq";
	public static final String REQ_ITEM_CALL = "callreq";
	
	/**
	 * Values written into the callstatus element.
	 */
	public static final int CALL_STATUS_RING = 1;
	public static final int CALL_STATUS_REJECT = 2;
	public static final int CALL_STATUS_RECEIVE = 3;

	/**
	 * Fixed 12-byte header: a 4-byte big-endian len, 4 bytes of version text, then a 4-byte
	 * big-endian command. code and decode share this layout, so a header written by code at pos is
	 * read back by decode at the same pos.
	 */
	public static class Head {
		/**
		 * Written as-is by code and filled by decode; nothing inside Head derives it from a body.
		 */
		public int len;
		public String verssion;
		public int command;

		/**
		 * Starts with version "1.0" and command 0 (PROTOCOL_UNKNOWN); len stays 0 until the caller
		 * sets it.
		 */
		public Head() {
			verssion = VER;
			command = 0;
			setVer(VER);
		}

		/**
		 * Always 12 (4 + 4 + 4), whatever the field values are.
		 */
		public int getLen() {
			return 4 + VER_LEN + 4;
		}

		/**
		 * Keeps at most VER_LEN characters. "1.0" (3 chars) is kept whole, while "1.0.1" would
		 * become "1.0.".
		 */
		private void setVer(String ver) {
			int verlen = ver.length();
			if (verlen > VER_LEN)
				verlen = VER_LEN;
			verssion = ver.substring(0, verlen);
		}

		/**
		 * Writes 12 bytes into out[pos..pos+11], so the caller must supply that much room.
		 * Example: len = 300 is written as the bytes 0, 0, 1, 44.
		 */
		public void code(byte[] out, int pos) {
			out[pos + 0] = (byte) ((len >> 24) & 0xff);
			out[pos + 1] = (byte) ((len >> 16) & 0xff);
			out[pos + 2] = (byte) ((len >> 8) & 0xff);
			out[pos + 3] = (byte) (len & 0xff);

			// Copies the version text; for "1.0" this fills 3 of the 4 version bytes.
			System.arraycopy(verssion.getBytes(), 0, out, pos + 4,
					verssion.length());
			// A version shorter than VER_LEN is followed by one zero byte. With "1.0" that byte
			// exactly fills the fourth slot.
			if (verssion.length() < VER_LEN) {
				out[pos + 4 + verssion.length()] = 0;
			}
			// Offset 8: the command comes after the 4-byte length and the 4-byte version.
			int seq = 4 + VER_LEN;
			out[pos + 0 + seq] = (byte) ((command >> 24) & 0xff);
			out[pos + 1 + seq] = (byte) ((command >> 16) & 0xff);
			out[pos + 2 + seq] = (byte) ((command >> 8) & 0xff);
			out[pos + 3 + seq] = (byte) (command & 0xff);
		}

		/**
		 * Reverses code over in[pos..pos+11]. Each byte is masked with 0xff before shifting so
		 * that negative bytes don't sign-extend. For example, bytes 0, 0, 1, 44 give 256 + 44 =
		 * 300.
		 */
		public void decode(byte[] in, int pos) {
			len = ((in[pos] & 0xff) << 24) + ((in[pos + 1] & 0xff) << 16)
					+ ((in[pos + 2] & 0xff) << 8) + ((in[pos + 3] & 0xff));

			// Reads all four version bytes in the platform charset. A header written from "1.0"
			// therefore decodes to "1.0" followed by a NUL character, not to "1.0" itself.
			verssion = new String(in, pos + 4, VER_LEN);
			int seq = 4 + VER_LEN;
			command = ((in[pos + seq] & 0xff) << 24)
					+ ((in[pos + 1 + seq] & 0xff) << 16)
					+ ((in[pos + 2 + seq] & 0xff) << 8)
					+ (in[pos + 3 + seq] & 0xff);
		}
	}
	
	/**
	 * Fields of a searchreq body; err is 0 on success and -1 after any parse problem.
	 */
	public static final class SearchReq {
		public String name;
		public int localSipPort;
		public String mac;
		public int err = 0;
	}
	
	/** External entities read as empty, so a message can't make the parser open a file or an address. */
	private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver() {
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}
	};

	/**
	 * Parses a searchreq body into a SearchReq. Two cases break out of the loop instead of
	 * returning: an element with no child, or a non-numeric sipport. Either way, fields read
	 * before that point are kept and err is -1. Unknown tags are skipped, and so are whitespace
	 * text nodes between elements. name starts as "" so it is non-null when the tag is absent.
	 */
	public static SearchReq parseSearchReq(String protocol) {
		SearchReq req = new SearchReq();
		req.name = "";
		DocumentBuilderFactory domfac=DocumentBuilderFactory.newInstance(); 
	    try
	    {
	        DocumentBuilder dombuilder=domfac.newDocumentBuilder(); 
	        dombuilder.setEntityResolver(NO_EXTERNAL_ENTITIES);
			// replaceFirst takes a regex, but this pattern has no special characters. Only the
			// first exact lowercase "<!doctype html>" is replaced, by a single space, before
			// parsing.
			String newStr = protocol.replaceFirst("<!doctype html>", " ");
	        InputStream is = new StringBufferInputStream(newStr); 
	        // Parses from a character reader over newStr, so the text is not turned into bytes
	        // first.
	        Document dom = dombuilder.parse(new InputSource(new StringReader(newStr))); 
	        Element root = dom.getDocumentElement(); 
	        // Any other root name gives err -1, with every field still at its default.
	        if(REQ_ITEM_SEARCH.equals(root.getNodeName())){
	            NodeList itemChilds = root.getChildNodes();
	            for(int j = 0; j < itemChilds.getLength(); j++){
	                Node childnode = itemChilds.item(j);
	                String nodeName = childnode.getNodeName();
	                if(REQ_ITEM_NAME.equals(nodeName)){
	                	if(childnode.getFirstChild() == null) {
	        				req.err = -1;
	        				break;	                		
	                	}
					   // The first child is normally the element's text; for <name>abc</name> this
					   // yields "abc".
					   req.name = childnode.getFirstChild().getNodeValue();  
	                }else if(REQ_ITEM_MAC.equals(nodeName)){
	                	if(childnode.getFirstChild() == null) {
	        				req.err = -1;
	        				break;	                		
	                	}
					   req.mac = childnode.getFirstChild().getNodeValue();  
	                }else if(REQ_ITEM_LOCAL_SIP_PORT.equals(nodeName)){
	                	if(childnode.getFirstChild() == null) {
	        				req.err = -1;
	        				break;	                		
	                	}
	                	try {
	                		// "5060" gives 5060, while "" or "abc" throws and is caught just
	                		// below.
	                		req.localSipPort = Integer.parseInt(childnode.getFirstChild().getNodeValue());
	                	}catch(Exception e) {
	        				req.err = -1;
	        				break;	                		
	                	}
	                }
	            }
	            is.close();
	            return req;
	        }else {
	        	req.err = -1;
	        	is.close();
	        	return req;
	        }
		}catch(Exception e) {
			req.err = -1;
			e.printStackTrace();
		}
	    return req;
	}
	
	/**
	 * Builds a searchreq body from req, inserting each value as it stands; a null name or mac
	 * becomes the text "null". Example: name "door", mac "aa", port 5060 gives
	 * <searchreq><name>door</name><mac>aa</mac><sipport>5060</sipport></searchreq>.
	 */
	public static String codeSearchReq(SearchReq req) {
		String xml = "<"+REQ_ITEM_SEARCH+">";
		xml += "<"+REQ_ITEM_NAME+">";
		xml += ""+req.name+"";
		xml += "</"+REQ_ITEM_NAME+">";

		xml += "<"+REQ_ITEM_MAC+">";
		xml += ""+req.mac+"";
		xml += "</"+REQ_ITEM_MAC+">";

		xml += "<"+REQ_ITEM_LOCAL_SIP_PORT+">";
		xml += ""+req.localSipPort+"";
		xml += "</"+REQ_ITEM_LOCAL_SIP_PORT+">";

		xml += "</"+REQ_ITEM_SEARCH+">";
		
		return xml;
	}

	/**
	 * Result of a search. The server name and MAC travel base64-encoded on the wire; here they
	 * hold the decoded text.
	 */
	public static final class SearchResp {
		public String servername;
		public int serverport;
		public String mac;
		public int serverStatus;
		public int err = 0;
	}
	
	/**
	 * Builds a searchresp body. servername and mac are base64-encoded with the DEFAULT flags
	 * before insertion, and the element is left empty when the value is null or empty. Port and
	 * status are written as decimal ints.
	 */
	public static String codeSearchResp(SearchResp resp) { 
		String xml = "<"+RESP_ITEM_SEARCHRESP+">";
		xml += "<"+RESP_ITEM_SERVERNAME+">";
		try {
			if(resp.servername != null && resp.servername.length() > 0) {
				byte[] data = Base64.encode(resp.servername.getBytes(), Base64.DEFAULT);
				// Base64 output is ASCII, so reading it as UTF-8 gives the same characters. With
				// the DEFAULT flags the encoded text ends in a line break, which then sits inside
				// the element.
				xml += new String(data,"UTF-8");
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		xml += "</"+RESP_ITEM_SERVERNAME+">";

		xml += "<"+RESP_ITEM_SERVERPORT+">";
		xml += resp.serverport;
		xml += "</"+RESP_ITEM_SERVERPORT+">";

		xml += "<"+RESP_ITEM_MAC+">";
		try {
			if(resp.mac != null && resp.mac.length() > 0) {
				byte[] data = Base64.encode(resp.mac.getBytes(), Base64.DEFAULT);
				xml += new String(data,"UTF-8");
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		xml += "</"+RESP_ITEM_MAC+">";
		
		xml += "<"+RESP_ITEM_SERVERSTATUS+">";
		xml += resp.serverStatus;
		xml += "</"+RESP_ITEM_SERVERSTATUS+">";

		xml += "</"+RESP_ITEM_SEARCHRESP+">";
		
		return xml;
	}
	
	/**
	 * Parses a searchresp body. Two cases return at once with err -1 and whatever was filled
	 * earlier: a listed element with no child, or a non-numeric serverport. A non-numeric
	 * serverstatus sets err -1 but scanning continues. A base64 decode failure for servername or
	 * mac is only logged, and err stays 0.
	 */
	public static SearchResp parseSearchResp(String protocol) {
		SearchResp resp = new SearchResp();
		DocumentBuilderFactory domfac=DocumentBuilderFactory.newInstance(); 
	    try
	    {
	        DocumentBuilder dombuilder=domfac.newDocumentBuilder(); 
	        dombuilder.setEntityResolver(NO_EXTERNAL_ENTITIES);
			String newStr = protocol.replaceFirst("<!doctype html>", " ");
	        InputStream is = new StringBufferInputStream(newStr); 
	        // Unlike parseSearchReq, this parses the byte stream is, which is built over newStr.
	        Document dom = dombuilder.parse(is); 
	        Element root = dom.getDocumentElement(); 
	        if(RESP_ITEM_SEARCHRESP.equals(root.getNodeName())){
	            NodeList itemChilds = root.getChildNodes();
	            for(int j = 0; j < itemChilds.getLength(); j++){
	                Node childnode = itemChilds.item(j);
	                String nodeName = childnode.getNodeName();
	                if(RESP_ITEM_SERVERNAME.equals(nodeName)){
	                	if(childnode.getFirstChild() == null) {
	        				resp.err = -1;
	        				is.close();
	        				return resp;	                		
	                	}
						String str = childnode.getFirstChild().getNodeValue();  
						// Reset first so that a decode failure leaves "" rather than null.
						resp.servername = "";
						if(str != null) {
							try {
								// Reverses the encoding done in codeSearchResp; for example, the
								// text "ZG9vcg==" decodes to "door".
								byte[] data = Base64.decode(str.getBytes("UTF-8"), Base64.DEFAULT);
								String servername = new String(data,"UTF-8");
								resp.servername = servername;
							}catch(Exception e) {
								e.printStackTrace();
							}
						}
	                }else if(RESP_ITEM_SERVERPORT.equals(nodeName)){
	                	if(childnode.getFirstChild() == null) {
	        				resp.err = -1;
	        				is.close();
	        				return resp;	                		
	                	}
	                	try {
	                		resp.serverport = Integer.parseInt(childnode.getFirstChild().getNodeValue());
	                	}catch(Exception e) {
	                		// A bad port also zeroes serverStatus and ends the parse.
	                		resp.serverStatus = 0;
	        				resp.err = -1;
	        				is.close();
	        				return resp;	                		
	                	}
					}else if(RESP_ITEM_MAC.equals(nodeName)){
	                	if(childnode.getFirstChild() == null) {
	        				resp.err = -1;
	        				is.close();
	        				return resp;	                		
	                	}
	                	try {
	                		String str = childnode.getFirstChild().getNodeValue();
							// mac is assigned only after a successful decode, so a failure leaves
							// it null rather than empty.
							if(str != null) {
								byte[] data = Base64.decode(str.getBytes("UTF-8"), Base64.DEFAULT);
								String mac = new String(data,"UTF-8");
		                		resp.mac = mac;	                		
							}
	                	}catch(Exception e) {
							e.printStackTrace();
	                	}
	                }else if(RESP_ITEM_SERVERSTATUS.equals(nodeName)){
	                	if(childnode.getFirstChild() == null) {
	        				resp.err = -1;
	        				is.close();
	        				return resp;	                		
	                	}
	                	try {
	                		// A bad value gives serverStatus 0 and err -1, and the loop goes on to
	                		// the later elements.
	                		resp.serverStatus = Integer.parseInt(childnode.getFirstChild().getNodeValue());
	                	}catch(Exception e) {
	                		resp.serverStatus = 0;
	        				resp.err = -1;
	                	}
	                }
	            }
	            is.close();
	            return resp;
	        }else {
	        	resp.err = -1;
	        	is.close();
	        	return resp;
	        }
		}catch(Exception e) {
			resp.err = -1;
			e.printStackTrace();
		}
		return resp;
	}

	/**
	 * Fields of a loginreq body; err is 0 on success and -1 after a parse problem.
	 */
	public static final class LoginReq {
		public String name;
		public String password;
		public int err = 0;
	}
	
	/**
	 * Parses a loginreq body. A name or password element with no child returns at once with err
	 * -1. Other elements are ignored, and an absent element leaves its field null with err 0.
	 */
	public static final LoginReq parseLoginReq(String protocol) {
		LoginReq req = new LoginReq();
		DocumentBuilderFactory domfac=DocumentBuilderFactory.newInstance(); 
	    try
	    {
	        DocumentBuilder dombuilder=domfac.newDocumentBuilder(); 
	        dombuilder.setEntityResolver(NO_EXTERNAL_ENTITIES);
			String newStr = protocol.replaceFirst("<!doctype html>", " ");
	        InputStream is = new StringBufferInputStream(newStr); 
	        Document dom = dombuilder.parse(is); 
	        Element root = dom.getDocumentElement(); 
	        if(REQ_ITEM_LOGIN.equals(root.getNodeName())){
	            NodeList itemChilds = root.getChildNodes();
	            for(int j = 0; j < itemChilds.getLength(); j++){
	                Node childnode = itemChilds.item(j);
	                String nodeName = childnode.getNodeName();
	                if(REQ_ITEM_NAME.equals(nodeName)){
	                	if(childnode.getFirstChild() == null) {
	        				req.err = -1;
	        				return req;	                		
	                	}
					   // The parser resolves the entity references that escapeXml writes in
					   // codeLoginReq, so the original characters come back here.
					   req.name = childnode.getFirstChild().getNodeValue();  
	                }else if(REQ_ITEM_PASSWORD.equals(nodeName)){
	                	if(childnode.getFirstChild() == null) {
	        				req.err = -1;
	        				return req;	                		
	                	}
					   req.password = childnode.getFirstChild().getNodeValue();  
	                }
	            }
	            is.close();
	            return req;
	        }else {
	        	req.err = -1;
	        	return req;
	        }
		}catch(Exception e) {
			req.err = -1;
			e.printStackTrace();
		}
		return req;
	}
	
	/**
	 * Replaces &, < and > with entity references so a value can sit inside element text. & has to
	 * be replaced first; done later, it would turn the & of an earlier &lt; into &amp;lt;.
	 * Example: "a<b&c" becomes "a&lt;b&amp;c". null is returned unchanged.
	 */
	static String escapeXml(String s) {
		if (s == null) return null;
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	/**
	 * Builds a loginreq body with both values passed through escapeXml. A null value comes back
	 * null from escapeXml and so becomes the text "null" once concatenated.
	 */
	public static String codeLoginReq(String name,String password) {
		String xml = "<"+REQ_ITEM_LOGIN+">";
		xml += "<"+REQ_ITEM_NAME+">";
		xml += ""+escapeXml(name)+"";
		xml += "</"+REQ_ITEM_NAME+">";

		xml += "<"+REQ_ITEM_PASSWORD+">";
		xml += ""+escapeXml(password)+"";
		xml += "</"+REQ_ITEM_PASSWORD+">";

		xml += "</"+REQ_ITEM_LOGIN+">";
		
		return xml;
	}

	/**
	 * Fields of a loginresp body; serverStatus falls back to 0 when its text is not a number.
	 */
	public static final class LoginResp {
		public String rtsppath;
		public int serverStatus;
		public String clientid;
		public int err = 0;
	}
	
	/**
	 * Builds a loginresp body. rtsppath and clientid are inserted as they stand, and serverStatus
	 * as a decimal int.
	 */
	public static String codeLoginResp(String rtsppath,int serverStatus,String clientid) { 
		String xml = "<"+RESP_ITEM_LOGINRESP+">";
		xml += "<"+RESP_ITEM_RTSPPATH+">";
		xml += ""+rtsppath+"";
		xml += "</"+RESP_ITEM_RTSPPATH+">";

		xml += "<"+RESP_ITEM_SERVERSTATUS+">";
		xml += serverStatus;
		xml += "</"+RESP_ITEM_SERVERSTATUS+">";

		xml += "<"+RESP_ITEM_CLIENTID+">";
		xml += clientid;
		xml += "</"+RESP_ITEM_CLIENTID+">";

		xml += "</"+RESP_ITEM_LOGINRESP+">";
		
		return xml;
	}
	
	/**
	 * Parses a loginresp body. A listed element with no child returns at once with err -1. A
	 * non-numeric serverstatus sets serverStatus 0 and err -1, but rtsppath and clientid later in
	 * the body are still read.
	 */
	public static final LoginResp parseLoginResp(String protocol) {
		LoginResp resp = new LoginResp();
		DocumentBuilderFactory domfac=DocumentBuilderFactory.newInstance(); 
	    try
	    {
	        DocumentBuilder dombuilder=domfac.newDocumentBuilder(); 
	        dombuilder.setEntityResolver(NO_EXTERNAL_ENTITIES);
			String newStr = protocol.replaceFirst("<!doctype html>", " ");
	        InputStream is = new StringBufferInputStream(newStr); 
	        Document dom = dombuilder.parse(is); 
	        Element root = dom.getDocumentElement(); 
	        if(RESP_ITEM_LOGINRESP.equals(root.getNodeName())){
	            NodeList itemChilds = root.getChildNodes();
	            for(int j = 0; j < itemChilds.getLength(); j++){
	                Node childnode = itemChilds.item(j);
	                String nodeName = childnode.getNodeName();
	                if(RESP_ITEM_RTSPPATH.equals(nodeName)){
	                	if(childnode.getFirstChild() == null) {
	        				resp.err = -1;
	        				return resp;	                		
	                	}
					   // <rtsppath>abc</rtsppath> gives "abc". If the first child were an element
					   // rather than text, getNodeValue would give null.
					   resp.rtsppath = childnode.getFirstChild().getNodeValue();  
	                }else if(RESP_ITEM_SERVERSTATUS.equals(nodeName)){
	                	if(childnode.getFirstChild() == null) {
	        				resp.err = -1;
	        				return resp;	                		
	                	}
	                	try {
	                		resp.serverStatus = Integer.parseInt(childnode.getFirstChild().getNodeValue());
	                	}catch(Exception e) {
	                		resp.serverStatus = 0;
	        				resp.err = -1;
	                	}
	                }else if(RESP_ITEM_CLIENTID.equals(nodeName)){
	                	if(childnode.getFirstChild() == null) {
	        				resp.err = -1;
	        				return resp;	                		
	                	}
					   resp.clientid = childnode.getFirstChild().getNodeValue();  
	                }
	            }
	            is.close();
	            return resp;
	        }else {
	        	resp.err = -1;
	        	return resp;
	        }
		}catch(Exception e) {
			resp.err = -1;
			e.printStackTrace();
		}
		return resp;
	}

	/**
	 * Builds a heatbeatreq body. The server name goes into a name element and the client id into a
	 * clientid element, which are the tags parseHeatbeatReq reads.
	 */
	public static String codeHeatbeatReq(String servername,String clientid) {
		String xml = "<"+REQ_ITEM_HEATBEAT+">";
		xml += "<"+REQ_ITEM_NAME+">";
		xml += ""+servername+"";
		xml += "</"+REQ_ITEM_NAME+">";

		xml += "<"+RESP_ITEM_CLIENTID+">";
		xml += ""+clientid+"";
		xml += "</"+RESP_ITEM_CLIENTID+">";

		xml += "</"+REQ_ITEM_HEATBEAT+">";
		
		return xml;
	}
	
	/**
	 * Fields of a heatbeatreq body; servername is filled from the name element.
	 */
	public static final class HeatbeatReq {
		public String servername;
		public String clientid;
		public int err = 0;
	}
	
	/**
	 * Parses a heatbeatreq body. A name or clientid element with no child returns at once with err
	 * -1, and absent elements leave their fields null.
	 */
	public static final HeatbeatReq parseHeatbeatReq(String protocol) {
		HeatbeatReq req = new HeatbeatReq();
		DocumentBuilderFactory domfac=DocumentBuilderFactory.newInstance(); 
	    try
	    {
	        DocumentBuilder dombuilder=domfac.newDocumentBuilder(); 
	        dombuilder.setEntityResolver(NO_EXTERNAL_ENTITIES);
			String newStr = protocol.replaceFirst("<!doctype html>", " ");
	        InputStream is = new StringBufferInputStream(newStr); 
	        Document dom = dombuilder.parse(is); 
	        Element root = dom.getDocumentElement(); 
	        if(REQ_ITEM_HEATBEAT.equals(root.getNodeName())){
	            NodeList itemChilds = root.getChildNodes();
	            for(int j = 0; j < itemChilds.getLength(); j++){
	                Node childnode = itemChilds.item(j);
	                String nodeName = childnode.getNodeName();
	                if(REQ_ITEM_NAME.equals(nodeName)){
	                	if(childnode.getFirstChild() == null) {
	        				req.err = -1;
	        				return req;	                		
	                	}
					   req.servername = childnode.getFirstChild().getNodeValue();  
	                }else if(RESP_ITEM_CLIENTID.equals(nodeName)){
	                	if(childnode.getFirstChild() == null) {
	        				req.err = -1;
	        				return req;	                		
	                	}
					   req.clientid = childnode.getFirstChild().getNodeValue();  
	                }
	            }
	            is.close();
	            return req;
	        }else {
	        	req.err = -1;
	        	return req;
	        }
		}catch(Exception e) {
			req.err = -1;
			e.printStackTrace();
		}
		return req;
	}
	
	/**
	 * Heartbeat answer carrying only the server status.
	 */
	public static final class HeatbeatResp {
		public int serverStatus;
		public int err = 0;
	}
	
	/**
	 * Builds a heatbeatresp body; status 1 gives
	 * <heatbeatresp><serverstatus>1</serverstatus></heatbeatresp>.
	 */
	public static String codeHeatbeatResp(int serverStatus) {
		String xml = "<"+RESP_ITEM_HEATBEATRESP+">";
		xml += "<"+RESP_ITEM_SERVERSTATUS+">";
		xml += serverStatus;
		xml += "</"+RESP_ITEM_SERVERSTATUS+">";

		xml += "</"+RESP_ITEM_HEATBEATRESP+">";
		
		return xml;
	}
	
	/**
	 * Parses a heatbeatresp body. When serverstatus is absent, both serverStatus and err stay 0.
	 */
	public static final HeatbeatResp parseHeatbeatResp(String protocol) {
		HeatbeatResp resp = new HeatbeatResp();
		DocumentBuilderFactory domfac=DocumentBuilderFactory.newInstance(); 
	    try
	    {
	        DocumentBuilder dombuilder=domfac.newDocumentBuilder(); 
	        dombuilder.setEntityResolver(NO_EXTERNAL_ENTITIES);
			String newStr = protocol.replaceFirst("<!doctype html>", " ");
	        InputStream is = new StringBufferInputStream(newStr); 
	        Document dom = dombuilder.parse(is); 
	        Element root = dom.getDocumentElement(); 
	        if(RESP_ITEM_HEATBEATRESP.equals(root.getNodeName())){
	            NodeList itemChilds = root.getChildNodes();
	            for(int j = 0; j < itemChilds.getLength(); j++){
	                Node childnode = itemChilds.item(j);
	                String nodeName = childnode.getNodeName();
	                if(RESP_ITEM_SERVERSTATUS.equals(nodeName)){
	                	if(childnode.getFirstChild() == null) {
	        				resp.err = -1;
	        				return resp;	                		
	                	}
	                	try {
	                		// Non-numeric text gives serverStatus 0 and err -1. Each later
	                		// serverstatus element overwrites the value read before it.
	                		resp.serverStatus = Integer.parseInt(childnode.getFirstChild().getNodeValue());
	                	}catch(Exception e) {
	                		resp.serverStatus = 0;
	        				resp.err = -1;
	                	}
	                }
	            }
	            is.close();
	            return resp;
	        }else {
	        	resp.err = -1;
	        	return resp;
	        }
		}catch(Exception e) {
			resp.err = -1;
			e.printStackTrace();
		}
		return resp;
	}
	
	/**
	 * Fields of a callreq body; err is 0 on success and -1 after a parse problem.
	 */
	public static final class CallReq {
		public String clientid;
		public String rtsppath;
		public int err = 0;
	}
	
	/**
	 * Builds a callreq body from a CallReq; for the same values it gives the same text as the
	 * two-string overload.
	 */
	public static String codeCallReq(CallReq req) {
		String xml = "<"+REQ_ITEM_CALL+">";
		xml += "<"+RESP_ITEM_CLIENTID+">";
		xml += ""+req.clientid+"";
		xml += "</"+RESP_ITEM_CLIENTID+">";
		
		xml += "<"+RESP_ITEM_RTSPPATH+">";
		xml += ""+req.rtsppath+"";
		xml += "</"+RESP_ITEM_RTSPPATH+">";

		xml += "</"+REQ_ITEM_CALL+">";
		
		return xml;
	}

	/**
	 * Builds a callreq body from separate values; ("c1", "/live") gives
	 * <callreq><clientid>c1</clientid><rtsppath>/live</rtsppath></callreq>.
	 */
	public static String codeCallReq(String clientid,String rtsppath) {
		String xml = "<"+REQ_ITEM_CALL+">";
		xml += "<"+RESP_ITEM_CLIENTID+">";
		xml += ""+clientid+"";
		xml += "</"+RESP_ITEM_CLIENTID+">";
		
		xml += "<"+RESP_ITEM_RTSPPATH+">";
		xml += ""+rtsppath+"";
		xml += "</"+RESP_ITEM_RTSPPATH+">";

		xml += "</"+REQ_ITEM_CALL+">";
		
		return xml;
	}
	
	/**
	 * Parses a callreq body. A clientid or rtsppath element with no child returns at once with err
	 * -1.
	 */
	public static final CallReq parseCallReq(String protocol) {
		CallReq req = new CallReq();
		DocumentBuilderFactory domfac=DocumentBuilderFactory.newInstance(); 
	    try
	    {
	        DocumentBuilder dombuilder=domfac.newDocumentBuilder(); 
	        dombuilder.setEntityResolver(NO_EXTERNAL_ENTITIES);
			String newStr = protocol.replaceFirst("<!doctype html>", " ");
	        InputStream is = new StringBufferInputStream(newStr); 
	        Document dom = dombuilder.parse(is); 
	        Element root = dom.getDocumentElement(); 
	        if(REQ_ITEM_CALL.equals(root.getNodeName())){
	            NodeList itemChilds = root.getChildNodes();
	            for(int j = 0; j < itemChilds.getLength(); j++){
	                Node childnode = itemChilds.item(j);
	                String nodeName = childnode.getNodeName();
	                if(RESP_ITEM_CLIENTID.equals(nodeName)){
	                	if(childnode.getFirstChild() == null) {
	        				req.err = -1;
	        				return req;	                		
	                	}
					   req.clientid = childnode.getFirstChild().getNodeValue();  
	                }else if(RESP_ITEM_RTSPPATH.equals(nodeName)){
	                	if(childnode.getFirstChild() == null) {
	        				req.err = -1;
	        				return req;	                		
	                	}
					   req.rtsppath = childnode.getFirstChild().getNodeValue();  
	                }
	            }
	            is.close();
	            return req;
	        }else {
	        	req.err = -1;
	        	return req;
	        }
		}catch(Exception e) {
			req.err = -1;
			e.printStackTrace();
		}
		return req;
	}

	/**
	 * Fields of a callresp body. callStatus holds the number from the callstatus element, or -1
	 * when that text could not be parsed.
	 */
	public static final class CallResp {
		public int callStatus;
		public String clientid;
		public int err = 0;
	}
	
	/**
	 * Builds a callresp body: clientid first, then callStatus as a decimal int.
	 */
	public static String codeCallResp(CallResp resp) {
		String xml = "<"+RESP_ITEM_CALLRESP+">";
		xml += "<"+RESP_ITEM_CLIENTID+">";
		xml += ""+resp.clientid+"";
		xml += "</"+RESP_ITEM_CLIENTID+">";
		xml += "<"+RESP_ITEM_CALL_STATUS+">";
		xml += resp.callStatus;
		xml += "</"+RESP_ITEM_CALL_STATUS+">";
		xml += "</"+RESP_ITEM_CALLRESP+">";
		
		return xml;
	}

	/**
	 * Same layout as the CallResp overload; the int argument is written into the callstatus
	 * element.
	 */
	public static String codeCallResp(String clientid,int acceptStatus) {
		String xml = "<"+RESP_ITEM_CALLRESP+">";
		xml += "<"+RESP_ITEM_CLIENTID+">";
		xml += ""+clientid+"";
		xml += "</"+RESP_ITEM_CLIENTID+">";
		xml += "<"+RESP_ITEM_CALL_STATUS+">";
		xml += acceptStatus;
		xml += "</"+RESP_ITEM_CALL_STATUS+">";
		xml += "</"+RESP_ITEM_CALLRESP+">";
		
		return xml;
	}
	
	/**
	 * Parses a callresp body. An element with no child returns at once. A non-numeric callstatus
	 * sets callStatus -1 and err -1 but scanning continues, so a clientid that follows is still
	 * read.
	 */
	public static final CallResp parseCallResp(String protocol) {
		CallResp resp = new CallResp();
		DocumentBuilderFactory domfac=DocumentBuilderFactory.newInstance(); 
	    try
	    {
	        DocumentBuilder dombuilder=domfac.newDocumentBuilder(); 
	        dombuilder.setEntityResolver(NO_EXTERNAL_ENTITIES);
			String newStr = protocol.replaceFirst("<!doctype html>", " ");
	        InputStream is = new StringBufferInputStream(newStr); 
	        Document dom = dombuilder.parse(is); 
	        Element root = dom.getDocumentElement(); 
	        if(RESP_ITEM_CALLRESP.equals(root.getNodeName())){
	            NodeList itemChilds = root.getChildNodes();
	            for(int j = 0; j < itemChilds.getLength(); j++){
	                Node childnode = itemChilds.item(j);
	                String nodeName = childnode.getNodeName();
	                if(RESP_ITEM_CLIENTID.equals(nodeName)){
	                	if(childnode.getFirstChild() == null) {
	        				resp.err = -1;
	        				return resp;	                		
	                	}
					   resp.clientid = childnode.getFirstChild().getNodeValue();  
	                }else if(RESP_ITEM_CALL_STATUS.equals(nodeName)){
	                	if(childnode.getFirstChild() == null) {
	        				resp.err = -1;
	        				return resp;	                		
	                	}
	                	try {
						   resp.callStatus = Integer.parseInt(childnode.getFirstChild().getNodeValue());
	                	}catch(Exception e) {
	                		resp.callStatus = -1;
	        				resp.err = -1;
	                	}
	                }
	            }
	            is.close();
	            return resp;
	        }else {
	        	resp.err = -1;
	        	return resp;
	        }
		}catch(Exception e) {
			resp.err = -1;
			e.printStackTrace();
		}
		return resp;
	}
	
	/**
	 * Builds an acceptresp body; ("c1", 3) gives
	 * <acceptresp><clientid>c1</clientid><acceptstatus>3</acceptstatus></acceptresp>.
	 */
	public static String codeAcceptResp(String clientid,int acceptStatus) {
		String xml = "<"+RESP_ITEM_ACCEPTRESP+">";
		xml += "<"+RESP_ITEM_CLIENTID+">";
		xml += ""+clientid+"";
		xml += "</"+RESP_ITEM_CLIENTID+">";
		xml += "<"+RESP_ITEM_ACCEPT_STATUS+">";
		xml += acceptStatus;
		xml += "</"+RESP_ITEM_ACCEPT_STATUS+">";
		xml += "</"+RESP_ITEM_ACCEPTRESP+">";
		
		return xml;
	}
	
	/**
	 * Parses an acceptresp body the same way parseCallResp parses its body, using acceptstatus in
	 * place of callstatus. A bad number gives acceptStatus -1 and err -1.
	 */
	public static final AcceptResp parseAcceptResp(String protocol) {
		AcceptResp resp = new AcceptResp();
		DocumentBuilderFactory domfac=DocumentBuilderFactory.newInstance(); 
	    try
	    {
	        DocumentBuilder dombuilder=domfac.newDocumentBuilder(); 
	        dombuilder.setEntityResolver(NO_EXTERNAL_ENTITIES);
			String newStr = protocol.replaceFirst("<!doctype html>", " ");
	        InputStream is = new StringBufferInputStream(newStr); 
	        Document dom = dombuilder.parse(is); 
	        Element root = dom.getDocumentElement(); 
	        if(RESP_ITEM_ACCEPTRESP.equals(root.getNodeName())){
	            NodeList itemChilds = root.getChildNodes();
	            for(int j = 0; j < itemChilds.getLength(); j++){
	                Node childnode = itemChilds.item(j);
	                String nodeName = childnode.getNodeName();
	                if(RESP_ITEM_CLIENTID.equals(nodeName)){
	                	if(childnode.getFirstChild() == null) {
	        				resp.err = -1;
	        				return resp;	                		
	                	}
					   resp.clientid = childnode.getFirstChild().getNodeValue();  
	                }else if(RESP_ITEM_ACCEPT_STATUS.equals(nodeName)){
	                	if(childnode.getFirstChild() == null) {
	        				resp.err = -1;
	        				return resp;	                		
	                	}
	                	try {
	                	resp.acceptStatus = Integer.parseInt(childnode.getFirstChild().getNodeValue());  
	                	}catch(Exception e) {
	                		resp.acceptStatus = -1;
	        				resp.err = -1;
	                	}
	                }
	            }
	            is.close();
	            return resp;
	        }else {
	        	resp.err = -1;
	        	return resp;
	        }
		}catch(Exception e) {
			resp.err = -1;
			e.printStackTrace();
		}
		return resp;
	}
	
	/**
	 * Fields of an acceptresp body; err is 0 on success and -1 after a parse problem.
	 */
	public static final class AcceptResp {
		public int acceptStatus;
		public String clientid;
		public int err = 0;
	}
	
	/**
	 * Returns the first direct child of parent whose node name equals childTag, or null if none
	 * matches; grandchildren are not searched. A null child list counts as empty. childTag must be
	 * non-null because equals is called on it.
	 */
	private static Node getChildNodeXML(Node parent, String childTag)
    {
        NodeList nodelist = parent.getChildNodes();
        int nCount = 0;
        if(nodelist != null) {
        	nCount = nodelist.getLength();
        }
        for(int i=0; i < nCount; i++)        {             
            Node child = nodelist.item(i);        
            if(child != null && childTag.equals(child.getNodeName()))     
            {
                return child;            
            }        
        }        
        return null;
    }


}
