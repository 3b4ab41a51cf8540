/*
 * Shows a toast in the fragment's activity with the set text and duration. The toast is pinned to
 * the top edge, yOffset pixels down, and uses toast_bg as its background when the toast has a
 * view.
 */
package com.fennolor.apps.avatarconnect;

import android.view.Gravity;
import android.widget.Toast;

/*
*   Shows a toast near the top of the fragment's activity.
* */
class ToastRunnable implements Runnable {
	String text = null;
	int duration = Toast.LENGTH_SHORT;

	int yOffset = 0;

	SbxProfilePreviewFragment fragment = null;

	@Override
	public void run() {
		try {
			Toast toast = Toast.makeText(fragment.getActivity(), text, duration);
			// Text toasts on newer Android versions return no view, so the background is only set
			// when one exists.
			if (toast.getView() != null)
				toast.getView().setBackgroundResource(R.drawable.toast_bg);
			toast.setGravity(Gravity.TOP, 0, yOffset);
			toast.show();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
