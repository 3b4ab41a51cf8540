/*
 * A Runnable whose package-visible fields must be filled in before it runs; it shows a top-aligned
 * toast using the fragment's context, message, duration and vertical offset. Any exception while
 * building or showing the toast is caught and printed, so run never throws.
 */
package com.fennolor.apps.avatarconnect;

import android.view.Gravity;
import android.widget.Toast;

class ShowToastRunnable implements Runnable
{
	AddWifiSpeakerFragment	fragment;
	String					message;
	int						duration;
	int						yOffset;

	@Override
	public void run()
	{
		try
		{
			Toast toast = Toast.makeText(fragment.getContext(), message, duration);

			// A toast's getView may return null, so the custom background is applied only when a
			// view exists.
			if (toast.getView() != null)
				toast.getView().setBackgroundResource(R.drawable.toast_bg);
			toast.setGravity(Gravity.TOP, 0, yOffset);

			toast.show();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
