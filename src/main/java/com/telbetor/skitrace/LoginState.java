/*
 * Login state of the Facebook session. UserSettings saves it as its ordinal and reads it back
 * through fromValue, so the order of the constants must match that mapping.
 */
package com.telbetor.skitrace;

public enum LoginState {
	LOGGED_OUT,
	LOGGED_IN;
	
    /**
     * Turns a stored number back into a state; any value other than 0 or 1 gives null.
     */
    public static final LoginState fromValue(int value) {
        switch(value) {
        case 0:
            return LOGGED_OUT;
        case 1:
            return LOGGED_IN;
        }
        return null;
    }

    public String getLabel() {
        String label = "";
        switch (this) {
          case LOGGED_OUT:
              label = "LoggedOut";
              break;
          case LOGGED_IN:
              label = "LoggedIn";
              break;
        }
        return label;
    }

    /**
     * Wraps the label, so LOGGED_IN prints as TokenState[value=LoggedIn].
     */
    @Override
    public String toString() {
        String label = getLabel();
        return "TokenState[value=" + label + "]";
    }
}
