package com.zaltenex.bpassociate;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

/**
 * After a 550 ms delay the stored token picks MainActivity or AuthActivity; finish() removes the
 * splash screen from the back stack. A splash screen that is destroyed first opens nothing.
 */
public class SplashActivity extends AppCompatActivity { private final Handler handler = new Handler(Looper.getMainLooper()); @Override protected void onCreate(Bundle s) { super.onCreate(s); setContentView(R.layout.activity_splash); InsetsUtil.apply(this, findViewById(R.id.root)); handler.postDelayed(() -> { SessionManager sm = new SessionManager(this); Class<?> target = sm.isLoggedIn() ? MainActivity.class : AuthActivity.class; startActivity(new Intent(this, target)); finish(); }, 550); } @Override protected void onDestroy() { handler.removeCallbacksAndMessages(null); super.onDestroy(); } }
