/*
 * Finds the first active, non-loopback IPv4 address of this machine and uses it for the local IP
 * and for the MAC address of the interface that carries it.
 */
package com.norvevo.tools;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * 本机网络信息
 */
public class OsUtils {

	/**
	 * 本机非回环IPv4地址，没有时为127.0.0.1
	 * 
	 * @return
	 */
	public static String getLocalIp() {
		InetAddress address = getLocalAddress();
		return address == null ? "127.0.0.1" : address.getHostAddress();
	}

	/**
	 * 本机IP所在网卡的MAC地址，如：00-1A-2B-3C-4D-5E，没有时为""
	 * 
	 * @return
	 */
	public static String getMacAddress() {
		try {
			InetAddress address = getLocalAddress();
			// A missing address, interface or hardware address each end in an empty string rather
			// than an exception.
			NetworkInterface ni = address == null ? null : NetworkInterface.getByInetAddress(address);
			byte[] mac = ni == null ? null : ni.getHardwareAddress();
			if (mac == null)
				return "";
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < mac.length; i++) {
				// Each byte is printed as two upper-case hex digits, so a negative byte such as -1
				// gives FF.
				sb.append(i == 0 ? "" : "-").append(String.format("%02X", mac[i]));
			}
			return sb.toString();
		} catch (Exception e) {
			LogUtil.error("获取MAC地址出错：" + e);
			return "";
		}
	}

	private static InetAddress getLocalAddress() {
		try {
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			// Returns the first match in the order the platform lists interfaces, so on a host
			// with several active adapters the chosen one depends on that order.
			while (nis.hasMoreElements()) {
				NetworkInterface ni = nis.nextElement();
				if (!ni.isUp() || ni.isLoopback())
					continue;
				Enumeration<InetAddress> addresses = ni.getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					if (address instanceof Inet4Address && !address.isLoopbackAddress())
						return address;
				}
			}
		} catch (Exception e) {
			LogUtil.error("获取本机IP出错：" + e);
		}
		return null;
	}
}
