/*
 * Reports the current Wi-Fi network. onCreate reads SSID, BSSID and location once and shows them.
 * Each tap on the report button sends those same values as a JSON body through
 * JsonApi.reportLoginRecord on an AsyncTask and toasts the outcome.
 */
package com.vallevex.wifione;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.vallevex.wifione.utils.JsonApi;
import com.vallevex.wifione.utils.LocationHelper;
import com.vallevex.wifione.utils.WifiUtils;

import org.json.JSONObject;

/**
 * Reports the connected hotspot (SSID, BSSID, location) through action.report.
 */
public class ReportPirorSpotsActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_piror_spots);

		final String ssid = WifiUtils.getCurrentSsid();
		final String bssid = WifiUtils.getBssid();
		// Read once here, so a network change while the screen stays open is not reflected in the
		// report.
		final String location = LocationHelper.getLocationString();
		((TextView) findViewById(R.id.tv_report_ssid)).setText(getString(R.string.report_ssid, ssid));
		((TextView) findViewById(R.id.tv_report_bssid)).setText(getString(R.string.report_bssid, bssid));
		((TextView) findViewById(R.id.tv_report_location)).setText(getString(R.string.report_location, location));

		findViewById(R.id.btn_report).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AsyncTask<Void, Void, JSONObject>() {
					@Override
					protected JSONObject doInBackground(Void... params) {
						try {
							JSONObject json = new JSONObject();
							json.put("ssid", ssid);
							json.put("bssid", bssid);
							json.put("location", location);
							return JsonApi.getInstance().reportLoginRecord(ReportPirorSpotsActivity.this, json.toString());
						} catch (Exception e) {
							// Any failure, whether in building the JSON or in the call, yields
							// null and therefore the connect_server_fail toast.
							return null;
						}
					}

					@Override
					protected void onPostExecute(JSONObject result) {
						// A non-null reply is shown through its description field.
						Toast.makeText(ReportPirorSpotsActivity.this,
								result == null ? getString(R.string.connect_server_fail) : result.optString("description"),
								Toast.LENGTH_SHORT).show();
					}
				}.execute();
			}
		});
	}
}
