// Stand-in for the FancyButtons library's FancyButton: a flat button with a fill, a border and an icon.
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;

/**
 * A Button drawn on a rounded GradientDrawable, so the fill and the border colour can change
 * separately. Text and text colour are the Button's own; layouts set them with android:text and
 * android:textColor, and a colour given as android:background becomes the fill.
 */
public class FancyButton extends Button {

    private final GradientDrawable shape = new GradientDrawable();
    private final int borderWidth;

    public FancyButton(Context context) {
        this(context, null);
    }

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        borderWidth = Math.round(2 * density);
        shape.setCornerRadius(4 * density);
        shape.setColor(getBackground() instanceof ColorDrawable
                ? ((ColorDrawable) getBackground()).getColor() : Color.TRANSPARENT);
        setBackground(shape);
        setGravity(Gravity.CENTER);
        setAllCaps(false);
    }

    /** Fills the button with the colour and keeps its border. */
    @Override
    public void setBackgroundColor(int color) {
        shape.setColor(color);
        setBackground(shape);
    }

    public void setBorderColor(int color) {
        shape.setStroke(borderWidth, color);
    }

    /** Shows the drawable left of the text. */
    public void setIconResource(int resId) {
        setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
        setCompoundDrawablePadding(borderWidth * 4);
    }
}
