package com.pelrozo.android.interfaces;

import com.pelrozo.android.model.OpenTable;

/**
 * Taps on an open table's row: its delete button, or the row itself.
 */
public interface OnClickOpenTable {

    void OnClickDelete(OpenTable table);

    void OnClickDetail(OpenTable table);
}
