/*
 * Runs the last calibration page. Cancel reverts the levels through the shared CalibrationManager
 * and exits calibration. Continue, labelled as done, exits calibration, stores the
 * calibrate-before preference, and clears both the auto-from-link flag and the global
 * calibrationActive flag that onActivityCreated set. Any click while the device manager reports no
 * connection returns to the main screen instead. onResume rebinds the views and keeps the screen
 * on; onPause clears that flag and releases the calibration manager.
 */
package com.fennolor.apps.avatarconnect;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennolor.logic.sbxapplogic.CalibrationEngine.NewCalibration.CalibrationManager;
import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;

public class CalibrationStep5Fragment extends Fragment {

    private CalibrationManager calibrationManager = null;
    private SbxDeviceManager deviceManager = null;
    private SbxDevice device = null;
    private boolean isStarted = false;
    private boolean isWizardMode = false;
    private LinearLayout manualConfigLayout;
    private Button cancelButton, continueButton;
    private TextView descriptionText = null;


    public Fragment setWizardMode(boolean isWizardMode) {
        this.isWizardMode = isWizardMode;
        Log.debug("AvatarConnect.CalibrationStep5Fragment", "mIsWizardMode : " + this.isWizardMode);
        return this;
    }

    /**
     * Needs a non-null getView, so it runs from onActivityCreated and on every onResume.
     */
    public void initViews() {

        Log.debug("AvatarConnect.CalibrationStep5Fragment", "onInitialize");
        manualConfigLayout = (LinearLayout) getView().findViewById(R.id.layout_manual_config);

        cancelButton = (Button) getView().findViewById(R.id.btn_cancel);
        continueButton = (Button) getView().findViewById(R.id.btn_continue);
        descriptionText = (TextView) getView().findViewById(R.id.textView_calibration_desc);

        cancelButton.setOnClickListener(clickListener);
        continueButton.setOnClickListener(clickListener);
        // The manual config layout shares the listener but has no case in the switch, so its
        // clicks only run the connection check.
        manualConfigLayout.setOnClickListener(clickListener);

        if (isWizardMode) {
        }
        // Applied on every call whatever isWizardMode holds, so continue always reads done and the
        // description stays hidden after each resume.
        continueButton.setText(R.string.done_btn);
        descriptionText.setVisibility(View.INVISIBLE);

    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(final View v) {
            try {

                if (!deviceManager.isConnected()) {
                    MainActivity.returnToMain(getActivity());
                } else {
                    switch (v.getId()) {

                        case R.id.btn_cancel:
                            try {
                                // calibrationManager is assigned in onActivityCreated only after
                                // initViews has attached this listener, hence the null check;
                                // calibration is exited even when nothing is reverted.
                                if (calibrationManager != null) {
                                    calibrationManager.revertLevels();
                                }
                                MainActivity.exitCalibration(getActivity());
                                break;
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                            break;


                        case R.id.btn_continue:
                            try {
                                if (isWizardMode) {
                                }
                                MainActivity.exitCalibration(getActivity());
                                // exitCalibration runs first, so if it throws
                                // ActivityNotFoundException this preference write and the two flag
                                // resets below are skipped.
                                PreferencesUtils.setCalibrateBefore(getActivity(), true);
                                CalibrationManualFragment.comingFromAutoAndFromLink = false;
                                // Clears the global flag that onActivityCreated sets to true.
                                MainActivity.calibrationActive = false;
                                break;

                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                            break;

                        default:
                            break;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        deviceManager = AppServices.getInstance().getDeviceManager();
        device = deviceManager.getDevice();
        initViews();
        // Fetched after initViews, so the cancel handler must tolerate a null value.
        calibrationManager = CalibrationManager.getInstance();
        MainActivity.calibrationActive = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_calibration_step5, container,
                false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Only ActivityNotFoundException is caught here; any other exception from release
        // propagates out of onPause.
        try {
            if (calibrationManager != null) {
                calibrationManager.release();
            }
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        initViews();
        getActivity().getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    @Override
    public void onStart() {
        super.onStart();

    }


}
