/*
 * Callback contract for reporting a tapped list row's view and position.
 */
package com.samsung.android.knox.enrollment.View;

import android.view.View;

public interface ItemClickHost {

    interface ItemClickListener {
        void onItemClick(View v, int position);

    }

}
