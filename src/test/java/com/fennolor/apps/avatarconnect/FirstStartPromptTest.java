/*
 * Checks that the sign-in prompt appears only on the first start. The first launch shows the
 * sign-in screen; Back leaves it. A second launch in the same test must then skip sign-in and open
 * the dashboard, whose action bar title is "Favorites". The second launch depends on whatever the
 * first one saved about the prompt having been shown.
 */
package com.fennolor.apps.avatarconnect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FirstStartPromptTest {

    /** The sign-in prompt is the first start's: a user who leaves it with Back gets the dashboard next time. */
    @Test
    public void aSecondStartAfterBackOnTheSignInScreenShowsTheDashboard() throws Exception {
        MainActivity first = AccountSteps.launch();
        assertTrue(AccountSteps.screen(first) instanceof UserLoginMainFragment);
        MainActivity.goBack(first);
        // The first activity must leave the sign-in screen before the second launch, so the second
        // one sees the prompt as done.
        Speakers.until(() -> !(AccountSteps.screen(first) instanceof UserLoginMainFragment));

        MainActivity second = AccountSteps.launch();
        assertFalse(AccountSteps.screen(second) instanceof UserLoginMainFragment);
        // The dashboard is recognised by its action bar title.
        assertEquals("Favorites", second.getSupportActionBar().getTitle().toString());
    }
}
