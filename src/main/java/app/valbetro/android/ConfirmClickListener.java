/*
 * Click listener holding a dialog, its text field and the activity. On each click it passes them,
 * together with the clicked view, to MainActivity.submitManualLink.
 */
package app.valbetro.android;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

public final class ConfirmClickListener implements android.view.View.OnClickListener {
	public final AlertDialog dialog;
	public final EditText input;
	public final MainActivity activity;
	public ConfirmClickListener(AlertDialog dialog, EditText input, MainActivity activity) {
		this.activity = activity;
		this.input = input;
		this.dialog = dialog;
	}
	@Override
	public final void onClick(View view) {
		this.activity.submitManualLink(this.input, this.dialog, view);
	}
}
