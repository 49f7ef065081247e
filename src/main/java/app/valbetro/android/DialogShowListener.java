/*
 * Runs when the dialog is shown. It passes the stored dialog, text field and activity, together
 * with the DialogInterface being shown, to MainActivity.setupManualDialogButton.
 */
package app.valbetro.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

public final class DialogShowListener implements android.content.DialogInterface.OnShowListener {
	public final AlertDialog dialog;
	public final EditText input;
	public final MainActivity activity;
	public DialogShowListener(AlertDialog dialog, EditText input, MainActivity activity) {
		this.activity = activity;
		this.dialog = dialog;
		this.input = input;
	}
	@Override
	public final void onShow(DialogInterface dialogInterface) {
		this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new ConfirmClickListener(this.dialog, this.input, this.activity));
	}
}
