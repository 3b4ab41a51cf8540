/*
 * Hosts the profile screen. onCreateView inflates fragment_sbxprofile, and onActivityCreated sorts
 * the screen into phone, portrait tablet or landscape tablet before placing an
 * SbxProfileMainFragmentV2 into main_fragment on first creation. In landscape it also hides the
 * selection_fragment view. The handler only logs MSG_REFRESH, and pending messages are cleared in
 * onStop and onDestroy. Most other lifecycle overrides only log before calling the superclass.
 */
package com.fennolor.apps.avatarconnect;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SbxProfileFragment extends Fragment {
    public Context context = null;

    /**
     * Screen-class flags. On API 13 and later, exactly one is true after onActivityCreated; below
     * that only these defaults apply, so isPhone stays true.
     */
    private boolean isLandscape = false;
    private boolean isPortrait = false;
    private boolean isPhone = true;

    // param
    private boolean attached = false; // unused

    // instance state
    private int position = 0;

    /**
     * Message code for a refresh request; the handler below only logs it.
     */
    final static int MSG_REFRESH = 1;

    /**
     * Built with the no-argument constructor, so it delivers on the looper of the thread that
     * constructs the fragment.
     */
    public final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH:
                    Log.debug("AvatarConnect.SbxProfileFragment", "[MSG_REFRESH]");
                    break;
            }
        }
    };


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.error("AvatarConnect.SbxProfileFragment", "[onActivityCreated]");

        super.onActivityCreated(savedInstanceState);
        // The shared display metrics are filled only when unset, so the first caller to reach here
        // supplies them.
        if (Utils.displayMetrics == null) {
            Utils.displayMetrics = getResources().getDisplayMetrics();
        }

        // adjust for tablet API13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            isLandscape = false;
            isPortrait = false;
            isPhone = false;
            Configuration configuration = getResources().getConfiguration();
            // A smallest width of 600dp is the tablet cutoff. For example, a 720dp device in
            // landscape sets isLandscape, while a 360dp device sets isPhone whatever its
            // orientation.
            if (configuration.smallestScreenWidthDp >= 600) {
                if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    isPortrait = true;
                } else {
                    isLandscape = true;
                }
            } else {
                isPhone = true;
            }
        }

        // handle restore / instance state
        if (savedInstanceState != null) {
            savedInstanceState.getInt("position", 0);
        }

        // getView() is non-null here because onActivityCreated runs after onCreateView. A main
        // fragment is added only on first creation; on restore the fragment manager brings it back.
        if (isLandscape) {
            // in-landscape tablet
            View selectView = getView().findViewById(R.id.selection_fragment);
            if (selectView != null) {
                selectView.setVisibility(View.GONE);
            }
            // On restore nothing is added, and the commit goes through as an empty transaction.
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            if (savedInstanceState == null) {
                transaction.add(R.id.main_fragment, new SbxProfileMainFragmentV2());
            }
            transaction.commit();
        } else if (isPortrait) {
            // in-portrait tablet
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            if (savedInstanceState == null) {
                transaction.add(R.id.main_fragment, new SbxProfileMainFragmentV2());
            }
            transaction.commit();
        } else {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            if (savedInstanceState == null) {
                transaction.add(R.id.main_fragment, new SbxProfileMainFragmentV2());
            }
            transaction.commit();
        }
    }

    @Override
    public void onAttach(
            Activity activity
    ) {
        Log.error("AvatarConnect.SbxProfileFragment", "[onAttach]");
        super.onAttach(activity);
    }

    @Override
    public void onConfigurationChanged(
            Configuration configuration
    ) {
        Log.error("AvatarConnect.SbxProfileFragment", "[onConfigurationChanged]");
        super.onConfigurationChanged(configuration);
    }

    @Override
    public void onCreate(
            Bundle savedInstanceState
    ) {
        Log.error("AvatarConnect.SbxProfileFragment", "[onCreate]");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        Log.error("AvatarConnect.SbxProfileFragment", "[onCreateView]");
        View view = inflater.inflate(
                R.layout.fragment_sbxprofile,
                container,
                false
        );

        return view;
    }

    @Override
    public void onDestroy() {
        // Removes message codes 0 and 1, which covers MSG_REFRESH; a new code above 1 needs this
        // bound raised.
        if (handler != null) {
            for (int m = 0; m < 2; m++) {
                handler.removeMessages(m);
            }
        }

        context = null;

        Log.error("AvatarConnect.SbxProfileFragment", "[onDestroy]");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Log.error("AvatarConnect.SbxProfileFragment", "[onDestroyView]");
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Log.error("AvatarConnect.SbxProfileFragment", "[onDetach]");
        super.onDetach();
    }

    @Override
    public void onPause() {
        Log.error("AvatarConnect.SbxProfileFragment", "[onPause]");
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.error("AvatarConnect.SbxProfileFragment", "[onResume]");
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(
            Bundle outState
    ) {
        // Written before the superclass call, under the same position key that onActivityCreated
        // reads from the saved bundle.
        outState.putInt("position", position);

        Log.error("AvatarConnect.SbxProfileFragment", "[onSaveInstanceState]");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        Log.error("AvatarConnect.SbxProfileFragment", "[onStart]");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.error("AvatarConnect.SbxProfileFragment", "[onStop]");
        super.onStop();

        // Runs after super.onStop, so refresh messages still queued when the fragment stops are
        // dropped rather than delivered while it is stopped.
        if (handler != null) {
            for (int m = 0; m < 2; m++) {
                handler.removeMessages(m);
            }
        }
    }

}
