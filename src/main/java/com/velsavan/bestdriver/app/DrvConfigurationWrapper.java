/*
 * Wraps the app's server-supplied configuration. It serves URL getters, colors, banner texts and
 * flags, each read from the loaded config with a domain or resource fallback, and it also holds a
 * trip-summary vocabulary and a branding logo. The base ConfigStore calls applyConfig, which may
 * download the logo and starts TipsManager; a tips update later calls loadVocabulary. The
 * vocabulary and a soft-cached logo bitmap are instance state shared by the getters. The logo is
 * downloaded to the storage file logo.png and later decoded from that same file.
 */
package com.velsavan.bestdriver.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;

import com.pririvia.app.AppController;
import com.pririvia.app.config.ConfigResponse2;
import com.pririvia.app.config.ConfigStore;
import com.velsavan.bestdriver.R;
import com.velsavan.bestdriver.io.cache.AppStorage;
import com.velsavan.bestdriver.v3.model.ImageLoadTask;
import com.velsavan.bestdriver.v3.model.TripData;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;

public class DrvConfigurationWrapper
        extends ConfigStore<AppConfig> {

    public static final String TAG = DrvConfigurationWrapper.class.getCanonicalName();
    /**
     * Soft reference, so the decoded logo can be reclaimed under memory pressure; loadLogoBitmap
     * refills it after its next successful decode.
     */
    private SoftReference<Bitmap> logoCache;
    /**
     * Null until loadVocabulary or getVocabulary runs; after that it holds either the vocabulary
     * stored from the server or the copy read from assets.
     */
    private TripData.Vocabulary vocabulary;

    /**
     * Each URL getter reads its key from the config's URL map and falls back only when the value
     * is null, so an empty string stored under the key is returned as is. Here the fallback
     * appends the path straight onto getDomain() with no separator added.
     */
    public String getCarsDbUrl() {
        String carDbUrl = config.getUrls().get("cars_db");
        if (carDbUrl == null) {
            carDbUrl = getDomain() + "carsdb";
        }
        return carDbUrl;
    }

    public String getCarInfoUrl() {
        String carinfoUrl = config.getUrls().get("car_info");
        if (carinfoUrl == null) {
            carinfoUrl = getDomain() + "drv_upload/update_car_info";
        }
        return carinfoUrl;
    }

    /**
     * From here on the fallbacks come from string resources instead of the domain.
     */
    public String getMyStatsUrl() {
        String ctUrl = config.getUrls().get("my_stats");
        if (ctUrl == null) {
            ctUrl = AppController.getInstance().getContext().getResources().getString(R.string.default_url_stats);
        }
        return ctUrl;
    }

    public String getPrivacyPolicyUrl() {
        String url = config.getUrls().get("privacy_policy");
        if (url == null) {
            url = AppController.getInstance().getContext().getResources().getString(R.string.default_url_privacy_policy);
        }
        return url;
    }

    public String getTermsOfUseUrl() {
        String url = config.getUrls().get("terms_of_use");
        if (url == null) {
            url = AppController.getInstance().getContext().getResources().getString(R.string.default_url_terms);
        }
        return url;
    }

    public String getFaqUrl() {
        String url = config.getUrls().get("faq");
        if (url == null) {
            url = AppController.getInstance().getContext().getResources().getString(R.string.default_url_faq);
        }
        return url;
    }

    /**
     * Prefers the vocabulary stored from the last tips download, but only while a non-zero tips
     * version is recorded. A successful parse replaces any vocabulary already held, which is how
     * TipsManager refreshes it after an update. If no version is recorded, or the stream is
     * missing or fails to parse, the current vocabulary is kept, and assets are read only when
     * none is held.
     */
    public void loadVocabulary(Context context) {
        if (SharedComponents.getAppPreferences().getPtiVersion() != 0) {
            InputStream stream = null;
            TripData.Vocabulary vocabularyFromServer = null;
            try {
                final Gson parser = new Gson();
                stream = SharedComponents.getAppPreferences().getStoredKeyStream();
                if (stream != null) {
                    vocabularyFromServer = parser.fromJson(new InputStreamReader(stream), TripData.Vocabulary.class);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ex) {
                }
            }
            if (vocabularyFromServer != null) {
                vocabulary = vocabularyFromServer;
                return;
            }
        }
        if (vocabulary == null) {
            vocabulary = readVocabularyFromAssets(context);
        }
    }

    /**
     * Returns null if the asset cannot be opened or read; a Gson syntax exception is not caught
     * here and reaches the caller.
     */
    private TripData.Vocabulary readVocabularyFromAssets(Context context) {
        TripData.Vocabulary v = null;
        InputStream stream = null;
        try {
            final Gson parser = new Gson();
            stream = context.getAssets().open("tripSummaryJson.txt");
            v = parser.fromJson(new InputStreamReader(stream), TripData.Vocabulary.class);
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ex) {
                }
            }
        }
        return v;
    }

    /**
     * Loads lazily on first use; once the vocabulary is non-null it is returned without checking
     * for newer server data.
     */
    public TripData.Vocabulary getVocabulary(Context context) {
        if (vocabulary == null) {
            loadVocabulary(context);
        }
        return vocabulary;
    }

    /**
     * Integer.MAX_VALUE marks a theme color that is not set. When the branding returns it, or when
     * no theme or branding is loaded, the color resource is returned instead.
     */
    public int getBackgroundColor() {
        int bgColor;
        if (hasConfigData() && config.data.branding.theme != null) {
            bgColor = config.data.branding.getMainBgColor();
            if (bgColor != Integer.MAX_VALUE) {
                return bgColor;
            }
        }
        bgColor = AppController.getInstance().getContext().getResources().getColor(R.color.lego_bg_color);
        return bgColor;
    }

    public int getForegroundColor() {
        int fgColor;
        if (hasConfigData() && config.data.branding.theme != null) {
            fgColor = config.data.branding.getMainFgColor();
            if (fgColor != Integer.MAX_VALUE) {
                return fgColor;
            }
        }
        fgColor = AppController.getInstance().getContext().getResources().getColor(R.color.lego_fg_color);
        return fgColor;
    }

    /**
     * Reports the branding's battery-low notification setting, and false when no branding is
     * loaded.
     */
    public boolean isTripEnabledFlagOne() {
        return hasConfigData()
                && config.data.branding.isShowBatteryLowNotifications();
    }

    /**
     * Reports the branding's hide-competition setting, and false when no branding is loaded.
     */
    public boolean isTripEnabledFlagTwo() {
        return hasConfigData()
                && config.data.branding.isHideCompetition();
    }

    /**
     * The 16:00 default applies only when no branding is loaded; a loaded branding's value is
     * returned even if it is null.
     */
    public String getDefaultTime() {
        return hasConfigData()
                ? config.data.branding.getWiFiNotificationTargetTime()
                : "16:00";
    }

    /**
     * Each banner text falls back to a string resource when the map is missing or its entry is
     * null or empty.
     */
    public String getTopTitle() {
        if (hasConfigData() && config.data.branding.homeBannerTexts != null) {
            String title = config.data.branding.homeBannerTexts.get("top");
            if (!TextUtils.isEmpty(title)) {
                return title;
            }
        }
        return AppController.getInstance().getContext().getResources().getString(R.string.home_top_title_text);
    }

    public String getMiddleTitle() {
        if (hasConfigData() && config.data.branding.homeBannerTexts != null) {
            String title = config.data.branding.homeBannerTexts.get("middle");
            if (!TextUtils.isEmpty(title)) {
                return title;
            }
        }
        return AppController.getInstance().getContext().getResources().getString(R.string.home_middle_title_text);
    }

    public String getBottomTitle() {
        if (hasConfigData() && config.data.branding.homeBannerTexts != null) {
            String title = config.data.branding.homeBannerTexts.get("bottom");
            if (!TextUtils.isEmpty(title)) {
                return title;
            }
        }
        return AppController.getInstance().getContext().getResources().getString(R.string.home_bottom_title_text);
    }

    /**
     * Guard shared by every branding reader. It dereferences config.data directly; the empty
     * config from createEmptyConfig supplies a non-null AppConfig.
     */
    private boolean hasConfigData() {
        return isConfigLoaded() && config.data.branding != null;
    }

    /**
     * Runs under the instance lock. When the config has changed, it clears the stored logo version
     * before the logo check and broadcasts progress_refresh_all so listeners reload. The logo
     * check and the tips start then run for every config the base class accepts, whether or not it
     * changed.
     */
    @Override
    protected synchronized boolean applyConfig(String raw, boolean updated) {
        if (super.applyConfig(raw, updated)) {
            if (updated) {
                SharedComponents.getAppPreferences().setLogoVersion("");
                Intent intent = new Intent("progress_refresh_all");
                AppController.getInstance().getContext().sendBroadcast(intent);
            }
            refreshLogoIfChanged();

            // Passing true bypasses TipsManager's 24-hour check, so each accepted config requests
            // tips, provided a client id is set and no request is already running.
            TipsManager.start(AppController.getInstance().getContext(), true);
            return true;
        }
        return false;
    }

    @Override
    protected ConfigResponse2<AppConfig> createEmptyConfig() {
        return new DrwConfigDataItem();
    }

    /**
     * Parses into the concrete subclass so that data is typed as AppConfig; a JSON syntax error
     * propagates out of Gson.
     */
    @Override
    protected ConfigResponse2 deserializeConfig(String rawData) {
        DrwConfigDataItem configData = gson.fromJson(rawData, DrwConfigDataItem.class);
        return configData;
    }

    /**
     * Downloads only when the branding has a logo and its logo version differs from the one held
     * in app storage.
     */
    private void refreshLogoIfChanged() {
        if (!hasConfigData()
                || config.data.branding.logo == null
                || config.data.branding.getLogoVersion().equals(SharedComponents.getAppPreferences().getLogoVersion())) {
            return;
        }
        downloadLogo();
    }

    /**
     * Starts an asynchronous download of the branding image URL into logo.png in app storage and
     * notifies ImageSavedReceiver when it finishes. Does nothing when no image URL is configured.
     */
    public void downloadLogo() {
        if (!hasConfigData() || TextUtils.isEmpty(config.data.branding.getImageUrl())) {
            return;
        }
        final String logoFilePath = AppController.getInstance().getStore().getStorage().resolvePath("logo.png");
        new ImageLoadTask(AppController.getInstance().getContext(),
                new ImageSavedReceiver(this),
                logoFilePath,
                -1)
                .execute(config.data.branding.getImageUrl());
    }

    /**
     * Returns the soft-cached logo if it is still reachable. With no branding image URL, it falls
     * back to the drv_bar_logo drawable looked up by name, returning null if that is absent; this
     * bitmap is not cached. Otherwise it decodes logo.png, caches the result, and returns null if
     * the file is missing or cannot be decoded.
     */
    public Bitmap loadLogoBitmap(Context context) {
        if (logoCache != null && logoCache.get() != null) {
            return logoCache.get();
        }
        Bitmap br = null;
        if (!hasConfigData() || TextUtils.isEmpty(config.data.branding.getImageUrl())) {
            final int drawableId = context.getResources().getIdentifier("drv_bar_logo",
                    "drawable",
                    context.getPackageName());
            if (drawableId > 0) {
                Drawable logo;
                // The two-argument getDrawable with a null theme exists only from API 21; older
                // devices use the one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    logo = context.getResources().getDrawable(drawableId, null);
                } else {
                    logo = context.getResources().getDrawable(drawableId);
                }
                if (logo != null) {
                    return ((BitmapDrawable) logo).getBitmap();
                }
            }
            return br;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScreenDensity = context.getResources().getDisplayMetrics().densityDpi;
        // the stored logo is treated as an hdpi image
        options.inDensity = 240;
        // This is the same storage file that downloadLogo writes, reached here through
        // SharedComponents.
        String logoFilePath = SharedComponents.getAppPreferences().resolvePath("logo.png");
        br = BitmapFactory.decodeFile(logoFilePath, options);
        if (br == null) {
            return null;
        }
        logoCache = new SoftReference<Bitmap>(br);
        return br;
    }

    /**
     * Empty config holding a non-null AppConfig, so the readers never see null data before the
     * first load.
     */
    static class DrwConfigDataItem extends ConfigResponse2<AppConfig> {
        public DrwConfigDataItem() {
            data = new AppConfig();
        }
    }
}
