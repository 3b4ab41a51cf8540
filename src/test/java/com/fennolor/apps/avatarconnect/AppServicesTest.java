package com.fennolor.apps.avatarconnect;

import org.junit.Test;

/** Plain JVM, outside Robolectric: no application has initialized the services. */
public class AppServicesTest {

    @Test(expected = AppServices.UninitializedError.class)
    public void theDeviceManagerNeedsTheAppContextFirst() {
        AppServices.getInstance().getDeviceManager();
    }
}
