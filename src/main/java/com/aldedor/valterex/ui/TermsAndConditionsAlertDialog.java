/*
 * Shows the terms-and-conditions layout as a dialog fragment with no title bar, a transparent
 * window background and no dimming behind it. A tap on the layout's root view closes it. Every
 * dismissal is passed on to the optional OnDismissListener, which callers register with
 * setOnDismissListener before showing the dialog.
 */
package com.aldedor.valterex.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.aldedor.valterex.R;

public class TermsAndConditionsAlertDialog extends DialogFragment  {

    DialogFragment dialog;
    private OnDismissListener mListener;

    public TermsAndConditionsAlertDialog() {
    }

    public interface OnDismissListener {
        public void onDialogDismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialog = this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstance) {
        Dialog d = super.onCreateDialog(savedInstance);
        // Window features must be requested before the dialog's content is set, so this is done on
        // the freshly created dialog.
        d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // With the dim flag cleared, the screen behind the dialog stays at full brightness.
        d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        return d;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.tnc_dialog, container);

        view.findViewById(R.id.tnc_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // With no listener registered, dismissal just closes the dialog.
        if (mListener != null)
            mListener.onDialogDismiss();
    }

    public void setOnDismissListener(OnDismissListener listener) {
        mListener = listener;
    }

}
