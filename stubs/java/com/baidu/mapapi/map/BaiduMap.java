// Stand-in for the Baidu map SDK's map controller: keeps status, markers, info window and listeners; a touch on the view is hit-tested against them.
package com.baidu.mapapi.map;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus status);

		void onMapStatusChange(MapStatus status);

		void onMapStatusChangeFinish(MapStatus status);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);

		boolean onMapPoiClick(MapPoi poi);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapTouchListener {
		void onTouch(MotionEvent event);
	}

	public interface OnMyLocationClickListener {
		boolean onMyLocationClick();
	}

	private final MapView view;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Marker> markers = new ArrayList<Marker>();
	private MapStatus status = new MapStatus(new LatLng(0, 0), 12);
	private InfoWindow infoWindow;
	private MyLocationData myLocation;
	private boolean myLocationEnabled;
	private OnMapStatusChangeListener statusListener;
	private OnMapClickListener clickListener;
	private OnMarkerClickListener markerListener;
	private OnMapTouchListener touchListener;
	private OnMyLocationClickListener myLocationListener;

	BaiduMap(MapView view) {
		this.view = view;
	}

	public MapStatus getMapStatus() {
		return status;
	}

	/** Applies the change at once; the listener set at this moment hears of it from the main loop. */
	public void setMapStatus(MapStatusUpdate update) {
		status = update.apply(status);
		placeInfoWindow();
		final OnMapStatusChangeListener l = statusListener;
		final MapStatus s = status;
		if (l != null)
			handler.post(new Runnable() {
				@Override
				public void run() {
					l.onMapStatusChangeFinish(s);
				}
			});
	}

	public void animateMapStatus(MapStatusUpdate update) {
		setMapStatus(update);
	}

	public Projection getProjection() {
		return new Projection(status, width(), height());
	}

	public Overlay addOverlay(MarkerOptions options) {
		Marker m = new Marker(options.position);
		markers.add(m);
		return m;
	}

	public void clear() {
		markers.clear();
		hideInfoWindow();
	}

	public void showInfoWindow(final InfoWindow window) {
		hideInfoWindow();
		infoWindow = window;
		View v = window.icon.view;
		if (v == null)
			return;
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clicked) {
				if (window.listener != null)
					window.listener.onInfoWindowClick();
			}
		});
		view.addView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		placeInfoWindow();
	}

	public void hideInfoWindow() {
		if (infoWindow != null && infoWindow.icon.view != null)
			view.removeView(infoWindow.icon.view);
		infoWindow = null;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public void setMyLocationData(MyLocationData data) {
		myLocation = data;
	}

	public void setBuildingsEnabled(boolean enabled) {
	}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener l) {
		statusListener = l;
	}

	public void setOnMapClickListener(OnMapClickListener l) {
		clickListener = l;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener l) {
		markerListener = l;
	}

	public void setOnMapTouchListener(OnMapTouchListener l) {
		touchListener = l;
	}

	public void setOnMyLocationClickListener(OnMyLocationClickListener l) {
		myLocationListener = l;
	}

	/** A tap goes to my location, else the marker whose icon (above its point) it hits, else the map. */
	void onTouch(MotionEvent e) {
		if (touchListener != null)
			touchListener.onTouch(e);
		if (e.getAction() != MotionEvent.ACTION_UP)
			return;
		Projection p = getProjection();
		float r = 24 * view.getResources().getDisplayMetrics().density;
		if (myLocationEnabled && myLocation != null && myLocationListener != null
				&& hits(p.toScreenLocation(new LatLng(myLocation.latitude, myLocation.longitude)), e, r, 0)
				&& myLocationListener.onMyLocationClick())
			return;
		for (Marker m : new ArrayList<Marker>(markers))
			if (markerListener != null && hits(p.toScreenLocation(m.getPosition()), e, r, r)
					&& markerListener.onMarkerClick(m))
				return;
		if (clickListener != null)
			clickListener.onMapClick(p.fromScreenLocation(new Point((int) e.getX(), (int) e.getY())));
	}

	private static boolean hits(Point at, MotionEvent e, float r, float lift) {
		return Math.hypot(e.getX() - at.x, e.getY() - (at.y - lift)) <= r;
	}

	/** Anchors the info window's bottom centre at its point plus the y offset. */
	private void placeInfoWindow() {
		if (infoWindow == null || infoWindow.icon.view == null)
			return;
		Point at = getProjection().toScreenLocation(infoWindow.position);
		infoWindow.icon.view.setTranslationX(at.x - width() / 2f);
		infoWindow.icon.view.setTranslationY(at.y + infoWindow.yOffset - height());
	}

	private int width() {
		return view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
	}

	private int height() {
		return view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels;
	}
}
