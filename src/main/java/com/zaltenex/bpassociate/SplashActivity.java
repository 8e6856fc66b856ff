package com.zaltenex.bpassociate;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

/**
 * After a 550 ms delay the stored token picks MainActivity or AuthActivity; finish() removes the
 * splash screen from the back stack.
 */
public class SplashActivity extends AppCompatActivity { @Override protected void onCreate(Bundle s) { super.onCreate(s); setContentView(R.layout.activity_splash); InsetsUtil.apply(this, findViewById(R.id.root)); new Handler(Looper.getMainLooper()).postDelayed(() -> { SessionManager sm = new SessionManager(this); Class<?> target = sm.isLoggedIn() ? MainActivity.class : AuthActivity.class; startActivity(new Intent(this, target)); finish(); }, 550); } }
