package com.fennolor.apps.avatarconnect;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;

/**
 * Shows a cancelable dialog whose OK button only dismisses it, then registers the shown dialog
 * with MainActivity.
 */
class AlertDialogRunnable implements Runnable {
	int titleResId;
	Drawable icon;
	String message;
	SbxProfileMainFragment fragment;
	
	@Override
	public void run() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(fragment.getActivity());
		dialog.setTitle(titleResId).setIcon(icon).setMessage(message)
				.setCancelable(true)
				.setPositiveButton(fragment.getResources().getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
							}
						});
		AlertDialog alert = dialog.create();
		alert.show();
		MainActivity.registerDialog(alert);
	}
}
