/*
 * Image view that draws its bitmap clipped to a centered circle, with a stroked ring around it,
 * using a BitmapShader rather than normal ImageView drawing. Each image setter converts what it
 * gets to a Bitmap and calls updateShader, which also reruns on size changes. updateShader
 * recomputes the ring and image radii and a center-crop matrix from the current view size and
 * border width, then invalidates. onDraw only paints the two circles from these cached values, and
 * CENTER_CROP is the only scale type accepted.
 */
package com.vallevex.wifione.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.vallevex.wifione.AttrIds;

public class CircleImageView extends ImageView
{
    private static final ScaleType centerCropType = ScaleType.CENTER_CROP;

    private static final Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;

    /**
     * Border-inset area that the image is scaled into.
     */
    private final RectF borderInnerRect = new RectF();

    private final RectF viewBounds = new RectF();

    private final Matrix matrix = new Matrix();

    private final Paint imagePaint = new Paint();

    private final Paint borderPaint = new Paint();

    private int borderColor = Color.BLACK;

    private int borderWidth = 0;

    private Bitmap image;

    private BitmapShader shader;

    private int imageHeight;

    private int imageWidth;

    private float borderRadius;

    private float circleRadius;

    /**
     * Stays false while ImageView's own constructor runs; that constructor can set an image (for
     * example from a src attribute) before this class's field initializers create the paints and
     * matrix, so updateShader defers instead.
     */
    private boolean initialized;

    /**
     * Set by a deferred updateShader; the three-argument constructor replays the update.
     */
    private boolean pendingUpdate;

    public CircleImageView(Context context)
    {
        super(context);
        initialized = true;
    }

    public CircleImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
        initialized = true;
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        super.setScaleType(centerCropType);

        TypedArray a = context.obtainStyledAttributes(attrs,
                AttrIds.Styleable.circleImageView, defStyle, 0);

        // Indices 0 and 1 are the border width and color in the circleImageView attribute array,
        // defaulting to 0 and black.
        borderWidth = a.getDimensionPixelSize(0, 0);
        borderColor = a.getColor(1, Color.BLACK);

        a.recycle();
        initialized = true;
        if (pendingUpdate)
        {
            updateShader();
            pendingUpdate = false;
        }
    }

    public ScaleType getScaleType()
    {
        return centerCropType;
    }

    public void setScaleType(ScaleType scaleType)
    {
        // Any other type throws, so layouts must leave scaleType unset or use CENTER_CROP.
        if (scaleType != centerCropType)
        {
            throw new IllegalArgumentException(String.format(
                    "ScaleType %s not supported.", scaleType));
        }
    }

    protected void onDraw(Canvas canvas)
    {
        // With no bitmap nothing is drawn, not even the ImageView default.
        if (image != null)
        {
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, circleRadius,
                    imagePaint);
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, borderRadius,
                    borderPaint);
        }
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        updateShader();
    }

    public void setImageBitmap(Bitmap bm)
    {
        super.setImageBitmap(bm);
        image = bm;
        updateShader();
    }

    public void setImageDrawable(Drawable drawable)
    {
        super.setImageDrawable(drawable);
        // Non-bitmap drawables are rasterized; a failed conversion leaves image null and the view
        // blank.
        image = drawableToBitmap(drawable);
        updateShader();
    }

    public void setImageResource(int resId)
    {
        super.setImageResource(resId);
        image = drawableToBitmap(getDrawable());
        updateShader();
    }

    private static Bitmap drawableToBitmap(Drawable drawable)
    {
        if (drawable == null)
        {
            return null;
        } else if (drawable instanceof BitmapDrawable)
        {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        try
        {
            Bitmap bitmap;

            // A color, or a shape without a size, has no pixel size, so one pixel is drawn and the
            // clamp shader stretches it.
            if (drawable instanceof ColorDrawable || drawable.getIntrinsicWidth() <= 0
                    || drawable.getIntrinsicHeight() <= 0)
            {
                bitmap = Bitmap.createBitmap(1, 1, bitmapConfig);
            } else
            {
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                        drawable.getIntrinsicHeight(), bitmapConfig);
            }

            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } catch (OutOfMemoryError e)
        {
            // Running out of memory yields null rather than crashing; updateShader then does
            // nothing.
            return null;
        }
    }

    private void updateShader()
    {
        if (!initialized)
        {
            pendingUpdate = true;
            return;
        }

        if (image == null)
        {
            return;
        }

        shader = new BitmapShader(image, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        imagePaint.setAntiAlias(true);
        imagePaint.setShader(shader);

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(borderColor);
        borderPaint.setStrokeWidth(borderWidth);

        imageHeight = image.getHeight();
        imageWidth = image.getWidth();

        viewBounds.set(0.0F, 0.0F, getWidth(), getHeight());

        // The ring stroke is centered on its radius, so half the border width comes off each side
        // to keep it inside the view. Example: a 100x80 view with a 4 px border gives min(38, 48)
        // = 38.
        borderRadius = Math.min((viewBounds.height() - borderWidth) / 2.0F,
                (viewBounds.width() - borderWidth) / 2.0F);

        // The image circle sits inside the whole border width: the same view gives a 92x72
        // rectangle and circleRadius 36.
        borderInnerRect.set(borderWidth, borderWidth, viewBounds.width()
                - borderWidth, viewBounds.height() - borderWidth);
        circleRadius = Math.min(borderInnerRect.height() / 2.0F,
                borderInnerRect.width() / 2.0F);

        matrix.set(null);
        float scale;
        float dx;
        float dy;
        // Compares aspect ratios by cross-multiplying: an image wider than the target is scaled to
        // the target height and centered horizontally, otherwise to the width and centered
        // vertically. Example: a 200x100 bitmap in 92x72 gives scale 0.72, scaled width 144 and dx
        // -26.
        if (imageWidth * borderInnerRect.height() > borderInnerRect.width()
                * imageHeight)
        {
            scale = borderInnerRect.height() / imageHeight;
            dx = (borderInnerRect.width() - imageWidth * scale) * 0.5F;
            dy = 0.0F;
        } else
        {
            scale = borderInnerRect.width() / imageWidth;
            dx = 0.0F;
            dy = (borderInnerRect.height() - imageHeight * scale) * 0.5F;
        }

        matrix.setScale(scale, scale);
        // Adding 0.5 then casting rounds positive offsets, and the border width shifts the image
        // into the inner rectangle. Example: dx -26 casts -25.5 to -25, plus 4 gives -21.
        matrix.postTranslate((int) (dx + 0.5F) + borderWidth,
                (int) (dy + 0.5F) + borderWidth);

        shader.setLocalMatrix(matrix);

        invalidate();
    }
}
