/*
 * Binds KDAGeneralDialogFragment to its views. inject finds the title and content text views in
 * source and stores them in the target's fields. It also wires the OK and cancel buttons to
 * okClick and cancelClick. Each lookup is required, and its description string names the field or
 * method for the error reported when the view id is absent. reset clears only the two view fields.
 */
package com.samsung.android.knox.enrollment.View;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.samsung.android.knox.enrollment.R;

public class KDAGeneralDialogFragment$$ViewInjector<T extends com.samsung.android.knox.enrollment.View.KDAGeneralDialogFragment> extends Object implements ButterKnife.Injector<T> {

    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        target.textViewTitle = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.general_dialog_title, "field 'textViewTitle'"), R.id.general_dialog_title, "field 'textViewTitle'");
        target.textViewContent = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.general_dialog_content, "field 'textViewContent'"), R.id.general_dialog_content, "field 'textViewContent'");
        ((View) finder.findRequiredView(source, R.id.general_btn_dialog_ok, "method 'okClick'")).setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(android.view.View view) {
                target.okClick();
            }
        });
        ((View) finder.findRequiredView(source, R.id.general_btn_dialog_cancel, "method 'cancelClick'")).setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(android.view.View view) {
                target.cancelClick();
            }
        });
    }

    /**
     * The button listeners are not removed here; they stay on the views and still refer to the
     * target.
     */
    @Override public void reset(T target) {
        target.textViewTitle = null;
        target.textViewContent = null;
    }

}
