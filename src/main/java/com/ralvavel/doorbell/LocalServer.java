package com.ralvavel.doorbell;

/**
 * One doorbell found by a LAN search (TCP probe or UDP broadcast).
 */
public class LocalServer {
	public int localIntIp;		// IPv4 address as Tools.netIpBytesToInt gives it, 0 when unknown
	public String strIp;		// dotted address, "" when unknown
	public String serverName;	// doorbell ID
	public String strMac;		// doorbell password as the search reply carries it
	public int serverStatus;
	public int localSipPort;	// SIP port for a LAN call, 0 when unknown
}
