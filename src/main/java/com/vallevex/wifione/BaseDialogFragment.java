/*
 * Base dialog whose click handler does nothing and whose public ActionListener field subclasses
 * call from their action button.
 */
package com.vallevex.wifione;

import android.support.v4.app.DialogFragment;
import android.view.View;

public class BaseDialogFragment extends DialogFragment implements View.OnClickListener {
    public ActionListener listener;

    public void onClick(View v) {
    }
    
    public interface ActionListener {
        void onAction();
    }
}
