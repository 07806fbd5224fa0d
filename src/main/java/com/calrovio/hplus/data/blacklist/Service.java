/*
 * Supplies fixed connection settings: port 10000 and a constant address string.
 */
package com.calrovio.hplus.data.blacklist;

public class Service {
	public int getPort() {
		return 10000;
	}

	public String getIPAddress() {
		return "";
	}
}
