/*
 * Shows a non-cancelable confirmation dialog from the back_dialog layout and fills its title,
 * description and two button labels from a DialogConfig, keeping the layout's own text where a
 * value is null or empty. show() builds and displays the dialog, then setSize() widens it. Either
 * button closes the dialog and reports the choice to the BackDialogListener. The context must be
 * an Activity, because setSize() casts it to one.
 */
package selmevex.deema.sdk.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import selmevex.deema.sdk.DialogConfig;
import selmevex.deema.sdk.R;
import selmevex.deema.sdk.ui.listeners.BackDialogListener;

public class BackDialog implements View.OnClickListener
{
    private Context context;
    private DialogConfig dialogConfig;
    /**
     * Created anew by each show() call; setSize() and onClick() use it, so they work only after
     * show() has run.
     */
    private Dialog dialog;
    private BackDialogListener listener;

    public BackDialog(Context context, DialogConfig dialogConfig, BackDialogListener listener)
    {
        this.context = context;
        this.dialogConfig = dialogConfig;
        this.listener = listener;
    }

    public void show()
    {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.back_dialog);
        // Back presses and outside touches do not close it, so the listener only ever hears one of
        // the two button choices.
        dialog.setCancelable(false);
        TextView title = (TextView) dialog.findViewById(R.id.txt_title);
        TextView description = (TextView) dialog.findViewById(R.id.txt_description);
        Button btnOk = (Button) dialog.findViewById(R.id.btn_ok);
        Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);

        String txtTitle = dialogConfig.getTitle();
        String txtDescription = dialogConfig.getDescription();
        String txtOk = dialogConfig.getOkButtonText();
        String txtCancel = dialogConfig.getCancelButtonText();

        if (txtTitle != null && !txtTitle.equals(""))
        {
            title.setText(txtTitle);
        }

        if (txtDescription != null && !txtDescription.equals(""))
        {
            description.setText(txtDescription);
        }

        if (txtOk != null && !txtOk.equals(""))
        {
            btnOk.setText(txtOk);
        }

        if (txtCancel != null && !txtCancel.equals(""))
        {
            btnCancel.setText(txtCancel);
        }

        btnOk.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        dialog.show();

        setSize();
    }

    public void setSize()
    {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Copies the window's current attributes and changes only the width; returns without
        // change if the window or its attributes are missing.
        if (dialog.getWindow() == null) return;
        if (dialog.getWindow().getAttributes() == null) return;

        // get display dimensions
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowmanager = ((Activity) context).getWindowManager();
        Display display = windowmanager.getDefaultDisplay();
        display.getMetrics(displayMetrics);
        int deviceWidth = displayMetrics.widthPixels;

        lp.copyFrom(dialog.getWindow().getAttributes());

        // set width programmatically

        lp.width = (int) (0.90f * deviceWidth);
        dialog.getWindow().setAttributes(lp);
    }

    @Override
    public void onClick(View v)
    {
        // Dismisses first, then the button id picks the callback: btn_ok calls
        // onBackDialogCancelVideo and btn_cancel calls onBackDialogContinueVideo.
        dialog.dismiss();
        int id = v.getId();
        if (id == R.id.btn_ok)
        {
            listener.onBackDialogCancelVideo();
        }
        else if (id == R.id.btn_cancel)
        {
            listener.onBackDialogContinueVideo();
        }
    }
}
