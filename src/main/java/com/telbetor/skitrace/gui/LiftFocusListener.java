/*
 * When a watched view loses focus, it asks the lift edit activity to validate its places; gaining
 * focus does nothing.
 */
package com.telbetor.skitrace.gui;

import android.view.View;

class LiftFocusListener implements View.OnFocusChangeListener
{
    final LiftEditActivity activity;

    LiftFocusListener(LiftEditActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus)
    {
        if (!hasFocus)
        {
            activity.validatePlaces();
        }
    }
}
