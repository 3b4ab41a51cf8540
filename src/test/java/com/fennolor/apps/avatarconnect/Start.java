package com.fennolor.apps.avatarconnect;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import standin.AccountServer;
import standin.SpeakerStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: Robolectric is the host. It runs the speaker stand-in on 127.0.0.1 as a
 * Wi-Fi speaker, with the app's Wi-Fi speaker setting pointing at it, starts the app from its
 * launcher intent (and the service the app starts), prints the texts on screen, opens the drawer and prints its entries, taps the
 * entry named by -Dopen=KEY (a drawer key such as "connection") if given, and writes a screenshot
 * to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        SpeakerStandIn speaker = Speakers.wifiSpeaker("X-Fi Sonic Carrier");
        // the account server stand-in on 127.0.0.1, with the app's setting (CreativeRestAPIConstant.apiUrl) pointing at it
        AccountServer accounts = AccountSteps.accountServer();
        System.out.println("account server: " + accounts.url());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.fennolor.apps.avatarconnect", MainActivity.class.getName());
        // install-time permissions of the manifest
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // the host creates and starts the service that MainActivity asked for
        Robolectric.buildService(MainService.class, shadowOf(activity.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);
        shadowOf(activity.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        System.out.println("== screen: " + activity.getSupportActionBar().getTitle());
        printTexts(activity.findViewById(R.id.rootview));

        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        System.out.println("== drawer");
        printTexts(activity.findViewById(R.id.navdrawer));

        String key = System.getProperty("open");
        if (key != null && !key.isEmpty()) {
            int row = SbxDrawerManager.NavDrawer.keyList.indexOf(key);
            activity.findViewById(SbxDrawerManager.NavDrawer.viewIdList.get(row)).performClick();
            shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Thread.sleep(500);
            shadowOf(activity.getMainLooper()).idle();
            drawer.closeDrawer(GravityCompat.START, false);
            System.out.println("== screen: " + activity.getSupportActionBar().getTitle());
            printTexts(activity.findViewById(R.id.rootview));
        }

        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screenshot.png");
        speaker.close();
        accounts.close();
    }

    /** The texts of the views a user sees, the drawer's among them. */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
