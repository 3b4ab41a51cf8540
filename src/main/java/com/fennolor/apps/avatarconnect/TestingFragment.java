/*
 * Shows filtered lines from the device log on a debug screen. A spinner picks a tag filter into
 * the static filterString; choosing "Custom" uses the typed text instead. The button starts a
 * LongOperation that runs logcat on a worker thread, keeps the matching lines in the static
 * logBuffer and shows them in the text view when it finishes. The fragment also registers a
 * receiver for two refresh actions while resumed and clears handler messages on pause. Both
 * statics are shared by every instance of the fragment.
 */
package com.fennolor.apps.avatarconnect;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class TestingFragment extends Fragment {
    /**
     * These views belong to this instance; setupViews assigns them from the inflated layout.
     */
    private TextView logView = null;
    private Button generateLogButton = null;
    private EditText filterInput = null;
    /**
     * Static, so the chosen filter outlives the fragment and is shared by all instances. Matching
     * in dumpLogcat is a plain substring test, so an empty filter keeps every line.
     */
    private static String filterString = "SbxAppLogic.SbxSocketWifi";

    private SbxDeviceManager deviceManager = null;
    private SbxDevice device = null;

    /**
     * Guards both register and unregister so each happens once. Android throws
     * IllegalArgumentException when a receiver that is not registered is unregistered.
     */
    private boolean receiverRegistered = false;

    /**
     * Replaced with a new builder on each dumpLogcat call and read by loadLog under the class
     * lock. It stays null until the first dump.
     */
    private static StringBuilder logBuffer = null;

    private Spinner filterSpinner = null;

    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    /**
     * Runs "logcat -d", which prints the current log buffer and exits, and reads its output line
     * by line, keeping each line that contains filterString. Each kept line is prefixed with a
     * newline, so a non-empty result starts with "\n", and no matches leave an empty builder.
     * Errors are printed and keep whatever was built so far. The reader is closed and the process
     * destroyed on every path.
     */
    private static void dumpLogcat() {
        Process process = null;
        BufferedReader bufferedReader = null;
        try {
            process = Runtime.getRuntime().exec("logcat -d");
            bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            final String CRLF = "\n";
            // A fresh builder for each run, so output from an earlier dump is never appended to.
            logBuffer = new StringBuilder();

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                if (line.contains(filterString)) {
                    logBuffer.append(CRLF).append(line);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != bufferedReader) {
                try {
                    bufferedReader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (null != process) {
                process.destroy();
            }
        }
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground runs on a worker
     * thread, so the slow logcat read does not block the UI. The string argument is passed through
     * but not read.
     */
    private class LongOperation extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... params) {
            return loadLog(params);
        }

        protected void onPreExecute() {
            // Runs on the UI thread before the dump, so it may read the EditText. When "Custom" or
            // nothing is selected, the typed text becomes the filter. Because filterString itself
            // is replaced, the typed text stays the filter until the spinner reports another
            // selection.
            if (filterString.equalsIgnoreCase("Custom") || filterString.isEmpty()) {
                if (null != filterInput) {
                    filterString = filterInput.getText().toString();
                }
            }
        }

        protected void onProgressUpdate(Void... progress) {
            reportProgress(progress);
        }

        protected void onPostExecute(String result) {
            showLog(result);
        }

        /**
         * This returns a copy of the dumped log, taken under the class lock so that another dump
         * cannot change it; showLog displays this result.
         */
        protected String loadLog(String... params) {
            String filter_string = null;
            Log.debug("AvatarConnect.TestingFragment", "mFilterString " + filterString);
            synchronized (TestingFragment.class) {
                TestingFragment.dumpLogcat();
                filter_string = (null == logBuffer) ? "" : logBuffer.toString();
            }

            return filter_string;
        }

        protected void showLog(String filter_string) {
            if (null != logView) {
                logView.setText(filter_string);
            }
        }

        protected void reportProgress(Void... progress) {
        }
    }

    /**
     * Registers only once; repeat calls keep the existing registration and leave the flag true.
     */
    private void registerRefreshReceiver() {
        if (false == receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_SUBWOOFER_SETUP");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH.VOLUME_SUB_LEVEL");
            getActivity().registerReceiver(refreshReceiver, filter);
        }
        receiverRegistered = true;
    }

    /**
     * Unregisters only if registered, so calling it twice is harmless.
     */
    private void unregisterRefreshReceiver() {
        if (true == receiverRegistered) {
            getActivity().unregisterReceiver(refreshReceiver);
        }
        receiverRegistered = false;
    }

    /**
     * Must run after onCreateView because it reads views from getView(); onActivityCreated calls
     * it. Each click starts a new LongOperation. The order of the spinner list fixes which label
     * each position passes to onItemSelected.
     */
    public void setupViews() {
        logView = (TextView) getView().findViewById(R.id.tv_log);

        generateLogButton = (Button) getView().findViewById(R.id.btn_gen_log);
        filterInput = (EditText) getView().findViewById(R.id.et_filter);
        filterSpinner = (Spinner) getView().findViewById(R.id.spinnerSelection);

        generateLogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new LongOperation().execute("");
            }
        });

        List<String> list = new ArrayList<String>();
        list.add("SbxAppLogic.SbxSocketWifi");
        list.add("SbxAppLogic.SbxSppCommandManager");
        list.add("AvatarConnect.MainActivity");
        list.add("SbxAppLogic.SbxRemoteManager");
        list.add("Custom");
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, list);
        filterSpinner.setAdapter(dataAdapter);
        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Copies the chosen label into the static filter. Choosing "Custom" stores that
                // literal word, which onPreExecute later swaps for the typed text.
                filterString = parentView.getItemAtPosition(position).toString();
                Log.debug("AvatarConnect.TestingFragment", "mFilterString : " + filterString);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        deviceManager = AppServices.getInstance().getDeviceManager();
        device = deviceManager.getDevice();
        setupViews();
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final
    Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_testing,
                container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.debug("AvatarConnect.TestingFragment", "onDestroy");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.debug("AvatarConnect.TestingFragment", "onPause");

        // The receiver stays off while paused; onResume registers it again.
        unregisterRefreshReceiver();

        // Removes pending messages whose what is 0, so none is handled after pause.
        if (handler != null) {
            for (int i = 0; i < 1; i++) {
                handler.removeMessages(i);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.debug("AvatarConnect.TestingFragment", "onResume");

        deviceManager = AppServices.getInstance().getDeviceManager();
        device = deviceManager.getDevice();

        registerRefreshReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.debug("AvatarConnect.TestingFragment", "onStop");
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
