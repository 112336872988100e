/*
 * A Thread that keeps a reference to the PushMessageActivity that created it.
 */
package com.vallevex.wifione;

final class LoginCheckThread extends Thread {
	final PushMessageActivity activity;

	LoginCheckThread(PushMessageActivity activity) {
		super();
		this.activity = activity;
	}
};
