/*
 * Builds and shows a cancelable alert with the given title resource, icon and message, plus an OK
 * button whose empty listener just lets the dialog close, then registers the dialog with
 * MainActivity. fragment must be set and attached to an activity before run is called.
 */
package com.fennolor.apps.avatarconnect;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;

/*
*   Shows an alert dialog with an OK button.
* */
class AlertDialogRunnable implements Runnable {
	int titleResId;
	Drawable icon = null;
	String message;

	SbxProfilePreviewFragment fragment = null;

	@Override
	public void run() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
		builder.setTitle(titleResId)
			.setIcon(icon)
			.setMessage(message)
			.setCancelable(true)
			.setPositiveButton(fragment.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		AlertDialog alert = builder.create();
		alert.show();
		MainActivity.registerDialog(alert);


	}
}
