/*
 * Handles the order button of OrderSequenceActivity by working directly on its fields. When
 * orderStatus is "front" it sends the order and disables the button for 500 ms against repeated
 * taps; otherwise it rebuilds the order data, shows the group view and clears the current
 * selection.
 */
package com.pelrozo.android;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Order-button handler for OrderSequenceActivity.
 */
class SendOrderClickListener implements View.OnClickListener {

    final OrderSequenceActivity activity;

    SendOrderClickListener(OrderSequenceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
            // orderStatus must be non-null here, since equalsIgnoreCase is called on it.
            if (activity.orderStatus.equalsIgnoreCase("front")) {
                activity.btnOrder.setEnabled(false);
                activity.SendOrder(false, "");

                // Schedule re-enabling
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> {
                    activity.btnOrder.setEnabled(true);
                }, 500); // delay 500ms
            } else {
                activity.PopulateOrderDataPlusNew();
                activity.ShowGroup();
                activity.chooseOrder.clear();
                activity.choosingAdapter.notifyDataSetChanged();
                activity.lastArtsifraAdded = -1;
                activity.lastAddedUniq = 88;
            }
        
    }
}
