/*
 * Drives a screen that pairs a subwoofer with the connected device through preparation, linking,
 * success, failure and manual-start stages. Each stage is posted as a message to one handler,
 * which records the current stage, asks the remote manager to request status or to start or stop
 * linking, and redraws the views. A broadcast receiver, live between onResume and onPause, reacts
 * to refresh broadcasts. During preparation it records how many subwoofers are paired and moves on
 * to linking; during linking it moves to the connected stage once that count rises. A timer
 * started with linking fails the attempt after two minutes, and the continue button acts on
 * whatever label the last stage gave it.
 */
package com.fennolor.apps.avatarconnect;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;

import java.util.Timer;
import java.util.TimerTask;

public class SetUpSubwooferFragment extends Fragment {
	private static final String TAG = "AvatarConnect.SetUpSubwooferFragment";
	private Button cancelButton;
	private Button continueButton;
	private TextView progressText;
	private TextView progressDescText;
	private TextView manualConfigText;
	private ProgressBar progressBar;
	private ImageView statusIcon;
	private ImageView nextArrow;
	private ImageView backviewImage;

	private myTimerTask timerTask;

	/**
	 * Created by startStageTimer and set back to null by stopStageTimer; timerRunning tells
	 * whether one is active.
	 */
	private Timer timer;

	/**
	 * Each stage constant is also the handler's message code; onDestroy clears codes 0 to 4, so a
	 * new stage must fit that range or be cleared there too.
	 */
	private static final int MSG_PREPARE_CONNECTION = 0;
	private static final int MSG_CONNECTING = 1;
	private static final int MSG_CONNECTED = 2;
	private static final int MSG_CONNECTION_FAILED = 3;
	private static final int MSG_MANUAL_START = 4;

	/**
	 * Both are fetched in onActivityCreated and again in onResume; a null device skips status
	 * requests and makes continue taps do nothing.
	 */
	private SbxDeviceManager deviceManager = null;
	private SbxDevice device = null;

	private boolean receiverRegistered = false;
	/**
	 * Paired-subwoofer count taken when a refresh arrives during preparation; linking succeeds
	 * once device.subwooferCount exceeds it, e.g. baseline 1 and a later count of 2.
	 */
	private int initialSubwooferCount = 0;
	/**
	 * Stage last handled by messageHandler; it stays -1 until the first message, and while it is
	 * -1 refreshes are only logged.
	 */
	private int connectionStage = -1;
	/**
	 * Moment linking began; the timer task measures the two-minute limit from here.
	 */
	private long startTimeMillis = 0;
	private boolean timerRunning = false;
	/**
	 * Set by the caller before the fragment is shown; it changes the connected-stage buttons and
	 * where cancel leads.
	 */
	private boolean wizardMode = false;
	/**
	 * Stage requested through setStage; -1 means start from preparation.
	 */
	private int targetStage = -1;

	private ImageView subwooferImage = null;

	/**
	 * A Handler built without a Looper binds to the thread that creates the fragment, so stages
	 * posted from the timer thread are still handled and drawn on that thread.
	 */
	@SuppressLint("HandlerLeak")
	public final Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what)
			{

				// Preparation asks the remote side for subwoofer status; the reply comes back as a
				// refresh broadcast, which the receiver turns into the linking stage.
				case MSG_PREPARE_CONNECTION:
					Log.debug(TAG, "MSG_PREPARE_CONNECTION");

					connectionStage = MSG_PREPARE_CONNECTION;

					if (deviceManager != null)
					{
						updateLayoutForStage(MSG_PREPARE_CONNECTION);
					}

					if (device != null) {
						deviceManager.getRemoteManager().requestSubwooferStatus();
					}

					break;

				// Linking starts on the remote side together with the timeout timer, which checks
				// at once and then every 10 s.
				case MSG_CONNECTING:
					Log.debug(TAG, "MSG_CONNECTING");

					connectionStage = MSG_CONNECTING;

					if (deviceManager != null)
					{
						deviceManager.getRemoteManager().startSubwooferLinking();

						showDebugToast("Start App Linking");


						updateLayoutForStage(MSG_CONNECTING);

						startStageTimer(0, 10000);
					}

					break;

				// Success stops the timeout timer so it posts no failure later.
				case MSG_CONNECTED:

					Log.debug(TAG, "MSG_CONNECTED");

					connectionStage = MSG_CONNECTED;

					if (deviceManager != null)
					{

						stopStageTimer();

						updateLayoutForStage(MSG_CONNECTED);
					}

					break;

				// Failure stops linking on the remote side and offers Retry and manual setup; the
				// timer is stopped even when there is no device manager.
				case MSG_CONNECTION_FAILED:

					Log.debug(TAG, "MSG_CONNECTION_FAILED");

					connectionStage = MSG_CONNECTION_FAILED;

					if (deviceManager != null) {
						deviceManager.getRemoteManager().stopSubwooferLinking();

						updateLayoutForStage(MSG_CONNECTION_FAILED);
					}

					stopStageTimer();

					break;

				// Manual start only redraws; the continue button then reads Start setup, which
				// restarts from preparation.
				case MSG_MANUAL_START:
					Log.debug(TAG, "MSG_MANUAL_START");

					connectionStage = MSG_MANUAL_START;

					if (deviceManager != null)
					{
						updateLayoutForStage(MSG_MANUAL_START);
					}

					break;

				default:
					break;
			}
			;
		}
	};
	/**
	 * Both this flag and toastEnabled start false, so the debug toasts stay hidden unless one of
	 * them is set.
	 */
	private boolean showDebugToasts = false;
	private LinearLayout manualConfigLayout = null;
	private int subwooferCount = 0;
	private String returnFragmentTag = null;
	private boolean toastEnabled = false;

	/**
	 * Shows a short toast only when toastEnabled is set; any exception is printed and swallowed.
	 */
	private void showDebugToast(String msg) {

		try {
			if (toastEnabled) {
				Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
			}

		}catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Posts the stage as a delayed message after removing any pending message with the same code,
	 * so repeated calls keep only the latest one; unknown stages are ignored. Synchronized because
	 * both the UI thread and the timer thread call it.
	 */
	private synchronized void scheduleStage(int stage, int mDelayInMilis) {
		switch (stage)
		{
			case MSG_PREPARE_CONNECTION:
				if (messageHandler != null)
				{
					messageHandler.removeMessages(MSG_PREPARE_CONNECTION);
					messageHandler.sendEmptyMessageDelayed(MSG_PREPARE_CONNECTION, mDelayInMilis);
				}
				break;
			case MSG_CONNECTING:
				if (messageHandler != null)
				{
					messageHandler.removeMessages(MSG_CONNECTING);
					messageHandler.sendEmptyMessageDelayed(MSG_CONNECTING, mDelayInMilis);
				}
				break;
			case MSG_CONNECTED:
				if (messageHandler != null)
				{
					messageHandler.removeMessages(MSG_CONNECTED);
					messageHandler.sendEmptyMessageDelayed(MSG_CONNECTED, mDelayInMilis);
				}
				break;
			case MSG_CONNECTION_FAILED:
				if (messageHandler != null)
				{
					messageHandler.removeMessages(MSG_CONNECTION_FAILED);
					messageHandler.sendEmptyMessageDelayed(MSG_CONNECTION_FAILED, mDelayInMilis);
				}
				break;
			case MSG_MANUAL_START:
				if (messageHandler != null)
				{
					messageHandler.removeMessages(MSG_MANUAL_START);
					messageHandler.sendEmptyMessageDelayed(MSG_MANUAL_START, mDelayInMilis);
				}
				break;
			default:
				break;
		}

	}

	// Receiver which will catch refresh intents.
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the refresh action is handled, and its effect depends on connectionStage; in
			// stages other than preparation and linking the broadcast is only logged.
			if (intent.getAction().equals(
					"com.fennolor.logic.sbxapplogic.action.REFRESH_SUBWOOFER_SETUP"))
			{
				Log.debug(TAG, "ACTION_REFRESH_SUBWOOFER_SETUP");

				boolean isSub1Added = false;
				boolean isSub2Added = false;
				boolean isSub3Added = false;
				boolean isSub4Added = false;

				// The flags for subwoofers 1 to 4 feed only the debug toasts.
				if (device != null)
				{
					isSub1Added = deviceManager.getRemoteManager().isSubwooferAdded(1);
					isSub2Added = deviceManager.getRemoteManager().isSubwooferAdded(2);
					isSub3Added = deviceManager.getRemoteManager().isSubwooferAdded(3);
					isSub4Added = deviceManager.getRemoteManager().isSubwooferAdded(4);
				}

				// In preparation the current count becomes the baseline and linking is posted 1 s
				// later; a second refresh within that second retakes the baseline and reschedules
				// the message.
				if (connectionStage == MSG_PREPARE_CONNECTION && device != null)
				{

					initialSubwooferCount = device.subwooferCount;

					if (showDebugToasts) {
						Toast.makeText(
								getActivity(),
								"MSG_PREPARING" + "  *** " + "[Initial Count Subwoofer] "
										+ initialSubwooferCount + " [NO_OF_PAIRED_SUBWOOFER] "
										+ device.subwooferCount + " [isisSub1Added] " + isSub1Added + " [isSub2Added] " + isSub2Added + " [isSub3Added] " + isSub3Added + " [isSub4Added] " + isSub4Added, Toast.LENGTH_LONG)
								.show();
					}

					scheduleStage(MSG_CONNECTING, 1000);


					Log.debug(TAG, "[MSG_PREPARE_CONNECTION]"
						+ " mInitialCountOfSubwoofer "
						+ initialSubwooferCount);
				}
				else 	if (connectionStage == MSG_CONNECTING)
				{
					Log.debug(TAG, "[MSG_CONNECTING]"
						+ " SUBWOOFER MSG_CONNECTING checking");

					if (showDebugToasts) {
						Toast.makeText(
								getActivity(),
								"MSG_CONNECTING" + " *** " + "[Initial Count Subwoofer] " + initialSubwooferCount + " [NO_OF_PAIRED_SUBWOOFER] " + device.subwooferCount + " [isisSub1Added] " + isSub1Added + " [isSub2Added] " + isSub2Added + " [isSub3Added] " + isSub3Added + " [isSub4Added] " + isSub4Added,
								Toast.LENGTH_LONG).show();
					}

					Log.debug(TAG, "mDevice.SUBSET_NO_OF_PAIRED_SUBWOOFER "
						+ device.subwooferCount);

					// Connected as soon as more subwoofers are paired than at the start; the
					// connected stage follows 3 s later.
					if (device.subwooferCount > initialSubwooferCount)
					{
						Log.debug(TAG, "[MSG_CONNECTING]"
								+ " SUBWOOFER CONNECTED");


						Log.debug(TAG,
								"*******************************************************************************");
						Log.debug(TAG, "mInitialCountOfSubwoofer "
							+ initialSubwooferCount);
						Log.debug(TAG, "mInitialCountOfSubwoofer + 1 "
							+ initialSubwooferCount + "1");
						Log.debug(TAG, "isSubAdded : " + deviceManager.getRemoteManager().isSubwooferAdded(initialSubwooferCount + 1));
						Log.debug(TAG,
								"*******************************************************************************");

						// Another refresh in the next 3 s replaces the pending message, so the 3 s
						// delay starts over.
						scheduleStage(MSG_CONNECTED, 3000);

						showDebugToast("mDevice.SUBSET_NO_OF_PAIRED_SUBWOOFER : "+ String.valueOf(device.subwooferCount));
					} else {
						Log.debug(TAG, "SUBWOOFER NOT YET CONNECTED");
					}
				}
			}

		}
	};

	/**
	 * Update the UI for the SetUp Subwoofer Screen for different stages
	 * 
	 * Used to update layout for different stages.
	 */
	private void updateLayoutForStage(int stage) {
		// Each view is null-checked, so a missing view skips only its own update; any exception
		// from the view calls is printed and swallowed.
		try {
			switch (stage)
			{
				// Preparation and linking share one look: text, icon, progress bar and subwoofer
				// picture hidden, the back view shown. Linking leaves the cancel button as
				// preparation set it.
				case MSG_PREPARE_CONNECTION:

					if (progressText != null)
					{
						progressText.setText(R.string.waiting);
						progressText.setVisibility(View.INVISIBLE);
					}
					if (progressDescText != null)
					{
						progressDescText.setText(R.string.connecting_desc);
					}
					if (statusIcon != null)
					{
						statusIcon.setVisibility(View.INVISIBLE);
					}
					if (progressBar != null)
					{
						progressBar.setVisibility(View.INVISIBLE);
					}
					if (cancelButton != null) {
						cancelButton.setLayoutParams(Utils.createLayoutParams(
								16, 0, 16, 8,
								1.0f));
						cancelButton.setVisibility(View.VISIBLE);
					}
					if (continueButton != null) {

						continueButton.setVisibility(View.GONE);
					}

					if (manualConfigText != null) {
						manualConfigText.setVisibility(View.INVISIBLE);
					}
					if (manualConfigLayout != null) {
						manualConfigLayout.setClickable(false);
						manualConfigLayout.setVisibility(View.INVISIBLE);
					}
					if (nextArrow != null) {
						nextArrow.setVisibility(View.INVISIBLE);
					}
					if (subwooferImage != null) {
						subwooferImage.setImageResource(R.drawable.img_subwoofer_start);
						subwooferImage.setVisibility(View.INVISIBLE);
					}
					if (backviewImage != null) {
						backviewImage.setVisibility(View.VISIBLE);
					}
					break;

				case MSG_CONNECTING:

					if (progressText != null) {
						progressText.setText(R.string.connecting);
						progressText.setVisibility(View.INVISIBLE);
					}
					if (progressDescText != null) {
						progressDescText.setText(R.string.connecting_desc);
					}
					if (statusIcon != null) {
						statusIcon.setVisibility(View.INVISIBLE);
					}
					if (progressBar != null) {
						progressBar.setVisibility(View.INVISIBLE);
					}
					if (continueButton != null) {

						continueButton.setVisibility(View.GONE);
					}
					if (manualConfigText != null) {
						manualConfigText.setVisibility(View.INVISIBLE);
					}
					if (manualConfigLayout != null) {
						manualConfigLayout.setClickable(false);
						manualConfigLayout.setVisibility(View.INVISIBLE);
					}
					if (nextArrow != null) {
						nextArrow.setVisibility(View.INVISIBLE);
					}
					if (subwooferImage != null) {
						subwooferImage.setImageResource(R.drawable.img_subwoofer_start);
						subwooferImage.setVisibility(View.INVISIBLE);
					}
					if (backviewImage != null) {
						backviewImage.setVisibility(View.VISIBLE);
					}

					break;
				case MSG_CONNECTED:

					if (progressText != null) {
						progressText.setText(R.string.connected);
						progressText.setVisibility(View.VISIBLE);
					}
					if (progressDescText != null) {
						progressDescText.setText(R.string.connected_desc);

						if (wizardMode) {
							progressDescText.setVisibility(View.VISIBLE);
						} else {
							progressDescText.setVisibility(View.INVISIBLE);
						}
					}
					if (statusIcon != null) {
						statusIcon.setVisibility(View.VISIBLE);
						Drawable menuIcon = getResources().getDrawable(
								R.drawable.svg_ic_connection_successful);
						statusIcon.setImageDrawable(menuIcon);
					}
					if (progressBar != null) {
						progressBar.setVisibility(View.INVISIBLE);
					}
					// Outside wizard mode cancel is removed, and the Done button takes the row
					// with margins of 16 on both sides.
					if (cancelButton != null) {

						if (wizardMode) {
							cancelButton.setLayoutParams(Utils.createLayoutParams(
									16, 0, 8, 8,
									1.0f));
							cancelButton.setVisibility(View.VISIBLE);
						} else {
							cancelButton.setVisibility(View.GONE);
						}

					}
					// The label set here drives the click handler. Continue, which opens
					// calibration, appears only when calibration is supported and wizard mode is
					// on; otherwise the label is Done. With no device the label is left as it was,
					// but the button is still shown.
					if (continueButton != null)
					{
						if (device != null)
						{
							if (deviceManager.getRemoteManager().isCalibrationSupported())
							{
								if (wizardMode) {
									continueButton
											.setText(R.string.continue_btn);
									continueButton.setLayoutParams(Utils
											.createLayoutParams(
													8, 0,
													16, 8, 1.0f));
								} else {
									continueButton
											.setText(R.string.done_btn);
									continueButton
											.setLayoutParams(Utils
													.createLayoutParams(
															16,
															0,
															16, 8,
															1.0f));
								}
							} else {
								continueButton.setText(R.string.done_btn);
								continueButton.setLayoutParams(Utils
										.createLayoutParams(16, 0,
												16, 8, 1.0f));
							}
						}

						continueButton.setVisibility(View.VISIBLE);
					}
					if (manualConfigText != null) {
						manualConfigText.setVisibility(View.INVISIBLE);
					}
					if (manualConfigLayout != null) {
						manualConfigLayout.setClickable(false);
						manualConfigLayout.setVisibility(View.INVISIBLE);
					}
					if (nextArrow != null) {
						nextArrow.setVisibility(View.INVISIBLE);
					}
					if (subwooferImage != null) {
						subwooferImage
								.setImageResource(R.drawable.img_subwoofer_successful);
						subwooferImage.setVisibility(View.VISIBLE);
					}
					if (backviewImage != null) {
						backviewImage.setVisibility(View.INVISIBLE);
					}

					break;
				// Failure shows Retry beside cancel and makes the manual-configuration row visible
				// and clickable.
				case MSG_CONNECTION_FAILED:

					if (progressText != null) {
						progressText.setText(R.string.connection_failed);
						progressText.setVisibility(View.VISIBLE);
					}
					if (progressDescText != null) {
						progressDescText.setText(R.string.subwoofer_not_found);
					}
					if (statusIcon != null) {
						statusIcon.setVisibility(View.VISIBLE);
						Drawable menuIcon = getResources().getDrawable(
								R.drawable.svg_ic_connection_failed_red);
						statusIcon.setImageDrawable(menuIcon);
					}
					if (progressBar != null) {
						progressBar.setVisibility(View.INVISIBLE);
					}
					if (cancelButton != null) {
						cancelButton.setLayoutParams(Utils.createLayoutParams(
								16, 0, 8, 8,
								1.0f));
						cancelButton.setVisibility(View.VISIBLE);
					}
					if (continueButton != null) {
						continueButton.setText(R.string.retry);
						continueButton.setLayoutParams(Utils.createLayoutParams(
								8, 0, 16, 8,
								1.0f));
						continueButton.setVisibility(View.VISIBLE);
					}

					if (manualConfigText != null) {
						manualConfigText.setVisibility(View.VISIBLE);
					}
					if (manualConfigLayout != null) {
						manualConfigLayout.setClickable(true);
						manualConfigLayout.setVisibility(View.VISIBLE);
					}
					if (nextArrow != null) {
						nextArrow.setVisibility(View.VISIBLE);
					}
					if (subwooferImage != null) {
						subwooferImage.setImageResource(R.drawable.img_subwoofer_fail);
						subwooferImage.setVisibility(View.VISIBLE);
					}
					if (backviewImage != null) {
						backviewImage.setVisibility(View.INVISIBLE);
					}

					break;

				// Manual start keeps the manual row hidden and unclickable, but the arrow is
				// visible and opens manual configuration.
				case MSG_MANUAL_START:

					if (progressText != null) {
						progressText.setVisibility(View.INVISIBLE);
					}
					if (progressDescText != null) {
						progressDescText.setVisibility(View.VISIBLE);
					}
					if (statusIcon != null) {
						statusIcon.setVisibility(View.INVISIBLE);
					}
					if (progressBar != null) {
						progressBar.setVisibility(View.INVISIBLE);
					}
					if (cancelButton != null) {
						cancelButton.setLayoutParams(Utils.createLayoutParams(
								16, 0, 8, 8,
								1.0f));
						cancelButton.setVisibility(View.VISIBLE);
					}
					if (continueButton != null) {
						continueButton.setText(getResources().getString(
								R.string.start_setup));
						continueButton.setLayoutParams(Utils.createLayoutParams(
								8, 0, 16, 8,
								1.0f));
						continueButton.setVisibility(View.VISIBLE);

					}

					if (manualConfigText != null) {
						manualConfigText.setVisibility(View.VISIBLE);
					}
					if (manualConfigLayout != null) {
						manualConfigLayout.setClickable(false);
						manualConfigLayout.setVisibility(View.INVISIBLE);
					}
					if (nextArrow != null) {
						nextArrow.setVisibility(View.VISIBLE);
					}
					if (subwooferImage != null) {
						subwooferImage.setImageResource(R.drawable.img_subwoofer_start);
						subwooferImage.setVisibility(View.INVISIBLE);
					}
					if (backviewImage != null) {
						backviewImage.setVisibility(View.VISIBLE);
					}
					break;
				default:
					break;
			}
			;
		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns this for chaining. It must be called before onActivityCreated, which acts only on -1
	 * and MSG_CONNECTED.
	 */
	public Fragment setStage(int stage) {
		this.targetStage = stage;
		Log.debug(TAG, "goToStage " + stage);

		return this;
	}

	public Fragment setWizardMode(boolean isWizard) {
		this.wizardMode = isWizard;

		Log.debug(TAG, "setIsWizardMode " + wizardMode);

		return this;
	}

	/**
	 * Also stores the calling fragment's tag, which the Done button uses to choose where to
	 * return.
	 */
	public Fragment setWizardModeWithTag(boolean isWizard, String callingFragTag) {
		this.wizardMode = isWizard;
		this.returnFragmentTag = callingFragTag;
		Log.debug(TAG, "setIsWizardMode " + wizardMode);

		return this;
	}

	/**
	 * Needs getView(), so it can run only after onCreateView; every listed id must exist in the
	 * layout, because listeners are set without null checks.
	 */
	public void initViews()
	{
		Log.debug(TAG, "onInitialize");
		cancelButton = (Button) getView().findViewById(R.id.btn_cancel);
		continueButton = (Button) getView().findViewById(R.id.btn_continue);
		progressText = (TextView) getView().findViewById(
				R.id.textView_progress);
		progressDescText = (TextView) getView().findViewById(
				R.id.textView_progress_desc);
		manualConfigText = (TextView) getView().findViewById(
				R.id.textView_manual_config);
		progressBar = (ProgressBar) getView().findViewById(
				R.id.sub_setup_progressbar);
		statusIcon = (ImageView) getView().findViewById(R.id.sub_setup_icon);
		nextArrow = (ImageView) getView().findViewById(R.id.arrow_next);
		subwooferImage = (ImageView) getView().findViewById(
				R.id.image_view_subwoofer);
		manualConfigLayout = (LinearLayout) getView().findViewById(
				R.id.layout_manual_config);
		backviewImage = (ImageView) getView().findViewById(
				R.id.image_view_subwoofer_backview);
		cancelButton.setOnClickListener(clickListener);
		continueButton.setOnClickListener(clickListener);
		nextArrow.setOnClickListener(clickListener);
		manualConfigLayout.setOnClickListener(clickListener);
		subwooferImage.setOnClickListener(clickListener);
		backviewImage.setOnClickListener(clickListener);
	}

	/**
	 * Fetches the manager and device before any stage runs, since the handler and receiver read
	 * them; stages are posted rather than run inline, so they are drawn after this method returns.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		deviceManager = AppServices.getInstance().getDeviceManager();
		device = deviceManager.getDevice();


		// Initialize View
		initViews();
		// Once the layout is loaded, go to the requested stage
		if (targetStage == -1) {
			// Both modes start with preparation.
			if (wizardMode) {

				scheduleStage(MSG_PREPARE_CONNECTION, 0);


			} else {

				scheduleStage(MSG_PREPARE_CONNECTION, 0);

			}

		} else if (targetStage == MSG_CONNECTED) {

			// MSG_CONNECTED jumps straight to the success layout; any other target posts no stage
			// and leaves the layout as inflated.
			scheduleStage(MSG_CONNECTED, 0);

		}

	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);





	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without attaching, since the fragment manager adds the view to container
		// itself.
		return inflater.inflate(R.layout.fragment_setup_subwoofer, container,
				false);
	}

	/**
	 * Shared by every view wired in initViews; subwooferImage and backviewImage have no case here,
	 * so tapping them does nothing.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_cancel:
					// Wizard mode returns to the main screen; otherwise cancel goes back one step.
					if (wizardMode) {
						MainActivity.returnToMain(getActivity());

					} else {
						MainActivity.goBack(getActivity());

					}

					break;
				case R.id.btn_continue:

					// The action is chosen by comparing the button's current label, ignoring case,
					// with the string resources set by updateLayoutForStage. With no device the
					// tap does nothing, and with a disconnected device a notice is shown.
					if (device != null) {

						if (deviceManager.isConnected()) {

							if (continueButton.getText().toString()
									.equalsIgnoreCase(getResources().getString(R.string.continue_btn)))
							{

								try {
									MainActivity.showFragment(getActivity(), R.id.main_container,
											new CalibrationStep1Fragment()
													.setWizardMode(wizardMode),
											CalibrationStep1Fragment.class.getName(),
											R.string.nav_calibration);

								}catch (ActivityNotFoundException e)
								{
									e.printStackTrace();
								}
							}

							else if (continueButton.getText().toString()
									.equalsIgnoreCase(getResources().getString(R.string.start_setup)))
							{
								// Start setup and Retry both restart from preparation, which takes
								// a fresh baseline count.
								scheduleStage(MSG_PREPARE_CONNECTION, 0);
							}


							else if (continueButton.getText().toString()
									.equalsIgnoreCase(getResources().getString(R.string.retry)))
							{
								scheduleStage(MSG_PREPARE_CONNECTION, 0);
							}


							else if (continueButton.getText().toString()
									.equalsIgnoreCase(getResources().getString(R.string.done_btn)))
							{

								// Done returns to main when no caller tag was given and to the
								// bass screen for that tag; for any other tag it does nothing.
								if (returnFragmentTag == null) {

									MainActivity.returnToMain(getActivity());
								} else {
									if (returnFragmentTag.equalsIgnoreCase("AvatarConnect.BassFragment"))
									{
										MainActivity.returnToBassFragment(getActivity());
									}
								}

							}

							else {

								MainActivity.goBack(getActivity());

							}
						} else
							{
							MainActivity.showDeviceNotConnected(getActivity());
						}
					}

					break;

				// The arrow, the text and the row all open manual configuration and pass
				// wizardMode on.
				case R.id.arrow_next:
				case R.id.textView_manual_config:
				case R.id.layout_manual_config:
					try {
						MainActivity.showFragment(getActivity(), R.id.main_container,
								new SetUpSubwooferManualFragment()
										.setCalibration(wizardMode),
								SetUpSubwooferManualFragment.class.getName(), R.string.manual_configuration);

					}catch (ActivityNotFoundException e)
					{
						e.printStackTrace();
					}

					break;
			}

		}
	};

	/**
	 * Stops the timeout and clears pending messages for codes 0 to 4, so no stage runs after the
	 * fragment is gone.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.debug(TAG, "onDestroy");

		// Stop Timer
		stopStageTimer();

		if (messageHandler != null) {

			for (int i = 0; i < 5; i++) {
				messageHandler.removeMessages(i);
			}

		}
	}

	/**
	 * Leaving the screen ends the attempt: the receiver is removed, the timer stopped, the
	 * keep-screen-on flag cleared and linking stopped on the remote side. connectionStage keeps
	 * its value, and onResume does not restart the timer.
	 */
	@Override
	public void onPause() {
		super.onPause();

		Log.debug(TAG, "onPause");

		unregisterRefreshReceiver();
		stopStageTimer();

		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		try {

			if (deviceManager != null) {
				deviceManager.getRemoteManager().stopSubwooferLinking();

				stopStageTimer();
			}

		}catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Reloads the manager and device and registers the receiver before requesting status, so the
	 * refresh broadcast that follows can be caught. The screen is kept on while setup is shown.
	 */
	@Override
	public void onResume() {
		super.onResume();

		Log.debug(TAG, "onResume");
		deviceManager = AppServices.getInstance().getDeviceManager();
		device = deviceManager.getDevice();
		registerRefreshReceiver();

		if (device != null)
		{
			deviceManager.getRemoteManager().requestSubwooferStatus();
		}

		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	}

	@Override
	public void onStop() {
		super.onStop();

		Log.debug(TAG, "onStop");

	}

	/**
	 * The flag prevents a second registration of the same receiver; it is set to true even when
	 * registration is skipped.
	 */
	private void registerRefreshReceiver() {

		if (!receiverRegistered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_SUBWOOFER_SETUP");
			getActivity().registerReceiver(refreshReceiver, filter);
		}

		receiverRegistered = true;
	}

	/**
	 * Unregisters only when registered, because unregistering an unknown receiver throws
	 * IllegalArgumentException.
	 */
	private void unregisterRefreshReceiver() {

		if (receiverRegistered)
			getActivity().unregisterReceiver(refreshReceiver);

		receiverRegistered = false;

	}

	/**
	 * Can be called repeatedly: with no timer it only clears timerRunning, which lets the next
	 * startStageTimer build a fresh timer.
	 */
	private synchronized void stopStageTimer() {
		if (timer != null) {
			timer.cancel();
			timer.purge();

			timer = null;
		}

		if (timerTask != null) {
			timerTask.cancel();
		}

		timerRunning = false;
	}

	/**
	 * Does nothing while a timer is running, so a repeated linking stage keeps the original start
	 * time. scheduleAtFixedRate runs the task after delay and then every period milliseconds.
	 */
	private synchronized void startStageTimer(int delay, int period) {
		if (!timerRunning) {
			timer = new Timer();

			timerTask = new myTimerTask();
			startTimeMillis = System.currentTimeMillis();
			timer.scheduleAtFixedRate(timerTask, delay, period);

			timerRunning = true;
		}
	}

	/**
	 * Runs on the timer's own thread and only posts the failure stage, leaving all view work to
	 * messageHandler.
	 */
	private class myTimerTask extends TimerTask {
		@Override
		public void run() {

			Log.debug(TAG, "Time out checking !!");
			long currentTimeMillis = System.currentTimeMillis();
			// The limit is 1000 * 60 * 2 = 120000 ms. With checks every 10 s from the start,
			// failure is posted near the 13th check, at about 120 s, and handling it stops the
			// timer.
			if (currentTimeMillis - startTimeMillis >= 1000 * 60 * 2) {
				Log.debug(TAG, "TIME OUT !!");

				scheduleStage(MSG_CONNECTION_FAILED, 0);
			}
		}
	}
}
