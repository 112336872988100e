/*
 * Draws the image with its four corners cut to quarter-ellipses of radii cornerX and cornerY. Each
 * draw renders the normal ImageView output into a fresh ARGB bitmap, erases the four corner wedges
 * with a DST_OUT paint, then copies the bitmap to the real canvas.
 */
package com.vallevex.wifione.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.vallevex.wifione.AttrIds;

public class RoundAngleImageView extends ImageView
{
	private int cornerX = 5;
	private int cornerY = 5;
	private Paint cornerPaint;
	private Paint bitmapPaint;

	public RoundAngleImageView(Context context)
	{
		super(context);
		initAttributes(context, null);
	}

	public RoundAngleImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initAttributes(context, attrs);
	}

	public RoundAngleImageView(Context context, AttributeSet attrs,
			int defStyle)
	{
		super(context, attrs, defStyle);
		initAttributes(context, attrs);
	}

	/**
	 * Without attributes the 5 px defaults are multiplied by screen density, e.g. 5 becomes 10 at
	 * density 2.0; with attributes, indices 0 and 1 of the styleable give pixel sizes, and an
	 * absent attribute keeps the unscaled 5.
	 */
	private void initAttributes(Context context, AttributeSet attrs)
	{
		if (attrs != null)
		{
			TypedArray typedAttrs = context.obtainStyledAttributes(attrs,
					AttrIds.Styleable.roundAngleImageView);
			cornerX = typedAttrs.getDimensionPixelSize(0, cornerX);
			cornerY = typedAttrs.getDimensionPixelSize(1, cornerY);
			typedAttrs.recycle();
		}
		else
		{
			float density = context.getResources().getDisplayMetrics().density;
			cornerX *= density;
			cornerY *= density;
		}

		cornerPaint = new Paint();
		cornerPaint.setColor(0xFFFFFFFF);
		cornerPaint.setAntiAlias(true);
		// DST_OUT clears the destination wherever this paint draws, so the filled corner paths
		// become transparent; the color only supplies full alpha.
		cornerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

		bitmapPaint = new Paint();
		bitmapPaint.setXfermode(null);
	}

	@Override
	public void draw(Canvas canvas)
	{
		// Draw the view into an offscreen bitmap, then cut the corners out of it.
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(),
				Bitmap.Config.ARGB_8888);
		// Needs a laid-out view, because Bitmap.createBitmap rejects a zero width or height.
		Canvas tempCanvas = new Canvas(bitmap);
		super.draw(tempCanvas);

		// Top Left.
		Path path = new Path();
		path.moveTo(0, cornerY);
		path.lineTo(0, 0);
		path.lineTo(cornerX, 0);
		RectF rectF = new RectF(0, 0, cornerX * 2, cornerY * 2);
		// The arc runs from the top-edge point (cornerX, 0) back to the left-edge point (0,
		// cornerY) along the ellipse in the 2*cornerX by 2*cornerY box, so the closed path is the
		// wedge outside the curve; the other three corners mirror this shape.
		path.arcTo(rectF, -90, -90);
		path.close();
		tempCanvas.drawPath(path, cornerPaint);
		path = new Path();

		// Top Right.
		path.moveTo(getWidth(), cornerY);
		path.lineTo(getWidth(), 0);
		path.lineTo(getWidth() - cornerX, 0);
		rectF = new RectF(getWidth() - cornerX * 2, 0, getWidth(),
				cornerY * 2 + 0);
		path.arcTo(rectF, -90, 90);
		path.close();
		tempCanvas.drawPath(path, cornerPaint);
		path = new Path();

		// Bottom Left.
		path.moveTo(0, getHeight() - cornerY);
		path.lineTo(0, getHeight());
		path.lineTo(cornerX, getHeight());
		rectF = new RectF(0, getHeight() - cornerY * 2, cornerX * 2, getHeight());
		path.arcTo(rectF, 90, 90);
		path.close();
		tempCanvas.drawPath(path, cornerPaint);
		path = new Path();

		// Bottom Right.
		path.moveTo(getWidth() - cornerX, getHeight());
		path.lineTo(getWidth(), getHeight());
		path.lineTo(getWidth(), getHeight() - cornerY);
		rectF = new RectF(getWidth() - cornerX * 2, getHeight() - cornerY * 2, getWidth(), getHeight());
		path.arcTo(rectF, 0, 90);
		path.close();
		tempCanvas.drawPath(path, cornerPaint);

		canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
		// A new bitmap is allocated on every draw, so it is recycled once copied.
		bitmap.recycle();
	}
}
