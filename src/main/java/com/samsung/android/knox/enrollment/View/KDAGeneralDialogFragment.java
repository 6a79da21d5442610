/*
 * Abstract base for two-button dialogs. Subclasses supply onOkClicked and onCancelClicked, and the
 * ButterKnife-bound okClick and cancelClick forward to them. The title and content views are
 * filled by injection, so they are null until that has happened. The dialog uses a frameless light
 * device theme and stays open when the user taps outside it.
 */
package com.samsung.android.knox.enrollment.View;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.samsung.android.knox.enrollment.R;

public abstract class KDAGeneralDialogFragment extends DialogFragment {
    @InjectView(R.id.general_dialog_title)
    TextView textViewTitle;

    @InjectView(R.id.general_dialog_content)
    TextView textViewContent;

    /**
     * Needs both injection and an attached activity. If textViewTitle has not yet been injected,
     * this throws NullPointerException.
     */
    public void setTitleFromResource(int resId) {
        textViewTitle.setText(getActivity().getString(resId));
    }

    public abstract void onOkClicked();

    public abstract void onCancelClicked();

    @OnClick(R.id.general_btn_dialog_ok)
    public void okClick() { onOkClicked();}

    @OnClick(R.id.general_btn_dialog_cancel)
    public void cancelClick() { onCancelClicked();}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle must come before the dialog is built; onCreate runs before onCreateDialog, so
        // the style applies.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_DeviceDefault_Light_Dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A tap outside the window no longer dismisses the dialog, so it is closed through its
        // buttons or the back key.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

}
