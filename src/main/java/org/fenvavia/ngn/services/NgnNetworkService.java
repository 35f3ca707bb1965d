package org.fenvavia.ngn.services;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Addresses from java.net.NetworkInterface.
 */
public class NgnNetworkService implements INgnNetworkService {
	/**
	 * This host's first non-loopback address of the family (IPv6 or IPv4); the loopback address of
	 * that family when the host has no other.
	 */
	@Override
	public String getLocalIP(boolean ipv6) {
		InetAddress loopback = null;
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if ((address instanceof Inet6Address) != ipv6) {
						continue;
					}
					if (!address.isLoopbackAddress()) {
						return address.getHostAddress();
					}
					loopback = address;
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return loopback != null ? loopback.getHostAddress() : null;
	}
}
