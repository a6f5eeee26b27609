/*
 * Builds full-screen, non-cancelable dialogs from the alertdialog layout with a given title, in
 * two variants that differ only in which buttons stay visible and in whether the method itself
 * calls show(). Both methods repeat the same window setup: no title bar, match-parent size centred
 * on screen, and the bg_white35 colour painted over the whole decor view. Both return the Dialog
 * so the caller can keep and dismiss it, and the close icon in the layout dismisses it too.
 */
package net.mellato.app;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import net.mellato.app.widget.FontAppButton;
import net.mellato.app.widget.FontAppTextView;

/**
 * Builds full-screen alert dialogs from the alertdialog layout.
 * Create an instance of this class and call <b>showAlertDialogOKButton(Activity,title)</b>
 * or <b>showAlertDialogNoButton(Activity,title)</b>.
 * 
 * */

public class AlertDialogManager {

	/**
	 * Builds an alert dialog with the OK button visible; the caller shows it.
	 * @param context - activity hosting the dialog
	 * @param title - alert dialog title
	 * */
	@SuppressWarnings("deprecation")
	public Dialog showAlertDialogOKButton(final Activity context, String title) {
		final Dialog alertDialog = new Dialog(context);
        Window window = alertDialog.getWindow();
        window.setLayout(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        // requestFeature has to run before setContentView below, because Android throws once
        // content has been added to the window; that is why the window is configured before the
        // layout is set.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        // Resources.getColor(int) is the deprecated overload, hence the suppression on the method;
        // the colour covers the whole screen because the window is match-parent.
        window.getDecorView().setBackgroundColor(context.getResources().getColor(R.color.bg_white35));
        // Width, height and gravity are written onto the window attributes and applied with
        // setAttributes, so the window fills its parent in both directions and stays centred.
        WindowManager.LayoutParams WMLP = window.getAttributes();
        WMLP.gravity = Gravity.CENTER;
        WMLP.width = LayoutParams.MATCH_PARENT;
        WMLP.height = LayoutParams.MATCH_PARENT;
        window.setAttributes(WMLP);
        alertDialog.setContentView(R.layout.alertdialog);
        // With cancelable false, the back key and outside touches do not dismiss the dialog; the
        // close icon's listener below is the way out that is wired here.
        alertDialog.setCancelable(false);
        
        // Setting Dialog Title
        FontAppTextView alert_title = (FontAppTextView)alertDialog.findViewById(R.id.alert_title);
        alert_title.setText(title);

        
        FontAppButton alert_bt_ok = (FontAppButton)alertDialog.findViewById(R.id.alert_btn_ok);
        // In this variant only the OK button shows; the cancel button is GONE, so it takes no
        // space in the layout.
        alert_bt_ok.setVisibility(View.VISIBLE);
        FontAppButton alert_bt_cancel = (FontAppButton)alertDialog.findViewById(R.id.alert_btn_cancel);
        alert_bt_cancel.setVisibility(View.GONE);
        
        
		
		// close
		ImageView alertdialog_cancel = (ImageView)alertDialog.findViewById(R.id.alertdialog_cancel);
		// The listener captures the final dialog, so the close icon dismisses exactly this
		// instance.
		alertdialog_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
		// Returned without show(), so nothing appears until the caller shows it.
		return alertDialog;
	}
	
	/**
	 * Same setup as showAlertDialogOKButton but hides both buttons, leaving only the title and the
	 * close icon, and shows the dialog before returning it; CallHistory uses it for its error
	 * messages.
	 */
	@SuppressWarnings("deprecation")
	public Dialog showAlertDialogNoButton(final Activity context, String title) {
		final Dialog alertDialog = new Dialog(context);
        Window window = alertDialog.getWindow();
        window.setLayout(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.getDecorView().setBackgroundColor(context.getResources().getColor(R.color.bg_white35));
        WindowManager.LayoutParams WMLP = window.getAttributes();
        WMLP.gravity = Gravity.CENTER;
        WMLP.width = LayoutParams.MATCH_PARENT;
        WMLP.height = LayoutParams.MATCH_PARENT;
        window.setAttributes(WMLP);
        alertDialog.setContentView(R.layout.alertdialog);
        alertDialog.setCancelable(false);
        
        // Setting Dialog Title
        FontAppTextView alert_title = (FontAppTextView)alertDialog.findViewById(R.id.alert_title);
        alert_title.setText(title);

        
        FontAppButton alert_bt_ok = (FontAppButton)alertDialog.findViewById(R.id.alert_btn_ok);
        alert_bt_ok.setVisibility(View.GONE);
        FontAppButton alert_bt_cancel = (FontAppButton)alertDialog.findViewById(R.id.alert_btn_cancel);
        alert_bt_cancel.setVisibility(View.GONE);
        
        
		
		// close
		ImageView alertdialog_cancel = (ImageView)alertDialog.findViewById(R.id.alertdialog_cancel);
		alertdialog_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});

		if(alertDialog != null) {
			// Shown here, unlike the OK variant, so callers may ignore the returned dialog.
			alertDialog.show();
		}
		return alertDialog;
	}
	
	
}
