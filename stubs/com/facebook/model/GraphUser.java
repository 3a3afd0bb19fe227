// Stand-in for the Facebook SDK's GraphUser: the app only stores and prints users, so it has no
// members.
package com.facebook.model;

public interface GraphUser {
}
