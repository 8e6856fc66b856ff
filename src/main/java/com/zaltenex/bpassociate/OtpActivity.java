/*
 * Runs the OTP step of sign-in: it reads the account type, email and pending id from the launching
 * intent and posts them to otp.php, either to verify a code or to request a new one. On a
 * successful verify it stores the returned token and user through SessionManager and opens
 * MainActivity as a fresh task. Both buttons send their request through call(), and busy() locks
 * the buttons while a request is running.
 */
package com.zaltenex.bpassociate;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import org.json.JSONObject;

public class OtpActivity extends AppCompatActivity {
    private EditText otp; private LinearProgressIndicator progress; private TextView err;
    private MaterialButton verify, resend; private ApiClient api; private String type, email; private int pendingId;
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s); setContentView(R.layout.activity_otp); InsetsUtil.apply(this, findViewById(R.id.root)); api = new ApiClient(this);
        // A missing pending_id arrives as 0, and missing string extras arrive as null.
        type = getIntent().getStringExtra("account_type"); email = getIntent().getStringExtra("email"); pendingId = getIntent().getIntExtra("pending_id", 0);
        ((TextView) findViewById(R.id.tvEmail)).setText("Enter the OTP sent to " + email); otp = findViewById(R.id.etOtp); progress = findViewById(R.id.progress); err = findViewById(R.id.tvError); verify = findViewById(R.id.btnVerify); resend = findViewById(R.id.btnResend);
        verify.setOnClickListener(v -> call("verify")); resend.setOnClickListener(v -> call("resend"));
    }
    private void call(String action) {
        String code = otp.getText() == null ? "" : otp.getText().toString().trim();
        // Only verify needs a six-character code, so resend works with an empty field; "12345"
        // stops a verify before any network call.
        if (action.equals("verify") && code.length() != 6) { show("Enter the 6-digit OTP."); return; }
        try { JSONObject j = new JSONObject().put("action", action).put("account_type", type).put("pending_id", pendingId).put("email", email); if (action.equals("verify")) j.put("otp", code);
            busy(true);
            // The reply is moved onto the main thread because the handler changes views and starts
            // an activity.
            api.postJson("otp.php", j, (res, e) -> runOnUiThread(() -> { busy(false);
                if (e != null) { show(e); return; }
                // The token and user are read from "data" when the server nests them there, else
                // from the top-level reply; clearing the task keeps Back from returning to the
                // login screens.
                if (action.equals("resend")) Toast.makeText(this, "OTP resent", Toast.LENGTH_SHORT).show(); else { JSONObject d = res.optJSONObject("data"); if (d == null) d = res; new SessionManager(this).save(d.optString("token"), d.optJSONObject("user")); startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)); }
            })); } catch (Exception ex) { show("Unable to prepare OTP request."); }
    }
    /**
     * Both buttons are disabled together so that no second request starts while one is pending.
     */
    private void busy(boolean b) { progress.setVisibility(b ? View.VISIBLE : View.GONE); verify.setEnabled(!b); resend.setEnabled(!b); }
    private void show(String m) { err.setText(m); err.setVisibility(View.VISIBLE); }
}
