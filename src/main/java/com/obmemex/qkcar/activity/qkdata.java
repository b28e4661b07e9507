/*
 * Holds mutable public settings with defaults: password options, locale, and device name and
 * address.
 */
package com.obmemex.qkcar.activity;

import java.util.Locale;

public class qkdata {
	public boolean remPassword = false;
	public boolean autoLoad = false;
	public String  strPassword = "000000";
	public Locale iLanguage = Locale.CHINESE;
	public String  device_name = "";
	public String  device_address = "";
}
