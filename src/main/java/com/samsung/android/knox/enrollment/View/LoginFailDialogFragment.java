/*
 * Shows a login-failure dialog whose title and message come from resource ids, with part of the
 * message turned into a tappable link. newInstance stores the ids in the arguments bundle, and
 * onCreateView inflates the shared general dialog layout and binds its views with ButterKnife.
 * onActivityCreated then reads the ids back, sets the title and builds the link message, so
 * textViewContent must already be bound when setupLinkMessage runs. Both buttons only dismiss the
 * dialog.
 */
package com.samsung.android.knox.enrollment.View;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.samsung.android.knox.enrollment.R;

public class LoginFailDialogFragment extends KDAGeneralDialogFragment {
    /**
     * -1 until onActivityCreated reads them from the arguments newInstance sets, which a
     * recreated dialog gets back.
     */
    private int titleResId = -1;
    private int messageResId = -1;

    /**
     * The keys written here must match the ones read in onActivityCreated, or the ids fall back to
     * 0.
     */
    public static LoginFailDialogFragment newInstance(int titleResId, int messageResId) {
        LoginFailDialogFragment result = new LoginFailDialogFragment();
        Bundle args = new Bundle();
        args.putInt("titleResId", titleResId);
        args.putInt("messageResId", messageResId);
        result.setArguments(args);
        return result;
    }

    @Override
    public void onOkClicked() {
        // The state-loss variant does not throw if the dialog is dismissed after the host has
        // saved its state.
        dismissAllowingStateLoss();
    }

    @Override
    public void onCancelClicked() {
        dismissAllowingStateLoss();
    }

    public void setupLinkMessage(){
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan added
        // below.
        textViewContent.setMovementMethod(LinkMovementMethod.getInstance());
        String linkString = getString(R.string.login_fail_dialog_not_samsungaccount_here);
        // The message resource is a format string whose placeholder receives the link text.
        // SPANNABLE makes getText return a Spannable, which the cast on the next line depends on.
        textViewContent.setText(String.format(getString(messageResId), linkString), TextView.BufferType.SPANNABLE);
        Spannable mySpannable = (Spannable)textViewContent.getText();
        ClickableSpan myClickableSpan = new ClickableSpan(){
            @Override
            public void onClick(View widget) {
                // The dialog is closed before the browser intent is started, so it is gone when
                // the user comes back.
                dismiss();
                Uri uri = Uri.parse("https://www.portal.example/en/blog/login-changes");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }

        };
        // The span is placed over the first occurrence of the link text in the formatted message.
        // For example, if the message is 30 characters long and a 4-character link text starts at
        // index 26, the span covers indices 26 to 30, with exclusive ends.
        int startPos = textViewContent.getText().toString().indexOf(linkString);
        int endPos = startPos + linkString.length();
        mySpannable.setSpan(myClickableSpan, startPos, endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        titleResId = getArguments().getInt("titleResId");
        messageResId = getArguments().getInt("messageResId");
        setTitleFromResource(titleResId);
        setupLinkMessage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the XML layout for this fragment
        View view = inflater.inflate(R.layout.dialog_kda_general, container, false);
        ButterKnife.inject(this, view);
        return view;
    }
}
