// Stand-in for the Baidu location SDK's client: fixes from Android's LocationManager, addresses from Geocoder.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER,
			LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER };
	private final Context context;
	private final Geocoder geocoder;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			deliver();
			if (started && option.scanSpan >= 1000)
				handler.postDelayed(this, option.scanSpan);
		}
	};

	private final Runnable once = new Runnable() {
		@Override
		public void run() {
			deliver();
		}
	};

	public LocationClient(Context context) {
		this.context = context;
		geocoder = new Geocoder(context);
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		if (started)
			return;
		started = true;
		handler.post(tick);
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(tick);
		handler.removeCallbacks(once);
	}

	public boolean isStarted() {
		return started;
	}

	public void requestLocation() {
		if (started)
			handler.post(once);
	}

	private void deliver() {
		if (!started)
			return;
		BDLocation fix = fix();
		if (fix == null)
			return;
		for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners))
			l.onReceiveLocation(fix);
	}

	private BDLocation fix() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location loc = null;
		for (String p : PROVIDERS) {
			try {
				if (loc == null)
					loc = lm.getLastKnownLocation(p);
			} catch (RuntimeException e) {
				// provider missing or not permitted
			}
		}
		if (loc == null)
			return null;
		String addr = null, cityCode = null;
		if (option.isNeedAddress) {
			try {
				List<Address> found = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
				if (found != null && !found.isEmpty()) {
					Address a = found.get(0);
					addr = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0)
							: join(a.getAdminArea(), a.getLocality(), a.getThoroughfare());
					cityCode = a.getPostalCode();
				}
			} catch (Exception e) {
				// no address
			}
		}
		return new BDLocation(loc.getLatitude(), loc.getLongitude(), loc.getAccuracy(), addr, cityCode);
	}

	private static String join(String... parts) {
		StringBuilder sb = new StringBuilder();
		for (String s : parts)
			if (s != null)
				sb.append(s);
		return sb.length() == 0 ? null : sb.toString();
	}
}
