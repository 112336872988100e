/*
 * Displays the signed-in user's account page and runs QQ and WeChat sign-in, keeping the page in
 * step with the login state held in WifiUtils. A user counts as logged in whenever
 * WifiUtils.getLoginOpenid() is non-empty, and every branch below tests that. Login callbacks,
 * worker threads and the LoginTask, LoginInfoTask and SignInTask tasks all report back through
 * messageHandler by message code, and it updates the views and starts the next step. A QQ or
 * WeChat login therefore runs in order: fetch the provider profile, save the name, avatar and
 * openid to WifiUtils, then post 74 so LoginTask registers the profile.
 */
package com.vallevex.wifione;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.aow.android.DAOW;

import com.vallevex.wifione.asynctask.LoginInfoTask;
import com.vallevex.wifione.asynctask.LoginTask;
import com.vallevex.wifione.asynctask.SignInTask;
import com.vallevex.wifione.model.AccountInfo;
import com.vallevex.wifione.model.TabConfig;
import com.vallevex.wifione.model.UserProfile;
import com.vallevex.wifione.utils.APNUtil;
import com.vallevex.wifione.utils.JsonApi;
import com.vallevex.wifione.utils.Logger;
import com.vallevex.wifione.utils.WifiUtils;
import com.vallevex.wifione.view.CircleImageView;
import com.vallevex.wifione.view.AkazamDialog;
import com.vallevex.wifione.view.MyAlertDialog;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQToken;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class NetFragmentExchange extends Fragment implements OnClickListener {
    private WifiManager wifiManager;
    private APNUtil apnUtil;
    private TextView userName;
    private TextView noLoginView;
    private TextView exchangeInfo;
    private TextView kkIdView;
    private TextView kpointInfoView;
    /**
     * Static so that logout() and onActivityResult() can reach the QQ session. It stays null until
     * the QQ login button is tapped.
     */
    public static Tencent tencentApi;

    private ImageView settingIcon;
    private CircleImageView headPortrait;
    private String encodedValue = "ADEPIBbojipWsDHc";
    IWXAPI wxApi;
    /**
     * Avatar downloaded by either login thread. It is written on a worker thread and saved to
     * storage right away, so the views always reload the image from the saved copy rather than
     * from this field.
     */
    private Bitmap avatarBitmap = null;

    private LinearLayout userLevelView;
    private LinearLayout userInfoScoreView;

    /**
     * Created without an explicit Looper, so handleMessage runs on the thread that constructed the
     * fragment. Worker threads and the async tasks post codes here so that all view changes happen
     * on that thread. The profile or AccountInfo object travels in msg.obj.
     */
    Handler messageHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                // Fills the logged-in header entirely from WifiUtils rather than from msg.obj. The
                // login code must therefore store the username, uuid, score and avatar before it
                // posts 69.
                case 69: // 登录成功，显示用户信息
                    NetFragmentExchange.this.noLoginView.setVisibility(View.GONE);

                    NetFragmentExchange.this.userLevelView.setVisibility(View.VISIBLE);
                    NetFragmentExchange.this.userInfoScoreView.setVisibility(View.VISIBLE);

                    NetFragmentExchange.this.kkIdView.setVisibility(View.VISIBLE);
                    // Numbers are shown by string concatenation, so a score of 120 is displayed as
                    // "120".
                    exchangeInfo.setText(WifiUtils.getScore() + "");
                    kpointInfoView.setText(WifiUtils.getKPoint() + "");
                    userName.setText(WifiUtils.getLoginUsername());
                    String uuid = String.format(
                            NetFragmentExchange.this.getResources().getString(
                                    R.string.kk_id), WifiUtils.getLoginUuid());
                    NetFragmentExchange.this.kkIdView.setText(uuid);

                    // Reads the avatar that a login thread saved earlier. The default icon is used
                    // when nothing has been saved yet.
                    Bitmap bmp = WifiUtils.loadHeadImage(getActivity());
                    if (bmp != null) {
                        headPortrait.setImageDrawable(new BitmapDrawable(bmp));
                    } else {
                        headPortrait.setImageDrawable(getResources()
                                .getDrawable(R.drawable.default_icon));
                    }

                    WifiUtils.dismissLoginProgress();

                    break;
                // msg.obj must be a String here, because the cast would fail for any other type.
                case 300: // 提示错误信息
                    Toast.makeText(NetFragmentExchange.this.getActivity(),
                            (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;

                // Refreshes only the two counters. The score row is made visible only when a user
                // is logged in, so a logged-out page keeps the row in whatever state it already
                // had.
                case 68: // 刷新积分和K分
                    if (!TextUtils.isEmpty(WifiUtils.getLoginOpenid())) {
                        NetFragmentExchange.this.userInfoScoreView.setVisibility(View.VISIBLE);
                    }
                    exchangeInfo.setText(WifiUtils.getScore() + "");
                    kpointInfoView.setText(WifiUtils.getKPoint() + "");

                    break;
                // Resets the stored login state to empty strings and zero scores, so the openid
                // test reads as logged out afterwards. Only the score row is hidden here, and the
                // other header views are left as they are.
                case 70: // 登出，清除用户信息
                    WifiUtils.setLoginImgUrl("");
                    WifiUtils.setLoginOpenid("");
                    WifiUtils.setLoginUsername("");
                    WifiUtils.setLevelName("");
                    WifiUtils.setLoginUuid("");

                    WifiUtils.setScore(0);
                    WifiUtils.setKPoint(0);

                    NetFragmentExchange.this.userInfoScoreView.setVisibility(View.GONE);

                    WifiUtils.dismissLoginProgress();

                    break;

                // Final step of both QQ and WeChat login. The UserProfile built by a login thread
                // is handed to LoginTask, together with this handler so the task can post its
                // results back.
                case 74: // 启动登录任务
                    Logger.debug("wifione", "MSG_GET_LOGIN");
                    UserProfile profileLogin = (UserProfile) msg.obj;
                    new LoginTask(getActivity(), profileLogin, messageHandler)
                            .execute();
                    break;

                // msg.obj must be an AccountInfo. When the sign-in dialog reports an action, the
                // counters are re-read from WifiUtils so they show the updated values.
                case 73: // 显示签到对话框
                    AccountInfo accountInfo = (AccountInfo) msg.obj;
                    new DialogFragmentSignIn(accountInfo,
                            new BaseDialogFragment.ActionListener() {
                                @Override
                                public final void onAction() {
                                    exchangeInfo.setText(WifiUtils
                                            .getScore() + "");
                                    kpointInfoView.setText(WifiUtils
                                            .getKPoint() + "");
                                }
                            }).show(getActivity().getSupportFragmentManager(),
                            "signin");

                    break;
				// Posted by the avatar-refresh thread in onCreateView once a download attempt has
				// finished. It reloads the saved image and falls back to the default icon.
				case 219: // 加载头像
                    Bitmap headImage = WifiUtils
                            .loadHeadImage(getActivity());
                    if (headImage != null) {
						headPortrait.setImageDrawable(new BitmapDrawable(
								headImage));
                    } else {
						headPortrait.setImageDrawable(getResources()
                                .getDrawable(R.drawable.default_icon));
                    }
                    break;
            }
        }
    };
    /**
     * Scratch copy of the QQ profile, written by the QQ user-info worker thread. The WeChat path
     * also copies the VIP and level values from here, so they stay at 0 unless a QQ profile was
     * loaded earlier in this same fragment instance.
     */
    String nickname = "";
    String country = "";
    String province = "";
    String city = "";
    String gender = "";
    int vipLevel = 0;
    int isYellowVip = 0;
    int isYellowYearVip = 0;
    int level = 0;
    int yellowVipLevel = 0;
    String figureUrl = "";
    String openId = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The WeChat API object is created once per fragment. The login button calls registerApp
        // again before each auth request.
        wxApi = WXAPIFactory.createWXAPI(getActivity(), WifiUtils.wxAppId,
                true);
        wxApi.registerApp(WifiUtils.wxAppId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Binds the views and attaches this fragment as the click listener for every row. It then
        // sets up the header from whatever login state WifiUtils already holds.
        wifiManager = (WifiManager) getActivity().getSystemService(
                Context.WIFI_SERVICE);
        View rootView = inflater.inflate(R.layout.main_more, container,
                false);
        apnUtil = new APNUtil(getActivity());
        headPortrait = (CircleImageView) rootView
                .findViewById(R.id.head_portrait);

        userName = (TextView) rootView.findViewById(R.id.user_name);
        exchangeInfo = (TextView) rootView.findViewById(R.id.exchange_info);
        noLoginView = (TextView) rootView.findViewById(R.id.no_login);
        kkIdView = (TextView) rootView.findViewById(R.id.kk_id);
        settingIcon = (ImageView) rootView.findViewById(R.id.to_setting);
        userLevelView = (LinearLayout) rootView.findViewById(R.id.user_level);
        userInfoScoreView = (LinearLayout) rootView.findViewById(R.id.user_info_score);

        kpointInfoView = (TextView)rootView.findViewById(R.id.kpoint_info);

        headPortrait.setOnClickListener(this);

        // 隐藏点评，积分记录，K分记录，兑换记录
        rootView.findViewById(R.id.comment_rl).setVisibility(View.GONE);
        rootView.findViewById(R.id.score_history_rl).setVisibility(View.GONE);
        rootView.findViewById(R.id.kpoint_history_rl).setVisibility(View.GONE);
        rootView.findViewById(R.id.exchange_history_rl).setVisibility(View.GONE);

        // Every row, including the four hidden above, routes to onClick(). The hidden rows simply
        // cannot be tapped while they are GONE.
        rootView.findViewById(R.id.inteGralWall_rl).setOnClickListener(this);

        rootView.findViewById(R.id.singin_rl).setOnClickListener(this);
        rootView.findViewById(R.id.exchange_rl).setOnClickListener(this);
        rootView.findViewById(R.id.comment_rl).setOnClickListener(this);
        rootView.findViewById(R.id.exchange_history_rl).setOnClickListener(
                this);
        rootView.findViewById(R.id.score_history_rl)
                .setOnClickListener(this);
        
        rootView.findViewById(R.id.kpoint_history_rl)
                .setOnClickListener(this);
        
        rootView.findViewById(R.id.property_detail_rl)
                .setOnClickListener(this);
        rootView.findViewById(R.id.to_setting).setOnClickListener(this);

        rootView.findViewById(R.id.score_help_img).setOnClickListener(this);
        rootView.findViewById(R.id.property_detail_help_img).setOnClickListener(this);

        // Already logged in: the header is filled at once from the stored values and cached
        // avatar. A newer copy of the avatar is then fetched in the background.
        if (!TextUtils.isEmpty(WifiUtils.getLoginOpenid())) {
            userLevelView.setVisibility(View.VISIBLE);
            userInfoScoreView.setVisibility(View.VISIBLE);
            kkIdView.setVisibility(View.VISIBLE);
        	noLoginView.setVisibility(View.GONE);
            userName.setText(WifiUtils.getLoginUsername());
            exchangeInfo.setText(WifiUtils.getScore() + "");
            kpointInfoView.setText(WifiUtils.getKPoint() + "");
            kkIdView.setText(String.format(this.getResources().getString(
                    R.string.kk_id), WifiUtils.getLoginUuid() + ""));

            Bitmap bmp = WifiUtils.loadHeadImage(getActivity());
            if (bmp != null) {
                headPortrait.setImageDrawable(new BitmapDrawable(bmp));

            } else {
                headPortrait.setImageDrawable(this.getResources().getDrawable(
                        R.drawable.default_icon));
            }
            // The network download runs off the UI thread. The result is only saved here, and the
            // view is updated later through message 219.
            new Thread(new Runnable() {
                @Override
                public final void run() {
                    // The download happens only when checkInternetAccess() returns 0. Any other
                    // value skips it.
                    if (WifiUtils.checkInternetAccess() == 0) {
                        Bitmap img = WifiUtils.downloadBitmap(WifiUtils
                                .getLoginImgUrl());
                        if (img != null) {
                            WifiUtils.saveHeadImage(getActivity(), img);
                        }
                    }
                    // Sent whether or not the download ran or succeeded. The view therefore always
                    // ends up showing the best available saved image.
                    NetFragmentExchange.this.messageHandler
                            .sendEmptyMessage(219);
                }
            }).start();
        } else {
            // INVISIBLE keeps the header views' space in the layout, unlike the GONE used by the
            // handler's logout case.
            kkIdView.setVisibility(View.INVISIBLE);
            userLevelView.setVisibility(View.INVISIBLE);
            userInfoScoreView.setVisibility(View.INVISIBLE);
        	noLoginView.setVisibility(View.VISIBLE);
            headPortrait.setImageDrawable(getResources().getDrawable(
                    R.drawable.default_icon));
        }
        Log.e("wifione", "onCreateView");
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Static so that other screens can call it with any Context. It clears the same stored fields
     * as message 70, ends a live QQ session, then starts MainActivity so that a fresh page reads
     * the empty state. When nobody is logged in, it only shows a toast.
     */
    public static void logout(Context activity) {

        if (!TextUtils.isEmpty(WifiUtils.getLoginOpenid())) {
            WifiUtils.setLoginImgUrl("");
            WifiUtils.setLoginOpenid("");
            WifiUtils.setLoginUsername("");
            WifiUtils.setLevelName("");
            WifiUtils.setLoginUuid("");

            WifiUtils.setScore(0);
            WifiUtils.setKPoint(0);
            // The QQ session exists only if QQ login was used in this process, so a null check
            // comes first.
            if (tencentApi != null && tencentApi.isSessionValid()) {
                tencentApi.logout(activity);
            }

            Intent intent = new Intent();
            intent.setClass(activity, MainActivity.class);

            activity.startActivity(intent);
        } else {
            Toast.makeText(activity,
                    activity.getResources().getString(R.string.tip_nologin), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Runs on every return to the page, including the return from the WeChat app. A non-empty
     * stored WeChat code means an authorization is waiting to be exchanged, so login proceeds.
     * Otherwise a logged-in user's account info is refreshed through LoginInfoTask.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (TextUtils.isEmpty(WifiUtils.getWxCode())) {
            if (!TextUtils.isEmpty(WifiUtils.getLoginOpenid())) {
                new LoginInfoTask(getActivity(), messageHandler)
                        .execute();
            }
        } else {
            // The WeChat exchange makes two network calls, so it runs on a worker thread. Data
            // reaches the UI only through messageHandler.
            final UserProfile profile = new UserProfile();
            new Thread(new Runnable() {
                @Override
                public final void run() {
                    try {
                        // https://api.weixin.qq.com/sns/oauth2/access_token?
                        // appid=APPID&secret=SECRET&code=CODE&grant_type=authorization_code
                        String tokenURL = String
                                .format(
                                        "https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code",
                                        WifiUtils.wxAppId,
                                        WifiUtils.wxAppKey,
                                        WifiUtils.getWxCode());
                        JSONObject jsonToken = JsonApi.getInstance()
                                .fetchJson(tokenURL);
                        Logger.debug("Lorin", "wx json received");

                        // The code is cleared right after the token request, so a later onResume
                        // will not try to exchange the same code again, even if the rest of this
                        // thread fails.
                        WifiUtils.setWxCode("");
                        String token = jsonToken.optString("access_token");
                        String open_id = jsonToken.optString("openid");

                        String profileURL = String
                                .format(
                                        "https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s",
                                        token, open_id);
                        JSONObject userInfoJson = JsonApi.getInstance().fetchJson(
                                profileURL);
                        Logger.debug("Lorin", "wx jsonx: "
                                + userInfoJson.toString());

                        // The WeChat "sex" field is stored as an int as received. optString and
                        // optInt return empty strings or 0 for missing keys instead of throwing.
                        profile.openId = userInfoJson.optString("openid");
                        profile.city = userInfoJson.optString("city");
                        profile.gender = userInfoJson.optInt("sex");
                        profile.nickname = userInfoJson.optString("nickname");
                        profile.province = userInfoJson.optString("province");
                        profile.country = userInfoJson.optString("country");
                        String headImgUrl = userInfoJson.optString("headimgurl");

                        profile.headImgUrl = headImgUrl;
                        // WeChat supplies no such values, so these are copied from the QQ scratch
                        // fields, which normally hold 0.
                        profile.isYellowVip = isYellowVip;
                        profile.isYellowYearVip = isYellowYearVip;
                        profile.level = level;
                        profile.vipLevel = vipLevel;
                        profile.yellowVipLevel = yellowVipLevel;
                        // loginType 1 marks a WeChat login, while the QQ path uses 0.
                        profile.loginType = 1;

                        Logger.debug("Lorin", "fld: " + headImgUrl);
                        avatarBitmap = WifiUtils.downloadBitmap(headImgUrl);

                        WifiUtils.saveHeadImage(getActivity(),
                                avatarBitmap);

                        WifiUtils.setLoginImgUrl(profile.headImgUrl);
                        WifiUtils.setLoginUsername(profile.nickname);
                        WifiUtils.setLoginOpenid(open_id);

                        // Hands the profile to LoginTask by way of message 74. Unlike the QQ path,
                        // no message 69 is posted here, so the header is filled later by whatever
                        // the task reports back.
                        messageHandler.sendMessage(messageHandler
                                .obtainMessage(74,
                                        profile));
                    } catch (Exception e) {
                        // Any failure in the exchange, such as a network error or a missing JSON
                        // response, ends the thread here and sends no message. The stored code has
                        // already been cleared if the first fetch returned.
                        Logger.debug("Lorin", e.getMessage());
                        e.getStackTrace();
                    }
                }
            }).start();
        }

        // Runs after either branch above. While the WeChat thread is still running the openid is
        // usually empty, so the page first shows the logged-out state.
        if (TextUtils.isEmpty(WifiUtils.getLoginOpenid())) {
            kkIdView.setVisibility(View.INVISIBLE);
            userLevelView.setVisibility(View.INVISIBLE);
            userInfoScoreView.setVisibility(View.INVISIBLE);
            noLoginView.setVisibility(View.VISIBLE);
            headPortrait.setImageDrawable(getResources().getDrawable(
                    R.drawable.default_icon));
        }
        // Dismisses any login progress left open when the user returned without finishing a login.
        WifiUtils.dismissLoginProgress();
    }

    /**
     * When the fragment is shown again after being hidden it is not recreated, so the counters are
     * re-read here to pick up changes made while it was hidden.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            exchangeInfo.setText(WifiUtils.getScore() + "");
            kpointInfoView.setText(WifiUtils.getKPoint() + "");
        }
        super.onHiddenChanged(hidden);
    }

    /**
     * Most rows require a login. When nobody is logged in they show showLoginDialog() instead of
     * opening their screen. Sign-in and the help and settings entries open without that check.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exchange_rl:
                if (TextUtils.isEmpty(WifiUtils.getLoginOpenid())) {
                    this.showLoginDialog();
                } else {
                    this.startActivity(new Intent(this.getActivity(),
                            WelfareCommuneActivity.class));
                }
                break;
            case R.id.score_help_img:
		        this.startActivity(new Intent(this.getActivity(),
		                ScoreHelpActivity.class));
            	break;
            case R.id.property_detail_help_img:
                this.startActivity(new Intent(this.getActivity(),
                        ScoreHelpActivity.class));
                break;
            case R.id.to_setting:
                this.startActivity(new Intent(this.getActivity(),
                        SettingActivity.class));
                break;
            case R.id.score_history_rl:
                if (TextUtils.isEmpty(WifiUtils.getLoginOpenid())) {
                    this.showLoginDialog();
                } else {

                    this.startActivity(new Intent(this.getActivity(),
                            ScoreHistoryActivity.class));
                }
                break;
            case R.id.kpoint_history_rl:
                if (TextUtils.isEmpty(WifiUtils.getLoginOpenid())) {
                    this.showLoginDialog();
                } else {

                    this.startActivity(new Intent(this.getActivity(),
                            KPointHistoryActivity.class));
                }
                break;
            case R.id.exchange_history_rl:
                if (TextUtils.isEmpty(WifiUtils.getLoginOpenid())) {
                    this.showLoginDialog();
                } else {
                    this.startActivity(new Intent(this.getActivity(),
                            ExchangeHistoryActivity.class));
                }
                break;
            case R.id.property_detail_rl:
                if (TextUtils.isEmpty(WifiUtils.getLoginOpenid())) {
                    this.showLoginDialog();
                } else {
                    this.startActivity(new Intent(this.getActivity(),
                            PropertyDetailActivity.class));
                }
                break;

            case R.id.comment_rl:
                if (TextUtils.isEmpty(WifiUtils.getLoginOpenid())) {
                    this.showLoginDialog();
                } else {
                    Uri uri = Uri
                            .parse("market://details?id=com.akazam.android.wlandialer");
                    this.startActivity(Intent.createChooser(
                            new Intent(Intent.ACTION_VIEW, uri), this
                                    .getActivity().getResources()
                                    .getString(R.string.praise_send_score)));
                }
                break;
            // No login check is made here. SignInTask receives a TabConfig with the tabUrl
            // "sign.in" and reports back through the handler, for example with message 73 to show
            // the sign-in dialog.
            case R.id.singin_rl:
                TabConfig signInTab = new TabConfig();
                signInTab.tabUrl = "sign.in";
                new SignInTask(getActivity(), messageHandler).execute(signInTab);
                break;
            case R.id.inteGralWall_rl:
                // 进入积分墙
            	if(TextUtils.isEmpty(WifiUtils.getLoginOpenid()))
            		showLoginDialog();
            	else {
	                // The id is built as openid, separator, uuid, separator. For example, openid
	                // "abc" and uuid "42" give "abc", the separator, "42", the separator.
	                String userId = WifiUtils.getLoginOpenid()
	                        + "ZORVIK" + WifiUtils.getLoginUuid() +  "ZORVIK";
	                DAOW.getInstance(getActivity()).setUserId(userId);
	                DAOW.getInstance(getActivity()).show(getActivity());
            	}
                break;
            case R.id.head_portrait:
                // Tapping the avatar opens the login picker only when nobody is logged in. show()
                // is called before setContentView because an AlertDialog's window content can only
                // be replaced after the dialog has been shown.
                if (TextUtils.isEmpty(WifiUtils.getLoginOpenid())) {
                    final AlertDialog dialog = new AlertDialog.Builder(
                            getActivity()).create();
                    // 利用show()函数调用Dialog
                    dialog.show();
                    Window window = dialog.getWindow();
                    // 设置窗口的内容页面
                    window.setContentView(R.layout.dialog_login);
                    window.setGravity(Gravity.BOTTOM); // 此处可以设置dialog显示的位置
                    window.setLayout(LayoutParams.MATCH_PARENT,
                            LayoutParams.WRAP_CONTENT);

                    ImageView wxLoginImg = (ImageView) window
                            .findViewById(R.id.wx_login);
                    ImageView qqLoginImg = (ImageView) window
                            .findViewById(R.id.qq_login);
                    ImageView cancelImg = (ImageView) window
                            .findViewById(R.id.close_login);
                    cancelImg.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 关闭alertDialog
                            dialog.cancel();
                        }
                    });

                    wxLoginImg.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // WeChat login only sends the auth request. Its result arrives later
                            // as the stored code that onResume exchanges.
                            wxApi.registerApp(WifiUtils.wxAppId);
                            if (!wxApi.isWXAppInstalled()) {
                                Toast.makeText(
                                        getActivity(),
                                        getActivity()
                                                .getResources()
                                                .getString(R.string.tip_noinstall),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                // snsapi_userinfo is the WeChat scope that allows the userinfo
                                // request made in onResume.
                                SendAuth.Req req = new SendAuth.Req();
                                req.scope = "snsapi_userinfo";
                                req.state = "com_vallevex_wifione";
                                wxApi.sendReq(req);
                                WifiUtils
                                        .showLoginProgress(getActivity());
                                dialog.cancel();
                            }
                        }
                    });

                    qqLoginImg.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Either QQ package name counts as installed.
                            if (WifiUtils
                                    .isPackageInstalled("com.tencent.mobileqq")
                                    || WifiUtils
                                            .isPackageInstalled("com.tencent.qq")) {
                                // A new Tencent instance replaces any previous one on each tap,
                                // and onActivityResult and logout use whichever instance was
                                // stored last.
                                tencentApi = Tencent
                                        .createInstance(WifiUtils.qqAppId,
                                                WifiUtils.getAppContext());
                                // The login call is made only when there is no valid session. The
                                // progress indicator is shown and the dialog closed in both cases.
                                if (!tencentApi.isSessionValid()) {
                                    tencentApi.login(getActivity(), "all",
                                            new QqLoginListener());
                                }
                                WifiUtils
                                        .showLoginProgress(getActivity());
                                dialog.cancel();
                            } else {
                                Toast.makeText(
                                        getActivity(),
                                        getActivity()
                                                .getResources()
                                                .getString(R.string.tip_noQQinstall),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
                break;
        }
    }

    /**
     * Handles the QQ login result in two stages. The first stage records the openid, and the
     * second requests the user profile through a nested listener. That listener completes the
     * login by posting 69 and then 74.
     */
    final class QqLoginListener implements IUiListener {
        @Override
        public final void onComplete(Object response) {
            Logger.debug("Lorin", "qq onComplete");
            JSONObject obj = (JSONObject) response;
            try {
                Logger.debug("Lorin", "QQ json received");
                // A non-zero ret leaves openId unchanged, so the previous value, normally an empty
                // string, is used later.
                int ret = obj.getInt("ret");
                if (ret == 0) {
                    openId = obj.getString("openid");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Callbacks for the profile request. The result is handled on a new thread because it
            // includes an avatar download.
            IUiListener listener = new IUiListener() {
                @Override
                public final void onComplete(Object b) {
                    Logger.debug("Lorin", "qq IUiListener onComplete");
                    // Runs off the UI thread, so every view update goes through messageHandler.
                    new Thread() {
                        @Override
                        public final void run() {
                            JSONObject json = (JSONObject) b;
                            if (json == null) {
                                messageHandler.sendMessage(messageHandler
                                        .obtainMessage(300,
                                                getResources().getString(
                                                        R.string.no_receive_info)));
                            }
                            try {
                                // A non-zero ret posts the server message as a toast, but
                                // processing continues with whatever fields the JSON contains.
                                int ret = json.optInt("ret");
                                if (ret != 0) {
                                    messageHandler.sendMessage(messageHandler
                                            .obtainMessage(
                                                    300,
                                                    json.getString("msg")));
                                }
                                Log.d("wifione", "json==" + json.toString());

                                // Fields are copied into the fragment's scratch fields first, then
                                // into a new UserProfile below. Missing keys become empty strings
                                // or 0.
                                nickname = json.optString("nickname");
                                country = "";
                                province = json.optString("province");
                                city = json.optString("city");
                                gender = json.optString("gender");
                                vipLevel = json.optInt("vip");
                                isYellowVip = json.optInt("is_yellow_vip");
                                isYellowYearVip = json
                                        .optInt("is_yellow_year_vip");
                                level = json.optInt("level");
                                yellowVipLevel = json
                                        .optInt("yellow_vip_level");
                                figureUrl = json.optString("figureurl_qq_2");

                                WifiUtils.setLoginUsername(nickname);
                                WifiUtils.setLoginImgUrl(figureUrl);

                                avatarBitmap = WifiUtils.downloadBitmap(figureUrl);
                                WifiUtils.saveHeadImage(getActivity(), avatarBitmap);
                                avatarBitmap.recycle();
                                WifiUtils.setLoginOpenid(openId);

                                UserProfile profile = new UserProfile();
                                profile.city = city;
                                profile.openId = openId;
                                profile.country = country;
                                profile.nickname = nickname;
                                profile.headImgUrl = figureUrl;

                                // The gender text is mapped to an int. An exact match with the one
                                // compared value gives 1, and any other text, including an empty
                                // string, gives 2.
                                if (gender.equals("男")) {
                                    profile.gender = 1;
                                } else {
                                    profile.gender = 2;
                                }

                                // loginType 0 marks a QQ login.
                                profile.loginType = 0;
                                profile.isYellowVip = isYellowVip;
                                profile.isYellowYearVip = isYellowYearVip;
                                profile.level = level;
                                profile.province = province;
                                profile.vipLevel = vipLevel;
                                profile.yellowVipLevel = yellowVipLevel;

                                // The order matters: 69 fills the header from the values just
                                // stored in WifiUtils, and 74 then starts LoginTask with the same
                                // profile.
                                messageHandler.sendMessage(messageHandler
                                        .obtainMessage(69,
                                                profile));
                                messageHandler.sendMessage(messageHandler
                                        .obtainMessage(74,
                                                profile));
                            } catch (Exception e) {
                                Logger.debug("Lorin", e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    }.start();// 分线程
                }

                // A failed profile request shows the error and closes the progress indicator, and
                // the stored login state is not changed.
                @Override
                public final void onError(UiError e) {
                    Logger.debug("Lorin", "qq IUiListener onError");
                    messageHandler.sendMessage(messageHandler.obtainMessage(
                            300, e.errorMessage));
                    WifiUtils.dismissLoginProgress();

                }

                @Override
                public final void onCancel() {
                    Logger.debug("Lorin", "qq IUiListener onCancel");
                    WifiUtils.dismissLoginProgress();
                }

            };
            // The token comes from the shared tencentApi that completed the login, so the profile
            // request is made for the user who just logged in.
            QQToken qqToken = tencentApi.getQQToken();
            UserInfo info = new UserInfo(getActivity(), qqToken);
            info.getUserInfo(listener);
        }

        /**
         * Shows the login error as a toast through message 300. The progress indicator is left as
         * it is.
         */
        @Override
        public final void onError(UiError e) {
            Logger.debug("Lorin", "qq onError");
            messageHandler.sendMessage(messageHandler.obtainMessage(
                    300, e.errorMessage));
        }

        @Override
        public final void onCancel() {
            Logger.debug("Lorin", "qq onCancel");
            WifiUtils.dismissLoginProgress();
        }
    }

    /**
     * The QQ SDK receives its login result through this callback, so it is forwarded to the stored
     * Tencent instance and reaches QqLoginListener from there.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        tencentApi.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Tells a logged-out user to log in. The OK handler is empty, and login itself starts only
     * from the avatar picker.
     */
    private void showLoginDialog() {
        AkazamDialog loginDialog = new MyAlertDialog.Builder(getActivity())
                .asBuilder()
                .setTitle(getResources().getString(R.string.tip))
                .setMessage(
                        getResources().getString(R.string.please_input_pas))
                .setButton(getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int which) {
                            }
                        }).build();
        loginDialog.show();
    }
}
