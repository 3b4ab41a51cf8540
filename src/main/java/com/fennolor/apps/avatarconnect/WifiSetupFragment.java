/*
 * Inflates a form with a network name, a password and a connect button. A click disables the
 * button and passes both values to SbxWifiSetupManager.setUpSpeaker. On success its listener shows
 * a toast naming the speaker and leaves setup through MainActivity.skipSetup; on failure it shows
 * a failure toast and enables the button again.
 */
package com.fennolor.apps.avatarconnect;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxWifiSetupManager;

/**
 * Wi-Fi setup of a new speaker, with the phone on the speaker's own network: the user gives the
 * home network's name and password, the speaker gets them and is remembered, and the setup flow
 * ends.
 */
public class WifiSetupFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wifi_setup, container, false);
        final EditText ssid = (EditText) view.findViewById(R.id.wifi_setup_ssid);
        final EditText password = (EditText) view.findViewById(R.id.wifi_setup_password);
        final Button connect = (Button) view.findViewById(R.id.wifi_setup_connect);
        connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button first stops a second click from starting another setup
                // while one is running; only the failure callback enables it again.
                connect.setEnabled(false);
                // Only the network name is trimmed; the password is passed exactly as typed,
                // spaces included.
                SbxWifiSetupManager.setUpSpeaker(getContext(), ssid.getText().toString().trim(),
                        password.getText().toString(), new SbxWifiSetupManager.SetupListener() {
                            @Override
                            public void onSpeakerSetUp(SbxDevice speaker) {
                                // The callback can arrive after the fragment is detached, and
                                // getActivity and getString need an attached fragment, so both
                                // callbacks check isAdded first.
                                if (isAdded()) {
                                    Toast.makeText(getActivity(), getString(R.string.wifi_setup_done, speaker.friendlyName),
                                            Toast.LENGTH_SHORT).show();
                                    MainActivity.skipSetup(getActivity());
                                }
                            }

                            @Override
                            public void onSetupFailed() {
                                if (isAdded()) {
                                    // Re-enabling the button lets the user change the fields and
                                    // try again.
                                    connect.setEnabled(true);
                                    Toast.makeText(getActivity(), R.string.wifi_setup_failed, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
            }
        });
        return view;
    }
}
