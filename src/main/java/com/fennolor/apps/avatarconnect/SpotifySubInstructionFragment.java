/*
 * Shows a Spotify instruction screen with two text links. One link returns to the previous screen;
 * the other clears the fragment stack and opens SpotifyPresetFragment under the spotify_preset
 * title. onActivityCreated resolves the device and connection managers, refreshes the toolbar and
 * wires the links. onResume wires the links again, registers a receiver for device-connected and
 * device-mode broadcasts, and re-reads the managers; onPause unregisters the receiver.
 */
package com.fennolor.apps.avatarconnect;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennolor.logic.sbxapplogic.SbxConnectionManager;
import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;

public class SpotifySubInstructionFragment extends Fragment
{
    private static final String     TAG                    = "AvatarConnect.SpotifySubInstructionFragment";

    private SbxDeviceManager        deviceManager          = null;
    private SbxDevice               device                 = null;
    private TextView                prevText               = null;
    private TextView                presetListText               = null;
    /**
     * Keeps registerReceiver and unregisterReceiver paired, so the receiver is never registered
     * twice between onResume and onPause.
     */
    private boolean                 receiverRegistered     = false;

    private SbxConnectionManager    connectionManager      = null;

    private boolean                 isInitialized          = false;

    /**
     * One listener for both links, chosen by the clicked view's id. The preset-list link clears
     * the fragment stack before MainActivity.showFragment opens SpotifyPresetFragment with -1 and
     * the spotify_preset title.
     */
    private View.OnClickListener    clickListener          = new View.OnClickListener()
                                                           {

                                                               @Override
                                                               public void onClick(View v)
                                                               {
                                                                   switch (v.getId())
                                                                   {
                                                                   case R.id.text_prev:
                                                                       MainActivity.goBack(getActivity());
                                                                       break;
                                                                   case R.id.text_preset_list:
                                                                       MainActivity.clearFragmentStack(getActivity());
                                                                       MainActivity.showFragment(getActivity(), -1, new SpotifyPresetFragment(), SpotifyPresetFragment.class.getName(), R.string.spotify_preset);
                                                                       break;
                                                                   }

                                                               }
                                                           };

    public SpotifySubInstructionFragment()
    {

    }

    /**
     * Needs the fragment's view from onCreateView, so it only works from onActivityCreated onward.
     * It runs again in onResume, each time setting the same listener on both links.
     */
    private void initViews()
    {
        prevText = (TextView) getView().findViewById(R.id.text_prev);
        presetListText = (TextView) getView().findViewById(R.id.text_preset_list);
        prevText.setOnClickListener(clickListener);
        presetListText.setOnClickListener(clickListener);
    }

    /**
     * Both actions are only logged; nothing on this screen changes in response.
     */
    private BroadcastReceiver deviceReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                String action = intent.getAction();

                if (action.equals("com.fennolor.logic.sbxapplogic.action.OnDeviceConnected"))
                {
                    Log.debug(TAG, "ACTION_ON_DEVICE_CONNECTED");
                } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_MODE"))
                {
                    Log.debug(TAG, "ACTION_REFRESH_DEVICE_MODE");

                }
            } catch (Exception exception)
            {
                exception.printStackTrace();
            }
        }
    };

    @SuppressLint("HandlerLeak")
    public final Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case 0:
            {
                break;
            }
            }
        }
    };

    /**
     * Registers on the host activity for the two device broadcasts; it runs from onResume and is
     * undone in onPause.
     */
    private void registerReceiver()
    {
        if (!receiverRegistered)
        {
            IntentFilter intentfilter = new IntentFilter();
            intentfilter.addAction("com.fennolor.logic.sbxapplogic.action.OnDeviceConnected");
            intentfilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_MODE");
            getActivity().registerReceiver(deviceReceiver, intentfilter);
        }
        receiverRegistered = true;
    }

    private void unregisterReceiver()
    {
        if (receiverRegistered)
        {
            getActivity().unregisterReceiver(deviceReceiver);
        }
        receiverRegistered = false;
    }

    /**
     * Runs after onCreateView, so the layout's links exist when initViews looks them up; the
     * toolbar is refreshed only here, not on resume.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        deviceManager = AppServices.getInstance().getDeviceManager();
        device = deviceManager.getDevice();
        connectionManager = SbxConnectionManager.getInstance(getContext());
        MainActivity.refreshToolbar(getActivity());
        initViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.debug(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The last two arguments ensure LayoutParams are inflated
        // properly.
        View rootView = inflater.inflate(R.layout.fragment_spotify_sub_instruction, container, false);
        return rootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        unregisterReceiver();
    }

    /**
     * Wires the links and registers the receiver before re-reading the device manager, device and
     * connection manager from their shared sources.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        initViews();
        registerReceiver();
        deviceManager = AppServices.getInstance().getDeviceManager();
        device = deviceManager.getDevice();
        connectionManager = SbxConnectionManager.getInstance(getContext());

    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

}
