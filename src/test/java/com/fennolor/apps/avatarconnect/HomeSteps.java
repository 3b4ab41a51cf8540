package com.fennolor.apps.avatarconnect;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.vendor.sbx.SbxRemoteManager;

import standin.SpeakerStandIn;

/** The home group's shared steps: a connected speaker, the dashboard and the source screen's rows. */
final class HomeSteps {

    private HomeSteps() {
    }

    static SbxDevice device() {
        return AppServices.getInstance().getDeviceManager().getDevice();
    }

    static SbxRemoteManager remote() {
        return AppServices.getInstance().getDeviceManager().getRemoteManager();
    }

    /** Starts the app, connects the stand-in from the connection screen and waits for its status. */
    static MainActivity connected(SpeakerStandIn speaker, String name) throws Exception {
        MainActivity activity = Speakers.openDrawerEntry(R.id.navdrawer_connection);
        Speakers.connect(activity, name);
        Speakers.until(() -> device().ready);
        return activity;
    }

    /** Taps a drawer entry of the started app. */
    static void openDrawerEntry(MainActivity activity, int viewId) throws Exception {
        activity.findViewById(viewId).performClick();
        Speakers.until(() -> true);
    }

    /** The view under root that shows exactly this text, or null. */
    static TextView text(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The dashboard's card that shows the text, scrolled into view; taps go to it. */
    static View card(MainActivity activity, String text) {
        RecyclerView cards = (RecyclerView) activity.findViewById(R.id.recycler_view);
        for (int position = 0; position < cards.getAdapter().getItemCount(); position++) {
            cards.scrollToPosition(position);
            cards.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            cards.layout(0, 0, 480, 800);
            for (int i = 0; i < cards.getChildCount(); i++) {
                if (text(cards.getChildAt(i), text) != null) {
                    return cards.getChildAt(i);
                }
            }
        }
        return null;
    }

    /** Taps the row of a source screen list that shows the text. */
    static void tapRow(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (text(row, text) != null) {
                list.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }
}
