/*
 * Keeps the login token and the user JSON in the private "mrent_session" preferences, where a
 * non-empty token means a user is logged in.
 */
package com.zaltenex.bpassociate;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public class SessionManager {
    private final SharedPreferences sp;
    public SessionManager(Context c) {
        sp = c.getSharedPreferences("mrent_session", Context.MODE_PRIVATE);
    }

    public void save(String token, JSONObject user) {
        // A null user is stored as "{}", so user() can always parse it.
        sp.edit().putString("token", token).putString("user", user == null ? "{}" : user.toString()).apply();
    }

    public String token() {
        return sp.getString("token", "");
    }

    public boolean isLoggedIn() {
        return !token().isEmpty();
    }

    public JSONObject user() {
        try {
            // A stored user string that cannot be parsed gives an empty object instead of an
            // error.
            return new JSONObject(sp.getString("user", "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public void updateUser(JSONObject user) {
        sp.edit().putString("user", user == null ? "{}" : user.toString()).apply();
    }

    public void clear() {
        // Clearing both keys makes isLoggedIn() return false.
        sp.edit().clear().apply();
    }
}
