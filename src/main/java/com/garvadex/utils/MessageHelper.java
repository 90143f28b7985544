/*
 * Shows a one-button alert or a cancelable progress dialog on the stored context; hideProgressBar
 * needs a prior showProgressBar call and dismisses the dialog that call stored.
 */
package com.garvadex.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

public class MessageHelper {

  private Context mContext;

  private ProgressDialog progressDialog;

  public MessageHelper(Context context) {
    mContext = context;
  }

  public void alertMessage(String message) {
    AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(mContext);
    alertDlgBuilder.setMessage(message);
    // With a null listener, pressing OK only closes the dialog.
    alertDlgBuilder.setPositiveButton("OK", null);
    alertDlgBuilder.create().show();
  }

  // Progress bar
  public void showProgressBar(String message) {
    // Each call replaces the stored dialog, so an earlier one can no longer be hidden.
    progressDialog = new ProgressDialog(mContext);
    progressDialog.setMessage(message);
    progressDialog.setCancelable(true);
    progressDialog.show();
  }

  public void hideProgressBar() {
    progressDialog.dismiss();
  }

}
