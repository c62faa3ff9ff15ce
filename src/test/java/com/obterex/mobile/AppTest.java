package com.obterex.mobile;

import static org.junit.Assert.assertTrue;

import device.Device;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import portal.Portal;

/** Base of the job tests: the portal stand-in from its seed, and the app launched on the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Portal portal;
    protected Device device;

    @Before public void launch() {
        portal = Portal.start();
        portal.reset();
        device = Device.launch();
    }

    @After public void close() {
        if (device != null) device.close();
    }

    /** Signs in through the sign-in screen with the code the portal "emailed". */
    protected void signIn(String email) {
        device.type("Email akun", email).tap("Kirim kode verifikasi");
        device.type("Kode verifikasi", portal.outbox.get(email)).tap("Masuk");
        assertTrue(device.show(), device.show().contains("Halo, "));
    }

    protected void assertShows(String text) {
        String screen = device.show();
        assertTrue("Expected \"" + text + "\" on screen:\n" + screen, screen.contains(text));
    }
}
