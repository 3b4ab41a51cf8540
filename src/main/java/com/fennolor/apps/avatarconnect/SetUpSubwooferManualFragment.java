/*
 * Shows the manual subwoofer setup page with Cancel and Continue/Done buttons, and leaves it once
 * the device reports a subwoofer. onActivityCreated fetches the current device and wires the
 * buttons through initViews. onResume fetches the device again and registers a broadcast receiver,
 * which onPause unregisters, so the refresh action is handled only while the page is in the
 * foreground. When that action arrives and device.subwooferCount is at least one, the receiver
 * opens SetUpSubwooferFragment at stage 2. setCalibration must be called before the views are
 * initialised, because it decides both the Continue label and where Continue leads.
 */
package com.fennolor.apps.avatarconnect;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;

import java.util.TimerTask;

public class SetUpSubwooferManualFragment extends Fragment {

    private final String TAG = "AvatarConnect.SetUpSubwooferManualFragment";
    private Button cancelButton;
    private Button continueButton;
    private TextView progressDescView;

    // for device
    private SbxDeviceManager deviceManager = null;
    private SbxDevice device = null;

    // for refresh UI receiver
    private boolean receiverRegistered = false;

    private int pageState = 0;
    private int containerId = -1;
    private long lastUpdateTime = 0;

    /**
     * Set through setCalibration before the fragment is shown. initViews reads it to pick the
     * button label, and the click listener reads it to choose between opening calibration in
     * wizard mode and going back.
     */
    private boolean continueToCalibration = false;

    /**
     * Exceptions from the device lookup or the navigation call are caught and printed rather than
     * thrown out of onReceive.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_SUBWOOFER_SETUP")) {
                Log.debug(TAG, "ACTION_REFRESH_SUBWOOFER_SETUP");

                try {
                    // A count of zero keeps the user on this manual page. A count of one or more
                    // replaces it with the normal setup flow at stage 2.
                    if (device.subwooferCount >= 1) {
                        MainActivity.showFragment(getActivity(), -1, new SetUpSubwooferFragment().setStage(2), SetUpSubwooferFragment.class.getName(), R.string.nav_setup_subwoofer);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState) {
        View rootView = inflater
                .inflate(R.layout.fragment_manual_setup_subwoofer, container, false);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.debug(TAG, "onPause");
        unregisterRefreshReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.debug(TAG, "onResume");

        // Re-read on every resume before the receiver is registered, so device is already assigned
        // by the time a refresh broadcast can arrive.
        deviceManager = AppServices.getInstance().getDeviceManager();
        device = deviceManager.getDevice();

        registerRefreshReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.debug(TAG, "onStop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.debug(TAG, "onDestroy");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        deviceManager = AppServices.getInstance().getDeviceManager();
        device = deviceManager.getDevice();
        // initViews calls getView(), which returns the view only after onCreateView has run, so it
        // is called here rather than in onCreate.
        initViews();
    }

    /**
     * The receiverRegistered flag stops repeated resumes from registering the same receiver twice.
     * It also lets unregisterRefreshReceiver skip the call when nothing is registered;
     * unregistering an unknown receiver throws IllegalArgumentException.
     */
    private void registerRefreshReceiver() {
        if (!receiverRegistered) {
            IntentFilter intentFilter = new IntentFilter();

            intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_SUBWOOFER_SETUP");

            getActivity().registerReceiver(refreshReceiver, intentFilter);
            receiverRegistered = true;
        }
    }

    private void unregisterRefreshReceiver() {
        if (receiverRegistered) {
            getActivity().unregisterReceiver(refreshReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Returns this so the call can be chained onto the constructor when the fragment is handed to
     * MainActivity.showFragment.
     */
    public Fragment setCalibration(boolean isContinue) {
        continueToCalibration = isContinue;
        return this;
    }

    public void initViews() {
        Log.debug(TAG, "onInitialize");

        cancelButton = (Button) getView().findViewById(R.id.btn_cancel);
        continueButton = (Button) getView().findViewById(R.id.btn_continue);
        progressDescView = (TextView) getView().findViewById(R.id.textView_progress_desc);
        cancelButton.setOnClickListener(clickListener);
        continueButton.setOnClickListener(clickListener);

        if (continueToCalibration) {
            continueButton.setText(R.string.continue_btn);
        } else {
            continueButton.setText(R.string.done_btn);
        }
    }

    /**
     * Cancel always goes back. Continue either opens CalibrationFragment in wizard mode in
     * R.id.main_container, or goes back like Cancel when continueToCalibration is false.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_cancel:
                    MainActivity.goBack(getActivity());

                    break;
                case R.id.btn_continue:
                    try {

                        if (continueToCalibration) {
                            MainActivity.showFragment(getActivity(), R.id.main_container, new CalibrationFragment().setWizardMode(continueToCalibration), CalibrationFragment.class.getName(), R.string.nav_calibration);
                        } else {
                            MainActivity.goBack(getActivity());
                        }

                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }

                    break;
            }
        }
    };

    private TimerTask idleTask = new TimerTask() {
        @Override
        public void run() {

        }
    };
}
