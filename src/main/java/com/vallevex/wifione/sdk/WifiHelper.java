/*
 * Joins Wi-Fi networks through WifiManager and looks up extra data for each SSID. SSIDs are always
 * compared in quoted form, because quote wraps every value before it is matched against the
 * current connection or a saved configuration. Both connect methods first check whether the device
 * is already on that network. If it is not, they reuse a saved configuration with the same SSID or
 * add a new one, and then enable it. isConnectedTo uses the same quoted comparison after
 * confirming that the active network is connected Wi-Fi. findEntry loads a JSON resource into a
 * static map on its first call and returns SsidInfo objects, which supply a display name, an icon
 * and a login connecter.
 */
package com.vallevex.wifione.sdk;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import com.vallevex.wifione.sdk.portal.ChinaNetConnecter;

public class WifiHelper {
  /**
   * quote a string argument if required.
   * @param content
   * @return string with quotes
   */
  private static String quote(String content) {
    // A null input becomes the empty string and an empty input stays empty, so callers only need
    // to test for "". Any other value gets a pair of double quotes unless it already starts and
    // ends with one: abc becomes "abc", while "abc" is left as it is. A lone quote character has
    // length 1, so it is wrapped and comes out as three quote characters.
    if (null != content) {
      if ("".equals(content)) {
        content = "";
      } else if (content.length() <= 1
              || '"' != content.charAt(0)
              || '"' != content.charAt(content.length() - 1)) {
        StringBuilder sb = new StringBuilder(content.length() + 2);
        sb.append('"').append(content).append('"');
        content = sb.toString();
      }
    } else {
      content = "";
    }

    return content;
  }

  /**
   * Conver duration to hh:mm:ss format
   * @param milliseconds duration in milliseconds
   * @return format "hour:minute:second"
   */
  public static String formatDuration(long milliseconds) {
    // Whole seconds are split into hours, and the remainder into minutes and seconds. For example,
    // 3725000 ms is 3725 s, which gives hour 3725/60/60 = 1, minute (3725-3600)/60 = 2 and second
    // 125%60 = 5, printed as 01:02:05. Hours are not capped at 24.
    long seconds = (int)(milliseconds / 1000);
    int hour = (int)((seconds / 60) / 60);
    int minute = (int)(seconds - hour * 3600) / 60;
    int second = (int)((seconds - hour * 3600) % 60);

    String duration = null;

    try {
      duration = String.format("%02d:%02d:%02d", hour, minute, second);
    } catch (Exception _ex) {
      /*_ignore it*/
    }

    // Null only when String.format throws.
    return duration;
  }

  /**
   * connect to wifi hotspot
   * @param manager {@link WifiManager} instance
   * @param ssid wifi hotspot ssid
   * @param reconnect if the other wifi associate, force connect to this one
   * @return true if operate success, false otherwise
   */
  public static boolean connect(WifiManager manager, String ssid, boolean reconnect) {
    boolean success = false;

    // After quoting, a null or empty ssid becomes "", which skips all work and returns false.
    ssid = quote(ssid);

    if (ssid != null && !"".equals(ssid)) {
      WifiInfo wi = manager.getConnectionInfo();
      // The method acts only when no network is joined (network id -1) or the joined SSID differs.
      // When the device is already on this SSID, it reassociates only if reconnect is set;
      // otherwise it returns false.
      if (wi == null || wi.getNetworkId() == -1 || !ssid.equals(quote(wi.getSSID()))) {
        WifiConfiguration config = null;
        List<WifiConfiguration> networks = manager.getConfiguredNetworks();
        // null while Wi-Fi is disabled
        if (networks == null) {
          return false;
        }
        Iterator<WifiConfiguration> iter = networks.iterator();

        // The first saved configuration whose quoted SSID matches is reused, together with
        // whatever credentials it already stores.
        while (iter.hasNext()) {
          WifiConfiguration c = iter.next();
          if (ssid.equals(quote(c.SSID))) {
            config = c;
            break;
          }
        }

        // When no saved entry exists, an open network with no key management is added, and the id
        // returned by addNetwork is the one enabled below.
        if (config == null) {
          config = new WifiConfiguration();

          config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
          config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
          config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
          config.status = WifiConfiguration.Status.ENABLED;
          config.SSID = ssid;
          config.networkId = manager.addNetwork(config);
        }

        // Passing true asks the framework to connect to this network in preference to the other
        // configured ones.
        success = manager.enableNetwork(config.networkId, true);
      } else if (reconnect) {
        success = manager.reassociate();
      }
    }

    return success;
  }

  /**
   * connect to wifi hotspot whic is scanned by {@link WifiManager#getScanResults()}.
   * @param manager {@link WifiManager} instance
   * @param result the result which is scanned by {@link WifiManager#getScanResults()}
   * @param password when the result is using encrpytion, this is the password to decript
   * @return true if operate success, false otherwise
   */
  public static boolean connectScanned(WifiManager manager, ScanResult result, String password) {
    // The flow matches connect, except that a new configuration gets key settings from the scan's
    // capabilities and the password, and enableNetwork is followed by reconnect. When the device
    // is already on this SSID, nothing is done and false is returned.
    String ssid = quote(result.SSID);
    boolean success = false;

    if (ssid != null && !"".equals(ssid)) {
      WifiInfo wi = manager.getConnectionInfo();
      if (wi == null || wi.getNetworkId() == -1 || !ssid.equals(quote(wi.getSSID()))) {
        WifiConfiguration config = null;
        List<WifiConfiguration> networks = manager.getConfiguredNetworks();
        // null while Wi-Fi is disabled
        if (networks == null) {
          return false;
        }
        Iterator<WifiConfiguration> iter = networks.iterator();

        // find in already configured configurations
        while (iter.hasNext()) {
          WifiConfiguration c = iter.next();

          if (ssid.equals(quote(c.SSID))) {
            config = c;
            break;
          }
        }

        // create new configuration
        if (config == null) {
          config = new WifiConfiguration();

          config.SSID = ssid;

          // Only WEP and PSK networks get key settings; any other security type adds the
          // configuration with the SSID and no key.
          switch (getSecurityType(result)) {
          case WIFICIPHER_WEP:
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            // An empty password leaves the key unset.
            if (password.length() != 0) {
              int length = password.length();
              // WEP-40, WEP-104, and 256-bit WEP (WEP-232?)
              if ((length == 10 || length == 26 || length == 58) && password.matches("[0-9A-Fa-f]*")) {
                config.wepKeys[0] = password;
              } else {
                config.wepKeys[0] = '"' + password + '"';
              }
            }
            break;

          case WIFICIPHER_WPA:
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK); 
            if (password.length() != 0) {
              String pw = password.toString();

              // Exactly 64 hex digits is stored as a raw pre-shared key. Anything else is treated
              // as a passphrase and quoted.
              if (pw.matches("[0-9A-Fa-f]{64}")) {
                config.preSharedKey = pw;
              } else {
                config.preSharedKey = '"' + pw + '"';
              }
            }
            break;

          case WIFICIPHER_INVALID:// Not set
            break;
          }

          config.networkId = manager.addNetwork(config);
        }

        // reconnect runs only after enableNetwork succeeds, and its result becomes the return
        // value.
        if (manager.enableNetwork(config.networkId, true)) {
          success = manager.reconnect();
        }
      }
    }

    return success;
  }

  /**
   * These are the security classes that getSecurityType returns; connectScanned switches on them.
   */
  private static final int WIFICIPHER_INVALID = 0;
  private static final int WIFICIPHER_WEP     = 1;
  private static final int WIFICIPHER_WPA     = 2;
  private static final int WIFICIPHER_EAP     = 3;

  public static int getSecurityType(ScanResult result) {
    int security = WIFICIPHER_INVALID;

    // The tests run in the order WEP, PSK, EAP, and the first match wins, so a string such as
    // WPA2-PSK counts as WIFICIPHER_WPA. Capabilities containing none of the three count as
    // WIFICIPHER_INVALID.
    if (result.capabilities.contains("WEP")) {
      security = WIFICIPHER_WEP; 
    } else if (result.capabilities.contains("PSK")) {
      security = WIFICIPHER_WPA; 
    } else if (result.capabilities.contains("EAP")) {
      security = WIFICIPHER_EAP; 
    } else {
      security = WIFICIPHER_INVALID; 
    }

    return security;
  }

  /**
   * Detect if the passd 'managr' is connected to 'ssid'.
   * @param connman {@link ConnectivityManager} or {@link Context} object
   * @param manager {@link WifiManager} object
   * @param ssid AccessPoint
   * @return true if the active network is wifi and connected to 'ssid' (or to any ssid when 'ssid' is empty)
   */
  static public boolean isConnectedTo(Object connman, WifiManager manager, String ssid) {
    ssid = quote(ssid);

    NetworkInfo activeNetwork = null;

    // connman may be a ConnectivityManager, or a Context from which one is fetched. Any other
    // object, including null, throws InvalidParameterException before anything is checked.
    if (connman instanceof ConnectivityManager) {
      activeNetwork = ((ConnectivityManager) connman).getActiveNetworkInfo();
    } else if (connman instanceof Context) {
      activeNetwork = ((ConnectivityManager)((Context) connman).getSystemService(Context.CONNECTIVITY_SERVICE))
                      .getActiveNetworkInfo();
    } else {
      throw new InvalidParameterException("argument connman must be one of : ConnectivityManager or Context and it's subclass.");
    }

    if (activeNetwork != null &&
      activeNetwork.isConnected() &&
      activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
      // Because quote turns a null ssid into "", a null or empty ssid accepts any connected Wi-Fi
      // network.
      if (ssid == null || ssid.length() == 0) {
        return true;
      } else {
        WifiInfo wi = manager.getConnectionInfo();

        if (wi != null &&
          wi.getNetworkId() != -1 &&
          ssid.equals(quote(wi.getSSID()))) {
          return true;
        }
      }
    }

    return false;
  }


  /** Cache of ssid */
  private static Map<String, SsidInfo> ssidTable = null;

  /** Load ssid.dat from resources */
  private static Map<String, SsidInfo> loadSsidTable() {
    Map<String, SsidInfo> ssidTable = new HashMap<String, SsidInfo>();

    // The whole resource is read into memory and parsed as one JSON object. Its keys are SSIDs,
    // and each value is the object handed to the SsidInfo constructor.
    InputStream input = WifiHelper.class.getResourceAsStream("/com/vallevex/wifione/sdk/resource/ssid.dat");
    ByteArrayOutputStream output = new ByteArrayOutputStream(1024);
    byte[] buf = new byte[1024];

    try {
      int size = 0;

      while ((size = input.read(buf)) > 0) {
        output.write(buf, 0, size);
      }

      JSONObject root = new JSONObject(new String(output.toString("UTF-8")));
      Iterator<String> iter = root.keys();

      while (iter.hasNext()) {
        String key = iter.next();

        ssidTable.put(key, new SsidInfo(key, root.getJSONObject(key)));
      }
    } catch (Exception _ex) {
    } finally {
      try {
        input.close();
      } catch (Exception _ex) {
      }
    }

    // Read and parse errors are swallowed, so the returned map may be empty or only partly filled,
    // but it is never null.
    return ssidTable;
  }

  /**
   * Get the information of passed 'ssid'.
   * @param ssid access point
   * @return the information defined in 'ssid.dat' file.
   */
  public static SsidInfo findEntry(String ssid) {
    //
    // Load SSID table form file.
    //
    if (null == ssidTable) {
      // The table is loaded on the first call and kept for all later calls. A load that failed
      // therefore stays as an empty table and is not retried.
      ssidTable = loadSsidTable();
    }

    Map<String, SsidInfo> table = ssidTable;

    if (!TextUtils.isEmpty(ssid)) {
      int length = ssid.length();

      // A surrounding pair of quotes is stripped so the key matches the unquoted JSON names:
      // "Home" becomes Home, and "" becomes empty.
      if (length > 1 &&
        ssid.charAt(0) == '"' &&
        ssid.charAt(length - 1) == '"') {
        if (length == 2) {
          ssid = "";
        } else {
          ssid = ssid.substring(1, length - 1);
        }
      }
    }

    return table.get(ssid);
  }

  /**
   * Provide some additional infomartion for passed 'ssid'.
   */
  public final static class SsidInfo { 
    /** Accesspoint */
    private String ssid;
    /** point to the icon file */
    private String iconPath;
    /** Chinese name of passed 'ssid' */
    private String name;
    /** Type of ssid */
    private int type;
    /** if support 3g auto login? */
    private int supports3g;
    /** if need auto login? or how to use auto login? */
    private int feature;

    /**
     * Each field is read from a short JSON key. An absent numeric key gives 0, so an entry without
     * "ct" gets no connecter.
     */
    private SsidInfo(String ssid, JSONObject value) {
      this.ssid = ssid;
      iconPath = value.optString("ic");
      name = value.optString("cn");
      type = value.optInt("ct");
      supports3g = value.optInt("3g");
      feature = value.optInt("fe");
    }

    /**
     * Create an instance of {@link ServiceCallback}
     * @return <code>null</code> if 'ssid' can not support autologin.
     * otherwise an instance of autologin service provider
     */
    public final ServiceCallback createConnecter() {
      ServiceCallback connecter = null;

      // Only type 1 maps to a connecter; every other type returns null.
      switch (type) {
        case 1:
          connecter = new ChinaNetConnecter();
          break;
      }

      return connecter;
    }

    /**
     * Load icon from resource file.
     * @return {@link Drawable} object for this ssid
     */
    public final Drawable  loadIcon() {
      // iconPath is resolved inside the same resource folder that holds the SSID table.
      String path = "/com/vallevex/wifione/sdk/resource/" + iconPath;

      InputStream input = getClass().getResourceAsStream(path);
      Drawable icon = Drawable.createFromStream(input, path);
      try {
        input.close();
      } catch (Exception _ex) {
      }
      return icon;
    }

    public final String getName() {
      return name;
    }

    public final int getFeature() {
      return feature;
    }
  }
}
