/*
 * Offers a chainable Builder around one AkazamDialog created in the Builder's constructor. Each
 * setter forwards to that dialog and returns the same Builder, and show() or build() hands back
 * the dialog, so all calls on one Builder configure a single instance.
 */
package com.vallevex.wifione.view;

import android.content.Context;
import android.content.DialogInterface;

public final class MyAlertDialog {
  public static class Builder {
    AkazamDialog dialog;

    public Builder(Context context) {
      dialog = new AkazamDialog(context);
    }

    /**
     * Every setter returns through this, so the fluent chain always continues on the same Builder.
     */
    public final MyAlertDialog.Builder asBuilder() {
      return this;
    }

    public final MyAlertDialog.Builder setTitle(int titleId) {
      dialog.setTitle(titleId);
      return asBuilder();
    }

    public final MyAlertDialog.Builder setTitle(CharSequence title) {
      dialog.setTitle(title);
      return asBuilder();
    }

    /**
     * This single-argument form forwards to setOkButton, while the labelled form below calls
     * setButton.
     */
    public final MyAlertDialog.Builder setButton(final android.content.DialogInterface.OnClickListener okListener) {
      dialog.setOkButton(okListener);
      return asBuilder();
    }
    public final MyAlertDialog.Builder setButton(CharSequence button, final android.content.DialogInterface.OnClickListener buttonListener) {
      dialog.setButton(button, buttonListener);
      return asBuilder();
    }
    
    public final MyAlertDialog.Builder setMessage(CharSequence message) {
      dialog.setMessage(message);
      return asBuilder();
    }
    
    /**
     * Adds the dialog's cancel button and nothing else.
     */
    public final MyAlertDialog.Builder setupDefaults() {
      dialog.setCancelButton();
      return asBuilder();
    }

    public final MyAlertDialog.Builder setNegativeButton(CharSequence negative, final android.content.DialogInterface.OnClickListener negativeListener) {
      dialog.setSecondButton(negative, negativeListener);
      return asBuilder();
    }

    /**
     * Shows the configured dialog and returns it; every call returns the same instance.
     */
    public final AkazamDialog show() {
      dialog.show();
      return dialog;
    }

    /**
     * Returns the dialog through self() without showing it.
     */
    public final AkazamDialog build() {
      return dialog.self();
    }
  }
}
