/*
 * Shows a width-filling ad banner that starts with a placeholder image, fetches ad items in the
 * background, and pages through one ImageView per item. A Handler runs two delayed message chains:
 * what 0 advances the page every slideInterval while autoPlaying is set, and what 1 starts a
 * LoadBannerTask, or waits retryDelay when there is no network. A successful fetch schedules the
 * next fetch after refreshInterval; a failed one retries after retryDelay. Touch handling pauses
 * sliding on press, sends a tap to the click listener, and restarts sliding after a swipe or
 * cancel. Detaching clears both chains and attaching restores them.
 */
package com.vallevex.wifione.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.vallevex.wifione.AttrIds;
import com.vallevex.wifione.PushMessageActivity;
import com.vallevex.wifione.R;
import com.vallevex.wifione.WelfareCommuneActivity;
import com.vallevex.wifione.model.NewsItem;
import com.vallevex.wifione.model.Option;
import com.vallevex.wifione.model.TabConfig;
import com.vallevex.wifione.utils.HttpFileUtil;
import com.vallevex.wifione.utils.ImageLoader2;
import com.vallevex.wifione.utils.JsonApi;
import com.vallevex.wifione.utils.ResponseParser;
import com.vallevex.wifione.utils.WifiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 头部广告
 * 
 */
public class MyBannerLayout extends RelativeLayout implements ViewPager.OnPageChangeListener, View.OnTouchListener
{
    private static final String TAG = MyBannerLayout.class.getSimpleName();
    private OnBannerClickListener clickListener;
    private Context context;
    private ViewPager viewPager;
    private PagePointView pagePointView;
    private ImageView defaultImage;
    private MyPagerAdapter pagerAdapter;
    /**
     * Read from the first styleable attribute; "0" selects the ad2 placeholder and any other
     * value, null included, selects ad1. It is also sent with each ad request.
     */
    private String bannerType ; // 广告轮播图类型
    /**
     * Press position saved on ACTION_DOWN and compared with the release position to tell a tap
     * from a swipe.
     */
    private float downX, downY;

    // 当前触摸位置
    private float rawX;
    /**
     * rawY has 25 subtracted on every event; downY carries the same offset, so the tap test
     * compares like with like.
     */
    private float rawY;

    /**
     * Holds one ImageView per non-null ad item. The adapter holds this same list, which is cleared
     * and refilled on each successful fetch.
     */
    private List<View> viewList = new ArrayList<View>();
    // 定时和获取广告
    private boolean autoPlaying = false;                // 自动轮播
    /**
     * 4 * 1000 = 4000 ms between automatic page changes.
     */
    private int slideInterval = 4 * 1000;               // 轮播图间隔时间
    /**
     * 10 * 1000 = 10000 ms before the first fetch and before each retry.
     */
    private int retryDelay = 10 * 1000;                        // 更新广告间隔时间
    /**
     * 4 * 3600 * 1000 = 14,400,000 ms, or four hours between successful fetches; this fits in an
     * int.
     */
    private int refreshInterval = 4 * 3600 * 1000;             // 广告刷新间隔时间   
    private int currentPosition = 0; // 轮播时当前图片位置，初始化为0

    /**
     * 广告
     */
    private List<NewsItem> bannerItems;

    /** 轮播监听定时器 */
    private Handler handler = new Handler()
    {

        // Message 0 is one slide step and message 1 is one fetch attempt. Each case schedules its
        // own successor, so one pending message keeps a chain alive.
        public final void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                default:
                    break;
                case 0:             // 轮播ads
                	if (autoPlaying && viewPager.getChildCount() > 0) {
                		currentPosition = viewPager.getCurrentItem();
                		// The index wraps using the pager's child count. With 3 children and item
                		// 2 showing, (2 + 1) % 3 = 0, so it returns to the first page.
                		currentPosition = (currentPosition + 1) % viewPager.getChildCount();
                		viewPager.setCurrentItem(currentPosition, true);
                		// Once a slide message runs with autoPlaying false, the chain ends until
                		// startAutoSlide or a swipe posts a new one.
                		if (autoPlaying) 
                			handler.sendEmptyMessageDelayed(0, slideInterval);
                	}
                	break;
                case 1:	// 更新ads
                	// When offline, no task starts and the fetch is tried again after retryDelay.
                	if (isNetworkAvailable())
                		new LoadBannerTask().execute();
                	else
                		handler.sendEmptyMessageDelayed(1, retryDelay);
            }
        }
    };

    public MyBannerLayout(Context context)
    {
        this(context, null);
    }

    public MyBannerLayout(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public MyBannerLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        // The constructor must run with an Activity context, because the Activity cast is used to
        // read the screen metrics.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, AttrIds.Styleable.bannerLayout);
        bannerType = typedArray.getString(0);
        typedArray.recycle();
        this.context = context;
        LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.top_banner, this);
        RelativeLayout viewpagerLayout = (RelativeLayout) view.findViewById(R.id.rl_banner);
        Bitmap bitmap ;
        // The same placeholder chosen here is used as the per-page fallback in MyPagerAdapter.
        if ("0".equals(bannerType))
        	bitmap = WifiUtils.loadBitmapResource(getContext(), R.drawable.ad2);
        else
        	bitmap = WifiUtils.loadBitmapResource(getContext(), R.drawable.ad1);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
        DisplayMetrics metric = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metric);
        int width = metric.widthPixels;
        // Sets the banner height to keep the placeholder's aspect ratio at full screen width. For
        // example, a 1080 px screen and a 720x300 bitmap give 1080 * 300 / 720 = 450 px.
        // Multiplying before dividing keeps the integer result exact in that example.
        int height = width * bitmap.getHeight() / bitmap.getWidth();
        LayoutParams param = (RelativeLayout.LayoutParams) viewpagerLayout.getLayoutParams();
        param.height = height;
        viewpagerLayout.setLayoutParams(param);
        viewPager = (ViewPager) view.findViewById(R.id.vp_top_banner_viewpager);
        pagePointView = (PagePointView) view.findViewById(R.id.ppv_top_banner_pagepoints);
        defaultImage = (ImageView) view.findViewById(R.id.default_img);
        defaultImage.setBackgroundDrawable(bitmapDrawable);
        // Keeps up to 15 pages on each side of the current page attached, so a short banner keeps
        // every page and its loaded image.
        viewPager.setOffscreenPageLimit(15);
        viewPager.setOnPageChangeListener(this);
        viewPager.setOnTouchListener(this);
        // Uses the tapped page index to pick an ad item, then acts on its click type. "app" opens
        // the target URI with ACTION_VIEW. "browser" and "movie" open PushMessageActivity with a
        // TabConfig, and "movie" also sets tabCode "movies". "exchange" opens
        // WelfareCommuneActivity, and "buy" does nothing. Any exception, such as a null type or an
        // out-of-range index, ends the click without effect.
        clickListener = new OnBannerClickListener()
        {
            public final void onItemClick(int position)
            {
                try
                {
                    if (bannerItems != null && bannerItems.size() > 0)
                    {
                        NewsItem item = bannerItems.get(position);
                        if (item != null && item.click != null)
                        {
                            if (item.click.type.equals("app"))
                            {
                                Intent mIntent = new Intent(Intent.ACTION_VIEW);
                                mIntent.setData(Uri.parse(item.click.target));
                                context.startActivity(mIntent);
                            }
                            else if (item.click.type.equals("browser"))
                            {
                                Intent mIntent = new Intent(context, PushMessageActivity.class);
                                TabConfig config = new TabConfig();
                                config.tabUrl = item.click.target;
                                config.tabName = item.click.content;
                                mIntent.putExtra("message", config);
                                context.startActivity(mIntent);
                            } else if (item.click.type.equals("movie")) {
                                Intent mIntent = new Intent(context, PushMessageActivity.class);
                                TabConfig config = new TabConfig();
                                config.tabUrl = item.click.target;
                                config.tabName = item.click.content;
                                config.tabCode = "movies"; // 电影app跳转专用
                                mIntent.putExtra("message", config);
                                context.startActivity(mIntent);
                            } else if (item.click.type.equals("buy")) {
                            	 // 团购暂无跳转
                            } else if (item.click.type.equals("exchange")) {
                            	 	Intent intent = new Intent(context, WelfareCommuneActivity.class);
                                context.startActivity(intent);
                            }
                            
                            // Sends every tracking option of the clicked item with the "clk"
                            // event, after the activity has been started.
                            if (item.tracks != null)
                            {
                                Iterator<Option> iterator = item.tracks.iterator();
                                while (iterator.hasNext())
                                {
                                    HttpFileUtil.sendTrackingUrls(context, iterator.next(), "clk");
                                }
                                return;
                            }
                        }
                    }
                }
                catch (Exception ex)
                {
                }
            }
        };
        
        // The first fetch waits retryDelay, about ten seconds, so the placeholder shows until
        // then.
        handler.sendEmptyMessageDelayed(1, retryDelay);
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
    }

    @Override
    public void onPageSelected(int position)
    {
        // Keeps the dot indicator in step with the page, whether it changed by swipe or by an
        // automatic slide.
        pagePointView.setSelectedIndex(position);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Restarts what onDetachedFromWindow removed; on the first attach the constructor's fetch
        // is still pending.
        if (!handler.hasMessages(1))
            handler.sendEmptyMessageDelayed(1, retryDelay);
        // Resumes sliding only if it was on; a banner that never loaded ads stays still.
        if (autoPlaying && !handler.hasMessages(0))
            handler.sendEmptyMessageDelayed(0, slideInterval);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Both chains hold this view, and so its activity; they stop while it is out of a window.
        handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    /**
     * The guard prevents a second slide chain when each successful fetch calls this again.
     */
    public final void startAutoSlide() {
    	if (!autoPlaying) {
    		autoPlaying = true;
    		handler.sendEmptyMessageDelayed(0, slideInterval);
    	}
    }
    
    public interface OnBannerClickListener
    {
        void onItemClick(int position);
    }

    public boolean onTouch(View v, MotionEvent event)
    {
        // With no pages the event passes straight to the pager and sliding state is left alone.
        if (viewPager.getChildCount() == 0)
        {
            return false;
        }
        int eventAction = event.getAction();   
        rawX = event.getRawX();   
        rawY = event.getRawY() - 25;   
        switch (eventAction)   
        {   
            // Clearing autoPlaying makes the next pending slide message do nothing, which ends
            // that chain. Asking the parent not to intercept keeps a scrolling container from
            // taking the horizontal drag.
            case MotionEvent.ACTION_DOWN:
            	autoPlaying = false;
                this.getParent().requestDisallowInterceptTouchEvent(true);
                downX = rawX;   
                downY = rawY;
                return true;   
            case MotionEvent.ACTION_MOVE:   
                break;   
            case MotionEvent.ACTION_UP:   
                // A tap is a release within 1.5 px of the press on both axes. A press at (100,
                // 200) released at (101, 200.5) is a tap; a release at (103, 200) counts as a
                // swipe.
                if (Math.abs(rawX - downX) < 1.5 && Math.abs(rawY - downY) < 1.5)
                {
                	// 点击：不恢复自动轮播
                	if (clickListener != null)
                	{
                		viewPager.getChildAt(viewPager.getCurrentItem());
                		 // The current pager item is used as the index into bannerItems.
                		 clickListener.onItemClick(viewPager.getCurrentItem());
                	}
                	break;
                }
				// A swipe or a cancel restarts the slide chain, which may have ended while the
				// finger was down.
				autoPlaying = true;
				// Removing any queued slide message first leaves exactly one slide chain running.
				handler.removeMessages(0);
				handler.sendEmptyMessageDelayed(0, slideInterval);
                break;   
            case MotionEvent.ACTION_CANCEL:
            	autoPlaying = true;
            	handler.removeMessages(0);
            	handler.sendEmptyMessageDelayed(0, slideInterval);
                break;
        }   
        // Returning false lets the pager run its own handling for moves and releases.
        return false;   
    }

    final class LoadBannerTask extends AsyncTask<Object, Integer, Object>
    {
        protected final Object doInBackground(Object[] params)
        {
            // Runs off the main thread and returns the parsed JSON reply, or whatever getAdImages
            // gives for bannerType.
            return JsonApi.getInstance().getAdImages(MyBannerLayout.this.context, MyBannerLayout.this.bannerType);
        }
        protected final void onPostExecute(Object result)
        {
            // A reply that comes after the banner left its window starts no new fetch.
            if (getWindowToken() == null)
                return;
            JSONObject object = (JSONObject) result;
            try
            {
                // A reply counts as a success only when its "result" field is 0; a null reply or
                // any other code schedules a retry.
                if (object != null && object.getInt("result") == 0)
                {
                	// The four-hour refresh is queued before the reply is cached and parsed.
                	handler.sendEmptyMessageDelayed(1, refreshInterval);
                    // Saves the raw reply as ADIMAGECACHE in the app cache directory, which
                    // onPreExecute reads before each fetch.
                    WifiUtils.writeFile(new File(getContext().getCacheDir(), "ADIMAGECACHE"), object.toString());
                    List<NewsItem> ads = ResponseParser.parseAds(object);
                    // Old items are dropped only when the new parse found at least one ad.
                    if (ads.size() != 0 && bannerItems != null && bannerItems.size() > 0)
                    {
                        bannerItems.clear();
                        bannerItems = null;
                    }
                    // An empty parse leaves the current pages, adapter and items in place.
                    if (ads.size() != 0)
                    {
                        bannerItems = ads;
                        if (viewList != null && viewList.size() > 0)
                        {
                            viewList.clear();
                        }
                        if (pagerAdapter != null)
                        {
                            pagerAdapter = null;
                        }
                        // Makes one stretched ImageView per non-null item and sends each of that
                        // item's tracking options with the "imp" event.
                        for (int i = 0; i < bannerItems.size(); i++)
                        {
                            NewsItem newsItem = bannerItems.get(i);
                            if (newsItem != null)
                            {
                                ImageView imageView = new ImageView(context);
                                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                                viewList.add(imageView);
                                if (newsItem.tracks != null)
                                {
                                    Iterator<Option> iterator = newsItem.tracks.iterator();
                                    while (iterator.hasNext())
                                    {
                                        HttpFileUtil.sendTrackingUrls(context, iterator.next(), "imp");
                                    }
                                }
                            }
                        }
                        // A fresh adapter over the refilled list replaces the old pages; hiding
                        // the placeholder then reveals the pager.
                        pagerAdapter = new MyPagerAdapter(viewList);
                        viewPager.setAdapter(pagerAdapter);
                        defaultImage.setVisibility(View.GONE);
                        // The dot count comes from bannerItems, null entries included.
                        pagePointView.setCount(bannerItems.size());
                        
                        startAutoSlide();   		// 开启自动轮播
                        return;
                    }
                }
                else
                	handler.sendEmptyMessageDelayed(1, retryDelay);
            }
            catch (JSONException ex)
            {
            	// A malformed reply schedules a retry in the same way as a failed result code.
            	handler.sendEmptyMessageDelayed(1, retryDelay);
                ex.printStackTrace();
            }
        }

        /**
         * Runs on the main thread before doInBackground and reads the reply saved by the last
         * successful fetch.
         */
        protected final void onPreExecute()
        {
                String readFile = WifiUtils.readFile(new File(MyBannerLayout.this.context.getCacheDir(), "ADIMAGECACHE"));
                if (!TextUtils.isEmpty(readFile))
                {
                    try
                    {
                        JSONObject object = new JSONObject(readFile);
                        return;
                    }
                    catch (Exception e)
                    {
                        return;
                    }
                }
        }
    }

    /**
     * Serves the views in viewList in order. Images are bound when a page is created, using the
     * matching item's imageUrl.
     */
    public class MyPagerAdapter extends PagerAdapter
    {
        private List<View> views;

        public MyPagerAdapter(List<View> views)
        {
            this.views = views;
        }

        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }
        
        public Object instantiateItem(ViewGroup container, int position)
        {
        	// The fallback drawable follows bannerType, the same rule the constructor uses for the
        	// placeholder.
        	if ("0".equals(bannerType)) {
	        	getContext();
	        	// The count equals views.size(), so the modulo leaves a valid position unchanged;
	        	// for example, 2 % 3 = 2.
	        	ImageLoader2.getInstance().displayImage(views.get(position % views.size()), bannerItems.get(position % views.size()).imageUrl,
		                R.drawable.ad2);
        	} else {
        		getContext();
        		ImageLoader2.getInstance().displayImage(views.get(position % views.size()), bannerItems.get(position % views.size()).imageUrl,
		                R.drawable.ad1);
        	}
            container.addView(views.get(position % views.size()));
            return views.get(position % views.size());
        }

        public void destroyItem(ViewGroup viewGroup, int position, Object object)
        {
            // The view is only detached; it stays in viewList and is reused if the page is created
            // again.
            viewGroup.removeView((View) object); 
        }

        public int getCount()
        {
            return views.size();
        }
    }
    
    /**
     * 判断网络状态
     */
    public final boolean isNetworkAvailable() {
        // Returns true only when the active network is Wi-Fi or mobile; any other network type, or
        // none, returns false.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return true;
           }
            if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                return true;
            }
        }
        return false;
    }

}
