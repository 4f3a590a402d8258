/*
 * Adds a branding section, read by Gson from the "Lego" key, to the shared config data and keeps
 * it across merges when this object has none. Branding holds four string maps: logo, theme, banner
 * texts and UI settings. Its getters turn those maps into usable values: a logo URL and version,
 * ARGB colors parsed once and then cached, and UI flags and a time that fall back to defaults when
 * the settings are missing.
 */
package com.velsavan.bestdriver.app;

import android.text.TextUtils;

import com.pririvia.app.config.ConfigData;
import com.pririvia.app.config.ConfigResponse2;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class AppConfig extends ConfigData {
	@SerializedName("Lego")
	Branding branding = null;

	@Override
	public void merge2(ConfigResponse2 configResponse2) {
		super.merge2(configResponse2);
		// A branding that is already set is never replaced, and incoming data of another config
		// type leaves it unchanged.
		if (this.branding == null && (configResponse2.data instanceof AppConfig)) {
			this.branding = ((AppConfig) configResponse2.data).branding;
		}
	}

	public static class Branding {
		@SerializedName("Logo")
		HashMap<String, String> logo;
		@SerializedName("Theme")
		HashMap<String, String> theme;
		@SerializedName("HomeBannerTexts")
		HashMap<String, String> homeBannerTexts;
		@SerializedName("UISettings")
		HashMap<String, String> uiSettings;
		private transient int cachedBgColor;
		private transient int cachedFgColor;

		String getImageUrl() {
			return this.logo == null ? null : this.logo.get("ImageURL");
		}

		String getLogoVersion() {
			String str = this.logo == null ? null : this.logo.get("LogoVersion");
			return TextUtils.isEmpty(str) ? "" : str;
		}

		int getMainBgColor() {
			// A cached value of 0 means not computed yet. Parsed colors are never 0 because the
			// alpha bits are forced on, and a missing color caches Integer.MAX_VALUE, so the map
			// is read only once.
			if (this.cachedBgColor == 0) {
				String str = this.theme.get("mainBgColorRGB");
				if (TextUtils.isEmpty(str)) {
					this.cachedBgColor = Integer.MAX_VALUE;
				} else {
					// ORing with -16777216 (0xFF000000) makes the color fully opaque: "3366cc"
					// parses to 0x3366CC and becomes 0xFF3366CC.
					this.cachedBgColor = (Integer.parseInt(str, 16) | -16777216);
				}
			}
			return this.cachedBgColor;
		}

		public int getMainFgColor() {
			if (this.cachedFgColor == 0) {
				String str = this.theme.get("mainFgColorRGB");
				if (TextUtils.isEmpty(str)) {
					this.cachedFgColor = Integer.MAX_VALUE;
				} else {
					this.cachedFgColor = (Integer.parseInt(str, 16) | -16777216);
				}
			}
			return this.cachedFgColor;
		}

		public boolean isShowBatteryLowNotifications() {
			if (this.uiSettings != null) {
				String str = this.uiSettings.get("ShowBatteryLowNotifications");
				return str != null && str.equals("1");
			} else {
				return false;
			}
		}

		public boolean isHideCompetition() {
			// Only the exact value "1" turns the flag on.
			if (this.uiSettings != null) {
				return this.uiSettings.get("HideCompetition") != null && this.uiSettings.get("HideCompetition").equals("1");
			} else {
				// With no UI settings at all, competition is hidden by default.
				return true;
			}
		}

		public String getWiFiNotificationTargetTime() {
			if (this.uiSettings == null) {
				return "16:00";
			}
			String str = this.uiSettings.get("WiFiNotificationTargetTime");

			if (str == null || str.isEmpty()) {
				return "16:00";
			}

			return str;
		}
	}
}
