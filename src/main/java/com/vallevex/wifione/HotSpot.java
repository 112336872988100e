/*
 * Plain holder of one hotspot's name, address, type and coordinates; distance is not set by the
 * constructor and stays 0 until assigned.
 */
package com.vallevex.wifione;

public final class HotSpot {
	public String name;
	public String address;
	public int type;
	public double latitude;
	public double longitude;
	public float distance;

	/** sid is not kept: nothing reads it. */
	public HotSpot(String sid, String name, double lng, double lat, String address, int type) {
		this.name = name;
		this.longitude = lng;
		this.latitude = lat;
		this.address = address;
		this.type = type;
	}
}
