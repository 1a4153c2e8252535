package com.pelrozo.android.interfaces;

import com.pelrozo.android.model.CustomTableItem;

/**
 * Tap on a fixed table's tile.
 */
public interface OnClickCustomTable {

    void OnClick(CustomTableItem value);
}
