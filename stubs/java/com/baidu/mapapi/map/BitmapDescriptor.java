// Stand-in for the Baidu map SDK's marker/info-window image: keeps the view an info window shows (none for a marker's resource image; the stand-in map draws no markers).
package com.baidu.mapapi.map;

import android.view.View;

public class BitmapDescriptor {
	final View view;

	BitmapDescriptor(View view) {
		this.view = view;
	}
}
