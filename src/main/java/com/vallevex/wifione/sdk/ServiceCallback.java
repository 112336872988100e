/*
 * Login and logout callbacks; each returns an int.
 */
package com.vallevex.wifione.sdk;

public interface ServiceCallback {

	public int logout();

	public int login(String account, String password);
}
