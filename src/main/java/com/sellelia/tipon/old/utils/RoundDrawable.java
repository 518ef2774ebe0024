/*
 * Draws a bitmap clipped to an oval or to a rectangle with per-corner radii, optionally framed by
 * a stroked border whose color follows the drawable state. Static factories turn a Bitmap, a
 * LayerDrawable (layer by layer) or any other Drawable (rasterized through drawable2bitmap) into
 * this type. Setters only record scale type, radii, border and the oval choice. The first draw
 * call reads the canvas clip and matrix to fix the image bounds, rescale the radii and border
 * width, and build the border bounds; later draws reuse those values. Border color changes reach
 * borderPaint through onStateChange.
 */
package com.sellelia.tipon.old.utils;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.widget.ImageView;

public class RoundDrawable extends Drawable {
    private static final int DEFAULT_BORDER_COLOR = Color.BLACK;
    private Bitmap bitmap;
    private BitmapShader bitmapShader;
    private RectF imageBounds = new RectF();
    private RectF borderBounds = new RectF();
    private RectF bitmapRect = new RectF();
    private int bitmapWidth;
    private int bitmapHeight;
    /**
     * Eight values, an x and a y radius for each corner in the order top-left, top-right,
     * bottom-right, bottom-left that Path.addRoundRect expects; configureBounds may divide them by
     * the canvas scale and setBorderRadius may shrink them, both in place.
     */
    private float[] imageRadius = {0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F};
    /**
     * Outer radii for the border stroke, filled by setBorderRadius only for corners whose image
     * radius is positive; other corners stay 0.
     */
    private float[] borderRadius = {0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F};
    private boolean isOval = false;
    private Paint bitmapPaint;
    private Paint borderPaint;
    /**
     * Border stroke width, given in view pixels, rewritten into canvas units on the first draw by
     * adjustBorderWidthAndBorderBounds, and zeroed when setBorderColor gets null.
     */
    private float borderWith = 0.0F;
    private ColorStateList borderColor;
    private ImageView.ScaleType scaleType;
    private Path path;
    /**
     * Set by the first draw and never cleared in this class, so bounds, rescaled radii and the
     * converted border width are computed a single time.
     */
    private boolean boundsConfigured;

    public RoundDrawable(Bitmap bitmap, Resources resources) {
        this.borderColor = ColorStateList.valueOf(DEFAULT_BORDER_COLOR);
        this.scaleType = ImageView.ScaleType.FIT_CENTER;
        this.path = new Path();
        this.boundsConfigured = false;
        this.bitmap = bitmap;
        this.bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        if (bitmap != null) {
            // Scaled to the density of the given resources, so the intrinsic size matches the
            // pixels the view lays out.
            this.bitmapHeight = bitmap.getScaledHeight(resources.getDisplayMetrics());
            this.bitmapWidth = bitmap.getScaledWidth(resources.getDisplayMetrics());
        } else {
            // -1 is the Drawable convention for having no intrinsic size.
            this.bitmapHeight = this.bitmapWidth = -1;
        }

        // Source rectangle in drawable space: the image bounds for the fit-style scale types and
        // the mapping source for FIT_XY.
        this.bitmapRect.set(0.0F, 0.0F, this.bitmapWidth, this.bitmapHeight);
        // Flag 1 is Paint.ANTI_ALIAS_FLAG, which smooths the curved edges; the shader fills
        // whatever path is drawn with the bitmap itself, clamped at its edges.
        this.bitmapPaint = new Paint(1);
        this.bitmapPaint.setStyle(Paint.Style.FILL);

        this.bitmapPaint.setShader(this.bitmapShader);

        this.borderPaint = new Paint(1);
        this.borderPaint.setStyle(Paint.Style.STROKE);
        // Picks the color for the current state, falling back to black if no entry matches.
        this.borderPaint.setColor(this.borderColor.getColorForState(this.getState(), DEFAULT_BORDER_COLOR));
        this.borderPaint.setStrokeWidth(this.borderWith);
    }

    public static RoundDrawable fromBitmap(Bitmap bitmap, Resources resources) {
        // A null bitmap yields null rather than a drawable.
        return bitmap != null ? new RoundDrawable(bitmap, resources) : null;
    }

    /**
     * Returns null and RoundDrawable inputs unchanged. A LayerDrawable is modified in place and
     * returned. Any other drawable becomes a new RoundDrawable, or comes back as is when it cannot
     * be rasterized.
     */
    public static Drawable fromDrawable(Drawable drawable, Resources resources) {
        if (drawable != null && !(drawable instanceof RoundDrawable)) {
            if (drawable instanceof LayerDrawable) {

                Drawable auxiliar;
                LayerDrawable layerDrawable = (LayerDrawable) drawable;
                int layerNumber = layerDrawable.getNumberOfLayers();

                // Each layer goes back through fromDrawable, so nested layer drawables are
                // converted down to their leaves.
                for (int i = 0; i < layerNumber; ++i) {
                    auxiliar = layerDrawable.getDrawable(i);
                    // setDrawable by index exists only from API 23; older versions replace the
                    // layer through its id instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        layerDrawable.setDrawable(i, RoundDrawable.fromDrawable(auxiliar, resources));
                    else
                        layerDrawable.setDrawableByLayerId(layerDrawable.getId(i), RoundDrawable.fromDrawable(auxiliar, resources));
                }
                return layerDrawable;
            } else {
                Bitmap bitmap = drawable2bitmap(drawable);
                return bitmap != null ? new RoundDrawable(bitmap, resources) : drawable;
            }
        } else
            return drawable;
    }

    /**
     * Returns a BitmapDrawable's own bitmap; any other drawable is rendered into a new ARGB_8888
     * bitmap, and null input gives null.
     */
    public static Bitmap drawable2bitmap(Drawable drawable) {

        Bitmap bitmap = null;

        if (drawable == null) {
            bitmap = null;
        } else if (drawable instanceof BitmapDrawable) {

            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            bitmap = bitmapDrawable.getBitmap();

        } else {

            // Drawables without an intrinsic size report -1, so each side is clamped to at least 2
            // pixels: a drawable reporting -1 by 40 renders into 2 by 40.
            int width = Math.max(drawable.getIntrinsicWidth(), 2);
            int height = Math.max(drawable.getIntrinsicHeight(), 2);
            try {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(bitmap);
                // Bounds must cover the whole canvas before draw, otherwise the drawable paints
                // into whatever bounds it had before.
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                bitmap = null;
            }
        }

        return bitmap;
    }

    @Override
    public boolean isStateful() {
        // Only the border color can vary by state, so the drawable asks for state updates only
        // when that color list does.
        return this.borderColor.isStateful();
    }

    @Override
    protected boolean onStateChange(int[] state) {
        // Falls back to 0, transparent, when no state matches, unlike the black fallback used
        // elsewhere; returning true tells the framework to redraw.
        int newColor = this.borderColor.getColorForState(state, 0);

        if (this.borderPaint.getColor() != newColor) {
            this.borderPaint.setColor(newColor);
            return true;
        } else
            return super.onStateChange(state);
    }

    @Override
    public void draw(Canvas canvas) {
        // Saved so the scale and translation applied for the border are undone by restore and do
        // not carry over to later drawing on this canvas.
        canvas.save();
        this.path.reset();

        // Done here because the view's clip and matrix are only known at draw time, and done once
        // because the steps rewrite imageRadius and borderWith in place and would compound if
        // repeated. The border width must be converted before setBorderRadius subtracts it.
        if (!this.boundsConfigured) {
            this.configureBounds(canvas);

            if (this.borderWith > 0.0F) {
                this.adjustBorderWidthAndBorderBounds(canvas);
                this.setBorderRadius();
            }

            this.boundsConfigured = true;
        }

        // With a border, the canvas is first shrunk and shifted so image plus border fit the
        // original area; the bitmap fills the inner shape and the stroke is drawn on the outer
        // one.
        if (this.isOval) {

            if (this.borderWith > 0.0F) {
                this.adjustCanvasForBorder(canvas);

                this.path.addOval(this.imageBounds, Path.Direction.CW);
                canvas.drawPath(this.path, this.bitmapPaint);
                // Cleared so the border stroke does not also trace the image oval.
                this.path.reset();
                this.path.addOval(this.borderBounds, Path.Direction.CW);
                canvas.drawPath(this.path, this.borderPaint);
            } else {
                this.path.addOval(this.imageBounds, Path.Direction.CW);
                canvas.drawPath(this.path, this.bitmapPaint);
            }
        } else if (this.borderWith > 0.0F) {

            this.adjustCanvasForBorder(canvas);

            this.path.addRoundRect(this.imageBounds, this.imageRadius, Path.Direction.CW);
            canvas.drawPath(this.path, this.bitmapPaint);
            this.path.reset();

            this.path.addRoundRect(this.borderBounds, this.borderRadius, Path.Direction.CW);
            canvas.drawPath(this.path, this.borderPaint);
        } else {

            this.path.addRoundRect(this.imageBounds, this.imageRadius, Path.Direction.CW);
            canvas.drawPath(this.path, this.bitmapPaint);
        }

        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        this.bitmapPaint.setAlpha(alpha);
        this.invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.bitmapPaint.setColorFilter(colorFilter);
        this.invalidateSelf();
    }

    @Override
    public void setDither(boolean dither) {
        this.bitmapPaint.setDither(dither);
        this.invalidateSelf();
    }

    @Override
    public void setFilterBitmap(boolean filter) {
        this.bitmapPaint.setFilterBitmap(filter);
        this.invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Opaque only when there is a bitmap without an alpha channel and the paint alpha is full;
        // otherwise translucent.
        return this.bitmap != null && !this.bitmap.hasAlpha() && this.bitmapPaint.getAlpha() >= 255 ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return this.bitmapWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return this.bitmapHeight;
    }

    public float getBorderWith() {
        return this.borderWith;
    }

    /**
     * Updates the stroke only; borderBounds are derived from this value on the first draw and not
     * recomputed afterwards.
     */
    public void setBorderWith(float borderWith) {
        this.borderWith = borderWith;
        this.borderPaint.setStrokeWidth(borderWith);
    }

    public ImageView.ScaleType getScaleType() {
        return this.scaleType;
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        // Null is ignored, keeping the previous type.
        if (scaleType != null) {
            this.scaleType = scaleType;
        }
    }

    public boolean isOval() {
        return this.isOval;
    }

    public ColorStateList getBorderColors() {
        return this.borderColor;
    }

    public int getBorderColor() {
        return this.borderColor.getDefaultColor();
    }

    public void setBorderColor(ColorStateList colors) {
        // Null removes the border: width 0 and a transparent color, so draw takes the borderless
        // paths.
        if (colors == null) {
            this.borderWith = 0.0F;
            this.borderColor = ColorStateList.valueOf(0);
            this.borderPaint.setColor(0);
        } else {
            this.borderColor = colors;
            this.borderPaint.setColor(this.borderColor.getColorForState(this.getState(), DEFAULT_BORDER_COLOR));
        }
    }

    public void setBorderColor(int color) {
        this.setBorderColor(ColorStateList.valueOf(color));
    }

    public void setIsOval(boolean isOval) {
        this.isOval = isOval;
    }

    /**
     * Decides which drawable-space rectangle the image occupies and whether radii must be
     * rescaled, based on how the view maps the bitmap for each scale type.
     */
    private void configureBounds(Canvas canvas) {
        Rect clipBounds = canvas.getClipBounds();
        Matrix canvasMatrix = canvas.getMatrix();

        ImageView.ScaleType scaleType = this.scaleType;

        // CENTER draws the bitmap at its own size, so the clip is used directly and the radii stay
        // in view pixels.
        if (ImageView.ScaleType.CENTER == scaleType) {
            this.imageBounds.set(clipBounds);
        } else if (ImageView.ScaleType.CENTER_CROP == scaleType) {
            // The view scales the canvas for CENTER_CROP, so the radii are divided by that scale
            // to keep their on-screen size.
            this.applyScaleToRadius(canvasMatrix);
            this.imageBounds.set(clipBounds);

        } else if (ImageView.ScaleType.FIT_XY == scaleType) {
            // For FIT_XY the shader itself stretches the bitmap onto the clip rectangle, each axis
            // independently; the radii are left unscaled.
            Matrix matrix = new Matrix();
            matrix.setRectToRect(this.bitmapRect, new RectF(clipBounds), Matrix.ScaleToFit.FILL);
            this.bitmapShader.setLocalMatrix(matrix);
            this.imageBounds.set(clipBounds);

        } else if (ImageView.ScaleType.FIT_START == scaleType || ImageView.ScaleType.FIT_END == scaleType ||
                ImageView.ScaleType.FIT_CENTER == scaleType || ImageView.ScaleType.CENTER_INSIDE == scaleType) {
            // For these types the view's matrix maps bitmap coordinates to the screen, so the
            // image is bounded by the bitmap rectangle and the radii are divided by the matrix
            // scale.
            this.applyScaleToRadius(canvasMatrix);
            this.imageBounds.set(this.bitmapRect);
        } else if (ImageView.ScaleType.MATRIX == scaleType) {
            this.applyScaleToRadius(canvasMatrix);
            this.imageBounds.set(this.bitmapRect);
        }
    }

    /**
     * Matrix.getValues puts the x scale at index 0; dividing every radius, x and y alike, by it
     * turns view pixels into canvas units, so a radius of 20 under a scale of 2 becomes 10 and is
     * drawn back at 20 on screen.
     */
    private void applyScaleToRadius(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);

        for (int i = 0; i < this.imageRadius.length; ++i) {
            this.imageRadius[i] /= values[0];
        }
    }

    /**
     * Shrinks the canvas so the image plus a border on each side fits in the width the image alone
     * had: width 100 with border 10 gives a scale of 100/120, about 0.83.
     */
    private void adjustCanvasForBorder(Canvas canvas) {
        Matrix canvasMatrix = canvas.getMatrix();
        float[] matrixValues = new float[9];
        canvasMatrix.getValues(matrixValues);
        // Indices 0, 4, 2 and 5 of Matrix.getValues are the x scale, y scale, x translation and y
        // translation.
        float sx = matrixValues[0];
        float sy = matrixValues[4];
        float tx = matrixValues[2];
        float ty = matrixValues[5];
        float newScaleX = this.imageBounds.width() / (this.imageBounds.width() + this.borderWith * 2.0F);
        float newScaleY = this.imageBounds.height() / (this.imageBounds.height() + this.borderWith * 2.0F);
        canvas.scale(newScaleX, newScaleY);
        if (ImageView.ScaleType.FIT_START != this.scaleType && ImageView.ScaleType.FIT_END != this.scaleType
                && ImageView.ScaleType.FIT_XY != this.scaleType && ImageView.ScaleType.FIT_CENTER != this.scaleType
                && ImageView.ScaleType.CENTER_INSIDE != this.scaleType && ImageView.ScaleType.MATRIX != this.scaleType) {
            // For the centering types the view has translated the canvas; that offset is undone in
            // the newly scaled units, then the origin moves to one border width above and left of
            // the image bounds.
            if (ImageView.ScaleType.CENTER == this.scaleType || ImageView.ScaleType.CENTER_CROP == this.scaleType) {
                canvas.translate(-tx / (newScaleX * sx), -ty / (newScaleY * sy));
                canvas.translate(-(this.imageBounds.left - this.borderWith), -(this.imageBounds.top - this.borderWith));
            }
        } else {
            // These types bound the image at the bitmap origin, so moving by one border width
            // leaves room for the left and top border.
            canvas.translate(this.borderWith, this.borderWith);
        }
    }

    /**
     * Converts the border width from screen pixels to canvas units using the on-screen width nw:
     * with image width 100, x scale 2 and border 10, nw is 200 and the width becomes 10 * 100 /
     * 180, about 5.56. Repeating it would rescale an already converted value.
     */
    private void adjustBorderWidthAndBorderBounds(Canvas canvas) {
        Matrix canvasMatrix = canvas.getMatrix();
        float[] matrixValues = new float[9];
        canvasMatrix.getValues(matrixValues);

        float sx = matrixValues[0];
        float nw = this.imageBounds.width() * sx;
        this.borderWith = this.borderWith * this.imageBounds.width() / (nw - this.borderWith * 2.0F);
        this.borderPaint.setStrokeWidth(this.borderWith);
        this.borderBounds.set(this.imageBounds);
        // The stroke is centered on its path, so outsetting by half the width puts the stroke's
        // inner edge on the image edge.
        this.borderBounds.inset(-this.borderWith / 2.0F, -this.borderWith / 2.0F);
    }

    /**
     * For each rounded corner the border keeps the original radius and the image radius shrinks by
     * the border width, so radius 20 with border 5 gives 20 outside and 15 inside; square corners
     * stay 0 in both arrays.
     */
    private void setBorderRadius() {
        for (int i = 0; i < this.imageRadius.length; ++i) {
            if (this.imageRadius[i] > 0.0F) {
                this.borderRadius[i] = this.imageRadius[i];
                this.imageRadius[i] -= this.borderWith;
            }
        }
    }

    /**
     * Copies the values, so later changes to the caller's array do not reach this drawable; null
     * is ignored and any length other than 8 throws.
     */
    public void setCornerRadius(float[] radius) {
        if (radius != null) {
            if (radius.length != 8) {
                throw new ArrayIndexOutOfBoundsException("imageRadius[] needs 8 values");
            }
            for (int i = 0; i < radius.length; ++i) {
                this.imageRadius[i] = radius[i];
            }
        }
    }
}
