package com.zaltenex.bpassociate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OtpActivityTest {
    private TestServer server;
    private OtpActivity a;

    @Before public void start() throws Exception {
        server = new TestServer();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), OtpActivity.class).putExtra("account_type", "bp").putExtra("pending_id", 7).putExtra("email", "ana@example.com");
        a = Robolectric.buildActivity(OtpActivity.class, i).setup().get();
    }
    @After public void stop() { server.stop(); }

    @Test public void verifySavesTheSessionAndOpensTheDashboard() {
        server.on("otp.php", 200, "{'data':{'token':'tk3','user':{'full_name':'Ana Das'}}}");
        ((EditText) a.findViewById(R.id.etOtp)).setText("123456");
        a.findViewById(R.id.btnVerify).performClick();
        TestServer.until(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertEquals("tk3", new SessionManager(a).token());
        String body = server.last("otp.php");
        assertTrue(body.contains("\"otp\":\"123456\"") && body.contains("\"pending_id\":7") && body.contains("\"action\":\"verify\""));
        server.on("otp.php", 200, "{'token':'tk4','user':{'full_name':'Ana Das'}}");
        a.findViewById(R.id.btnVerify).performClick();
        TestServer.until(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals("tk4", new SessionManager(a).token());
    }

    @Test public void verifyNeedsSixDigitsAndResendDoesNot() {
        ((EditText) a.findViewById(R.id.etOtp)).setText("12345");
        a.findViewById(R.id.btnVerify).performClick();
        assertEquals("Enter the 6-digit OTP.", ((TextView) a.findViewById(R.id.tvError)).getText().toString());
        assertTrue(server.requests.isEmpty());
        server.on("otp.php", 200, "{'success':true}");
        a.findViewById(R.id.btnResend).performClick();
        TestServer.until(() -> "OTP resent".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.last("otp.php").contains("\"action\":\"resend\""));
    }
}
