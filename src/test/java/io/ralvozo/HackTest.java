package io.ralvozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HackTest {

    @Test
    public void startWithStoredAccountLoadsInitPage() {
        App.storeAccount("user@example.com");
        Hack hack = App.start(new Intent(Intent.ACTION_MAIN)).get();

        assertEquals("file:///android_asset/www/init.html", App.url(hack));
        assertEquals(Constants.getApiBaseurl(), PreferenceManager.getDefaultSharedPreferences(hack)
                .getString("API_BASEURL", null));
        assertNotNull(App.plugin(hack, "CustomPlugin"));
        assertNotNull(App.plugin(hack, "InitPlugin"));
        System.out.println("Hack shows " + App.url(hack) + " with plugins CustomPlugin and InitPlugin");
    }
}
