package com.zaltenex.bpassociate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private Intent launch() {
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(550));
        assertTrue(a.isFinishing());
        return shadowOf(a).getNextStartedActivity();
    }

    @Test public void withoutTokenOpensLogin() {
        assertEquals(AuthActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test public void withTokenOpensDashboard() {
        new SessionManager(RuntimeEnvironment.getApplication()).save("t1", new JSONObject());
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
    }
}
