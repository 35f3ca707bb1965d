package org.fenvavia.ngn.services;

/**
 * The host's network addresses.
 */
public interface INgnNetworkService {
	String getLocalIP(boolean ipv6);
}
