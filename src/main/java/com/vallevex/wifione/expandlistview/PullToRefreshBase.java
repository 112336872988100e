/*
 * Pull-to-refresh container. onInterceptTouchEvent takes over a downward drag past the touch slop
 * while the child is at its start. onTouchEvent then scrolls the layout to reveal the header and
 * switches the header between its pull and release states. On release it either starts a refresh
 * and calls the listener or springs back. While refreshing, touches are ignored until
 * onRefreshComplete is called.
 */
package com.vallevex.wifione.expandlistview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.vallevex.wifione.AttrIds;

/**
 * Vertical layout of a header above the refreshable view. The header sits above the top edge
 * (negative top padding) and is scrolled into sight by a pull while the view is at its top.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public enum Mode {
		PULL_FROM_START
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh();
	}

	private final T mRefreshableView;
	private final LoadingLayout mHeader;
	private final int mTouchSlop;
	private OnRefreshListener<T> mListener;
	private float mInitialY;
	private boolean mPastHeader, mRefreshing;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.Styleable.pullToRefresh);
		mHeader = new FlipLoadingLayout(context, Mode.PULL_FROM_START, a);
		a.recycle();
		// super.addView is used because this class's addView sends children into the refreshable
		// view; the header is added first so it sits above.
		super.addView(mHeader, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		mRefreshableView = createRefreshableView(context, attrs);
		// Height 0 with weight 1 lets the refreshable view fill whatever the header leaves.
		super.addView(mRefreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the refreshable view shows its start, so a downward drag is a pull. */
	protected abstract boolean isReadyForPull();

	/** The XML children go into the refreshable view. */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		((ViewGroup) mRefreshableView).addView(child, index, params);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Example: a 120 px header gives top padding -120, which puts it just above the visible
		// area. Measuring again after the padding changes makes the children fit the new padding.
		int top = -mHeader.getMeasuredHeight();
		if (getPaddingTop() != top) {
			setPadding(0, top, 0, 0);
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mListener = listener;
	}

	public final void onRefreshComplete() {
		mRefreshing = false;
		mPastHeader = false;
		mHeader.reset();
		scrollTo(0, 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mInitialY = ev.getY();
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			// Only moves are taken over, and the pull is measured from the down point saved above.
			return !mRefreshing && ev.getY() - mInitialY > mTouchSlop && isReadyForPull();
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// While refreshing, the header stays held open and no drag is handled.
		if (mRefreshing) {
			return false;
		}
		int height = mHeader.getContentHeight();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mInitialY = ev.getY();
			return isReadyForPull();
		case MotionEvent.ACTION_MOVE:
			// Half the finger's travel, so the header follows with some resistance.
			int pull = Math.max(0, (int) (ev.getY() - mInitialY) / 2);
			// Example: a 300 px drag gives pull 150 and scrollTo(0, -150); with a header content
			// height of 120 the progress is 1.25 and the pull is past the threshold.
			scrollTo(0, -pull);
			if (height > 0) {
				mHeader.setPullProgress((float) pull / height);
			}
			// Header state calls run only when the pull crosses height, not on every move.
			if (pull > height != mPastHeader) {
				mPastHeader = pull > height;
				if (mPastHeader) {
					mHeader.releaseToRefresh();
				} else {
					mHeader.pullToRefresh();
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mPastHeader) {
				mRefreshing = true;
				// Holds the header fully open at its content height while the refresh runs.
				scrollTo(0, -height);
				mHeader.refreshing();
				if (mListener != null) {
					mListener.onRefresh();
				}
			} else {
				// A release short of the threshold resets the header and scrolls back.
				onRefreshComplete();
			}
			return true;
		default:
			return false;
		}
	}
}
