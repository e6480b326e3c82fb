/*
 * Checks under Robolectric that the splash screen starts MainActivity and finishes itself, and
 * that this MainActivity, built from the same intent, then starts LoginActivity for a result.
 */
package br.com.mibevan.tmdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest
{
    @Test
    public void abreMainActivityELoginSemSessaoSalva()
    {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();

        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Passes the intent the splash started, so MainActivity gets whatever extras the splash
        // put in it.
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // Runs the tasks posted to the main looper, so that work MainActivity defers past setup is
        // done before its started activities are read.
        shadowOf(Looper.getMainLooper()).idle();

        // Reads only starts for a result, so a plain startActivity of LoginActivity would leave
        // this empty.
        Intent login = shadowOf(mainActivity).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    }
}
