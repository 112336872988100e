/*
 * Pull-to-refresh indicator that flips an arrow image half a turn when the pull passes the release
 * point and spins a separate progress image while refreshing. LoadingLayout calls the hooks here
 * as the pull state changes. releaseToRefreshImpl starts the forward flip, and pullToRefreshImpl
 * undoes it only if that flip is the current animation. refreshingImpl swaps the arrow for the
 * spinning progress image, and resetImpl restores the idle look. onPullImpl rotates the progress
 * image through a shared matrix around the pivot that onSetDrawables records.
 */
package com.vallevex.wifione.expandlistview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

public class FlipLoadingLayout extends LoadingLayout {

	private final Animation mRotateAnimation, mResetRotateAnimation,
			mRefreshingAnimation;

	private final Matrix mHeaderImageMatrix;

	private final boolean mRotateDrawableWhilePulling;

	private float mRotationPivotX, mRotationPivotY;

	public FlipLoadingLayout(Context context, PullToRefreshBase.Mode mode,
			TypedArray attrs) {
		super(context, mode, attrs);

		// PULL_FROM_START flips counter-clockwise (-180); every other mode flips clockwise (180).
		final int rotateAngle = mode == PullToRefreshBase.Mode.PULL_FROM_START ? -180
				: 180;
        this.mRotateAnimation = new RotateAnimation(0, rotateAngle,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        this.mRotateAnimation.setInterpolator(ANIMATION_INTERPOLATOR);
        this.mRotateAnimation.setDuration(150);
        // fillAfter holds the arrow at the end angle once the 150 ms flip finishes, instead of
        // snapping back.
        this.mRotateAnimation.setFillAfter(true);

        // Runs the flip in reverse, from the flipped angle back to 0, with the same timing and
        // fill.
        this.mResetRotateAnimation = new RotateAnimation(
                rotateAngle, 0, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        this.mResetRotateAnimation.setInterpolator(ANIMATION_INTERPOLATOR);
        this.mResetRotateAnimation.setDuration(150);
        this.mResetRotateAnimation.setFillAfter(true);

		// attribute index 15: rotate the drawable while pulling
		mRotateDrawableWhilePulling = attrs.getBoolean(15, true);

		// The MATRIX scale type makes the progress view draw through mHeaderImageMatrix, which
		// onPullImpl rotates in place on each pull update.
		mProgressView.setScaleType(ImageView.ScaleType.MATRIX);
		mHeaderImageMatrix = new Matrix();
		mProgressView.setImageMatrix(mHeaderImageMatrix);

		// Two full turns every 1200 ms, restarted without end until resetImpl clears it.
		mRefreshingAnimation = new RotateAnimation(0, 720,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
        mRefreshingAnimation.setInterpolator(ANIMATION_INTERPOLATOR);
		mRefreshingAnimation.setDuration(1200);
		mRefreshingAnimation.setRepeatCount(Animation.INFINITE);
		mRefreshingAnimation.setRepeatMode(Animation.RESTART);
	}

	@Override
	protected final void onSetDrawables(Drawable imageDrawable, Drawable progressDrawable) {
		if (null != imageDrawable) {
			int dHeight = imageDrawable.getIntrinsicHeight();
			int dWidth = imageDrawable.getIntrinsicWidth();

			ViewGroup.LayoutParams params = mImageView.getLayoutParams();
			// The box side is the larger intrinsic dimension, so a 40x24 drawable gets a 40x40
			// view.
			params.width = params.height = Math.max(dHeight, dWidth);
			mImageView.requestLayout();

			mImageView.setScaleType(ImageView.ScaleType.MATRIX);
			Matrix matrix = new Matrix();
			// Centres the drawable in the square box; for 40x24 it moves right by 0 and down by
			// (40-24)/2 = 8.
			matrix.postTranslate((params.width - dWidth) / 2f,
					(params.height - dHeight) / 2f);
			matrix.postRotate(0, params.width / 2f, params.height / 2f);
			mImageView.setImageMatrix(matrix);
		}

		if (null != progressDrawable) {
			// The pivot is the rounded centre of the progress drawable; for a 25x25 drawable that
			// is 12.5, rounded to 13.
			mRotationPivotX = Math.round(progressDrawable.getIntrinsicWidth() / 2f);
			mRotationPivotY = Math.round(progressDrawable.getIntrinsicHeight() / 2f);
		}
	}

	@Override
	protected final void onPullImpl(float scaleOfLayout) {
		float angle;
		if (mRotateDrawableWhilePulling) {
			// The angle grows linearly with the pull; scale 0.5 gives 45 degrees.
			angle = scaleOfLayout * 90f;
		} else {
			// The angle stays at 0 up to scale 0.5 and reaches 180 at scale 1, clamped to that
			// range; scale 0.75 gives 0.75*360-180 = 90.
			angle = Math.max(0f, Math.min(180f, scaleOfLayout * 360f - 180f));
		}

		mHeaderImageMatrix.setRotate(angle, mRotationPivotX, mRotationPivotY);
		mProgressView.setImageMatrix(mHeaderImageMatrix);
	}

	@Override
	protected final void pullToRefreshImpl() {
		// The reverse flip runs only when the forward flip is attached, so a pull that never
		// reached the release point does not animate back.
		if (mRotateAnimation == mImageView.getAnimation()) {
			mImageView.startAnimation(mResetRotateAnimation);
		}
	}

	@Override
	protected final void refreshingImpl() {
		// Clears the filled-after flip so the arrow does not keep its rotated pose when it is
		// shown again.
		mImageView.clearAnimation();
		mImageView.setVisibility(View.INVISIBLE);
		mProgressView.setVisibility(View.VISIBLE);
		mProgressView.startAnimation(mRefreshingAnimation);
	}

	@Override
	protected final void releaseToRefreshImpl() {
		mImageView.startAnimation(mRotateAnimation);
	}

	@Override
	protected final void resetImpl() {
		// Drops any held flip angle so the next pull starts from the unrotated arrow.
		mImageView.clearAnimation();
		mProgressView.setVisibility(View.GONE);
		mProgressView.clearAnimation();
		mImageView.setVisibility(View.VISIBLE);
	}
}
