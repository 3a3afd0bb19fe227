/*
 * Robolectric tests for the About and Quick Start screens. The About test points the site base URL
 * at a test value through a system property. It then checks that the legal notices view shows the
 * Play services open-source licence text. Each of three buttons, when clicked, must start a VIEW
 * intent for the base URL plus a page suffix. The Quick Start test checks that its two text views
 * show their string resources. tearDown clears the property so it cannot reach later tests.
 */
package com.telbetor.skitrace.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.telbetor.skitrace.AppUtils;
import com.telbetor.skitrace.StringResourceIds;
import com.telbetor.skitrace.TestSupport;
import com.telbetor.skitrace.ViewIds;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutAndQuickStartTest {
    @After
    public void tearDown() {
        // Runs after each test, so the base URL set in one test never remains for the next.
        System.clearProperty(AppUtils.BASE_URL_PROPERTY);
    }

    @Test
    public void aboutShowsLegalNoticesAndItsButtonsOpenTheSitePages() throws Exception {
        TestSupport.freshApp();
        // Set before the activity is built; each expected URL below is this value followed by a
        // page suffix.
        System.setProperty(AppUtils.BASE_URL_PROPERTY, "http://site.test/ski/");
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(activity),
                ((TextView) activity.findViewById(ViewIds.LegalNotices)).getText().toString());

        // The website link is located by its visible text, not by an id, so the list collects
        // every view whose text matches.
        ArrayList<View> website = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(website,
                activity.getString(StringResourceIds.about_MoreApps_Link), View.FIND_VIEWS_WITH_TEXT);
        // website.get(0) throws if no view carried the link text, which fails the test before any
        // click.
        View[] buttons = {activity.findViewById(ViewIds.Button01), activity.findViewById(ViewIds.Button02), website.get(0)};
        String[] pages = {"privacypolicy", "termsofservice", ""};
        for (int i = 0; i < buttons.length; i++) {
            // performClick returns true only when a click listener is attached, so this also
            // checks that each button is wired.
            assertTrue(buttons[i].performClick());
            // getNextStartedActivity takes the intent off the shadow's queue, so each pass sees
            // the intent started by its own click.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("http://site.test/ski/" + pages[i], intent.getDataString());
        }
    }

    @Test
    public void quickStartShowsItsText() throws Exception {
        TestSupport.freshApp();
        QuickStartActivity activity = Robolectric.buildActivity(QuickStartActivity.class).setup().get();
        assertEquals(activity.getString(StringResourceIds.quickStartSkiTrace_MainFeatures_Content),
                ((TextView) activity.findViewById(ViewIds.QuickStart_MainFeatures_Content_TextView)).getText().toString());
        assertEquals(activity.getString(StringResourceIds.quickStartSkiTrace_ApplicationTuning_Content),
                ((TextView) activity.findViewById(ViewIds.QuickStart_ApplicationTuning_Content_TextView)).getText().toString());
    }
}
