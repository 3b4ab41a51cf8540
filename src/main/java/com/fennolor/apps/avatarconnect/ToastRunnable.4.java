/*
 * Shows a toast with message and duration, pinned near the top of the screen at yOffset, using the
 * fragment's context; any failure is only printed. Set all four fields before running it.
 */
package com.fennolor.apps.avatarconnect;

import android.view.Gravity;
import android.widget.Toast;

class ToastRunnable implements Runnable {
	
	WifiSetupManualFragment fragment;
	String message;
	int duration;
	int yOffset;

	@Override
	public void run() {
		try {
			Toast toast = Toast.makeText(fragment.getContext(), message,
					duration);
			if (toast.getView() != null)
				toast.getView().setBackgroundResource(R.drawable.toast_bg);
			toast.setGravity(Gravity.TOP, 0, yOffset);
			toast.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
