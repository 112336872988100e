/*
 * Share dialog that sends a message to WeChat or QQ. onCreate creates and registers the WeChat API
 * and keeps a Tencent instance in a static field. onCreateView fills the share fields from
 * contentJson, or from a default message and fixed link when it is empty. For WeChat, the click
 * builds the media message and may load a thumbnail on a worker thread. A Handler message then
 * brings the work back to build and send the request. QQ shares a bundle of the same fields
 * straight away.
 */
package com.vallevex.wifione;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.vallevex.wifione.utils.Logger;
import com.vallevex.wifione.utils.WifiUtils;
import com.vallevex.wifione.wxapi.WXEntryActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description:分享弹框
 */

public class DialogFragmentShare extends BaseDialogFragment implements View.OnClickListener {
	/**
	 * Static and overwritten with the current SSID each time an instance is constructed, including
	 * framework re-creation.
	 */
	public static String sharedSsid = "unknown";// current SSID

	// 分享
	private IWXAPI wxApi;
	private String shareMessage;
	private String shareUrl;
	private String shareTitle;
	private String title;
	private WXMediaMessage mediaMessage;
	private WXWebpageObject webpageObject;
	private String contentJson;
	/**
	 * Static; in the shown code only the close button sets it back to false.
	 */
	public static boolean sharing = false;// dismiss后重置为false
	/**
	 * Replaced in every onCreate; the QQ branch of onClick uses its own local instance instead.
	 */
	public static Tencent tencent;
	String imageUrl = null;

	{
		shareMessage = null;
		shareUrl = null;
		shareTitle = null;
		title = null;
		mediaMessage = null;
		webpageObject = null;
		contentJson = null;
	}

	public DialogFragmentShare() {
		listener = null;
		sharedSsid = WifiUtils.getCurrentSsid();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, android.R.style.Theme_Translucent);
		wxApi = WXAPIFactory.createWXAPI(getActivity(), WifiUtils.wxAppId, true);
		tencent = Tencent.createInstance(WifiUtils.qqAppId, WifiUtils.getAppContext());
		wxApi.registerApp(WifiUtils.wxAppId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(getActivity().getResources().getColor(R.color.half_transparent)));
		View v = inflater.inflate(R.layout.dialog_share, container, false);
		v.findViewById(R.id.close_share).setOnClickListener(this);
		v.findViewById(R.id.wx_share).setOnClickListener(this);
		v.findViewById(R.id.qq_share).setOnClickListener(this);
		// If the JSON is present, every key is required.
		if (TextUtils.isEmpty(contentJson)) {
			shareMessage = getActivity().getString(R.string.str_sharebody);
			shareUrl = "http://dwz.cn/ErFes";
		} else {
			try {
				Logger.debug("Tovan", "shareContentJson: " + contentJson);
				JSONObject o = new JSONObject(contentJson);
				shareMessage = o.getString("message");
				shareTitle = o.getString("share_title");
				imageUrl = o.getString("share_imageUrl");
				shareUrl = o.getString("toUrl");
				title = o.getString("title");
			} catch (JSONException e) {
				// A JSON error makes the whole raw text the message, but fields already read stay
				// set. For example, if share_imageUrl is missing, shareTitle keeps its value while
				// imageUrl and shareUrl stay null.
				shareMessage = contentJson;
				e.printStackTrace();
			}

		}
		return v;
	}

	/**
	 * Created without a Looper argument, so it belongs to the thread that builds the fragment, the
	 * UI thread; this lets the image-loading thread hand its bitmap back to be sent.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// obj is the thumbnail or null, and arg1 picks the scene: 1 means timeline, anything
			// else means chat. Both senders in onClick pass 0.
			case 0: {
				final Bitmap loadedImage = (Bitmap) msg.obj;
				if (loadedImage != null) {
					mediaMessage.setThumbImage(loadedImage);
				}
				int shareType = msg.arg1;
				SendMessageToWX.Req request = new SendMessageToWX.Req();
				// The prefix depends on whether a webpage object exists, and buildTransaction
				// appends a second timestamp, so the timestamp appears twice.
				request.transaction = buildTransaction(DialogFragmentShare.this.webpageObject == null ? "text" + System.currentTimeMillis() : "webpage" + System.currentTimeMillis());
				request.message = mediaMessage;
				if (shareType == 1) {
					// An older WeChat without timeline support gets a toast, and the break leaves
					// the switch without sending.
					if (wxApi.isWXAppSupportAPI()) {
						request.scene = SendMessageToWX.Req.WXSceneTimeline;
						// shareScene is set to "1" or "0" before sendReq, recording which scene
						// was requested.
						WXEntryActivity.shareScene = "1";
					} else {
						Toast.makeText(getActivity(), "您的微信版本过低，不支持朋友圈", Toast.LENGTH_SHORT).show();
						break;
					}
				} else {
					request.scene = SendMessageToWX.Req.WXSceneSession;
					WXEntryActivity.shareScene = "0";
				}
				boolean shareRet = wxApi.sendReq(request);
				Logger.debug("Tovan", "share result: " + shareRet);
			}
				break;
			default:
				break;
			}
		};
	};

	@Override
	public void onClick(View v) {
		Bundle params;
		switch (v.getId()) {
		case R.id.wx_share:
			if (wxApi.isWXAppInstalled()) {
				// With a URL the message wraps a webpage object; without one it is a message with
				// only a description.
				if (!TextUtils.isEmpty(shareUrl)) {
					webpageObject = new WXWebpageObject();
					webpageObject.webpageUrl = shareUrl;
					mediaMessage = new WXMediaMessage(webpageObject);
				} else {
					mediaMessage = new WXMediaMessage();
				}
				mediaMessage.description = shareMessage;
				if (!TextUtils.isEmpty(imageUrl)) {
					// loadImageSync blocks, so it runs off the UI thread; a failed load gives a
					// null bitmap, which the handler skips as a thumbnail.
					new Thread(new Runnable() {

						@Override
						public void run() {
							DisplayImageOptions options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.defaultimg).showImageOnLoading(R.drawable.defaultimg)
									.showImageOnFail(R.drawable.defaultimg).cacheInMemory(true).cacheOnDisk(true).bitmapConfig(android.graphics.Bitmap.Config.ARGB_8888).build();
							Bitmap shareBitmap = ImageLoader.getInstance().loadImageSync(imageUrl);
							// what 0, arg1 0 (chat scene), arg2 -1, obj the bitmap.
							handler.sendMessage(handler.obtainMessage(0, 0, -1, shareBitmap));
						}
					}).start();
				} else {
					handler.sendMessage(handler.obtainMessage(0, 0, -1, null));
				}

			} else {
				Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.tip_noinstall), Toast.LENGTH_SHORT).show();
			}

			break;
		case R.id.qq_share:
			params = new Bundle();
			params.putInt("req_type", 1);
			// shareUrl can be null when the JSON failed before toUrl was read.
			params.putString("targetUrl", shareUrl);
			// An empty share title falls back to the message text.
			params.putString("title", TextUtils.isEmpty(shareTitle) ? shareMessage : shareTitle);
			if (!TextUtils.isEmpty(imageUrl)) {
				params.putString("imageUrl", imageUrl);
			}
			params.putString("summary", shareMessage);
			params.putString("appName", getString(R.string.app_name_space));
			Tencent tencent = Tencent.createInstance(WifiUtils.qqAppId, getActivity());
			tencent.shareToQQ(getActivity(), params, new IUiListener() {

				@Override
				public void onComplete(Object response) {
				}

				@Override
				public void onCancel() {
				}

				@Override
				public void onError(UiError e) {
					// Checks both QQ package names to choose between the SDK's error text and a
					// not-installed tip.
					if (WifiUtils.isPackageInstalled("com.tencent.mobileqq") || WifiUtils.isPackageInstalled("com.tencent.qq")) {
						Toast.makeText(getActivity(), e.errorMessage, Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.tip_noQQinstall), Toast.LENGTH_SHORT).show();
				}
			});

			break;
		case R.id.close_share:
			sharing = false;
			dismiss();
			break;
		default:
			break;
		}
	}

	// 在类型后再追加时间戳，作为微信请求的transaction
	private static String buildTransaction(String type) {
		// A null type yields just the timestamp; otherwise the type with the timestamp appended.
		return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

}
