/*
 * Drives the main partner screen, which shows three sections (home, CAF list and profile) that the
 * bottom navigation switches between. load fetches the dashboard, which supplies the user, CAF
 * counts, profile KYC documents and sometimes the CAF list. loadCafs and loadKyc fetch the CAF
 * list and the KYC documents when they are missing or need a refresh. Each network callback hops
 * back to the UI thread before touching views. Uploading a KYC document is a chain:
 * chooseProfileSource records the target slot in profilePendingKey, then a camera or file-picker
 * launcher returns a URI, and uploadProfileDocument sends it and redraws the KYC rows.
 */
package com.zaltenex.bpassociate;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Each row is {slot key, type name, display label}: the type name is matched against
     * normalizeKycType output, the key is held as profilePendingKey during an upload, and the
     * label is shown on the row. Row order here is the order of the profile cards.
     */
    private static final String[][] KYC = {{"bank_passbook_doc","Bank Passbook","Bank Passbook"},{"pan_doc","PAN","PAN Card"},{"aadhaar_doc","Aadhaar","Aadhaar Card"}};
    private ApiClient api; private SessionManager session; private JSONObject user = new JSONObject(); private JSONArray profileDocs = new JSONArray();
    private View home, cafs, profile; private LinearProgressIndicator progress; private LinearLayout recent, kycContainer; private SwipeRefreshLayout swipe; private CafAdapter adapter;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b); setContentView(R.layout.activity_main); InsetsUtil.apply(this, findViewById(R.id.root));
        // Restores the pending upload slot and camera target saved by onSaveInstanceState. The
        // file path was stored as a string and is rebuilt into a File here.
        if (b != null) { profilePendingKey = b.getString("profilePendingKey", ""); profileCameraUri = b.getParcelable("profileCameraUri"); String f = b.getString("profileCameraFile"); if (f != null) profileCameraFile = new File(f); }
        api = new ApiClient(this); session = new SessionManager(this);
        home = findViewById(R.id.homeSection); cafs = findViewById(R.id.cafSection); profile = findViewById(R.id.profileSection);
        progress = findViewById(R.id.progress); recent = findViewById(R.id.recentContainer); kycContainer = findViewById(R.id.profileKycContainer);
        // The CAF section view is itself the SwipeRefreshLayout, so the same id is looked up
        // twice, once as a plain View and once as the swipe container.
        swipe = findViewById(R.id.cafSection); RecyclerView rv = findViewById(R.id.recyclerCafs); rv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CafAdapter(this::openCaf); rv.setAdapter(adapter); swipe.setOnRefreshListener(this::load);
        findViewById(R.id.btnCreateCaf).setOnClickListener(v -> startActivity(new Intent(this, CreateCafActivity.class)));
        findViewById(R.id.btnRefresh).setOnClickListener(v -> load());
        findViewById(R.id.btnLogout).setOnClickListener(v -> logout());
        BottomNavigationView nav = findViewById(R.id.bottomNav);
        nav.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            // Returning false keeps the "new CAF" item from becoming selected, so the section on
            // screen stays as it was while the create screen opens.
            if (id == R.id.nav_new_caf) { startActivity(new Intent(this, CreateCafActivity.class)); return false; }
            show(id); return true;
        });
        nav.setSelectedItemId(R.id.nav_home); load();
    }

    /**
     * Reloads on every return to this screen, so a CAF created or changed in another activity
     * shows up in the counts and lists.
     */
    @Override protected void onResume() { super.onResume(); if (api != null) { load(); } }
    private void show(int id) { home.setVisibility(id == R.id.nav_home ? View.VISIBLE : View.GONE); cafs.setVisibility(id == R.id.nav_cafs ? View.VISIBLE : View.GONE); profile.setVisibility(id == R.id.nav_profile ? View.VISIBLE : View.GONE); }

    /**
     * Shows progress, then fills every section from one dashboard response. An "unauthorized"
     * error, matched case-insensitively anywhere in the message, clears the session and sends the
     * user to AuthActivity. Any other error is only toasted.
     */
    private void load() {
        progress.setVisibility(View.VISIBLE);
        api.get("dashboard.php", (data, err) -> runOnUiThread(() -> {
            progress.setVisibility(View.GONE); swipe.setRefreshing(false);
            if (err != null) { if (err.toLowerCase().contains("unauthorized")) { session.clear(); startActivity(new Intent(this, AuthActivity.class)); finish(); } else Toast.makeText(this,err,Toast.LENGTH_LONG).show(); return; }
            // Accepts both an enveloped response with a "data" object and a bare object at the
            // root.
            JSONObject payload = data.optJSONObject("data"); if (payload == null) payload = data;
            // Falls back through "user", then "profile", then the stored session user, then an
            // empty object, so the bind methods always get a non-null object.
            user = payload.optJSONObject("user"); if (user == null) user = payload.optJSONObject("profile"); if (user == null) user = session.user(); if (user == null) user = new JSONObject();
            normalizeUser(user); profileDocs = payload.optJSONArray("profile_documents"); if (profileDocs == null) profileDocs = new JSONArray(); session.updateUser(user); bindUser(); bindKyc(); loadKyc();
            JSONObject c = payload.optJSONObject("counts"); if (c == null) c = payload.optJSONObject("caf_counts"); if (c == null) c = new JSONObject();
            // Without a "pending" count, pending is the sum of three status counts. For example,
            // submitted 2, processing 1 and action_required 3 give 6. Missing keys count as 0.
            int pending = c.has("pending") ? c.optInt("pending") : c.optInt("submitted") + c.optInt("processing") + c.optInt("action_required");
            int completed = c.optInt(c.has("completed") ? "completed" : "approved");
            ((TextView) findViewById(R.id.tvTotal)).setText(String.valueOf(c.optInt("total")));
            ((TextView) findViewById(R.id.tvPending)).setText(String.valueOf(pending)); ((TextView) findViewById(R.id.tvCompleted)).setText(String.valueOf(completed));
            // The list is loaded separately only when the dashboard payload carries no "cafs"
            // array.
            JSONArray list = payload.optJSONArray("cafs"); if (list != null) { List<CafItem> items = parse(list); adapter.set(items); bindRecent(items); } else loadCafs();
        }));
    }

    /**
     * Refreshes only the KYC documents. On error the previous profileDocs and rows are left in
     * place.
     */
    private void loadKyc() {
        api.get("profile_kyc.php?action=list", (data, err) -> runOnUiThread(() -> {
            if (err != null) { Toast.makeText(this, "KYC: " + err, Toast.LENGTH_LONG).show(); return; }
            JSONObject payload = data.optJSONObject("data"); if (payload == null) payload = data;
            JSONArray docs = payload.optJSONArray("documents"); if (docs == null) docs = payload.optJSONArray("profile_documents"); if (docs == null) docs = new JSONArray();
            profileDocs = docs; bindKyc();
        }));
    }
    /**
     * Copies alternative key names into the names bindUser reads, but only when the target key is
     * absent. For example, {"name":"A","mobile":"9"} gains full_name "A", contact_no "9", bi_code
     * "" and account_type "bp".
     */
    private void normalizeUser(JSONObject u) { try { if (!u.has("full_name")) u.put("full_name", u.optString("name","")); if (!u.has("contact_no")) u.put("contact_no", u.optString("mobile","")); if (!u.has("bi_code")) u.put("bi_code", u.optString("bp_code","")); if (!u.has("account_type")) u.put("account_type", u.optString("auth_type","bp")); } catch (Exception ignored) { } }
    private void loadCafs() {
        api.get("cafs.php", (data, err) -> runOnUiThread(() -> {
            // On error the list and recent section keep their previous contents and the error is shown.
            if (err != null) { Toast.makeText(this, err, Toast.LENGTH_LONG).show(); return; }
            JSONObject payload = data.optJSONObject("data"); if (payload == null) payload = data;
            // Reads "items" first and then "cafs". If both are missing, parse gets null and
            // returns an empty list, so the recent section shows its empty-state text.
            JSONArray a = payload.optJSONArray("items"); if (a == null) a = payload.optJSONArray("cafs");
            List<CafItem> items = parse(a); adapter.set(items); bindRecent(items);
        }));
    }
    /**
     * Skips entries that are not JSON objects; a null array yields an empty list.
     */
    private List<CafItem> parse(JSONArray a) { List<CafItem> out = new ArrayList<>(); if (a != null) for (int i=0;i<a.length();i++) { JSONObject o=a.optJSONObject(i); if (o != null) out.add(new CafItem(o)); } return out; }
    private void bindUser() {
        // The role text is "Associate" only for the exact value "associate". Any other
        // account_type is shown as Business Partner.
        String name=user.optString("full_name","Partner"); String type=user.optString("account_type","bp"); String code=user.optString("bi_code","");
        ((TextView) findViewById(R.id.tvTopName)).setText(name); ((TextView) findViewById(R.id.tvTopRole)).setText(type.equals("associate") ? "Associate" : "Business Partner"); ((TextView) findViewById(R.id.tvBpCode)).setText("BP ID  " + code);
        ((TextView) findViewById(R.id.tvProfileName)).setText(name); ((TextView) findViewById(R.id.tvProfileRole)).setText(type.equals("associate") ? "Associate" : "Business Partner"); ((TextView) findViewById(R.id.tvProfileId)).setText("BP User ID: " + code); ((TextView) findViewById(R.id.tvProfileEmail)).setText("Email: " + user.optString("email","—")); ((TextView) findViewById(R.id.tvProfileMobile)).setText("Mobile: " + user.optString("contact_no","—")); ((TextView) findViewById(R.id.tvProfileDistrict)).setText("District: " + user.optString("district","—"));
        ((TextView) findViewById(R.id.tvProfileBankName)).setText("Account Name: " + blank(user.optString("bank_account_name",""))); ((TextView) findViewById(R.id.tvProfileBankNo)).setText("Bank A/C No.: " + blank(user.optString("bank_account_no",""))); ((TextView) findViewById(R.id.tvProfileIfsc)).setText("IFSC: " + blank(user.optString("bank_ifsc","")));
    }
    /**
     * Trims the value and shows "Not updated" for null, empty or whitespace-only input.
     */
    private String blank(String s) { return s==null || s.trim().isEmpty() ? "Not updated" : s.trim(); }
    /**
     * Checks run in order, so a value mentioning "bank" or "passbook" becomes "Bank Passbook"
     * before the PAN and Aadhaar checks. For example, "PAN Card" becomes "PAN" and "aadhar card"
     * becomes "Aadhaar". Unrecognised types come back trimmed and unchanged and so match no KYC
     * row.
     */
    private String normalizeKycType(String raw) { String v = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT); if (v.contains("passbook") || v.contains("bank")) return "Bank Passbook"; if (v.contains("pan")) return "PAN"; if (v.contains("aadhaar") || v.contains("aadhar")) return "Aadhaar"; return raw == null ? "" : raw.trim(); }
    private void bindKyc() {
        // Documents are keyed by normalised type. A later document of the same type replaces an
        // earlier one, so the last one in the array is shown, and documents whose type matches no
        // KYC row are not shown.
        kycContainer.removeAllViews(); Map<String, JSONObject> map = new LinkedHashMap<>(); for (int i=0;i<profileDocs.length();i++) { JSONObject d=profileDocs.optJSONObject(i); if (d != null) map.put(normalizeKycType(d.optString("document_type")), d); }
        LayoutInflater inf = LayoutInflater.from(this);
        // Builds exactly one row per KYC entry, whether or not the server returned a document for
        // it.
        for (String[] spec : KYC) {
            String field = spec[0], type = spec[1], label = spec[2]; JSONObject doc = map.get(type);
            View v = inf.inflate(R.layout.item_profile_doc, kycContainer, false); ((TextView) v.findViewById(R.id.tvProfileDocLabel)).setText(label);
            TextView status=v.findViewById(R.id.tvProfileDocStatus); TextView meta=v.findViewById(R.id.tvProfileDocMeta); MaterialButton view=v.findViewById(R.id.btnProfileView); MaterialButton replace=v.findViewById(R.id.btnProfileReplace);
            if (doc != null) {
                status.setText("Uploaded"); status.setTextColor(ContextCompat.getColor(this, R.color.brand_green_dark)); meta.setText(doc.optString("original_name","Uploaded file") + (doc.optString("uploaded_at","").isEmpty() ? "" : "\nUpdated: " + doc.optString("uploaded_at","")));
                view.setVisibility(View.VISIBLE); view.setOnClickListener(x -> openProfileDocument(doc)); replace.setText("Replace");
            } else {
                status.setText("Not uploaded"); status.setTextColor(ContextCompat.getColor(this, R.color.warning)); meta.setText("Add this KYC document from camera or device."); view.setVisibility(View.GONE); replace.setText("Add");
            }
            // Both "Add" and "Replace" go through the same source chooser for this row's slot key.
            replace.setOnClickListener(x -> chooseProfileSource(field)); kycContainer.addView(v);
        }
    }

    /**
     * An empty profilePendingKey means no document slot was chosen. Picker and camera results are
     * then ignored. The three are kept when the activity is recreated while the camera or picker
     * is open.
     */
    private String profilePendingKey = ""; private Uri profileCameraUri; private File profileCameraFile;
    /**
     * Stores the File as its path because a Bundle cannot hold a File directly. The URI is
     * Parcelable and is stored as is.
     */
    @Override protected void onSaveInstanceState(Bundle out) { super.onSaveInstanceState(out); out.putString("profilePendingKey", profilePendingKey); out.putParcelable("profileCameraUri", profileCameraUri); if (profileCameraFile != null) out.putString("profileCameraFile", profileCameraFile.getPath()); }
    /**
     * Launchers are created in field initialisers because AndroidX requires
     * registerForActivityResult before the activity is started. A failed attempt to persist read
     * access is ignored and the upload still goes ahead with the granted URI.
     */
    private final ActivityResultLauncher<String[]> profilePicker = registerForActivityResult(new ActivityResultContracts.OpenDocument(), uri -> { if (uri != null && !profilePendingKey.isEmpty()) { try { getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Exception ignored) {} uploadProfileDocument(profilePendingKey, uri); } });
    /**
     * Shrinking is tried only above the upload limit, and the upload is aborted if the photo stays
     * too large. A successful result with no URI shows nothing.
     */
    private final ActivityResultLauncher<Uri> profileCamera = registerForActivityResult(new ActivityResultContracts.TakePicture(), ok -> { if (Boolean.TRUE.equals(ok) && profileCameraUri != null && !profilePendingKey.isEmpty()) { if (profileCameraFile != null && profileCameraFile.length() > CameraImageUtil.UPLOAD_MAX_BYTES && !CameraImageUtil.shrinkToUploadLimit(profileCameraFile)) { Toast.makeText(this, "Camera photo could not be reduced below 5 MB. Please try again or choose a file.", Toast.LENGTH_LONG).show(); return; } uploadProfileDocument(profilePendingKey, profileCameraUri); } else if (!Boolean.TRUE.equals(ok)) Toast.makeText(this, "Camera capture cancelled.", Toast.LENGTH_SHORT).show(); });
    /**
     * Opens the camera when permission is granted. When it is refused, it explains why the camera
     * is needed and offers the settings screen.
     */
    private final ActivityResultLauncher<String> profileCameraPermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> { if (Boolean.TRUE.equals(granted)) startProfileCamera(); else showCameraPermissionHelp(); });
    /**
     * The slot key is recorded before the dialog opens so that whichever result arrives knows its
     * target. Choice 0 is the camera; the other choice opens the picker filtered to PDF and
     * images.
     */
    private void chooseProfileSource(String key) { profilePendingKey = key; String[] choices={"Take photo with camera","Choose image / PDF from device"}; new AlertDialog.Builder(this).setTitle("Upload document").setItems(choices, (d,w) -> { if (w==0) launchProfileCamera(); else profilePicker.launch(new String[]{"application/pdf","image/*"}); }).show(); }
    /**
     * Runtime camera permission is requested only on Android 6.0 and later; older versions grant
     * it at install time.
     */
    private void launchProfileCamera() { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) profileCameraPermission.launch(Manifest.permission.CAMERA); else startProfileCamera(); }
    /**
     * The photo is written to a fresh kyc_*.jpg under app-specific pictures storage, or the cache
     * directory when that is unavailable. It is handed to the camera app as a content URI whose
     * authority must match the app's FileProvider declaration. A SecurityException leads to the
     * permission help rather than a generic error.
     */
    private void startProfileCamera() { Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); if (intent.resolveActivity(getPackageManager()) == null) { Toast.makeText(this,"No camera app is available on this device.",Toast.LENGTH_LONG).show(); return; } try { File base = getExternalFilesDir(Environment.DIRECTORY_PICTURES); if (base == null) base = getCacheDir(); File dir = new File(base, "profile_camera"); if (!dir.exists() && !dir.mkdirs()) throw new IOException("Camera folder unavailable."); profileCameraFile = File.createTempFile("kyc_", ".jpg", dir); profileCameraUri = FileProvider.getUriForFile(this, "com.zaltenex.bpassociate.fileprovider", profileCameraFile); profileCamera.launch(profileCameraUri); } catch (SecurityException e) { showCameraPermissionHelp(); } catch (Exception e) { Toast.makeText(this, "Could not start camera: " + e.getMessage(), Toast.LENGTH_LONG).show(); } }
    /**
     * "Choose File" has no click action and only closes the dialog, so the user has to pick the
     * upload source again.
     */
    private void showCameraPermissionHelp() { String msg = "Camera permission is required to photograph Bank Passbook, PAN, Aadhaar and other documents. Allow Camera permission for Fieldlink Partner App in Android Settings, or choose an existing image/PDF instead."; new AlertDialog.Builder(this).setTitle("Camera permission required").setMessage(msg).setNegativeButton("Choose File", null).setPositiveButton("App Settings", (dialog, which) -> openAppSettings()).show(); }
    /**
     * When the app settings screen cannot be opened, a toast gives the path to reach it manually.
     */
    private void openAppSettings() { try { startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null))); } catch (Exception e) { Toast.makeText(this, "Open Android Settings > Apps > Fieldlink Partner App > Permissions > Camera.", Toast.LENGTH_LONG).show(); } }

    /**
     * Maps a slot key to the document_type sent to the server. Any key that is not bank passbook
     * or PAN is sent as "Aadhaar".
     */
    private String kycLabelForField(String k) { if ("bank_passbook_doc".equals(k)) return "Bank Passbook"; if ("pan_doc".equals(k)) return "PAN"; return "Aadhaar"; }
    /**
     * Rejects files above the upload limit before sending anything, then posts document_type plus
     * the file as the "document" part. If the response includes the document list, the rows are
     * redrawn from it at once, and loadKyc still re-fetches to confirm.
     */
    private void uploadProfileDocument(String field, Uri uri) { if (api.fileSize(uri) > CameraImageUtil.UPLOAD_MAX_BYTES) { Toast.makeText(this,"File exceeds 5 MB.",Toast.LENGTH_LONG).show(); return; } progress.setVisibility(View.VISIBLE); Map<String,String> fields=new LinkedHashMap<>(); fields.put("document_type", kycLabelForField(field)); Map<String,Uri> files=Collections.singletonMap("document", uri); api.multipart("profile_kyc.php", fields, files, (data, err) -> runOnUiThread(() -> { progress.setVisibility(View.GONE); if (err != null) { Toast.makeText(this,err,Toast.LENGTH_LONG).show(); return; } JSONObject payload=data.optJSONObject("data"); if (payload==null) payload=data; JSONArray docs=payload.optJSONArray("documents"); if (docs==null) docs=payload.optJSONArray("profile_documents"); if (docs != null) { profileDocs=docs; bindKyc(); } Toast.makeText(this, data.optString("message","KYC document updated."), Toast.LENGTH_LONG).show(); loadKyc(); })); }
    /**
     * Prefers the opaque download_ref, URL-encoded as UTF-8, and falls back to a positive doc_id
     * on a separate endpoint. optInt returns 0 for a missing id, so a document with neither is
     * refused with a message.
     */
    private void openProfileDocument(JSONObject doc) {
        String ref = doc.optString("download_ref", ""); String endpoint;
        if (!ref.isEmpty()) { try { endpoint = "profile_kyc.php?action=download&ref=" + URLEncoder.encode(ref, StandardCharsets.UTF_8.name()); } catch (Exception e) { Toast.makeText(this,"Invalid document reference.",Toast.LENGTH_LONG).show(); return; } }
        else { int id = doc.optInt("doc_id"); if (id <= 0) { Toast.makeText(this,"This historical document has no downloadable reference. Refresh Profile.",Toast.LENGTH_LONG).show(); return; } endpoint = "profile_document.php?doc_id=" + id; }
        // The downloaded file is shared through the FileProvider with a one-off read grant, and
        // the chooser lets the user pick a viewer for its MIME type.
        progress.setVisibility(View.VISIBLE); api.download(endpoint, (file,mime,name,err) -> runOnUiThread(() -> { progress.setVisibility(View.GONE); if (err != null) { Toast.makeText(this,err,Toast.LENGTH_LONG).show(); return; } try { Uri u=FileProvider.getUriForFile(this, "com.zaltenex.bpassociate.fileprovider", file); Intent i=new Intent(Intent.ACTION_VIEW).setDataAndType(u, mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); startActivity(Intent.createChooser(i,"Open " + name)); } catch (ActivityNotFoundException e) { Toast.makeText(this,"No app can open this document type.",Toast.LENGTH_LONG).show(); } catch (Exception e) { Toast.makeText(this,"Could not open document.",Toast.LENGTH_LONG).show(); } })); }

    /**
     * Rebuilds the home "recent" list from the same items the full list adapter received.
     */
    private void bindRecent(List<CafItem> items) {
        recent.removeAllViews();
        if (items.isEmpty()) {
            TextView t=new TextView(this);
            t.setText("No CAF submitted yet. Create your first CAF from the button above.");
            t.setTextColor(ContextCompat.getColor(this,R.color.text_secondary));
            // Padding values are raw pixels, not dp.
            t.setPadding(4,18,4,18);
            recent.addView(t);
            return;
        }

        LayoutInflater inf=LayoutInflater.from(this);
        // Shows at most the first five items, in the order received.
        for (int i=0;i<Math.min(5,items.size());i++) {
            CafItem c=items.get(i);
            View v=inf.inflate(R.layout.item_caf,recent,false);
            ((TextView)v.findViewById(R.id.tvCafNo)).setText(c.no);
            ((TextView)v.findViewById(R.id.tvStatus)).setText(c.status);
            ((TextView)v.findViewById(R.id.tvMeta)).setText(c.district + "  •  " + c.mobile);
            ((TextView)v.findViewById(R.id.tvDate)).setText(c.created);
            v.setOnClickListener(x -> openCaf(c));
            recent.addView(v);
        }
    }

    /**
     * Passes both the id and the number so the detail screen gets both.
     */
    private void openCaf(CafItem c) {
        startActivity(new Intent(this, CafDetailActivity.class)
                .putExtra("caf_id", c.id)
                .putExtra("caf_no", c.no));
    }

    /**
     * The session is cleared and the login screen opened whatever the logout call returns,
     * including an error. NEW_TASK with CLEAR_TASK removes this activity from the back stack.
     */
    private void logout() {
        api.postJson("logout.php", new JSONObject(), (data,err) -> runOnUiThread(() ->
        { session.clear(); startActivity(new Intent(this, AuthActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK)); }));
    }
}
