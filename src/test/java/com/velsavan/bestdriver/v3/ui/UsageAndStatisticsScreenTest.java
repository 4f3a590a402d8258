package com.velsavan.bestdriver.v3.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import com.pririvia.app.AppController;
import com.pririvia.app.Host;
import com.pririvia.co.common.DailyUsage;
import com.pririvia.io.network.files.FileUploader;
import com.velsavan.bestdriver.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UsageAndStatisticsScreenTest {

    @Test
    public void usageShowsTodaysMobileDataAndExplainsIt() {
        double before = DailyUsage.getTodayUsage();
        // a GPS trail of 3.6 MB uploaded over mobile data
        DailyUsage.recordUsage(FileUploader.UploadCategory.gpsTrail, 3600000);

        UsageScreen screen = Robolectric.buildActivity(UsageScreen.class).setup().get();
        String today = String.format(Locale.US, "%.1f", before + 360.0) + "MB";
        assertEquals(today, Host.text(screen.findViewById(R.id.bubble_layout_daily_data), R.id.percent_daily));

        screen.findViewById(R.id.data_usage_info).performClick();
        AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.usage_screen_data_header), shadowOf(hint).getTitle().toString());
        assertEquals(screen.getString(R.string.data_usage_hint), shadowOf(hint).getMessage().toString());
    }

    @Test
    public void statisticsLoadsTheUsersStatsPageAndDialsItsPhoneLinks() {
        AppController.getInstance().getStore().getStorage().setUserId(4711);
        StatisticsScreen screen = Robolectric.buildActivity(StatisticsScreen.class).setup().get();
        WebView page = (WebView) screen.findViewById(R.id.about_view);
        assertEquals(screen.getString(R.string.default_url_stats) + "4711", shadowOf(page).getLastLoadedUrl());

        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tel:5550100");
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550100", dial.getDataString());
    }
}
