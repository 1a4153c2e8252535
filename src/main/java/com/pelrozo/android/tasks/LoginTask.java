package com.pelrozo.android.tasks;

/**
 * Asks the server for the operator: a GET like GetTableTask's.
 */
public class LoginTask extends GetTableTask {
}
