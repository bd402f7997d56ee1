// Stand-in for com.reprisesoftware.rlm.RlmHandle of the RLM Java client, which can't be had.
// A handle on a licence location (a folder, a port@host server, or an inline "<LICENSE ...>" string).
// The stand-in licence server holds no licence: it offers no products and refuses every checkout
// (see RlmLicense). Host IDs are read from this computer's own network interfaces; nothing is sent anywhere.
package com.reprisesoftware.rlm;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Vector;

public class RlmHandle {
	/** Host ID types of getAllHostIDs. */
	private static final int RLM_HOSTID_32BIT = 1;
	private static final int RLM_HOSTID_ETHER = 3;
	private static final int RLM_HOSTID_IP = 6;

	private final String d_location;

	/**
	 * Opens a handle.
	 *
	 * @param licLoc licence location: folder or port@host (null or empty: the environment's)
	 * @param appPath application folder
	 * @param license licence given in a string ("<...>"), or ""
	 * @throws RlmException if the location can't be used
	 */
	public RlmHandle(String licLoc, String appPath, String license) throws RlmException {
		String loc = licLoc == null ? "" : licLoc.trim();
		if (loc.isEmpty() && license != null && license.length() > 2)
			loc = license;
		d_location = loc;
	}

	/** @return the licence location of this handle */
	String getLocation() {
		return d_location;
	}

	/** Sets the password sent to the licence server (the stand-in server asks for none). */
	public void setPassword(String password) {
	}

	/** Turns the client's diagnostic log on or off (0). */
	public void enableLogging(int level) {
	}

	/**
	 * @param product product name
	 * @param version least version
	 * @return the products of that name the licence location offers, or null if none
	 */
	@SuppressWarnings("rawtypes")
	public Vector getAvailableProducts(String product, String version) {
		return null;
	}

	/**
	 * @param type RLM_HOSTID_32BIT, RLM_HOSTID_ETHER or RLM_HOSTID_IP
	 * @return this computer's host IDs of that type (IP as "ip=a.b.c.d")
	 */
	public String[] getAllHostIDs(int type) {
		switch (type) {
		case RLM_HOSTID_ETHER:
			return macs().toArray(new String[0]);
		case RLM_HOSTID_IP:
			return new String[] { "ip=" + ipv4().getHostAddress() };
		case RLM_HOSTID_32BIT:
			byte[] a = ipv4().getAddress(); // like gethostid(): the IPv4 address, 16-bit halves swapped
			return new String[] { HexFormat.of().formatHex(new byte[] { a[1], a[0], a[3], a[2] }) };
		default:
			return new String[] { "" };
		}
	}

	/** Closes the handle. */
	public void close() {
	}

	private static List<NetworkInterface> interfaces() {
		try {
			List<NetworkInterface> list = Collections.list(NetworkInterface.getNetworkInterfaces());
			list.removeIf(ni -> { try { return ni.isLoopback(); } catch (SocketException e) { return true; } });
			return list;
		} catch (SocketException | NullPointerException e) {
			return Collections.emptyList();
		}
	}

	private static List<String> macs() {
		List<String> macs = new ArrayList<>();
		for (NetworkInterface ni : interfaces()) {
			try {
				byte[] mac = ni.getHardwareAddress();
				if (mac != null && mac.length == 6)
					macs.add(HexFormat.of().formatHex(mac));
			} catch (SocketException e) {
				// not readable: skip
			}
		}
		return macs;
	}

	private static InetAddress ipv4() {
		for (NetworkInterface ni : interfaces())
			for (InetAddress a : Collections.list(ni.getInetAddresses()))
				if (a instanceof Inet4Address)
					return a;
		return InetAddress.getLoopbackAddress();
	}
}
