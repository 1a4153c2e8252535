package com.pelrozo.android.tasks;

/**
 * Calls the server's delete-table URL (the fixed-table screen also reads its table lists
 * with it): a GET like GetTableTask's.
 */
public class DeleteTableTask extends GetTableTask {
}
