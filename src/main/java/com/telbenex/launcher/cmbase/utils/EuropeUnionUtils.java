package com.telbenex.launcher.cmbase.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Tells whether the user is in a member state of the European Union.
 */
public class EuropeUnionUtils {

	// ISO 3166 codes of the 27 member states
	private static final List<String> EU_COUNTRIES = Arrays.asList("AT", "BE", "BG", "HR", "CY",
			"CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL",
			"PL", "PT", "RO", "SK", "SI", "ES", "SE");

	/**
	 * The country is the SIM's, else the network's, else the default locale's.
	 */
	public static boolean isEuropeUnion(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String country = telephonyManager.getSimCountryIso();
		if (TextUtils.isEmpty(country)) {
			country = telephonyManager.getNetworkCountryIso();
		}
		if (TextUtils.isEmpty(country)) {
			country = Locale.getDefault().getCountry();
		}
		return EU_COUNTRIES.contains(country.toUpperCase(Locale.US));
	}
}
