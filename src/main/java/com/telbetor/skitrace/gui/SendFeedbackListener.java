/*
 * Builds a feedback email intent and lets the user pick a mail app through a chooser. The subject
 * is assembled in steps: report title, app name, edition, version name, then the database's total
 * length in brackets.
 */
package com.telbetor.skitrace.gui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.telbetor.skitrace.AppUtils;
import com.telbetor.skitrace.Edition;
import com.telbetor.skitrace.StringResourceIds;
import com.telbetor.skitrace.TraceApp;

class SendFeedbackListener implements DialogInterface.OnClickListener
{
    final MainActivity activity;

    SendFeedbackListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

        emailIntent.setType("message/rfc822");
        // The recipient address is built from the app name, called with true here and with false
        // for the subject.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {TraceApp.getAppName(AppUtils.getTraceApp(), true) + "@feedback.example"});
        Edition edition = AppUtils.getEdition((LicenseChecker) null);
        String subject = activity.getString(StringResourceIds.feedback_report_subject) + " " + TraceApp.getAppName(AppUtils.getTraceApp(), false) + " ";
        subject += edition.toString();
        // A failed version or length lookup is reported and only that piece is left out, so the
        // email still opens.
        try
        {
            subject += (" " + AppUtils.getPackageInfo().versionName);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // This should never happen unless program is badly corrupted
            AppUtils.reportError(e);
        }
        try
        {
            // For example, a total length of 1200 appends " [1200]" to the subject.
            subject += " [" + activity.database.getTotalLength() + "]";
        }
        catch (Exception e)
        {
            AppUtils.reportError(e);
        }
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The body starts empty for the user to fill in.
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
        activity.startActivity(Intent.createChooser(emailIntent, "Send Email"));
    }
}
