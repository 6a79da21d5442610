/*
 * Fluent helper that restyles a SearchView: each setter finds an inner view, applies a colour,
 * hint or icon, and returns this so that calls chain. Nothing is cached, so every call repeats its
 * lookup and works as long as the SearchView's children exist.
 */
package com.samsung.android.knox.enrollment.Utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * Styles a platform SearchView through its inner views, which have no public ids and are looked
 * up by name in the platform resources. A view that can't be found is left as it is.
 */
public class SearchViewStyler {

    private final SearchView searchView;

    private SearchViewStyler(SearchView searchView) {
        this.searchView = searchView;
    }

    public static SearchViewStyler from(SearchView searchView) {
        return new SearchViewStyler(searchView);
    }

    private View findInner(String name) {
        // The package is part of the name string, so type and package are null; getIdentifier
        // returns 0 when the platform has no such id.
        int id = searchView.getContext().getResources().getIdentifier("android:id/" + name, null, null);
        return id != 0 ? searchView.findViewById(id) : null;
    }

    private TextView queryText() {
        View view = findInner("search_src_text");
        // Any view at that id that is not a TextView is treated as missing.
        return view instanceof TextView ? (TextView) view : null;
    }

    /**
     * colorRes is a colour resource id, resolved through the SearchView's context, not an ARGB
     * value.
     */
    public SearchViewStyler setTextColor(int colorRes) {
        TextView text = queryText();
        if (text != null) {
            text.setTextColor(ContextCompat.getColor(searchView.getContext(), colorRes));
        }
        return this;
    }

    public SearchViewStyler setHintTextColor(int colorRes) {
        TextView text = queryText();
        if (text != null) {
            text.setHintTextColor(ContextCompat.getColor(searchView.getContext(), colorRes));
        }
        return this;
    }

    /**
     * The hint becomes the icon, sized to the query text, followed by the hint parts joined with
     * spaces.
     */
    public SearchViewStyler setHintIcon(int drawableRes, String[] hint) {
        TextView text = queryText();
        if (text == null) {
            return this;
        }
        Context context = searchView.getContext();
        // Three spaces. The ImageSpan covers index 1 only, so the icon sits between two spaces and
        // the hint text starts right after the third.
        SpannableStringBuilder builder = new SpannableStringBuilder("   ");
        Drawable icon = ContextCompat.getDrawable(context, drawableRes);
        if (icon != null) {
            // Example: query text of 40 px gives a square icon of 50 px.
            int size = (int) (text.getTextSize() * 1.25);
            icon.setBounds(0, 0, size, size);
            builder.setSpan(new ImageSpan(icon), 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (hint != null) {
            // A null or empty hint leaves only the icon and its spaces.
            for (int i = 0; i < hint.length; i++) {
                if (i > 0) {
                    builder.append(' ');
                }
                builder.append(hint[i]);
            }
        }
        text.setHint(builder);
        return this;
    }

    public SearchViewStyler setSearchIcon(int drawableRes) {
        View button = findInner("search_button");
        if (button instanceof ImageView) {
            ((ImageView) button).setImageResource(drawableRes);
        }
        return this;
    }

    /**
     * 0 removes the icon.
     */
    public SearchViewStyler setCloseIcon(int drawableRes) {
        View button = findInner("search_close_btn");
        if (button instanceof ImageView) {
            // 0 names no resource, so it is turned into a null drawable instead of a resource
            // lookup.
            if (drawableRes == 0) {
                ((ImageView) button).setImageDrawable(null);
            } else {
                ((ImageView) button).setImageResource(drawableRes);
            }
        }
        return this;
    }
}
