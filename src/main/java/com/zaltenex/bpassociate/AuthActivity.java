/*
 * Signs a user in or registers them, as either a Business Partner or an associate chosen on a
 * toggle. Two flags, register and associate, are set only by the toggle listeners. updateUi reads
 * them to show the matching fields and labels, and submit reads them to pick the endpoint and
 * build the JSON body. Submit checks the fields, posts through ApiClient and handles the reply on
 * the UI thread. A registration opens OtpActivity; a login saves the token and normalized user
 * through SessionManager, opens MainActivity and finishes this screen.
 */
package com.zaltenex.bpassociate;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;

public class AuthActivity extends AppCompatActivity {
    private ApiClient api; private MaterialButtonToggleGroup roleToggle, modeToggle; private TextInputLayout tilBpCode, tilLogin;
    private EditText etBpCode, etLogin, etFullName, etContact, etEmail, etPassword; private AutoCompleteTextView etDistrict;
    private LinearLayout regFields; private MaterialButton btnSubmit; private LinearProgressIndicator progress; private TextView title, subtitle, error;
    /**
     * Both start false, which matches the BP and login buttons checked in onCreate; every screen
     * state comes from these two flags.
     */
    private boolean register=false, associate=false;
    /**
     * All views are looked up before the toggles are checked, because updateUi touches them.
     */
    @Override protected void onCreate(Bundle b){ super.onCreate(b); setContentView(R.layout.activity_auth); InsetsUtil.apply(this, findViewById(R.id.root)); api=new ApiClient(this);
        roleToggle=findViewById(R.id.roleToggle); modeToggle=findViewById(R.id.modeToggle); tilBpCode=findViewById(R.id.tilBpCode); tilLogin=findViewById(R.id.tilLogin); regFields=findViewById(R.id.registerFields);
        etBpCode=findViewById(R.id.etBpCode); etLogin=findViewById(R.id.etLogin); etFullName=findViewById(R.id.etFullName); etContact=findViewById(R.id.etContact); etEmail=findViewById(R.id.etEmail); etPassword=findViewById(R.id.etPassword); etDistrict=findViewById(R.id.etDistrict); btnSubmit=findViewById(R.id.btnSubmit); progress=findViewById(R.id.progress); title=findViewById(R.id.title); subtitle=findViewById(R.id.subtitle); error=findViewById(R.id.tvError);
        // The dropdown lists AppConfig.ASSAM_DISTRICTS, but the field still takes free text, since
        // submit only checks that it is non-empty.
        etDistrict.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, AppConfig.ASSAM_DISTRICTS));
        // The first checks happen before the listeners are attached, so no callback runs for them;
        // updateUi is called directly to lay out the BP login state.
        roleToggle.check(R.id.btnBp); modeToggle.check(R.id.btnLoginMode); updateUi();
        // Uncheck events are ignored, so each flag is set only from the button that just became
        // checked.
        roleToggle.addOnButtonCheckedListener((toggle, id, checked)->{ if(checked){associate=(id==R.id.btnAssociate); updateUi();} });
        modeToggle.addOnButtonCheckedListener((toggle, id, checked)->{ if(checked){register=(id==R.id.btnRegisterMode); updateUi();} });
        btnSubmit.setOnClickListener(v->submit()); }
    /**
     * Any shown error is hidden on every switch, so a message from the other mode does not stay on
     * screen. Registration hides the login field because it uses contact and email instead, and
     * the BP code field shows for associates in both modes.
     */
    private void updateUi(){ regFields.setVisibility(register?View.VISIBLE:View.GONE); tilLogin.setVisibility(register?View.GONE:View.VISIBLE); tilBpCode.setVisibility(associate?View.VISIBLE:View.GONE); title.setText(register?"Create your account":"Welcome back"); subtitle.setText(register ? (associate?"Register under your sponsor Business Partner.":"Register as a Business Partner."):"Access your CAF partner dashboard."); tilLogin.setHint(associate?"Contact Number / Email":"Email / BP User ID"); btnSubmit.setText(register?"Send OTP & Register":"Login"); error.setVisibility(View.GONE); }
    /**
     * Returns an empty string instead of null when the field has no text, so the length and
     * isEmpty checks in submit never get null.
     */
    private String text(EditText e){ return e.getText()==null?"":e.getText().toString().trim(); }
    /**
     * Registration needs a mobile of 10 or more characters, a well-formed email and a password of
     * 10 or more characters; associates also need the sponsor BP code, which is sent upper-cased
     * as bi_code. On success the pending registration id, email and code go to the OTP screen, read
     * from the data object or, when there is none, from the top level.
     */
    private void submit(){ error.setVisibility(View.GONE); JSONObject body=new JSONObject(); try{ if(register){ String name=text(etFullName), dist=etDistrict.getText().toString().trim(), mobile=text(etContact), em=text(etEmail), pass=text(etPassword), bp=text(etBpCode); if(name.isEmpty()||dist.isEmpty()||mobile.length()<10||!Patterns.EMAIL_ADDRESS.matcher(em).matches()||pass.length()<10||(associate&&bp.isEmpty())){show("Fill all required fields. Password must be at least 10 characters.");return;} body.put("account_type", associate?"associate":"bp").put("full_name",name).put("district",dist).put("contact_no",mobile).put("email",em).put("password",pass); if(associate)body.put("bi_code",bp.toUpperCase()); busy(true); api.postJson("register.php",body,(j,err)->runOnUiThread(()->{busy(false); if(err!=null){show(err);return;} JSONObject d=j.optJSONObject("data"); if(d==null) d=j; Intent i=new Intent(this, OtpActivity.class); i.putExtra("account_type", associate?"associate":"bp"); i.putExtra("pending_id", d.optInt("pending_id")); i.putExtra("email", d.optString("pending_email")); i.putExtra("bi_code", d.optString("bi_code")); startActivity(i); }));
        } else { String login=text(etLogin), pass=text(etPassword), bp=text(etBpCode); if(login.isEmpty()||pass.isEmpty()||(associate&&bp.isEmpty())){show("Enter your login details.");return;} body.put("mode", associate?"associate":"bp").put("auth_type", associate?"associate":"bp").put("account_type", associate?"associate":"bp").put("login",login).put("password",pass).put("device_name", Build.MANUFACTURER+" "+Build.MODEL); if(associate)body.put("bi_code",bp.toUpperCase()); busy(true); api.postJson("login.php",body,(j,err)->runOnUiThread(()->{busy(false); if(err!=null){show(err);return;} JSONObject payload = j.optJSONObject("data"); if(payload==null) payload=j; String token=payload.optString("token", payload.optString("access_token","")); JSONObject rawUser=payload.optJSONObject("user"); String realType=payload.optString("auth_type", payload.optString("account_type", associate?"associate":"bp")); JSONObject user=normalizeUser(rawUser, associate?"associate":"bp", realType); if(token.isEmpty()){show("Login succeeded but no session token was returned.");return;} if(rawUser==null){show("Login succeeded but user profile was not returned by the server.");return;} new SessionManager(this).save(token,user); startActivity(new Intent(this,MainActivity.class)); finish(); }));}
    }catch(Exception e){show("Unable to prepare request.");} }

    // Fills the profile keys the app expects from their alternate server names.
    private JSONObject normalizeUser(JSONObject user, String requestedRole, String realType){
        // The given object is changed in place and returned; with no server user, a fresh object
        // gets the defaults, though submit still rejects that case. Each key is filled only when
        // it is absent, so a value already under the expected name is never replaced. For example,
        // a user with only "mobile" gains contact_no with the same value, and a missing alternate
        // gives an empty string.
        JSONObject safe = user == null ? new JSONObject() : user;
        try {
            if(!safe.has("full_name")) safe.put("full_name", safe.optString("name", ""));
            if(!safe.has("contact_no")) safe.put("contact_no", safe.optString("mobile", ""));
            if(!safe.has("bi_code")) safe.put("bi_code", safe.optString("bp_code", ""));
            // A null or empty reported type falls back to the role picked in the UI.
            if(!safe.has("account_type")) safe.put("account_type", realType==null || realType.isEmpty() ? requestedRole : realType);
        } catch(Exception ignored){}
        return safe;
    }
    /**
     * busy disables the submit button while a request is in flight, so a second tap cannot send a
     * duplicate; show replaces any earlier message.
     */
    private void busy(boolean b){progress.setVisibility(b?View.VISIBLE:View.GONE); btnSubmit.setEnabled(!b);} private void show(String m){error.setText(m); error.setVisibility(View.VISIBLE);} }
