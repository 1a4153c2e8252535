package com.pelrozo.android.tasks;

/**
 * Fetches the list of open tables: a GET like GetTableTask's.
 */
public class GetOpenTableTask extends GetTableTask {
}
