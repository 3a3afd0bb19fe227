package com.telbetor.skitrace.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.telbetor.skitrace.AppUtils;
import com.telbetor.skitrace.LayoutIds;
import com.telbetor.skitrace.ViewIds;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Shows the legal notices and offers buttons that open the privacy policy, the terms of service
 * and the site home page.
 */
public class AboutActivity extends Activity
{
  /*
   * (non-Javadoc)
   * @see android.app.Activity#onCreate(android.os.Bundle)
   */
  @Override
protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(LayoutIds.activity_about);
    
    // Gen license info list
    ((TextView) findViewById(ViewIds.LegalNotices)).setText(GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(this));
    
  }

  /*
   * (non-Javadoc)
   * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
   */
  @Override
public boolean onCreateOptionsMenu(Menu menu)
  {
    // We don't use a menu on that activity
    return false;
  }
  
  /**
   * Called from the layout with the clicked view, which is ignored here.
   */
  public void openPrivacyPolicy(View view)
  {
    // Open the privacy policy document
    // Throws ActivityNotFoundException if no installed app can handle the intent.
    startActivity(AppUtils.createViewIntent("privacypolicy"));
  }

  public void openTermsOfService(View view)
  {
    // Open the terms of service document
    startActivity(AppUtils.createViewIntent("termsofservice"));
  }

  /**
   * The root path "/" of the site URI opens the home page.
   */
  public void openWebsite(View view)
  {
    // Open the browser
    startActivity(new Intent(Intent.ACTION_VIEW, AppUtils.buildSiteUri("/")));
  }
}
