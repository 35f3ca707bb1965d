/*
 * Plain stand-in for Firebase's com.google.firebase.iid.InstanceIdResult: the token the
 * FirebaseInstanceId stand-in's task hands back.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {

	String getToken();
}
