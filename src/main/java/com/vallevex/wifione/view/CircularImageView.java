/*
 * Image view that draws its drawable as a circle by compositing. The image is rasterized to a
 * bitmap, a filled circle is drawn into a second transparent bitmap, and the image is drawn over
 * it with SRC_IN so only pixels inside the circle remain; the result is stretched onto the view's
 * canvas. Without a drawable it falls back to normal ImageView drawing.
 */
package com.vallevex.wifione.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircularImageView extends ImageView {
	private Paint paint = new Paint();

	public CircularImageView(Context context) {
		super(context);
	}

	public CircularImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircularImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		Drawable drawable = getDrawable();

		if (drawable != null) {
			Bitmap b;
			if (drawable instanceof BitmapDrawable) {
				b = ((BitmapDrawable) drawable).getBitmap();
			} else {
				// A colour, shape or vector has no bitmap, so it is first drawn at the view's size.
				b = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1),
						Bitmap.Config.ARGB_8888);
				// Goes through ImageView's own drawing, so scale type and padding apply to this
				// copy.
				super.onDraw(new Canvas(b));
			}
			Bitmap bmp = Bitmap.createBitmap(b.getWidth(), b.getHeight(),
					Bitmap.Config.ARGB_8888);

			Canvas tempCanvas = new Canvas(bmp);
			Rect src = new Rect(0, 0, b.getWidth(), b.getHeight());

			paint.setAntiAlias(true);
			tempCanvas.drawARGB(0, 0, 0, 0);
			paint.setColor(0xff424242);

			int width = b.getWidth();

			// Center and radius both come from the bitmap width: a 100x100 bitmap gets a circle at
			// (50, 50) with radius 50.
			tempCanvas.drawCircle(width / 2, width / 2, width / 2, paint);

			paint.setXfermode(new PorterDuffXfermode(
					PorterDuff.Mode.SRC_IN));
			tempCanvas.drawBitmap(b, src, src, paint);

			Rect dst = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());

			Rect whole = new Rect(0, 0, getWidth() + 1, getHeight() + 1);
			// Reset clears the SRC_IN mode and color before the final draw; the next frame sets
			// them again.
			paint.reset();
			canvas.drawBitmap(bmp, dst, whole, paint);
		} else {
			super.onDraw(canvas);
		}

	}
}
