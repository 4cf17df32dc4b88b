/*
 * Supplies persistent device identifiers and current Wi-Fi details. Each read method keeps one UDN
 * under key "UDN" in its own private SharedPreferences file, creating it with createUDN on first
 * read and committing it so later calls return the same value. wifiAddress and MacAddress query
 * the WifiManager for the current connection.
 */
package org.cybergarage.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.melverix.DLNAControl.activity.dlna;

public class HomeMediaUtils {

	/**
	 * Takes its context from dlna.getAppContext() instead of a parameter, unlike the other two
	 * readers.
	 */
	public String readTVUDN() {
		SharedPreferences preferences;
		String udn;
		preferences = dlna.getAppContext().getSharedPreferences("TVDEVICE.UDN", Context.MODE_PRIVATE);
		udn = preferences.getString("UDN", "");
		// An empty string is the default for a key never stored, so this branch runs only on the
		// first read.
		if(udn.length() == 0) {
			udn = createUDN();
			preferences.edit().putString("UDN", udn).commit();
		}
		return udn;
	}

	public String readMSUDN(Context context) {
		SharedPreferences preferences;
		String udn;
		preferences = context.getSharedPreferences("MediaServer.UDN", Context.MODE_PRIVATE);
		udn = preferences.getString("UDN", "");
		if(udn.length() == 0) {
			udn = createUDN();
			preferences.edit().putString("UDN", udn).commit();
		}
		return udn;
	}
	public String wifiAddress() {
		String ip;
		WifiManager wifiManager = (WifiManager) dlna.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		int ipAddress  = wifiManager.getConnectionInfo().getIpAddress();
		ip = String.format("%d.%d.%d.%d",
				(ipAddress & 0xff),(ipAddress >> 8 & 0xff),(ipAddress >> 16 & 0xff),(ipAddress >> 24 & 0xff));
		return ip;
	}
	public String MacAddress (Context context) {
		String macAddress = null;
		if (context != null) {
			WifiManager wifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifiManager.getConnectionInfo();
			macAddress = info.getMacAddress();
			if (macAddress != null) {
				// Keeps only the last two characters, so "aa:bb:cc:dd:ee:ff" gives "ff"; returns
				// null when context or the address is null.
				macAddress = macAddress.substring(macAddress.length() - 2);
			}
		}
		return macAddress;
	}
	public String readMRUDN(Context context) {
		SharedPreferences preferences;
		String udn;
		preferences = context.getSharedPreferences("MediaRender.UDN", Context.MODE_PRIVATE);
		udn = preferences.getString("UDN", "");
		if(udn.length() == 0) {
			udn = createUDN();
			preferences.edit().putString("UDN", udn).commit();
		}
		return udn;
	}
    
	/**
	 * Formats the low 16 bits as exactly four hex digits, left-padded with zeros, so 0x2a gives
	 * "002a".
	 */
	private String toUUID(int value) { 
	    String sum = Integer.toString(value & 0xffff, 16); 
	    String prefix = ""; 
	    for (int index = 0; index < 4-sum.length(); index++) { 
	      prefix = prefix + "0"; 
	    } 
	    return prefix + sum; 
	}
	// Builds a UUID-style UDN from the current time and a random value.
	public String createUDN() { 
	    String str = "uuid:"; 
	    long time = System.currentTimeMillis(); 
	    // The "mac" value is the time scaled by a random factor in [0, 1).
	    long mac = (long)(System.currentTimeMillis() * Math.random()); 
	    
	    // The groups come out as 8-4-4-4-12 hex digits after "uuid:".
	    str = str + toUUID((int)(time & 0xffff)); 
	    str = str + toUUID((int)(mac & 0xffff)); 
	    str = str + "-"; 
	    // ORing in 0xa000 makes the group at least 0xa000, so it always has four digits.
	    str = str + toUUID((int)((time >> 32 | 0xa000)& 0xffff)); 
	    str = str + "-"; 
	    str = str + toUUID((int)(mac & 0xffff)); 
	    str = str + "-"; 
	    str = str + toUUID((int)((mac >> 32 | 0xe000)& 0xffff)); 
	    str = str + "-"; 
	    str = str + toUUID((int)((time >> 32 | 0xa000)& 0xffff)); 
	    str = str + toUUID((int)(mac & 0xffff)); 
	    str = str + toUUID((int)(((time + mac) >> 32 | 0xa000) & 0xffff));
	    return str; 
	}
}
