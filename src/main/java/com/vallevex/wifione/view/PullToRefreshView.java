/*
 * Wraps a scrollable child (an AdapterView or ScrollView declared between header and footer in
 * XML) with a pull-down header and a pull-up footer that trigger refresh callbacks. The header is
 * added first with a negative top margin equal to its height, so it sits hidden above the content.
 * Every drag, in either direction, is done by changing that one margin, which shifts the whole
 * column of children. onInterceptTouchEvent decides whether a vertical drag starts at the
 * content's top or bottom and sets pullDirection. onTouchEvent then moves the margin and updates
 * arrow and labels; on release it either snaps back or enters the refreshing state and calls the
 * listener. Callers must call resetHeader or resetFooter to leave the refreshing state, since new
 * pulls are not intercepted while either side is refreshing.
 */
package com.vallevex.wifione.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.vallevex.wifione.R;

public class PullToRefreshView extends LinearLayout
{
	private LayoutInflater inflater;

	/**
	 * During a drag each side's state moves between PULL_TO_REFRESH and RELEASE_TO_REFRESH, and it
	 * becomes REFRESHING on release past the threshold; it starts at 0, which matches none of the
	 * constants.
	 */
	private int headerState;
	private int footerState;
	private static final int PULL_TO_REFRESH = 2;
	private static final int RELEASE_TO_REFRESH = 3;
	private static final int REFRESHING = 4;

	private AdapterView<?> adapterView;
	private boolean headerLocked;
	private ScrollView scrollView;

	/**
	 * Raw screen coordinates of the last touch, set on ACTION_DOWN and, during a pull, after every
	 * move so that each move's gap is relative to the previous event.
	 */
	private int touchDownY;
	private int touchDownX;
	/**
	 * Which side the current or last gesture pulls; set only when a drag is intercepted and not
	 * cleared on release.
	 */
	private int pullDirection;
	private static final int PULL_DOWN = 1;
	private static final int PULL_UP = 0;
	private int headerHeight;
	private int footerHeight;
	private View headerView;
	private ImageView headerArrow;
	private ProgressBar headerProgress;
	private TextView headerText;
	private TextView headerUpdatedText;

	private View footerView;
	private ImageView footerArrow;
	private ProgressBar footerProgress;
	private TextView footerText;
	private TextView footerUpdatedText;

	private boolean touchDisabled;
	private OnHeaderRefreshListener headerListener;
	private OnFooterRefreshListener footerListener;
	private RotateAnimation pullUpAnimation;
	private RotateAnimation pullDownAnimation;
	private boolean footerLocked;

	public PullToRefreshView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initHeader();
	}

	public PullToRefreshView(Context context)
	{
		super(context);
		initHeader();
	}

	/**
	 * Requires onFinishInflate to have run, since footerView is created there; afterwards pull-up
	 * moves neither shift the layout nor snap it back.
	 */
	public final void lockFooter()
	{
		footerLocked = true;
		footerView.setVisibility(View.GONE);
	}

	/**
	 * Only stops pull-down moves and the snap-back on release; the header stays in the layout.
	 */
	public final void lockHeader()
	{
		headerLocked = true;
	}

	/**
	 * Runs from the constructor, before XML children are added, so the header becomes child 0.
	 * Both arrow animations rotate about the arrow's centre and keep their end angle, so the arrow
	 * stays flipped until the opposite animation runs.
	 */
	private void initHeader()
	{
		pullUpAnimation = new RotateAnimation(0, -180,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		pullUpAnimation.setInterpolator(new LinearInterpolator());
		pullUpAnimation.setDuration(250L);
		pullUpAnimation.setFillAfter(true);

		pullDownAnimation = new RotateAnimation(-180, 0,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		pullDownAnimation.setInterpolator(new LinearInterpolator());
		pullDownAnimation.setDuration(250L);
		pullDownAnimation.setFillAfter(true);

		inflater = LayoutInflater.from(getContext());
		headerView = inflater.inflate(R.layout.refresh_header, this, false);

		headerArrow = (ImageView) headerView.findViewById(R.id.pull_to_refresh_image);
		headerText = (TextView) headerView.findViewById(R.id.pull_to_refresh_text);
		headerUpdatedText = (TextView) headerView.findViewById(R.id.pull_to_refresh_updated_at);
		headerProgress = (ProgressBar) headerView.findViewById(R.id.pull_to_refresh_progress);

		// Measured eagerly because no layout pass has happened yet; the height is both the
		// header's fixed height and the negative margin that hides it, e.g. a 60 px header gets
		// topMargin -60.
		measureChild(headerView);
		headerHeight = headerView.getMeasuredHeight();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, headerHeight);
		params.topMargin = -headerHeight;
		addView(headerView, params);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		// Appended after the XML children, so it is always the last child; it needs no negative
		// margin because it already lies below the content and is revealed only by pushing the
		// header margin further negative.
		footerView = inflater.inflate(R.layout.refresh_footer, this, false);

		footerArrow = (ImageView) footerView.findViewById(R.id.pull_to_load_image);
		footerText = (TextView) footerView.findViewById(R.id.pull_to_load_text);
		footerUpdatedText = (TextView) footerView.findViewById(R.id.pull_to_load_updated_at);
		footerProgress = (ProgressBar) footerView.findViewById(R.id.pull_to_load_progress);
		measureChild(footerView);
		footerHeight = footerView.getMeasuredHeight();
		LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, footerHeight);
		addView(footerView, footerParams);

		findContentViews();
	}

	/**
	 * Expects header, content and footer: fewer than three children throws. Scans every child
	 * except the last (the footer); if several qualify, the last AdapterView and last ScrollView
	 * found win, and with neither present it throws.
	 */
	private void findContentViews()
	{
		int childCount = getChildCount();
		if (childCount < 3)
		{
			throw new IllegalArgumentException(
					"this layout must contain 3 child views,and AdapterView or ScrollView must in the second position!");
		}
		for (int i = 0; i < childCount - 1; i++)
		{
			View view = getChildAt(i);
			if (view instanceof AdapterView<?>)
			{
				adapterView = (AdapterView<?>) view;
			}
			if (view instanceof ScrollView)
			{
				scrollView = (ScrollView) view;
			}
		}
		if (adapterView == null && scrollView == null)
		{
			throw new IllegalArgumentException("must contain a AdapterView or ScrollView in this layout!");
		}
	}

	/**
	 * Measures a view before any parent spec exists. The width spec comes from an empty
	 * unspecified parent spec, so callers use only the measured height; a positive layout height
	 * is taken exactly, while WRAP_CONTENT or MATCH_PARENT (both non-positive constants) leave the
	 * height unconstrained so the view reports its natural height.
	 */
	private static void measureChild(View view)
	{
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params == null)
		{
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0,
				0, params.width);
		int lpHeight = params.height;
		int childHeightSpec;
		if (lpHeight > 0)
		{
			childHeightSpec = View.MeasureSpec.makeMeasureSpec(lpHeight,
					View.MeasureSpec.EXACTLY);
		}
		else
		{
			childHeightSpec = View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED);
		}
		view.measure(childWidthSpec, childHeightSpec);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		boolean onInterceptTouchEvent = false;
		int y = (int) event.getRawY();
		int x = (int) event.getRawX();
		// Returning true on a move hands the rest of the gesture to onTouchEvent; touchDownY still
		// holds the ACTION_DOWN position then, so the first handled move includes the whole gap so
		// far.
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			touchDownY = y;
			touchDownX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			int yGap = y - touchDownY;
			int xGap = x - touchDownX;
			// Only mostly vertical moves are considered, so horizontal swipes reach the child
			// unchanged.
			if (Math.abs(xGap) < Math.abs(yGap))
			{
				boolean isIntercepted = false;
				// While either side is refreshing no new pull starts; break leaves the switch and
				// false is returned.
				if (headerState == REFRESHING || footerState == REFRESHING)
				{
					break;
				}
				if (adapterView != null)
				{
					if (yGap > 0)
					{
						View child = adapterView.getChildAt(0);
						// An empty AdapterView has no child views, so no pull is started.
						if (child == null)
						{
							// if adapterView isn't empty, then "child" won't be
							// null
							break;
						}
						if (adapterView.getFirstVisiblePosition() == 0
								&& child.getTop() == 0)
						{
							pullDirection = PULL_DOWN;
							return true;
						}
						// Second check for lists with top padding: the first item counts as at the
						// top when its top lies within 8 px of the padding, e.g. padding 10 and
						// top 16 qualifies.
						int top = child.getTop();
						int padding = adapterView.getPaddingTop();
						if (adapterView.getFirstVisiblePosition() == 0
								&& Math.abs(top - padding) <= 8)
						{
							pullDirection = PULL_DOWN;
							return true;
						}
					}
					else if (yGap < 0)
					{
						View child = adapterView.getChildAt(adapterView.getChildCount() - 1);
						if (child == null)
						{
							// if adapterView isn't empty, then "child" won't be
							// null
							break;
						}
						// A pull-up starts only when the last visible item is the last adapter
						// entry and its bottom is within this view's height.
						if (child.getBottom() <= getHeight()
								&& adapterView.getLastVisiblePosition() == adapterView.getCount() - 1)
						{
							pullDirection = PULL_UP;
							return true;
						}
					}
				}
				if (scrollView != null)
				{
					// 滚动到顶，让父控件的touch正常工作，而不是被scrollView拦截
					View child = scrollView.getChildAt(0);
					// The top is scrollY 0; the bottom is reached when the content height is no
					// more than this view's height plus the scroll offset, e.g. 1200 <= 800 + 400.
					if (yGap > 0 && scrollView.getScrollY() == 0)
					{
						pullDirection = PULL_DOWN;
						isIntercepted = true;
					}
					else if (yGap < 0
							&& child.getMeasuredHeight() <= getHeight()
									+ scrollView.getScrollY())
					{
						pullDirection = PULL_UP;
						isIntercepted = true;
					}
				}
				if (isIntercepted)
				{
					onInterceptTouchEvent = true;
				}
			}
			break;
		}
		return onInterceptTouchEvent;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// While touchDisabled is set every event is consumed without moving anything.
		if (touchDisabled)
		{
			return true;
		}
		int y = (int) event.getRawY();
		int x = (int) event.getRawX();
		switch (event.getAction())
		{
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		{
			// The header's top margin encodes the drag for both sides: 0 or more means the header
			// is fully shown, and -(headerHeight + footerHeight) or less means the footer is fully
			// shown.
			LayoutParams params = (LayoutParams) headerView.getLayoutParams();
			int topMargin = params.topMargin;
			if (pullDirection == PULL_DOWN)
			{
				// Released with the header fully visible: the margin is pinned at 0 so the header
				// stays shown during refresh, the arrow gives way to the progress bar, and then
				// the listener is notified. Otherwise the header slides back to its hidden margin.
				if (topMargin >= 0)
				{
					headerState = REFRESHING;
					setHeaderMargin(0);
					headerArrow.setVisibility(View.GONE);
					headerArrow.clearAnimation();
					headerArrow.setImageDrawable(null);
					headerProgress.setVisibility(View.VISIBLE);
					headerText.setText(R.string.pull_to_refresh_refreshing_label);
					if (headerListener != null)
					{
						headerListener.onHeaderRefresh();
					}
				}
				else
				{
					if (!headerLocked)
					{
						setHeaderMargin(-headerHeight);
					}
				}
			} else if (pullDirection == PULL_UP)
			{
				// With a 60 px header and 50 px footer, a margin of -110 or below triggers the
				// footer refresh and is pinned at -110, while -90 snaps back to -60.
				if (Math.abs(topMargin) >= headerHeight + footerHeight)
				{
					footerState = REFRESHING;
					setHeaderMargin(-(headerHeight + footerHeight));
					footerArrow.setVisibility(View.GONE);
					footerArrow.clearAnimation();
					footerArrow.setImageDrawable(null);
					footerProgress.setVisibility(View.VISIBLE);
					footerText.setText(R.string.pull_to_refresh_footer_refreshing_label);
					if (footerListener != null)
					{
						footerListener.onFooterRefresh();
					}
				}
				else
				{
					if (!footerLocked)
					{
						setHeaderMargin(-headerHeight);
					}
				}
			}
			break;
		}
		case MotionEvent.ACTION_MOVE:
		{
			// touchDownY is overwritten at the end of each move, so yGap is the distance since the
			// previous move event, not since the touch went down.
			int yGap = y - touchDownY;
			if (pullDirection == PULL_DOWN && !headerLocked)
			{
				int topMargin = moveHeader(yGap);
				// Label and arrow change only when the threshold is crossed, so the animation does
				// not restart on every move event.
				if (topMargin >= 0 && headerState != RELEASE_TO_REFRESH)
				{
					headerText.setText(R.string.pull_to_refresh_release_label);
					headerUpdatedText.setVisibility(View.VISIBLE);
					headerArrow.clearAnimation();
					headerArrow.startAnimation(pullUpAnimation);
					headerState = RELEASE_TO_REFRESH;
				}
				else if (topMargin < 0 && topMargin > -headerHeight
						&& headerState == RELEASE_TO_REFRESH)
				{
					headerArrow.clearAnimation();
					headerArrow.startAnimation(pullDownAnimation);
					headerText.setText(R.string.pull_to_refresh_pull_label);
					headerState = PULL_TO_REFRESH;
				}
			}
			else if (pullDirection == PULL_UP && !footerLocked)
			{
				int topMargin = moveHeader(yGap);
				// Mirrors the header threshold, measured as how far the margin has gone past both
				// header and footer heights.
				if (Math.abs(topMargin) >= headerHeight + footerHeight
						&& footerState != RELEASE_TO_REFRESH)
				{
					footerText.setText(R.string.pull_to_refresh_footer_release_label);
					footerArrow.clearAnimation();
					footerArrow.startAnimation(pullUpAnimation);
					footerState = RELEASE_TO_REFRESH;
				}
				else if (Math.abs(topMargin) < headerHeight + footerHeight
						&& footerState == RELEASE_TO_REFRESH)
				{
					footerArrow.clearAnimation();
					footerArrow.startAnimation(pullDownAnimation);
					footerText.setText(R.string.pull_to_refresh_footer_pull_label);
					footerState = PULL_TO_REFRESH;
				}
			}
			touchDownY = y;
			touchDownX = x;
			break;
		}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Applies 30% of the finger movement to the header margin, truncating toward zero: at margin
	 * -60, a 10 px downward move gives -57. Returns the margin, whether changed or not.
	 */
	private int moveHeader(int rawDelta)
	{
		LayoutParams params = (LayoutParams) headerView.getLayoutParams();
		float delta = rawDelta * 0.3f;
		float distance = params.topMargin + delta;
		// Keeps a pull-up from pushing the header into view when the finger goes back down: once
		// the margin is within headerHeight of zero, such as back at -headerHeight, downward moves
		// are ignored.
		if (rawDelta > 0
				&& pullDirection == PULL_UP
				&& Math.abs(params.topMargin) <= headerHeight)
		{
			return params.topMargin;
		}
		// Likewise a pull-down moving back up does not drive the header above its hidden position
		// once it has reached it.
		if (rawDelta < 0
				&& pullDirection == PULL_DOWN
				&& params.topMargin <= -headerHeight)
		{
			return params.topMargin;
		}
		params.topMargin = (int) distance;
		headerView.setLayoutParams(params);
		invalidate(); // redraw
		return params.topMargin;
	}

	private void setHeaderMargin(int margin)
	{
		LayoutParams params = (LayoutParams) headerView.getLayoutParams();
		params.topMargin = margin;
		headerView.setLayoutParams(params);
		invalidate();
	}

	/**
	 * Ends a header refresh and should follow the work started by onHeaderRefresh; the arrow image
	 * is set again because entering the refreshing state cleared it.
	 */
	public final void resetHeader()
	{
		setHeaderMargin(-headerHeight);
		headerArrow.setVisibility(View.VISIBLE);
		headerArrow.setImageResource(R.drawable.ic_pulltorefresh_arrow);
		headerText.setText(R.string.pull_to_refresh_pull_label);
		headerProgress.setVisibility(View.GONE);
		headerState = PULL_TO_REFRESH;
	}

	/**
	 * Ends a footer refresh; restoring the header margin to -headerHeight is what moves the footer
	 * back out of view.
	 */
	public final void resetFooter()
	{
		setHeaderMargin(-headerHeight);
		footerArrow.setVisibility(View.VISIBLE);
		footerArrow.setImageResource(R.drawable.ic_pulltorefresh_arrow_up);
		footerText.setText(R.string.pull_to_refresh_footer_pull_label);
		footerProgress.setVisibility(View.GONE);
		footerState = PULL_TO_REFRESH;
	}

	public final void setOnHeaderRefreshListener(OnHeaderRefreshListener headerRefreshListener)
	{
		headerListener = headerRefreshListener;
	}

	public final void setOnFooterRefreshListener(OnFooterRefreshListener footerRefreshListener)
	{
		footerListener = footerRefreshListener;
	}

	/**
	 * Called when the footer is released past its threshold; resetFooter must follow to allow
	 * further pulls.
	 */
	public interface OnFooterRefreshListener
	{
		void onFooterRefresh();
	}

	public interface OnHeaderRefreshListener
	{
		void onHeaderRefresh();
	}

}
