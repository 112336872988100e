/*
 * Base header for a pull-to-refresh list. It inflates a fixed layout with an arrow image, a
 * progress image and two labels, styles them from the given TypedArray and chooses their
 * drawables. Callers drive it through pullToRefresh, releaseToRefresh, refreshing and reset, plus
 * setPullProgress with the pull fraction. Each of these sets the main label and then hands off to
 * an abstract hook that a subclass implements. When the arrow drawable is an AnimationDrawable,
 * the progress, refreshing and reset hooks are skipped, and that drawable's own animation is
 * started or stopped instead.
 */
package com.vallevex.wifione.expandlistview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallevex.wifione.R;

public abstract class LoadingLayout extends FrameLayout {
    /**
     * Linear timing shared by subclasses so their rotations turn at a constant speed.
     */
    static final Interpolator ANIMATION_INTERPOLATOR = new LinearInterpolator();

    private FrameLayout mInnerLayout;

    protected final ImageView mImageView, mProgressView;
    private final TextView mHeaderText;
    private final TextView mHeaderSubText;

    protected final PullToRefreshBase.Mode mode;

    private CharSequence mPullLabel;
    private CharSequence mRefreshingLabel;
    private CharSequence mReleaseLabel;

    /**
     * Set once in the constructor from the type of the pull drawable, and never changed
     * afterwards.
     */
    private boolean mUseIntrinsicAnimation;

    public LoadingLayout(Context context, final PullToRefreshBase.Mode mode, final TypedArray attrs) {
        super(context);
        this.mode = mode;

        // Inflates with this view as the root, so the layout's views become its children; the
        // lookups below need each of these ids to exist in that layout.
        LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header_vertical, this);
        mInnerLayout = (FrameLayout) findViewById(R.id.fl_inner);
        mHeaderText = (TextView) mInnerLayout.findViewById(R.id.pull_to_refresh_text);
        mProgressView = (ImageView) mInnerLayout.findViewById(R.id.pull_to_refresh_progress);
        mHeaderSubText = (TextView) mInnerLayout.findViewById(R.id.pull_to_refresh_sub_text);
        mImageView = (ImageView) mInnerLayout.findViewById(R.id.pull_to_refresh_image);

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mInnerLayout.getLayoutParams();

        // Pins the inner content to the bottom, so when the header is shorter than its content the
        // bottom part stays visible.
        lp.gravity = Gravity.BOTTOM;

        mPullLabel = context.getString(R.string.pull_to_refresh_pull_label);
        mRefreshingLabel = context.getString(R.string.pull_to_refresh_refreshing_label);
        mReleaseLabel = context.getString(R.string.pull_to_refresh_release_label);

        // attribute index 1: header background
        if (attrs.hasValue(1)) {
            Drawable background = attrs.getDrawable(1);
            if (null != background && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                setBackgroundDrawable(background);
            }
        }

        // attribute index 10: header text appearance
        if (attrs.hasValue(10)) {
            TypedValue styleID = new TypedValue();
            attrs.getValue(10, styleID);
            int appearanceID = styleID.data;
            if (null != mHeaderText) mHeaderText.setTextAppearance(getContext(), appearanceID);
            if (null != mHeaderSubText) mHeaderSubText.setTextAppearance(getContext(), appearanceID);
        }
        // attribute index 11: sub header text appearance
        if (attrs.hasValue(11)) {
            TypedValue styleID = new TypedValue();
            attrs.getValue(11, styleID);
            int appearanceID = styleID.data;
            if (null != mHeaderSubText) mHeaderSubText.setTextAppearance(getContext(), appearanceID);
        }

        // attribute index 2: header text color
        if (attrs.hasValue(2)) {
            ColorStateList colors = attrs.getColorStateList(2);
            if (null != colors) {
                if (null != mHeaderText) mHeaderText.setTextColor(colors);
                if (null != mHeaderSubText) mHeaderSubText.setTextColor(colors);
            }
        }

        // attribute index 3: sub header text color
        if (attrs.hasValue(3)) {
            // Read after index 2, so when both are set this colour replaces the shared colour on
            // the sub text only.
            ColorStateList colors = attrs.getColorStateList(3);
            if (null != colors && null != mHeaderSubText) {
                mHeaderSubText.setTextColor(colors);
            }
        }

        Drawable pullDrawable = null;
        Drawable loadingDrawable = null;

        // attribute indices 6, 7 and 17: indicator drawables
        if (attrs.hasValue(6)) {
            // Index 6 sets both drawables, then 7 or, failing that, 17 overrides it; with 6 and 17
            // both set, 17 wins, and 7 wins over both.
            pullDrawable = attrs.getDrawable(6);
            loadingDrawable = attrs.getDrawable(6);
        }

        if (attrs.hasValue(7)) {
            pullDrawable = attrs.getDrawable(7);
            loadingDrawable = attrs.getDrawable(7);
        } else if (attrs.hasValue(17)) {
            pullDrawable = attrs.getDrawable(17);
            loadingDrawable = attrs.getDrawable(17);
        }

        // Falls back to the built-in drawables when no attribute was given or the attribute
        // resolved to null.
        if (null == pullDrawable) {
            pullDrawable = context.getResources().getDrawable(R.drawable.default_ptr_flip);
        }

        if (null == loadingDrawable) {
            loadingDrawable = context.getResources().getDrawable(R.drawable.default_ptr_rotate);
        }

        mImageView.setImageDrawable(pullDrawable);
        mProgressView.setImageDrawable(loadingDrawable);

        // Only the pull drawable's type is checked; the loading drawable does not affect this
        // flag.
        mUseIntrinsicAnimation = (pullDrawable instanceof AnimationDrawable);

        // Runs from this constructor before any subclass constructor body, so implementations must
        // not rely on fields that the subclass assigns there.
        onSetDrawables(pullDrawable, loadingDrawable);

        // Also runs before the subclass constructor body, so resetImpl sees the subclass in the
        // same half-built state.
        reset();
    }

    /**
     * Needs layout params already assigned, because it changes their height in place before asking
     * for a new layout.
     */
    public final void setLayoutHeight(int height) {
        getLayoutParams().height = height;
        requestLayout();
    }

    /**
     * Height of the inflated content, which is 0 until the first layout pass.
     */
    public final int getContentHeight() {
        return mInnerLayout.getHeight();
    }

    /**
     * Intrinsic-animation drawables ignore pull progress, so the hook is skipped for them.
     */
    public final void setPullProgress(float scaleOfLayout) {
        if (!mUseIntrinsicAnimation) {
            onPullImpl(scaleOfLayout);
        }
    }

    public final void pullToRefresh() {
        if (null != mHeaderText) {
            mHeaderText.setText(mPullLabel);
        }

        // Now call the callback
        pullToRefreshImpl();
    }

    public final void refreshing() {
        if (null != mHeaderText) {
            mHeaderText.setText(mRefreshingLabel);
        }

        // The flag is true only when the drawable set on mImageView in the constructor was an
        // AnimationDrawable, so the cast matches that drawable.
        if (mUseIntrinsicAnimation) {
            ((AnimationDrawable) mImageView.getDrawable()).start();
        } else {
            // Now call the callback
            refreshingImpl();
        }

        // The sub text stays hidden during refresh; reset shows it again only if it has text.
        if (null != mHeaderSubText) {
            mHeaderSubText.setVisibility(View.GONE);
        }
    }

    public final void releaseToRefresh() {
        if (null != mHeaderText) {
            mHeaderText.setText(mReleaseLabel);
        }

        // Now call the callback
        releaseToRefreshImpl();
    }

    public final void reset() {
        if (null != mHeaderText) {
            mHeaderText.setText(mPullLabel);
        }

        // Makes the arrow visible again, since refreshingImpl in subclasses may have hidden it.
        mImageView.setVisibility(View.VISIBLE);

        if (mUseIntrinsicAnimation) {
            ((AnimationDrawable) mImageView.getDrawable()).stop();
        } else {
            // Now call the callback
            resetImpl();
        }

        if (null != mHeaderSubText) {
            // Null or empty text hides the sub label entirely so it takes no space.
            if (TextUtils.isEmpty(mHeaderSubText.getText())) {
                mHeaderSubText.setVisibility(View.GONE);
            } else {
                mHeaderSubText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Receives the pull fraction exactly as passed to setPullProgress.
     */
    protected abstract void onPullImpl(float scaleOfLayout);

    protected abstract void pullToRefreshImpl();

    protected abstract void refreshingImpl();

    protected abstract void releaseToRefreshImpl();

    protected abstract void resetImpl();

    /**
     * Called once, from the constructor, with the drawables chosen for the arrow and progress
     * views.
     */
    protected abstract void onSetDrawables(Drawable imageDrawable, Drawable progressDrawable);
}
