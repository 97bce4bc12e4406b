/*
 * Builds an untitled dialog with a transparent background whose only content is an indeterminate
 * spinner drawn with the app's circular drawable. The dialog cannot be cancelled, so it stays
 * until dismissDialog is called.
 */
package com.raltatro.pro.support;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.raltatro.pro.R;

/** A spinner over the screen while a request runs. */
public final class LoadingDialog {
    private final Dialog dialog;

    public LoadingDialog(Context context) {
        dialog = new Dialog(context);
        // The feature must be requested before setContentView, which is why it comes first.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ProgressBar spinner = new ProgressBar(context);
        spinner.setIndeterminateDrawable(ContextCompat.getDrawable(context, R.drawable.circular_progress_bar));
        dialog.setContentView(spinner);
        dialog.setCancelable(false);
    }

    public void showDialog() {
        dialog.show();
    }

    public void dismissDialog() {
        dialog.dismiss();
    }
}
