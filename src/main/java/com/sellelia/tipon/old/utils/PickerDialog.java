/*
 * Shows a single-choice list dialog built from an array resource and reports the picked index to
 * its target fragment. newInstance stores the array, title and preselected index in the fragment
 * arguments, which survive recreation, and onCreateDialog reads them back. The target fragment
 * must implement PickerDialogListener. Tapping an item reports its index and dismisses the dialog.
 * The negative button's handler does nothing, and AlertDialog closes the dialog on that button by
 * itself.
 */
package com.sellelia.tipon.old.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.sellelia.tipon.R;

public class PickerDialog extends DialogFragment {

    private PickerDialogListener mListener;
    private int arrayRes;
    private String title;
    private int selectedPosition;

    public interface PickerDialogListener {
        void onDialogCancelClicked(DialogFragment dialog);
        void onDialogItemSelected(int selected);
    }

    public static PickerDialog newInstance(int arrayRes, String title, int selectedPosition){
        PickerDialog pickerDialog = new PickerDialog();
        Bundle args = new Bundle();
        args.putInt("arrayRes", arrayRes);
        args.putString("dialogTitle", title);
        args.putInt("selectedPosition", selectedPosition);
        pickerDialog.setArguments(args);
        return pickerDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read back from the arguments on every creation; if selectedPosition was never stored, it
        // defaults to 0.
        arrayRes = getArguments().getInt("arrayRes");
        title = getArguments().getString("dialogTitle");
        selectedPosition = getArguments().getInt("selectedPosition", 0);

        try {
            // A target fragment of the wrong type fails here with a descriptive
            // ClassCastException. If no target was set, the cast of null succeeds, and the first
            // item tap throws instead.
            mListener = (PickerDialogListener) getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException(getTargetFragment().toString() + " must implement PickerDialog interface");
        }

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle(title)
                .setSingleChoiceItems(arrayRes, selectedPosition, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        mListener.onDialogItemSelected(which);
                        dismiss();
                    }
                })
                .setNegativeButton(R.string.sweet_alert_cancel_get_tokens, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
