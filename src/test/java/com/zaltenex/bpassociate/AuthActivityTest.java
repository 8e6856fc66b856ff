/*
 * Drives AuthActivity through its views against a local TestServer: business partner and associate
 * login, failure messages, registration leading to OTP, and checks on the form before anything is
 * sent. Each test gets a new server and a fully set-up activity. A click sends the request, the
 * test waits with TestServer.until for the reply to reach the UI, and then it checks the started
 * intent, what SessionManager saved, and the request body the server recorded.
 */
package com.zaltenex.bpassociate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {
    private TestServer server;
    private AuthActivity a;

    @Before public void start() throws Exception { server = new TestServer(); a = Robolectric.buildActivity(AuthActivity.class).setup().get(); }
    @After public void stop() { server.stop(); }

    private void type(int id, String text) { ((EditText) a.findViewById(id)).setText(text); }
    private void click(int id) { a.findViewById(id).performClick(); }
    /**
     * Reads the error text only while its view is visible; a hidden view counts as no error.
     */
    private String error() { TextView t = a.findViewById(R.id.tvError); return t.getVisibility() == View.VISIBLE ? t.getText().toString() : ""; }
    /**
     * The reply arrives off the main thread, so the test waits for the expected message rather
     * than checking right after the click.
     */
    private void submitUntilError(String expected) { click(R.id.btnSubmit); TestServer.until(() -> expected.equals(error())); }

    @Test public void businessPartnerLoginSavesSessionAndOpensDashboard() {
        // This reply nests the token and the user under "data".
        server.on("login.php", 200, "{'data':{'token':'tk','user':{'full_name':'Ana Das','account_type':'bp','bi_code':'BP1001'}}}");
        type(R.id.etLogin, "ana@example.com"); type(R.id.etPassword, "secretpass1"); click(R.id.btnSubmit);
        // A successful login finishes the screen, so the test waits for that before looking at the
        // next started activity.
        TestServer.until(a::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        SessionManager s = new SessionManager(a);
        assertEquals("tk", s.token());
        assertEquals("Ana Das", s.user().optString("full_name"));
        assertTrue(server.last("login.php").contains("\"login\":\"ana@example.com\""));
    }

    @Test public void associateLoginSendsUpperCasedCodeAndNormalizesTheUser() {
        // This reply uses a top-level access_token and the associate field names name, mobile and
        // bp_code; the test expects them saved as full_name, contact_no, bi_code and account_type.
        server.on("login.php", 200, "{'access_token':'tk2','auth_type':'associate','user':{'name':'Bo Ray','mobile':'9123456780','bp_code':'BP1001'}}");
        click(R.id.btnAssociate);
        assertEquals(View.VISIBLE, a.findViewById(R.id.tilBpCode).getVisibility());
        // The BP code is typed in lower case, and the request must carry "BP1001".
        type(R.id.etLogin, "9123456780"); type(R.id.etBpCode, "bp1001"); type(R.id.etPassword, "secretpass2"); click(R.id.btnSubmit);
        TestServer.until(a::isFinishing);
        assertTrue(server.last("login.php").contains("\"bi_code\":\"BP1001\""));
        SessionManager s = new SessionManager(a);
        JSONObject u = s.user();
        assertEquals("tk2", s.token());
        assertEquals("Bo Ray|9123456780|BP1001|associate", u.optString("full_name") + "|" + u.optString("contact_no") + "|" + u.optString("bi_code") + "|" + u.optString("account_type"));
    }

    @Test public void loginFailuresShowTheirMessagesAndSaveNothing() {
        // An empty form shows its message and sends no request.
        click(R.id.btnSubmit);
        assertEquals("Enter your login details.", error());
        assertTrue(server.requests.isEmpty());
        type(R.id.etLogin, "ana@example.com"); type(R.id.etPassword, "wrongpass");
        // The next three replies fail in turn: an HTTP error carrying a message, no token, then no
        // user. The session stays logged out through all of them.
        server.on("login.php", 403, "{'success':false,'message':'Invalid login details.'}");
        submitUntilError("Invalid login details.");
        server.on("login.php", 200, "{'data':{'user':{'full_name':'Ana'}}}");
        submitUntilError("Login succeeded but no session token was returned.");
        server.on("login.php", 200, "{'data':{'token':'tk'}}");
        submitUntilError("Login succeeded but user profile was not returned by the server.");
        assertFalse(new SessionManager(a).isLoggedIn());
    }

    @Test public void registrationOpensOtpWithThePendingRegistration() {
        // The first reply nests the pending registration under "data"; the one before the second
        // submit puts it at the top level, and both must open OtpActivity.
        server.on("register.php", 200, "{'data':{'pending_id':7,'pending_email':'bo@example.com','bi_code':'BP1001'}}");
        click(R.id.btnAssociate); click(R.id.btnRegisterMode);
        type(R.id.etFullName, "Bo Ray"); type(R.id.etDistrict, "Nagaon"); type(R.id.etContact, "9123456780");
        type(R.id.etEmail, "bo@example.com"); type(R.id.etPassword, "secretpass2"); type(R.id.etBpCode, "bp1001");
        click(R.id.btnSubmit);
        TestServer.until(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(OtpActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(7, i.getIntExtra("pending_id", 0));
        assertEquals("bo@example.com|associate", i.getStringExtra("email") + "|" + i.getStringExtra("account_type"));
        String body = server.last("register.php");
        assertTrue(body.contains("\"bi_code\":\"BP1001\"") && body.contains("\"account_type\":\"associate\"") && body.contains("\"district\":\"Nagaon\""));
        server.on("register.php", 200, "{'success':true,'pending_id':8,'pending_email':'bo@example.com'}");
        click(R.id.btnSubmit);
        TestServer.until(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(8, shadowOf(a).getNextStartedActivity().getIntExtra("pending_id", 0));
    }

    @Test public void registrationChecksTheFormBeforeSending() {
        // One message covers both a short password and associate mode without a BP code.
        String message = "Fill all required fields. Password must be at least 10 characters.";
        click(R.id.btnRegisterMode);
        type(R.id.etFullName, "Ana Das"); type(R.id.etDistrict, "Kamrup"); type(R.id.etContact, "9876543210");
        // Nine characters, one short of the minimum.
        type(R.id.etEmail, "ana@example.com"); type(R.id.etPassword, "123456789");
        click(R.id.btnSubmit);
        assertEquals(message, error());
        // The 10-character password passes the length check, but associate mode then needs a BP
        // code that is still empty.
        type(R.id.etPassword, "1234567890"); click(R.id.btnAssociate); click(R.id.btnSubmit);
        assertEquals(message, error());
        assertTrue(server.requests.isEmpty());
    }
}
