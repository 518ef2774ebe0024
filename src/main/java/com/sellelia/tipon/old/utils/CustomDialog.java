/*
 * Shows a full-width, untitled dialog holding a 1–20 number picker and reports the chosen number
 * when the user taps it. The caller sets the starting value and a TimerListener before the dialog
 * is shown. onCreate builds the picker from that value, and the touch handler treats a short,
 * nearly stationary press as a selection. On a selection it calls the listener and dismisses the
 * dialog.
 */
package com.sellelia.tipon.old.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.sellelia.tipon.R;

public class CustomDialog extends Dialog implements View.OnTouchListener {

	/**
	 * Must be set through setCallback before the user taps the picker, because onTouch calls it
	 * without a null check.
	 */
	private TimerListener mCallback;
	private CustomNumberPicker numberPicker;
	/**
	 * Read only in onCreate, so setValue has to be called before the dialog is first shown to
	 * affect the initial position.
	 */
	private int value;
	private float startX;
	private float startY;

	public CustomDialog(Context context) {
		super(context);
	}

	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}
	
	protected CustomDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}
	
	public void setCallback(TimerListener callback) {
		this.mCallback = callback;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.old_layout_dialog_snap);
		
		getWindow().setBackgroundDrawable(new ColorDrawable(0x90FFFFFF));
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		Typeface font = Typeface.createFromAsset(getContext().getAssets(),"fonts/Roboto-Light.ttf");
		TextView tvSeconds = (TextView) findViewById(R.id.tv_seconds);
		tvSeconds.setTypeface(font);
		
		numberPicker = (CustomNumberPicker) findViewById(R.id.number_picker);
		// The labels map onto picker values by position, value minus the minimum of 1: value 1
		// shows "0", value 2 shows "2", and value 20 shows "20".
		String[] values={"0", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20"};
		numberPicker.setDisplayedValues(values);
		numberPicker.setMinValue(1);
		numberPicker.setMaxValue(20);

		numberPicker.setValue(value);
		numberPicker.setWrapSelectorWheel(false);
		// Blocking descendant focus stops the picker's inner text field from taking focus and
		// opening a keyboard, so the value can only be changed by scrolling.
		numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		numberPicker.setOnTouchListener(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			startX = event.getRawX();
			startY = event.getRawY();	
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (Math.abs(event.getRawY() - startY) < 15 && Math.abs(event.getRawX() - startX) < 15) {
				mCallback.onTimeSelected(numberPicker.getValue());
				dismiss();
			}	
		}
		
		return false;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public interface TimerListener {
		void onTimeSelected(int value);
	}

}
