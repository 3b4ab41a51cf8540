package com.fennolor.apps.avatarconnect;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;

import standin.SpeakerStandIn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The setup gives up on linking two minutes after it started, as the phone's clock tells; the
 * setup screen's clock here is the run's, so that the two minutes can pass at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.fennolor.apps.avatarconnect.SetUpSubwooferFragment")
public class SubwooferSetupRetryTest {

    private SpeakerStandIn speaker;

    @After
    public void stopSpeaker() throws Exception {
        speaker.close();
    }

    @Test
    public void aLinkThatNoSubwooferAnswersEndsOnRetry() throws Exception {
        speaker = Speakers.wifiSpeaker("X-Fi Sonic Carrier");
        speaker.state.put("subwooferInRange", "false");
        MainActivity activity = CalibrationSteps.connectAndOpen(speaker, "X-Fi Sonic Carrier", R.id.navdrawer_connection);
        ListView list = (ListView) activity.findViewById(R.id.connection_list);
        Speakers.rowView(list, Speakers.row(list, "X-Fi Sonic Carrier"))
                .findViewById(R.id.imageButton_connection_overflow_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.add_subwoofer));
        CalibrationSteps.untilScreen(activity, PreSetupSubwooferFragment.class);
        activity.findViewById(R.id.btn_continue).performClick();
        CalibrationSteps.untilScreen(activity, SetUpSubwooferFragment.class);
        Button button = (Button) CalibrationSteps.screen(activity).getView().findViewById(R.id.btn_continue);

        Speakers.until(() -> "1".equals(speaker.state.get("subwooferLinking")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        long start = System.nanoTime();
        for (int i = 0; i < 300 && !activity.getString(R.string.retry).equals(button.getText().toString()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        System.out.println("RETRY after " + (System.nanoTime() - start) / 1000000);
        assertEquals(activity.getString(R.string.retry), button.getText().toString());
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals("0", speaker.state.get("subwooferLinking"));
        assertEquals("0", speaker.state.get("subwooferCount"));
    }
}
