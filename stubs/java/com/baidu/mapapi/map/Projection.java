// Stand-in for the Baidu map SDK's projection: linear around the map centre, 360/(256*2^zoom) degrees per pixel.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public class Projection {
	private final MapStatus status;
	private final int width;
	private final int height;
	private final double degPerPx;

	Projection(MapStatus status, int width, int height) {
		this.status = status;
		this.width = width;
		this.height = height;
		degPerPx = 360.0 / (256 * Math.pow(2, status.zoom));
	}

	public LatLng fromScreenLocation(Point p) {
		return new LatLng(status.target.latitude - (p.y - height / 2.0) * degPerPx,
				status.target.longitude + (p.x - width / 2.0) * degPerPx);
	}

	public Point toScreenLocation(LatLng ll) {
		return new Point((int) Math.round(width / 2.0 + (ll.longitude - status.target.longitude) / degPerPx),
				(int) Math.round(height / 2.0 - (ll.latitude - status.target.latitude) / degPerPx));
	}
}
