package com.vallevex.wifione.view;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * Zero-length animation used only as a carrier for a fixed transform. The transform is reapplied
 * each frame from the fields below.
 */
public final class ViewTransformAnimation extends Animation
{
	/**
	 * Build.VERSION.SDK is a string, hence the parse. Below API 11, View has no property setters
	 * for these transforms.
	 */
	public static final boolean LEGACY = Integer.valueOf(Build.VERSION.SDK).intValue() < 11;
	private final WeakReference<View>	viewRef;
	private float rotationX;
	private float rotationY;
	private float rotationZ;
	private float translationX;
	private float translationY;
	private float alpha = 1.0F;
	private float scaleX = 1.0F, scaleY = 1.0F;
	private float pivotX, pivotY;
	private boolean hasPivot;

	private final Camera camera = new Camera();
	private final RectF bounds = new RectF(), tempBounds = new RectF();
	private final Matrix matrix = new Matrix();

	/** Mapping of view to animator, so we don't end up creating a new animator for the same view. */
	private static final WeakHashMap<View, ViewTransformAnimation> animators = new WeakHashMap<View, ViewTransformAnimation>();

	public static ViewTransformAnimation getOrCreate(View view)
	{
		// At most one instance is kept per view. Keys are weak, so entries go away with their
		// views.
		ViewTransformAnimation transform = animators.get(view);

		// Create a new one if:
		// 1. One doesn't yet exist
		// 2. The view has since set its own animation
		// 3. Our transform was removed
		if (transform == null || transform != view.getAnimation())
		{
			transform = new ViewTransformAnimation(view);
			animators.put(view, transform);
		}
		return transform;
	}

	private ViewTransformAnimation(View view)
	{
		// Zero duration with fill-after ends at once and keeps applying the final transformation.
		setDuration(0);
		setFillAfter(true);
		view.setAnimation(this);
		// Held weakly so the animation never keeps a detached view alive.
		viewRef = new WeakReference<View>(view);
	}

	public void setAlpha(float alpha)
	{
		// Invalidates only on a real change, to avoid needless redraws.
		if (this.alpha != alpha)
		{
			this.alpha = alpha;
			final View view = viewRef.get();
			if (view != null)
			{
				view.invalidate(); // Invalidate so the change is picked up
			}
		}
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t)
	{
		final View view = viewRef.get();
		if(view != null)
		{
			// We don't need the interpolation scalar, so just always use alpha
			t.setAlpha(alpha);

			float rotationX = this.rotationX;
			float rotationY = this.rotationY;
			float rotationZ = this.rotationZ;

			final Matrix m = t.getMatrix();

			final float w = view.getWidth(), h = view.getHeight();
			final float centreX = hasPivot ? pivotX : (w / 2f), centreY = hasPivot ? pivotY : (h / 2f);

			if (rotationX != 0 || rotationY != 0 || rotationZ != 0)
			{
				final Camera camera = this.camera;
				camera.save();

				camera.rotateX(rotationX);
				camera.rotateY(rotationY);
				// Negated so a positive Z rotation turns the same way as View rotation.
				camera.rotateZ(-rotationZ);
				camera.getMatrix(m);

				camera.restore();
				// The camera rotates about the origin, so the matrix is shifted to turn about the
				// pivot instead.
				m.preTranslate(-centreX, -centreY);
				m.postTranslate(centreX, centreY);
			}

			float scaleX = this.scaleX;
			float scaleY = this.scaleY;
			if (scaleX != 1.0f || scaleY != 1.0f)
			{
				m.postScale(scaleX, scaleY);
				// If we're scaling, we need to fix the centre after scaling too
				final float scaleFixX = -((centreX / w)*((w*scaleX) - w));
				final float scaleFixY = -((centreY / h)*((h*scaleY) - h));
				m.postTranslate(scaleFixX, scaleFixY);
			}

			// Applied last so translation is not scaled or rotated.
			m.postTranslate(translationX, translationY);
		}
	}
}
