/*
 * Runs the third calibration page. Its continue button opens CalibrationStep4Fragment and passes
 * on the same wizard flag, or it returns to the main screen when the device manager reports no
 * connection. onActivityCreated fetches the shared device manager and device before initViews
 * binds the button. onResume binds the button again and keeps the screen on. onPause clears that
 * flag and, if the device is in level or delay calibration mode, sends the speaker a mode change.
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

import com.fennolor.lib.protocolmgr.definitions.SpeakerCalibration;
import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;

public class CalibrationStep3Fragment extends Fragment {

    private SbxDeviceManager deviceManager = null;
    private SbxDevice device = null;
    private Button continueButton;
    private boolean isLoaded = false;
    private boolean isWizardMode = false;

    /**
     * Returns the fragment itself so a caller can build and flag it in one expression, as the
     * continue handler does for step 4.
     */
    public Fragment setWizardMode(boolean isWizardMode) {
        this.isWizardMode = isWizardMode;
        Log.debug("AvatarConnect.CalibrationStep3Fragment", "mIsWizardMode : " + this.isWizardMode);
        return this;
    }

    /**
     * getView is non-null only after onCreateView has returned a layout, so this runs from
     * onActivityCreated and again from each onResume, attaching the same listener each time.
     */
    public void initViews() {

        Log.debug("AvatarConnect.CalibrationStep3Fragment", "onInitialize");

        continueButton = (Button) getView().findViewById(R.id.btn_continue);
        continueButton.setOnClickListener(continueClickListener);

    }

    private final View.OnClickListener continueClickListener = new View.OnClickListener() {
        public void onClick(final View v) {
            try {

                // A lost connection sends the user back to the main screen whichever view was
                // clicked, before the switch is reached.
                if (!deviceManager.isConnected()) {
                    MainActivity.returnToMain(getActivity());
                } else {
                    switch (v.getId()) {

                        case R.id.btn_continue:
                        try {
                            if (deviceManager == null || !deviceManager.isConnected()) {
                                MainActivity.returnToMain(getActivity());
                            } else {
                                // Registers step 4 under its class name with the calibration
                                // title, carrying this page's wizard flag forward.
                                MainActivity.showFragment(getActivity(), R.id.main_container,
                                        (new CalibrationStep4Fragment()).setWizardMode(isWizardMode),
                                        CalibrationStep4Fragment.class.getName(),R.string.nav_calibration);


                            }
                            // The break sits inside the try, so after a caught
                            // ActivityNotFoundException control falls through to default, which
                            // also breaks.
                            break;
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }

                        default:
                            break;
                    }
                }
            } catch (Exception ex) {
                // Any other exception from the handler is printed and the click otherwise has no
                // effect.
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

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_calibration_step3, container,
                false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the keep-screen-on flag that onResume adds.
        getActivity().getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (deviceManager != null) {

            // Example: with the device in level mode or delay mode, a SET_MODE operation with
            // NOT_CALIBRATION_MODE and value 0 is sent. In any other mode nothing is sent.
            if ((device.calibrationMode ==
                            SpeakerCalibration.CALIBRATIONMODE.CALIBRATION_LEVEL_MODE
                                    .getValue() ||
                            device.calibrationMode ==
                                    SpeakerCalibration.CALIBRATIONMODE.CALIBRATION_DELAY_MODE
                                            .getValue())) {
                // leave calibration mode on the speaker when the page goes away
                deviceManager
                        .getRemoteManager().setSpeakerCalibrationValue(
                        SpeakerCalibration.OPERATIONS.SET_MODE.getValue(),
                        SpeakerCalibration.CALIBRATIONMODE.NOT_CALIBRATION_MODE.getValue(),
                        0);
            }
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
