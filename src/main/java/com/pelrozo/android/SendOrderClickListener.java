package com.pelrozo.android;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Order-button handler for OrderSequenceActivity. It reaches that activity's state only through
 * static accessors.
 */
class SendOrderClickListener implements View.OnClickListener {

    final OrderSequenceActivity activity;

    SendOrderClickListener(OrderSequenceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
            // In "front" status the button is blocked for 500 ms only. Re-enabling does not wait
            // for the send to finish. Any other status rebuilds the order, shows the group, clears
            // the selection and resets the last-added markers to -1 and 88.
            if (OrderSequenceActivity.getOrderStatus(activity).equalsIgnoreCase("front")) {
                OrderSequenceActivity.getBtnOrder(activity).setEnabled(false);
                OrderSequenceActivity.invokeSendOrder(activity, false, "");

                // Schedule re-enabling
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> {
                    OrderSequenceActivity.getBtnOrder(activity).setEnabled(true);
                }, 500); // delay 500ms
            } else {
                OrderSequenceActivity.invokePopulateOrderDataPlusNew(activity);
                OrderSequenceActivity.invokeShowGroup(activity);
                OrderSequenceActivity.getChooseOrder(activity).clear();
                OrderSequenceActivity.getChoosingAdapter(activity).notifyDataSetChanged();
                OrderSequenceActivity.setLastArtsifraAdded(activity,-1);
                OrderSequenceActivity.setLastAddedUniq(activity,88);
            }
        
    }
}
