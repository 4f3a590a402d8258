package com.velsavan.bestdriver.v3.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import com.pririvia.app.Host;
import com.velsavan.bestdriver.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutScreenTest {

    @Rule
    public Host host = new Host();

    @Test
    public void opensItsPagesFromTheServerWhenItAnswers() throws Exception {
        host.server();
        final AboutScreen about = Robolectric.buildActivity(AboutScreen.class).setup().get();
        about.findViewById(R.id.about_terms).performClick();
        AboutWebScreen page = Host.awaitStart(about, AboutWebScreen.class);
        assertEquals(about.getString(R.string.default_url_terms), page.getIntent().getStringExtra("show_url"));
        assertEquals("Terms of use", Host.text(page, R.id.top_bar_title));
        assertEquals(about.getString(R.string.default_url_terms),
                shadowOf((WebView) page.findViewById(R.id.about_web)).getLastLoadedUrl());

        about.findViewById(R.id.about_feedback).performClick();
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(about).peekNextStartedActivity() != null;
            }
        });
        assertEquals(FeedbackScreen.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutNetworkPagesComeFromTheAppAndFeedbackSaysSo() {
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        AboutScreen about = Robolectric.buildActivity(AboutScreen.class).setup().get();

        about.findViewById(R.id.about_faq).performClick();
        Intent faq = shadowOf(about).getNextStartedActivity();
        assertEquals("file:///android_asset/faq.html", faq.getStringExtra("show_url"));
        assertEquals("FAQ", faq.getStringExtra("screen_name"));

        about.findViewById(R.id.about_feedback).performClick();
        assertNull(shadowOf(about).getNextStartedActivity());
        AlertDialog noNetwork = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(noNetwork.isShowing());
        assertEquals(about.getString(R.string.NoNetworkMessage), shadowOf(noNetwork).getMessage().toString());
    }

    @Test
    public void aPageWithoutAnAddressClosesAtOnce() {
        Intent empty = new Intent(RuntimeEnvironment.getApplication(), AboutWebScreen.class).putExtra("screen_name", "FAQ");
        assertTrue(Robolectric.buildActivity(AboutWebScreen.class, empty).create().get().isFinishing());
    }
}
