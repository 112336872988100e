/*
 * Declares methods implemented in native code. The static block loads the native library when the
 * class is first initialized. If that load fails, initialization throws UnsatisfiedLinkError, and
 * none of these methods can be used.
 */
package com.vallevex.wifione;

import android.content.Context;

/**
 * @Description:WiFi助手C接口
 */
public class Capi {
	
	public long p;

	static {
		System.loadLibrary("kaikaiwifitrunk");
	}

	public native String ad(Context context, String stored);
	
	public native String ae(Context context, String plain);

	public native byte[] de(byte[] reply);

	public native byte[] ec(Context context, String method, String json);

	public native byte[] fb(Context context, String str);

	public native byte[] fc(Context context, String str, String str2);

	public native byte[] ga(Context context);

	public native byte[] gb(Context context, String str);

	public native byte[] gc(Context context, String str, String str2);
	
	public native String getid(Context context);

	public native byte[] nc(Context context, String method, String json);

	public native byte[] sc(Context context, int i, String str, String str2, String str3);

	public native byte[] zc(Context context, String str);
}
