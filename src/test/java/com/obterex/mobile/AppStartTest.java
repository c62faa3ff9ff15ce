/*
 * Starts MainActivity once under Robolectric without the portal or device helpers. It checks the
 * package name, the theme's primary colour and that a brand drawable exists, then accepts any of
 * the three screens the app can show when no backend answers.
 */
package com.obterex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test public void mainActivityStartsWithTheAppsManifestThemeAndResources() {
        // The key store provider is installed before setup(), which takes the activity through
        // create, start and resume.
        keystore.AndroidKeyStoreProvider.install();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals("com.obterex.mobile", activity.getPackageName());
        TypedArray colors = activity.getTheme().obtainStyledAttributes(new int[] {android.R.attr.colorPrimary});
        assertEquals(0xFF097D73, colors.getColor(0, 0));
        colors.recycle();
        // getIdentifier returns 0 for a missing resource, so any other value proves the drawable
        // is packaged.
        assertNotEquals(0, activity.getResources().getIdentifier("rei_brand", "drawable", activity.getPackageName()));
        String text = texts(activity.getWindow().getDecorView());
        // Without an answering backend: still connecting, the sign-in screen, or the retry card.
        assertTrue(text, text.contains("Menghubungkan ruang kerja") || text.contains("Email akun")
                || text.contains("Data belum dapat dimuat"));
        // Runs the activity through the rest of its lifecycle so nothing is left running after the
        // test.
        controller.pause().stop().destroy();
    }

    /**
     * Walks the views depth first and puts each TextView's text on its own line; buttons are
     * TextViews, so their captions are included.
     */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }
}
