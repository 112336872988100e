/*
 * Shows nearby WiFi hotspots as markers on a Baidu map and as a distance-sorted list in a side
 * drawer. onCreateView builds the views and map listeners and starts a location client. The first
 * time the map settles at zoom 15 or closer, it records the screen-corner coordinates and calls
 * refreshState. refreshState decides from the WiFi state, and possibly a background internet
 * probe, whether to show the map or a no-network prompt. When the map is shown with no hotspots
 * loaded, HotSpotLoadTask queries the server for the recorded bounds off the main thread, then
 * fills the shared hotSpots list and draws one marker per entry. Location fixes feed the latitude
 * and longitude used for distances and for recentring.
 */
package com.vallevex.wifione;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Projection;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.baidu.mapapi.utils.DistanceUtil;
import com.vallevex.wifione.sdk.WifiHelper;
import com.vallevex.wifione.utils.APNUtil;
import com.vallevex.wifione.utils.JsonApi;
import com.vallevex.wifione.utils.WifiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetFragmentNearby extends Fragment implements View.OnClickListener {
	private WifiManager wifiManager;
	private View rootView;
	private LinearLayout wifiDisableLayout;
	private APNUtil apnUtil;
	private Button reSearchButton;
	private ImageView hotListIcon;

	private DrawerLayout drawerLayout;
	private LinearLayout drawer;
	private ActionBarDrawerToggle drawerToggle;
	private LinearLayout toolLayout;
	private LinearLayout loadingLayout;
	private ListView hotList;
	/**
	 * Backing list of hotListAdapter and the target of marker "index" extras. Loads clear and
	 * refill this same instance instead of replacing it, so the adapter and marker indices keep
	 * pointing at it.
	 */
	private List<HotSpot> hotSpots = new ArrayList<HotSpot>();
	/**
	 * Last non-null list a load produced. While it is non-empty, the no-network paths still keep
	 * the map and tools visible under their prompts.
	 */
	private List<HotSpot> lastHotSpots = null;
	private MapView mapView;
	private BaiduMap baiduMap;

	/**
	 * Map coordinates of the screen's top-left and bottom-right corners, set in
	 * onMapStatusChangeFinish. They are null until the map first settles at zoom 15 or more.
	 * loadHotSpots reads them as the query box.
	 */
	private LatLng topLeft;
	private LatLng bottomRight;
	private double ratio = 1.0;
	/**
	 * -1 means no fix yet. The recentre actions require both values above 0. HotSpotLoadTask
	 * discards a loaded list while both are still -1.
	 */
	private double latitude = -1d;
	private double longitude = -1d;

	private HotSpotAdapter hotListAdapter;
	private LocationClient locationClient;
	private InfoWindow infoWindow;

	/**
	 * Holds at most one prompt. Any previous dialog is dismissed before a new one replaces it.
	 */
	private Dialog dialog;
	/**
	 * Makes only the first location fix recentre the map and enable the location button.
	 */
	private boolean isFirstFix = true;

	/**
	 * Registered with locationClient in onCreateView and unregistered in onDestroy.
	 */
	public MyLocationListener locationListener = new MyLocationListener();

	/**
	 * Receives message 100 from the probe thread started in refreshState; obj is the Integer
	 * status. A status of 0 shows the map, and any other value shows the no-internet prompt. A
	 * probe that ends after onDestroy has nulled mapView is dropped, as a late fix is.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			if (mapView == null) {
				return;
			}
			switch (msg.what) {
			case 100: // 检测网络情况
				int netState = (Integer) msg.obj;
				if (netState == 0) {
					wifiDisableLayout.setVisibility(View.GONE);
					mapView.setVisibility(View.VISIBLE);
					toolLayout.setVisibility(View.VISIBLE);

					// Loads only when nothing is held yet, so a repeated probe that succeeds does
					// not refetch.
					if (hotSpots == null || hotSpots.size() == 0) {
						new HotSpotLoadTask().execute();
					}
				} else {
					String ssid = WifiUtils.getCurrentSsid();
					wifiDisableLayout.setVisibility(View.VISIBLE);
					reSearchButton.setVisibility(View.VISIBLE);
					rootView.findViewById(R.id.text1).setVisibility(View.VISIBLE);
					rootView.findViewById(R.id.text2).setVisibility(View.VISIBLE);
					mapView.setVisibility(View.GONE);
					toolLayout.setVisibility(View.GONE);
					loadingLayout.setVisibility(View.GONE);

					if (dialog != null) {
						dialog.dismiss();
					}

					dialog = new AlertDialog.Builder(getActivity())
							.setTitle(ssid + "无法上网")
							.setMessage("WiFi已连接但无法上网,是否切换为数据流量模式,查看附近免费WiFi?")
							.setPositiveButton("开启数据流量",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											apnUtil.enableMobileData();
										}
									})
							.setNegativeButton("不,谢谢",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									}).create();
					dialog.show();
					// button1 is the dialog's positive button. It is looked up after show(), once
					// the dialog's views exist.
					Button button = (Button) dialog.getWindow()
							.findViewById(android.R.id.button1);
					button.setTextColor(Color.parseColor("#1ecd0c"));
				}

				// Even after an offline probe, a previous non-empty result keeps the map and tools
				// shown over the no-network layout.
				if (lastHotSpots != null && lastHotSpots.size()>0) {
					wifiDisableLayout.setVisibility(View.GONE);
					mapView.setVisibility(View.VISIBLE);
					toolLayout.setVisibility(View.VISIBLE);
				}
			default:
				break;
			}
		}
	};

	public NetFragmentNearby() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		wifiManager = (WifiManager) getActivity().getSystemService(
				Context.WIFI_SERVICE);
		// Runs before inflating, because the layout contains the MapView and the Baidu SDK must be
		// initialized before a MapView is created.
		SDKInitializer.initialize(getActivity().getApplicationContext());
		rootView = inflater.inflate(R.layout.main_nearby, container, false);
		toolLayout = (LinearLayout) rootView.findViewById(R.id.tool);
		loadingLayout = (LinearLayout) rootView.findViewById(R.id.loading);
		wifiDisableLayout = (LinearLayout) rootView
				.findViewById(R.id.wifi_disable_layout);
		apnUtil = new APNUtil(getActivity());
		reSearchButton = (Button) rootView.findViewById(R.id.re_search);
		reSearchButton.setOnClickListener(this);

		hotListIcon = (ImageView) rootView.findViewById(R.id.hotListShow);
		hotListIcon.setOnClickListener(this);

		rootView.findViewById(R.id.location).setOnClickListener(this);
		rootView.findViewById(R.id.refresh).setOnClickListener(this);

		drawerLayout = (DrawerLayout) rootView.findViewById(R.id.mDrawerLayout);
		drawer = (LinearLayout) rootView.findViewById(R.id.drawer);

		// The toggle is used only for its drawer callbacks, which swap the list icon between the
		// open and closed images.
		drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout,
				R.drawable.ic_drawer, R.string.drawer_open,
				R.string.drawer_close) {

			@Override
			public void onDrawerClosed(View drawerView) {
				hotListIcon.setImageResource(R.drawable.hot_list_hide);
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				hotListIcon.setImageResource(R.drawable.hot_list_show);
			}
		};
		drawerLayout.setDrawerListener(drawerToggle);
		hotList = (ListView) rootView.findViewById(R.id.hotList);
		hotList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes hotSpots directly. This works because the adapter shows that
				// same list in the same order.
				drawerLayout.closeDrawer(drawer);
				HotSpot hotSpot = hotSpots.get(position);
				View rootView = getActivity().getLayoutInflater().inflate(
						R.layout.popup_map_info, null);
				ImageView hotIcon = (ImageView) rootView
						.findViewById(R.id.hot_icon);

				switch (hotSpot.type) {
				case 0:
					hotIcon.setImageResource(R.drawable.id_chinanet);
					break;
				case 1:
					hotIcon.setImageResource(R.drawable.id_cmcc);
					break;
				case 2:
					hotIcon.setImageResource(R.drawable.id_chinaunicom);
					break;
				case 3:
					hotIcon.setImageResource(R.drawable.id_locked);
					break;
				default:
					hotIcon.setImageResource(R.drawable.id_default);
					break;
				}

				TextView hotNameTextView = (TextView) rootView
						.findViewById(R.id.hot_name);
				hotNameTextView.setText(hotSpot.name);

				TextView hotAddressTextView = (TextView) rootView
						.findViewById(R.id.hot_address);
				hotAddressTextView.setText(hotSpot.address);

				TextView distanceTextView = (TextView) rootView
						.findViewById(R.id.distance);
				// Distances of 10000 m and above show as whole kilometres, and smaller ones as
				// whole metres. For example, 12345.6 gives "12km" and 987.4 gives "987m".
				distanceTextView
						.setText(hotSpot.distance >= 10000 ? (int) (hotSpot.distance / 1000)
								+ "km"
								: (int) hotSpot.distance + "m");

				LatLng sourceLatLng = new LatLng(hotSpot.latitude,
						hotSpot.longitude);
				CoordinateConverter converter = new CoordinateConverter();
				// Hotspot coordinates are treated as the converter's COMMON type and converted
				// into the map's coordinates before anchoring. The marker drawing in
				// HotSpotLoadTask does the same conversion.
				converter.from(CoordinateConverter.CoordType.COMMON);
				converter.coord(sourceLatLng);
				LatLng desLatLng = converter.convert();

				BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory
						.fromView(rootView);
				// Anchors the popup at the hotspot with a y offset of -40 dp. Later taps or
				// touches on the map hide it.
				infoWindow = new InfoWindow(bitmapDescriptor, desLatLng, WifiUtils.dpToPx(-40.0F),
						new InfoWindow.OnInfoWindowClickListener() {
							@Override
							public void onInfoWindowClick() {
							}
						});
				baiduMap.showInfoWindow(infoWindow);

				MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory
						.newLatLng(desLatLng);
				baiduMap.animateMapStatus(mapStatusUpdate);
			}

		});
		hotListAdapter = new HotSpotAdapter(getActivity(), hotSpots);
		hotList.setAdapter(hotListAdapter);

		mapView = (MapView) rootView.findViewById(R.id.map);
		baiduMap = mapView.getMap();
		baiduMap.setMyLocationEnabled(true);
		
		MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.zoomTo(15);
		baiduMap.setMapStatus(mapStatusUpdate);

		baiduMap.setBuildingsEnabled(false);

		baiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {

			// Center of the previous settle. It is null only until the first settle, so the block
			// below fires once.
			private LatLng lastTarget;

			@Override
			public void onMapStatusChangeStart(MapStatus mapStatus) {

			}

			@Override
			public void onMapStatusChangeFinish(MapStatus mapStatus) {

				// The map is zoomed to 15 at creation, so the first settle normally qualifies.
				// This is the only place the corner bounds first get set and refreshState is first
				// called.
				if (lastTarget == null
						&& baiduMap.getMapStatus().zoom >= 15) {
					// The corners use the display's full pixel size, so the query box spans the
					// whole screen, not only the map view.
					DisplayMetrics displayMetrics = new DisplayMetrics();
					getActivity().getWindowManager().getDefaultDisplay()
							.getMetrics(displayMetrics);
					Projection projection = baiduMap.getProjection();
					topLeft = projection.fromScreenLocation(new Point(0, 0));
					bottomRight = projection.fromScreenLocation(new Point(
							displayMetrics.widthPixels,
							displayMetrics.heightPixels));
					refreshState();
				}

				double distance = DistanceUtil.getDistance(lastTarget,
						mapStatus.target);
				lastTarget = mapStatus.target;

				// On later settles, the bounds are only re-taken when the center moved over 1000 m
				// at zoom 15 or more. No load starts here, so the new bounds are used by the next
				// refresh or re-search.
				if (distance > 1000
						&& baiduMap.getMapStatus().zoom >= 15) {
					DisplayMetrics displayMetrics = new DisplayMetrics();
					getActivity().getWindowManager().getDefaultDisplay()
							.getMetrics(displayMetrics);
					Projection projection = baiduMap.getProjection();
					topLeft = projection.fromScreenLocation(new Point(0, 0));
					bottomRight = projection.fromScreenLocation(new Point(
							displayMetrics.widthPixels,
							displayMetrics.heightPixels));
				}
			}

			@Override
			public void onMapStatusChange(MapStatus mapStatus) {

			}

		});
		
		baiduMap.setOnMyLocationClickListener(new BaiduMap.OnMyLocationClickListener() {
			
			@Override
			public boolean onMyLocationClick() {
				// The same fix check as the location button. Returning false leaves the event to
				// the map's default handling.
				if (latitude > 0 && longitude > 0) {
					MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory
							.newLatLng(new LatLng(latitude, longitude));
					baiduMap.animateMapStatus(mapStatusUpdate);
				}
				return false;
			}
		});

		baiduMap.setOnMapTouchListener(new BaiduMap.OnMapTouchListener() {
			@Override
			public void onTouch(MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Any touch-down on the map closes an open hotspot popup.
					if (infoWindow != null)
						baiduMap.hideInfoWindow();
					break;
				}
			}
		});

		baiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
			@Override
			public boolean onMapPoiClick(MapPoi arg0) {
				return false;
			}

			@Override
			public void onMapClick(LatLng arg0) {
				if (infoWindow != null)
					baiduMap.hideInfoWindow();
			}
		});

		baiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker marker) {
				Bundle bundle = marker.getExtraInfo();
				// "index" was stored when the markers were drawn. It is the entry's position in
				// hotSpots at that time.
				int index = bundle.getInt("index");
				if (hotSpots != null && hotSpots.size() > 0) {
					HotSpot hotSpot = hotSpots.get(index);
					View rootView = getActivity().getLayoutInflater().inflate(
							R.layout.popup_map_info, null);
					ImageView hotIcon = (ImageView) rootView
							.findViewById(R.id.hot_icon);
					switch (hotSpot.type) {
					case 0:
						hotIcon.setImageResource(R.drawable.id_chinanet);
						break;
					case 1:
						hotIcon.setImageResource(R.drawable.id_cmcc);
						break;
					case 2:
						hotIcon.setImageResource(R.drawable.id_chinaunicom);
						break;
					case 3:
						hotIcon.setImageResource(R.drawable.id_locked);
						break;
					default:
						hotIcon.setImageResource(R.drawable.id_default);
						break;
					}

					TextView hotNameTextView = (TextView) rootView
							.findViewById(R.id.hot_name);
					hotNameTextView.setText(hotSpot.name);

					TextView hotAddressTextView = (TextView) rootView
							.findViewById(R.id.hot_address);
					hotAddressTextView.setText(hotSpot.address);

					TextView distanceTextView = (TextView) rootView
							.findViewById(R.id.distance);
					distanceTextView
							.setText(hotSpot.distance >= 10000 ? (int) (hotSpot.distance / 1000)
									+ "km"
									: (int) hotSpot.distance + "m");

					// The marker's position is passed through the projection to a screen point and
					// back before the popup is anchored there.
					LatLng latLng = marker.getPosition();
					Point point = baiduMap.getProjection().toScreenLocation(
							latLng);
					latLng = baiduMap.getProjection().fromScreenLocation(point);

					BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory
							.fromView(rootView);

					infoWindow = new InfoWindow(bitmapDescriptor, latLng,
							WifiUtils.dpToPx(-40.0F), new InfoWindow.OnInfoWindowClickListener() {
								@Override
								public void onInfoWindowClick() {
								}
							});
					baiduMap.showInfoWindow(infoWindow);

					MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory
							.newLatLng(marker.getPosition());
					baiduMap.animateMapStatus(mapStatusUpdate);
				}
				// Returning true consumes the click, so only this popup handling runs.
				return true;
			}
		});

		// Registering a second map click listener replaces the one set above. Tapping blank map
		// hides the popup.
		baiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
			@Override
			public boolean onMapPoiClick(MapPoi arg0) {
				return false;
			}

			@Override
			public void onMapClick(LatLng arg0) {
				if (infoWindow != null)
					baiduMap.hideInfoWindow();
			}
		});

		locationClient = new LocationClient(getActivity());
		locationClient.registerLocationListener(locationListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		// A scan span of 60 * 1000 ms asks for a fix about every 60 seconds. "bd09ll" returns
		// Baidu coordinates that match the map, so fixes can be plotted and centred on directly.
		option.setScanSpan(60 * 1000);
		option.setCoorType("bd09ll");
		locationClient.setLocOption(option);
		locationClient.start();

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		// The Baidu MapView must receive the fragment's resume, pause and destroy calls to manage
		// its rendering.
		mapView.onResume();
		super.onResume();
	}

	@Override
	public void onPause() {
		mapView.onPause();
		super.onPause();
	}

	@Override
	public void onDestroy() {

		// Location updates are stopped before the map is destroyed. mapView is nulled afterwards
		// so the message handler and location listener skip late callbacks.
		if (locationClient != null) {
			locationClient.unRegisterLocationListener(locationListener);
			locationClient.stop();
		}

		baiduMap.setMyLocationEnabled(false);
		mapView.onDestroy();
		mapView = null;
		super.onDestroy();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// Becoming visible again rechecks the WiFi and internet state. That may start a load if no
		// hotspots are held.
		if (!hidden)
			refreshState();
		super.onHiddenChanged(hidden);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.re_search:
			// Hides the prompt controls before the retry. The load then shows its own loading
			// view.
			reSearchButton.setVisibility(View.GONE);
			rootView.findViewById(R.id.text1).setVisibility(View.GONE);
			rootView.findViewById(R.id.text2).setVisibility(View.GONE);
			new HotSpotLoadTask().execute();
			break;
		case R.id.hotListShow:
			if (hotSpots != null && hotSpots.size() > 0) {
				if (drawerLayout.isDrawerOpen(drawer)) {
					drawerLayout.closeDrawer(drawer);
				} else {
					drawerLayout.openDrawer(drawer);
				}
			} else {
				Toast.makeText(getActivity(), "未找到附近的WiFi", Toast.LENGTH_SHORT)
						.show();
			}
			break;
		case R.id.location:
			if (latitude > 0 && longitude > 0) {
				MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory
						.newLatLng(new LatLng(latitude, longitude));
				baiduMap.animateMapStatus(mapStatusUpdate);
			}
			break;
		case R.id.refresh:
			// Unlike refreshState, this always starts a new load even when hotspots are already
			// shown.
			new HotSpotLoadTask().execute();
			break;
		default:
			break;
		}
	}

	/**
	 * Runs on the background thread of HotSpotLoadTask. It returns a list, possibly empty, on
	 * result 200. It returns null on any other result or on any exception. A null response also
	 * ends in null, because optInt on it throws and is caught.
	 */
	private List<HotSpot> fetchHotSpots(double left, double top, double right,
			double bottom) {
		List<HotSpot> hotSpots = null;
		try {

			JSONObject result = JsonApi.getInstance().queryWifiHot(left, top,
					right, bottom);

			if (result != null)
				Log.d("hxy", "getMapData -> result: " + result.toString());

			if (result.optInt("result") == 200) {
				JSONArray items = result.optJSONArray("items");
				hotSpots = new ArrayList<HotSpot>();
				for (int j = 0; j < items.length(); j++) {
					JSONObject item = items.getJSONObject(j);
					HotSpot hotSpot = new HotSpot(item.getString("sid"),
							item.getString("name"), item.getDouble("lng"),
							item.getDouble("lat"), item.getString("address"),
							item.getInt("type"));
					float[] results = new float[1];
					// distanceBetween writes the metres from the current fix to the hotspot into
					// results[0]. That value is what DistanceComparator sorts on.
					Location.distanceBetween(latitude, longitude,
							hotSpot.latitude, hotSpot.longitude, results);
					hotSpot.distance = results[0];
					hotSpots.add(hotSpot);
				}
			} else {
				// Shown on the main thread; this one has no Looper for a toast.
				final Activity activity = getActivity();
				final String errorString = result.optString("description");
				// The server's description text is shown as a long toast on the main thread, and
				// null is still returned.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(activity, errorString, Toast.LENGTH_LONG)
								.show();
					}
				});
			}
		} catch (Exception e) {
			// A parse error partway through drops the partly built list, so the caller sees null
			// rather than a partial result.
			if (hotSpots != null) {
				hotSpots.clear();
				hotSpots = null;
			}
		}
		return hotSpots;
	}

	/**
	 * Must run on the main thread, since it changes views and shows dialogs. With WiFi on, only a
	 * current SSID whose entry yields a connecter triggers the internet probe. Every other WiFi-on
	 * case shows the map and loads if the list is empty. With WiFi off, it shows the no-network
	 * layout and a dialog offering mobile data.
	 */
	public final void refreshState() {
		if (wifiManager.isWifiEnabled()) {
			String currentSsid = WifiUtils.getCurrentSsid();
			WifiHelper.SsidInfo ssidInfo = WifiHelper.findEntry(currentSsid);
			// 判断当前网络是否是需要的热点网络
			if (ssidInfo != null) {
				if (ssidInfo.createConnecter() != null) { // 是需要的网络
					// The probe runs off the main thread. Its status is posted as message 100 to
					// messageHandler, which updates the views on the thread the handler was
					// created on.
					new Thread() {
						@Override
						public void run() {
							int netStatus = WifiUtils.checkInternetAccess();
							messageHandler.sendMessage(messageHandler
									.obtainMessage(100, netStatus));
						}
					}.start();

				} else {
					wifiDisableLayout.setVisibility(View.GONE);
					mapView.setVisibility(View.VISIBLE);
					toolLayout.setVisibility(View.VISIBLE);

					if (hotSpots == null || hotSpots.size() == 0) {
						new HotSpotLoadTask().execute();
					}
				}
			} else {
				wifiDisableLayout.setVisibility(View.GONE);
				mapView.setVisibility(View.VISIBLE);
				toolLayout.setVisibility(View.VISIBLE);

				if (hotSpots == null || hotSpots.size() == 0) {
					new HotSpotLoadTask().execute();
				}
			}
		} else {
			wifiDisableLayout.setVisibility(View.VISIBLE);
			reSearchButton.setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.text1).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.text2).setVisibility(View.VISIBLE);
			mapView.setVisibility(View.GONE);
			toolLayout.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.GONE);

			if (lastHotSpots != null && lastHotSpots.size() > 0) {
				wifiDisableLayout.setVisibility(View.GONE);
				mapView.setVisibility(View.VISIBLE);
				toolLayout.setVisibility(View.VISIBLE);
			}
			if (dialog != null) {
				dialog.dismiss();
			}
			dialog = new AlertDialog.Builder(getActivity())
					.setTitle("查找附近WiFi需联网")
					.setMessage("您尚未接入互联网,请检测网络状况或开启数据流量再试.")
					.setPositiveButton("开启数据流量",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Enabling mobile data and starting a load happen back to
									// back. The load does not wait for the data connection to come
									// up.
									apnUtil.enableMobileData();
									wifiDisableLayout.setVisibility(View.GONE);
									mapView.setVisibility(View.VISIBLE);
									toolLayout.setVisibility(View.VISIBLE);
									loadingLayout.setVisibility(View.VISIBLE);
									new HotSpotLoadTask().execute();
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create();
			dialog.show();
			Button button = (Button) dialog.getWindow().findViewById(
					android.R.id.button1);
			button.setTextColor(Color.parseColor("#1ecd0c"));
		}
	}

	/**
	 * onPreExecute and onPostExecute run on the main thread, and doInBackground runs on a worker
	 * thread. The refresh button stays disabled and the drawer locked closed from the start until
	 * onPostExecute unlocks them.
	 */
	final class HotSpotLoadTask extends AsyncTask<Void, Void, List<HotSpot>> {
		@Override
		protected final void onPreExecute() {
			loadingLayout.setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.refresh).setEnabled(false);
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}

		@Override
		protected final List<HotSpot> doInBackground(Void... params) {
			return loadHotSpots();
		}

		@Override
		protected final void onPostExecute(List<HotSpot> hotSpotList) {
			loadingLayout.setVisibility(View.GONE);

			// If the activity is gone or finishing, all further view work is skipped.
			if (getActivity() == null || getActivity().isFinishing()) {
				return;
			}

			if (hotSpotList != null) {
				Log.d("hxy", "123123");
			} else {
				Log.d("hxy", "24242424");
			}

			if (hotSpotList != null) {
				// With no fix yet, distances would be measured from (-1, -1). The list is
				// discarded and the loading view stays shown.
				if (latitude == -1d && longitude == -1d) {
					loadingLayout.setVisibility(View.VISIBLE);
					return;
				} else {
					loadingLayout.setVisibility(View.GONE);
				}

				// Sorting nearest first fixes the order shared by the drawer list and the marker
				// indices.
				Collections.sort(hotSpotList, new DistanceComparator());
				
				hotSpots.clear();
				hotSpots.addAll(hotSpotList);
				lastHotSpots = hotSpotList;

				if (hotListAdapter != null) {
					hotListAdapter.notifyDataSetChanged();
				}
			} else {
				// A failed load empties the list and re-enables refresh here. The block below
				// re-enables it only for a non-empty list.
				hotSpots.clear();
				if (hotListAdapter != null) {
					hotListAdapter.notifyDataSetChanged();
				}
				Toast.makeText(getActivity(), "未找到附近的WiFi", Toast.LENGTH_SHORT)
						.show();
				rootView.findViewById(R.id.refresh).setEnabled(true);
			}

			if (hotSpots != null && hotSpots.size() > 0) {
				rootView.findViewById(R.id.refresh).setEnabled(true);
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
				wifiDisableLayout.setVisibility(View.GONE);
				mapView.setVisibility(View.VISIBLE);
				// Removes the previous markers and any popup overlay before drawing the new set.
				baiduMap.clear();

				// i counts positions in hotSpots. For example, the third nearest hotspot gets
				// "index" 2, which onMarkerClick uses to look it up again.
				int i = 0;
				for (HotSpot node : hotSpots) {

					LatLng sourceLatLng = new LatLng(node.latitude,
							node.longitude);
					CoordinateConverter converter = new CoordinateConverter();
					converter.from(CoordinateConverter.CoordType.COMMON);
					converter.coord(sourceLatLng);
					LatLng desLatLng = converter.convert();

					BitmapDescriptor bitmapDescriptor;
					// Types 0 to 3 get their own marker image and any other type gets the default,
					// mirroring the icon mapping used in the list and popups.
					switch (node.type) {
					case 0:
						bitmapDescriptor = BitmapDescriptorFactory
								.fromResource(R.drawable.location_ct);
						break;
					case 1:
						bitmapDescriptor = BitmapDescriptorFactory
								.fromResource(R.drawable.location_cm);
						break;
					case 2:
						bitmapDescriptor = BitmapDescriptorFactory
								.fromResource(R.drawable.location_cu);
						break;
					case 3:
						bitmapDescriptor = BitmapDescriptorFactory
								.fromResource(R.drawable.location_lock);
						break;
					default:
						bitmapDescriptor = BitmapDescriptorFactory
								.fromResource(R.drawable.location_default);
						break;
					}
					MarkerOptions markerOptions = new MarkerOptions()
							.position(desLatLng).icon(bitmapDescriptor);
					Bundle bundle = new Bundle();
					bundle.putInt("index", i);
					baiduMap.addOverlay(markerOptions).setExtraInfo(bundle);
					i++;
				}
			} else {
				drawerLayout
						.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			}
		}

		/**
		 * Converts both corners from the COMMON coordinate type. left and top come from the
		 * top-left corner, and right and bottom from the bottom-right corner. Any exception here,
		 * including one from fetchHotSpots, yields null, which onPostExecute handles as a failed
		 * load.
		 */
		private List<HotSpot> loadHotSpots() {
			try {
				CoordinateConverter converter = new CoordinateConverter();
				converter.from(CoordinateConverter.CoordType.COMMON);
				converter.coord(topLeft);
				LatLng desTopLeftLatLng = converter.convert();

				CoordinateConverter converter2 = new CoordinateConverter();
				converter2.from(CoordinateConverter.CoordType.COMMON);
				converter2.coord(bottomRight);
				LatLng bottomRightLatLng = converter2.convert();

				double left = desTopLeftLatLng.longitude;
				double top = desTopLeftLatLng.latitude;
				double right = bottomRightLatLng.longitude;
				double bottom = bottomRightLatLng.latitude;
				return fetchHotSpots(left, top, right, bottom);
			} catch (Exception e) {
				return null;
			}
		}

	}

	public final class MyLocationListener implements BDLocationListener {
		@Override
		public final void onReceiveLocation(BDLocation location) {
			// mapView is null after onDestroy, so fixes arriving after teardown are ignored.
			if (location == null || mapView == null)
				return;

			// The marker's accuracy circle uses the fix radius, while the direction is fixed at
			// 100.
			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(location.getRadius())
					.direction(100)
					.latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();
			baiduMap.setMyLocationData(locData);

			if (isFirstFix) {
				isFirstFix = false;
				MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude()));
				baiduMap.animateMapStatus(mapStatusUpdate);
				rootView.findViewById(R.id.location).setEnabled(true);
			}

			// These fields are updated on every fix after the first-fix handling. fetchHotSpots
			// uses them for distances, and the location actions use them for recentring.
			latitude = location.getLatitude();
			longitude = location.getLongitude();
		}
	}

	final class HotSpotAdapter extends ArrayAdapter<HotSpot> {
		public HotSpotAdapter(Context context, List<HotSpot> allEntries) {
			// Passing -1 as the layout resource works because getView inflates list_maplist_item
			// itself and reuses convertView when one is given.
			super(context, -1, allEntries);
		}

		@Override
		public final View getView(int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(getContext(),
						R.layout.list_maplist_item, null);
			}

			HotSpot hotSpot = getItem(position);

			ImageView hotIcon = (ImageView) convertView
					.findViewById(R.id.hot_icon);
			switch (hotSpot.type) {
			case 0:
				hotIcon.setImageResource(R.drawable.id_chinanet);
				break;
			case 1:
				hotIcon.setImageResource(R.drawable.id_cmcc);
				break;
			case 2:
				hotIcon.setImageResource(R.drawable.id_chinaunicom);
				break;
			case 3:
				hotIcon.setImageResource(R.drawable.id_locked);
				break;
			default:
				hotIcon.setImageResource(R.drawable.id_default);
				break;
			}

			TextView hotNameTextView = (TextView) convertView
					.findViewById(R.id.hot_name);
			hotNameTextView.setText(hotSpot.name);

			TextView hotAddressTextView = (TextView) convertView
					.findViewById(R.id.hot_address);
			hotAddressTextView.setText(hotSpot.address);

			TextView distanceTextView = (TextView) convertView
					.findViewById(R.id.distance);
			distanceTextView
					.setText(hotSpot.distance >= 10000 ? (int) (hotSpot.distance / 1000) + "km"
							: (int) hotSpot.distance + "m");
			return convertView;
		}
	}

	final class DistanceComparator implements Comparator<HotSpot> {
		@Override
		public int compare(HotSpot hotSpot1, HotSpot hotSpot2) {
			// Orders by ascending distance, with equal distances returning 0. For example, 120 m
			// against 450 m gives -1, so the 120 m hotspot sorts first.
			return hotSpot1.distance < hotSpot2.distance ? -1
					: hotSpot1.distance == hotSpot2.distance ? 0 : 1;
		}
	}
}
