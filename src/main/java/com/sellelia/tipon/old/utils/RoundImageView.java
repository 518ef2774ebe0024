/*
 * An ImageView subclass that wraps each image it is given in a RoundDrawable and keeps its own
 * copy of scale type, corner radii, border width, border color and oval flag. Each setter stores
 * its value in pixels and calls updateDrawable, which pushes all settings into the current
 * drawable. The image setters first wrap the new image, hand it to ImageView, then push the
 * settings. XML attributes are read once in the three-argument constructor; the one-argument
 * constructor starts with no border, square corners and FIT_CENTER.
 */
package com.sellelia.tipon.old.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.sellelia.tipon.R;

public class RoundImageView extends ImageView {
    /**
     * The order matches the integer values of the scale type attribute, which index this array.
     */
    private static final ImageView.ScaleType[] scaleTypes = {ImageView.ScaleType.MATRIX, ImageView.ScaleType.FIT_XY, ImageView.ScaleType.FIT_START, ImageView.ScaleType.FIT_CENTER, ImageView.ScaleType.FIT_END, ImageView.ScaleType.CENTER, ImageView.ScaleType.CENTER_CROP, ImageView.ScaleType.CENTER_INSIDE};
    private static final int DEFAULT_BORDER_COLOR = Color.BLACK;
    private Drawable drawable;
    private ImageView.ScaleType defaultScaleType;
    private float leftTopRadius;
    private float rightTopRadius;
    private float leftBottomRadius;
    private float rightBottomRadius;
    private float borderWidth;
    private ColorStateList borderColor;
    private boolean isOval;
    /**
     * The last resource id loaded; 0 means the image came from elsewhere or loading failed, so
     * setImageResource reloads any id.
     */
    private int resource;
    /**
     * Per-corner x,y pairs in pixels, in the order top-left, top-right, bottom-right, bottom-left.
     */
    private float[] imageRadius;


    public RoundImageView(Context context) {
        super(context);
        this.defaultScaleType = ImageView.ScaleType.FIT_CENTER;
        this.leftTopRadius = 0.0F;
        this.rightTopRadius = 0.0F;
        this.leftBottomRadius = 0.0F;
        this.rightBottomRadius = 0.0F;
        this.borderWidth = 0.0F;
        this.borderColor = ColorStateList.valueOf(DEFAULT_BORDER_COLOR);
        this.isOval = false;
        this.resource = 0;
        this.imageRadius = new float[]{0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F};
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.defaultScaleType = ImageView.ScaleType.FIT_CENTER;
        this.leftTopRadius = 0.0F;
        this.rightTopRadius = 0.0F;
        this.leftBottomRadius = 0.0F;
        this.rightBottomRadius = 0.0F;
        this.borderWidth = 0.0F;
        this.borderColor = ColorStateList.valueOf(DEFAULT_BORDER_COLOR);
        this.isOval = false;
        this.resource = 0;
        this.imageRadius = new float[]{0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F};
        // Attributes are read by position in the CustomRoundedImageView styleable: 0 scale type, 1
        // to 4 corner radii, 5 border width, 6 border color, 7 oval.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CustomRoundedImageView, defStyleAttr, 0);
        // -1 when the attribute is absent, which keeps FIT_CENTER.
        int index = array.getInt(0, -1);
        if (index >= 0) {
            this.setScaleType(scaleTypes[index]);
        }

        this.leftTopRadius = (float) array.getDimensionPixelSize(1, 0);
        this.leftBottomRadius = (float) array.getDimensionPixelSize(3, 0);
        this.rightTopRadius = (float) array.getDimensionPixelSize(2, 0);
        this.rightBottomRadius = (float) array.getDimensionPixelSize(4, 0);
        // Negative radii, and below a negative border width, throw IllegalStateException instead
        // of being clamped.
        if (this.leftTopRadius < 0.0F || this.leftBottomRadius < 0.0F || this.rightTopRadius < 0.0F || this.rightBottomRadius < 0.0F) {
            throw new IllegalStateException("No pueden haber imageRadius negativos");
        } else {
            this.imageRadius = new float[]{this.leftTopRadius, this.leftTopRadius, this.rightTopRadius, this.rightTopRadius, this.rightBottomRadius, this.rightBottomRadius, this.leftBottomRadius, this.leftBottomRadius};
            this.borderWidth = (float) array.getDimensionPixelSize(5, 0);
            if (this.borderWidth < 0.0F) {
                throw new IllegalStateException("No pueden haber bordes negativos");
            } else {
                this.borderColor = array.getColorStateList(6);
                if (this.borderColor == null) {
                    this.borderColor = ColorStateList.valueOf(DEFAULT_BORDER_COLOR);
                }

                this.isOval = array.getBoolean(7, false);
                // Recycled before updateDrawable, which does not read the array.
                array.recycle();
                this.updateDrawable();
            }
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        this.invalidate();
    }

    @Override
    public ScaleType getScaleType() {
        return this.defaultScaleType;
    }

    @Override
    public void setScaleType(ImageView.ScaleType scaleType) {
        // super is called first so ImageView applies the type as well; the copy kept here is what
        // getScaleType returns and what the drawable receives.
        super.setScaleType(scaleType);
        this.defaultScaleType = scaleType;
        this.updateDrawable();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Reset so a later setImageResource with the previous id is not skipped as unchanged.
        this.resource = 0;
        this.drawable = RoundDrawable.fromDrawable(drawable, this.getResources());
        super.setImageDrawable(this.drawable);
        this.updateDrawable();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        this.resource = 0;
        this.drawable = RoundDrawable.fromBitmap(bitmap, this.getResources());
        super.setImageDrawable(this.drawable);
        this.updateDrawable();
    }

    @Override
    public void setImageResource(int resId) {
        // Repeating the current id does nothing.
        if (this.resource != resId) {
            this.resource = resId;
            this.drawable = this.resolveResource();
            super.setImageDrawable(this.drawable);
            this.updateDrawable();
        }
    }

    @Override
    public void setImageURI(Uri uri) {
        // ImageView loads the URI into an unwrapped drawable, which is then passed through
        // setImageDrawable to be wrapped.
        super.setImageURI(uri);
        this.setImageDrawable(this.getDrawable());
    }

    public void setIsOval(boolean isOval) {
        this.isOval = isOval;
        this.updateDrawable();
        this.invalidate();
    }

    public void setBorderWidthDP(float borderWidth) {
        // Converts dp to px: 2 dp at density 3 gives 6 px; nothing happens if the pixel value is
        // unchanged.
        float scaledWith =  getResources().getDisplayMetrics().density * borderWidth;
        if (this.borderWidth != scaledWith) {
            this.borderWidth = scaledWith;
            this.updateDrawable();
            this.invalidate();
        }
    }

    public void setBorderColor(int color) {
        this.setBorderColor(ColorStateList.valueOf(color));
    }

    public void setBorderColor(ColorStateList colors) {
        if (!this.borderColor.equals(colors)) {
            // Null falls back to black; the view is redrawn only when a border is visible.
            this.borderColor = colors == null ? ColorStateList.valueOf(DEFAULT_BORDER_COLOR) : colors;
            this.updateDrawable();
            if (this.borderWidth > 0.0F) {
                this.invalidate();
            }
        }

    }

    public ColorStateList getBorderColors() {
        return this.borderColor;
    }


    /**
     * Stores each radius in px as equal x and y values in Path.addRoundRect order; unlike the
     * other setters it does not invalidate.
     */
    public void setCornerRadiusDP(float leftTheTopCornerRadius, float rightTopCornerRadius, float leftBottomCornerRadius, float rightBottomCornerRadius) {

        float scale = getResources().getDisplayMetrics().density;

        this.imageRadius = new float[]{leftTheTopCornerRadius * scale, leftTheTopCornerRadius * scale, rightTopCornerRadius * scale,
                rightTopCornerRadius * scale, rightBottomCornerRadius * scale, rightBottomCornerRadius * scale, leftBottomCornerRadius *
                scale, leftBottomCornerRadius * scale};
        this.leftTopRadius = leftTheTopCornerRadius * scale;
        this.rightTopRadius = rightTopCornerRadius * scale;
        this.leftBottomRadius = leftBottomCornerRadius * scale;
        this.rightBottomRadius = rightBottomCornerRadius * scale;

        this.updateDrawable();
    }

    private Drawable resolveResource() {
        Resources resources = this.getResources();
        if (resources == null) {
            return null;
        } else {
            Drawable d = null;
            if (this.resource != 0) {
                try {
                    d = resources.getDrawable(this.resource);
                } catch (Resources.NotFoundException e) {
                    // A failed lookup clears the id and yields null, since fromDrawable returns
                    // null unchanged.
                    this.resource = 0;
                }
            }

            return RoundDrawable.fromDrawable(d, this.getResources());
        }
    }

    private void updateDrawable() {
        // Nothing to configure until an image is set; the stored settings are applied when one
        // arrives.
        if (this.drawable != null) {
            ((RoundDrawable) this.drawable).setScaleType(this.defaultScaleType);
            ((RoundDrawable) this.drawable).setCornerRadius(this.imageRadius);
            ((RoundDrawable) this.drawable).setBorderWith(this.borderWidth);
            ((RoundDrawable) this.drawable).setBorderColor(this.borderColor);
            ((RoundDrawable) this.drawable).setIsOval(this.isOval);
        }
    }

    public int getDefaultBorderColor() {
        return this.borderColor.getDefaultColor();
    }

    /**
     * Returns only the top-left radius, in pixels.
     */
    public float getCornerRadius() {
        return this.leftTopRadius;
    }

    public float getBorderWidth() {
        return this.borderWidth;
    }
}
