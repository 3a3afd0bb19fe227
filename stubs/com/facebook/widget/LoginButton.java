// Stand-in for the Facebook SDK's LoginButton: a plain button that says "Sign in" and signs
// nobody in.
package com.facebook.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.widget.Button;

public class LoginButton extends Button {

    private Fragment fragment;

    public LoginButton(Context context) {
        super(context);
        setText("Sign in");
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Sign in");
    }

    /**
     * Remembers the fragment that would receive sign-in results; none ever come.
     */
    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }
}
