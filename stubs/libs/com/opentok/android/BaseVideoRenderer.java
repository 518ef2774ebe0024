// Stand-in for the OpenTok SDK's BaseVideoRenderer: the view a publisher or subscriber shows.
package com.opentok.android;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * No video flows in the stand-in: the view is a dark panel that names whose video it stands for.
 */
public class BaseVideoRenderer {

    public static final String STYLE_VIDEO_SCALE = "STYLE_VIDEO_SCALE";
    public static final String STYLE_VIDEO_FILL = "STYLE_VIDEO_FILL";

    private final TextView view;
    private String scaleStyle = STYLE_VIDEO_FILL;

    BaseVideoRenderer(Context context, String label) {
        view = new TextView(context);
        view.setBackgroundColor(Color.DKGRAY);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        setLabel(label);
    }

    void setLabel(String label) {
        view.setText(label);
    }

    public View getView() {
        return view;
    }

    /** Only STYLE_VIDEO_SCALE is a style key; its value is kept. */
    public void setStyle(String key, String value) {
        if (STYLE_VIDEO_SCALE.equals(key)) scaleStyle = value;
    }
}
