// Stand-in for the Facebook SDK's AccessTokenSource: the app only ever passes null, so it has no
// values.
package com.facebook;

public enum AccessTokenSource {
}
