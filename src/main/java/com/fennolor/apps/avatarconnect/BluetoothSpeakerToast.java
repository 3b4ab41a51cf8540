/*
 * Shows a top-aligned toast with the given text and duration, pushed down by yOffset and given the
 * toast_bg background when it has a view. As a Runnable it can be posted, and failures are
 * printed.
 */
package com.fennolor.apps.avatarconnect;

import android.view.Gravity;
import android.widget.Toast;

class BluetoothSpeakerToast implements Runnable
{
	AddBluetoothSpeakerFragment fragment;
	String message;
	int duration;
	int yOffset;

	@Override
	public void run()
	{
		try
		{
			Toast info = Toast.makeText(fragment.getContext(), message, duration);

			if (info.getView() != null)
				info.getView().setBackgroundResource(R.drawable.toast_bg);
			info.setGravity(Gravity.TOP, 0, yOffset);
			info.show();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
