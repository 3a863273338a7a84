package com.teltario.linkrim.pclink;

import android.content.Context;
import android.net.wifi.WifiManager;

import org.apache.commons.net.util.SubnetUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;

public class SubnetInfo {

	private SubnetUtils subnet;

	public SubnetInfo(String address, String mask) {
		subnet = new SubnetUtils(address, mask);
	}

	public SubnetUtils.SubnetInfo getInfo() {
		return subnet.getInfo();
	}

	// The Wi-Fi address, low byte first
	public static int getIpAddress(Context context) {
		WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		return wifiMgr.getConnectionInfo().getIpAddress();
	}

	// The prefix length of the Wi-Fi address's network, 0 if not found
	public static short getPrefixLength(Context context) {
		int ip = getIpAddress(context);
		byte[] bytes = new byte[] {(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)};
		try {
			InetAddress address = InetAddress.getByAddress(bytes);
			NetworkInterface networkInterface = NetworkInterface.getByInetAddress(address);
			if (networkInterface != null) {
				for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
					if (address.equals(interfaceAddress.getAddress()))
						return interfaceAddress.getNetworkPrefixLength();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	// e.g. 22 -> "255.255.252.0"
	public static String prefixToNetmask(short prefixLength) {
		// a shift by 32 would shift nothing
		int mask = prefixLength == 0 ? 0 : 0xffffffff << (32 - prefixLength);
		return String.format("%d.%d.%d.%d", (mask >> 24 & 0xff), (mask >> 16 & 0xff),
				(mask >> 8 & 0xff), (mask & 0xff));
	}
}
