/*
 * Collects a customer's mobile, email, consumer number and district, one file for every required
 * document row, and an optional location fix, then posts them as a multipart request to
 * caf_create.php. Each document row records its key in pendingKey before opening the file picker
 * or camera, and the result callbacks attach the returned Uri under that key, subject to the
 * upload size limit. Camera capture may first go through a permission request, writes into a temp
 * file exposed through FileProvider, and shrinks oversized photos before attaching. submit()
 * checks the fields and documents, sends the request, and finishes with RESULT_OK on success.
 */
package com.zaltenex.bpassociate;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class CreateCafActivity extends AppCompatActivity {
    /**
     * Each row is {key, label}. The key indexes files and statuses, and the order sets both the
     * on-screen row order and the order of the missing-document message. submit() requires every
     * row, so adding a row makes it mandatory.
     */
    private static final String[][] DOCS = {
            {"pan_doc","Customer PAN"},{"aadhaar_doc","Customer Aadhaar"},{"bank_passbook_doc","Customer Bank Passbook"},
            {"address_proof_doc","Address Proof"},{"premise_photo_doc","Customer Premise Photo"},{"electricity_bill_doc","Electricity Bill"},
            {"revenue_receipt_doc","Latest Revenue Receipt"},{"jamabandi_doc","Jamabandi"},{"village_head_certificate_doc","Village Head Certificate"},
            {"municipal_tax_receipt_doc","Municipal Tax Receipt"},{"other_land_doc","Other Land / Supporting Document"}};
    /**
     * Holds one Uri per document key, and attaching again replaces the earlier one. LinkedHashMap
     * keeps the attachment order for the upload.
     */
    private final Map<String, Uri> files = new LinkedHashMap<>();
    /**
     * Filled by buildDocs(); attach() writes the "Attached" text into the view for its key.
     */
    private final Map<String, TextView> statuses=new HashMap<>();
    private ApiClient api; private EditText mobile,email,consumer; private AutoCompleteTextView district; private TextView locText,error;
    private LinearProgressIndicator progress; private MaterialButton submit; private LocationManager lm; private LocationListener ll;
    /**
     * An empty pendingKey means no row is waiting for a result. A NaN lat means no fix has been
     * recorded; submit() tests for that. The pending keys and camera file are kept when the
     * activity is recreated while the camera, picker or permission request is open.
     */
    private String pendingKey=""; private String pendingCameraPermissionKey=""; private double lat=Double.NaN,lon=Double.NaN; private float accuracy;
    private Uri pendingCameraUri; private File pendingCameraFile;
    /**
     * A File is stored as its path because Bundle cannot hold it directly. A null camera file is
     * skipped and is restored as null in onCreate.
     */
    @Override protected void onSaveInstanceState(@NonNull Bundle out){super.onSaveInstanceState(out);out.putString("pendingKey",pendingKey);out.putString("pendingCameraPermissionKey",pendingCameraPermissionKey);out.putParcelable("pendingCameraUri",pendingCameraUri);if(pendingCameraFile!=null)out.putString("pendingCameraFile",pendingCameraFile.getPath());}

    /**
     * A null uri (picker cancelled) or an empty pendingKey attaches nothing. The persistable read
     * grant keeps the Uri readable until upload; providers that refuse it raise an exception,
     * which is ignored, and the file is still attached.
     */
    private final ActivityResultLauncher<String[]> picker=registerForActivityResult(new ActivityResultContracts.OpenDocument(),uri->{
        if(uri!=null&&!pendingKey.isEmpty()){try{getContentResolver().takePersistableUriPermission(uri,Intent.FLAG_GRANT_READ_URI_PERMISSION);}catch(Exception ignored){}attach(pendingKey,uri,"Selected from device");}
    });
    /**
     * An oversized photo is shrunk in place. If shrinking fails, nothing is attached and any
     * earlier attachment for the row stays.
     */
    private final ActivityResultLauncher<Uri> camera=registerForActivityResult(new ActivityResultContracts.TakePicture(),ok->{
        // If capture succeeded but the Uri or key was lost, neither branch runs and nothing is
        // shown.
        if(Boolean.TRUE.equals(ok)&&pendingCameraUri!=null&&!pendingKey.isEmpty()){
            // Shrinking is tried only when the file is over the limit. The return skips attach(),
            // so the row keeps its previous state.
            if(pendingCameraFile!=null&&pendingCameraFile.length()>CameraImageUtil.UPLOAD_MAX_BYTES&&!CameraImageUtil.shrinkToUploadLimit(pendingCameraFile)){
                Toast.makeText(this,"Camera photo could not be reduced below 5 MB. Please try again or use Files.",Toast.LENGTH_LONG).show();return;}
            attach(pendingKey,pendingCameraUri,"Captured with camera");
        } else if(!Boolean.TRUE.equals(ok)) Toast.makeText(this,"Camera capture cancelled.",Toast.LENGTH_SHORT).show();
    });
    private final ActivityResultLauncher<String> cameraPermission=registerForActivityResult(new ActivityResultContracts.RequestPermission(),granted->{
        // The key is cleared before startCamera() so a later grant cannot reopen the camera for
        // this row again.
        if(Boolean.TRUE.equals(granted)){String key=pendingCameraPermissionKey;pendingCameraPermissionKey="";if(!key.isEmpty())startCamera(key);}
        else{pendingCameraPermissionKey="";showCameraPermissionHelp();}
    });
    /**
     * Either a fine or a coarse grant is enough to capture.
     */
    private final ActivityResultLauncher<String[]> perms=registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),r->{Boolean f=r.get(Manifest.permission.ACCESS_FINE_LOCATION),c=r.get(Manifest.permission.ACCESS_COARSE_LOCATION);if(Boolean.TRUE.equals(f)||Boolean.TRUE.equals(c))captureLocation();else Toast.makeText(this,"Location permission denied. You can still submit the CAF.",Toast.LENGTH_LONG).show();});

    /**
     * The launchers are registered as field initializers, so they exist before onCreate runs, as
     * registerForActivityResult requires.
     */
    @Override protected void onCreate(Bundle b){super.onCreate(b);setContentView(R.layout.activity_create_caf);InsetsUtil.apply(this,findViewById(R.id.root));api=new ApiClient(this);lm=(LocationManager)getSystemService(LOCATION_SERVICE);
        // The "" defaults keep pendingKey and pendingCameraPermissionKey non-null, which the
        // isEmpty() checks rely on.
        if(b!=null){pendingKey=b.getString("pendingKey","");pendingCameraPermissionKey=b.getString("pendingCameraPermissionKey","");pendingCameraUri=b.getParcelable("pendingCameraUri");String f=b.getString("pendingCameraFile");if(f!=null)pendingCameraFile=new File(f);}
        mobile=findViewById(R.id.etMobile);email=findViewById(R.id.etEmail);consumer=findViewById(R.id.etConsumer);district=findViewById(R.id.etDistrict);locText=findViewById(R.id.tvLocation);error=findViewById(R.id.tvError);progress=findViewById(R.id.progress);submit=findViewById(R.id.btnSubmit);
        district.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_dropdown_item_1line,AppConfig.ASSAM_DISTRICTS));findViewById(R.id.btnBack).setOnClickListener(v->finish());findViewById(R.id.btnLocation).setOnClickListener(v->requestLocation());buildDocs();submit.setOnClickListener(v->submit());}
    /**
     * The " *" suffix marks every row as mandatory. The Choose button limits the picker to PDFs
     * and images.
     */
    private void buildDocs(){LinearLayout box=findViewById(R.id.docContainer);LayoutInflater li=LayoutInflater.from(this);for(String[] d:DOCS){View v=li.inflate(R.layout.item_document_picker,box,false);((TextView)v.findViewById(R.id.tvDocLabel)).setText(d[1]+" *");TextView st=v.findViewById(R.id.tvDocStatus);statuses.put(d[0],st);v.findViewById(R.id.btnChoose).setOnClickListener(x->{pendingKey=d[0];picker.launch(new String[]{"application/pdf","image/*"});});v.findViewById(R.id.btnCamera).setOnClickListener(x->launchCamera(d[0]));box.addView(v);} }
    /**
     * The runtime check applies only from API 23. The key is parked in pendingCameraPermissionKey
     * so the permission callback can resume for the same row.
     */
    private void launchCamera(String key){pendingKey=key;if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M&&ContextCompat.checkSelfPermission(this,Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED){pendingCameraPermissionKey=key;cameraPermission.launch(Manifest.permission.CAMERA);return;}startCamera(key);}
    /**
     * The resolveActivity probe runs before any temp file is created. A SecurityException leads to
     * the permission help dialog, while any other failure shows its message.
     */
    private void startCamera(String key){Intent probe=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);if(probe.resolveActivity(getPackageManager())==null){Toast.makeText(this,"No camera app is available on this device.",Toast.LENGTH_LONG).show();return;}pendingKey=key;try{pendingCameraUri=createCameraUri("caf_"+key);camera.launch(pendingCameraUri);}catch(SecurityException e){showCameraPermissionHelp();}catch(Exception e){Toast.makeText(this,"Could not start camera: "+e.getMessage(),Toast.LENGTH_LONG).show();}}
    private void showCameraPermissionHelp(){String msg="Camera permission is required to photograph CAF documents. You can allow Camera permission for Example Field App in Android Settings, or continue using Files without camera access.";new AlertDialog.Builder(this).setTitle("Camera permission required").setMessage(msg).setNegativeButton("Use Files",null).setPositiveButton("App Settings",(d,w)->openAppSettings()).show();}
    private void openAppSettings(){try{startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.fromParts("package",getPackageName(),null)));}catch(Exception e){Toast.makeText(this,"Open Android Settings > Apps > Example Field App > Permissions > Camera.",Toast.LENGTH_LONG).show();}}
    /**
     * Uses the app's external Pictures folder, or the cache dir when that is unavailable. For key
     * "pan_doc" the file is named "caf_pan_doc_" plus a random part plus ".jpg". The side effect
     * of setting pendingCameraFile is what lets the camera callback check the photo's size. The
     * authority string must match a FileProvider declared for the app.
     */
    private Uri createCameraUri(String prefix)throws IOException{File base=getExternalFilesDir(Environment.DIRECTORY_PICTURES);if(base==null)base=getCacheDir();File dir=new File(base,"caf_camera");if(!dir.exists()&&!dir.mkdirs())throw new IOException("Camera folder unavailable.");pendingCameraFile=File.createTempFile(prefix+"_",".jpg",dir);return FileProvider.getUriForFile(this,"com.zaltenex.bpassociate.fileprovider",pendingCameraFile);}
    /**
     * An oversized file is rejected before files.put, so an earlier attachment for the key stays.
     * The size comes from ApiClient.fileSize.
     */
    private void attach(String key,Uri uri,String source){if(api.fileSize(uri)>CameraImageUtil.UPLOAD_MAX_BYTES){Toast.makeText(this,"File exceeds 5 MB",Toast.LENGTH_LONG).show();return;}files.put(key,uri);TextView s=statuses.get(key);if(s!=null){s.setText("Attached • "+source);s.setTextColor(ContextCompat.getColor(this,R.color.brand_green_dark));}}
    /**
     * Returns "" for a null Editable, so callers always get a trimmed non-null string.
     */
    private String text(EditText e){return e.getText()==null?"":e.getText().toString().trim();}
    /**
     * Permission is requested only when neither fine nor coarse is granted.
     */
    private void requestLocation(){if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M&&ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED&&ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED)perms.launch(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION});else captureLocation();}
    /**
     * Reuses the most accurate last-known fix if it is under 10 minutes (600000 ms) old. Otherwise
     * it listens on GPS and network, and the first fix stops both. A new capture first stops the
     * previous one. After 12 s the "unavailable" message is shown only if this capture is still
     * listening. Provider errors are swallowed so the other provider can still answer.
     */
    private void captureLocation(){stopLoc();locText.setText("Capturing location…");Location best=null;for(String p:new String[]{LocationManager.GPS_PROVIDER,LocationManager.NETWORK_PROVIDER}){try{Location x=lm.getLastKnownLocation(p);if(x!=null&&(best==null||x.getAccuracy()<best.getAccuracy()))best=x;}catch(Exception ignored){}}if(best!=null&&System.currentTimeMillis()-best.getTime()<600000){setLocation(best);return;}ll=new LocationListener(){@Override public void onLocationChanged(@NonNull Location l){setLocation(l);stopLoc();}@Override public void onProviderEnabled(@NonNull String p){}@Override public void onProviderDisabled(@NonNull String p){}@Override public void onStatusChanged(String p,int s,Bundle e){}};LocationListener mine=ll;try{lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,0,0,ll,Looper.getMainLooper());}catch(Exception ignored){}try{lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,0,0,ll,Looper.getMainLooper());}catch(Exception ignored){}new Handler(Looper.getMainLooper()).postDelayed(()->{if(ll==mine){stopLoc();locText.setText("Location unavailable. CAF can still be submitted.");}},12000);}
    /**
     * Locale.US keeps "." as the decimal separator. For example, 26.1445, 91.7362 with accuracy
     * 12.4 shows "26.144500, 91.736200  •  accuracy 12 m".
     */
    private void setLocation(Location l){lat=l.getLatitude();lon=l.getLongitude();accuracy=l.getAccuracy();locText.setText(String.format(Locale.US,"%.6f, %.6f  •  accuracy %.0f m",lat,lon,accuracy));}
    /**
     * Setting ll to null is what makes the 12 s check in captureLocation() see that the capture
     * has ended.
     */
    private void stopLoc(){if(ll!=null)try{lm.removeUpdates(ll);}catch(Exception ignored){}ll=null;}
    /**
     * Only digits are counted for the mobile, so "+91 98765-43210" (12 digits) passes while "98765
     * 432" (9) fails, though the raw text is what gets sent. Email and consumer number may be
     * empty. Location fields and gps_entry_mode "auto" are sent only when a fix exists; otherwise
     * the mode is "not_provided". The callback is posted to the UI thread, and caf_no is read from
     * "data" or else from the response root.
     */
    private void submit(){error.setVisibility(View.GONE);String m=text(mobile),d=district.getText().toString().trim(),em=text(email);if(m.replaceAll("\\D","").length()<10){show("Customer Mobile No. is mandatory and must be valid.");return;}if(d.isEmpty()){show("District is mandatory.");return;}List<String> missing=new ArrayList<>();for(String[] x:DOCS)if(!files.containsKey(x[0]))missing.add(x[1]);if(!missing.isEmpty()){show("Attach all mandatory documents. Missing: "+TextUtils.join(", ",missing));return;}Map<String,String> f=new LinkedHashMap<>();f.put("mobile",m);f.put("district",d);f.put("email",em);f.put("consumer_number",text(consumer));String gpsMode="not_provided";if(!Double.isNaN(lat)){f.put("latitude",String.valueOf(lat));f.put("longitude",String.valueOf(lon));f.put("geo_accuracy",String.valueOf(accuracy));gpsMode="auto";}f.put("gps_entry_mode",gpsMode);busy(true);api.multipart("caf_create.php",f,files,(r,e)->runOnUiThread(()->{busy(false);if(e!=null)show(e);else{JSONObject data=r.optJSONObject("data");if(data==null)data=r;Toast.makeText(this,"CAF submitted: "+data.optString("caf_no"),Toast.LENGTH_LONG).show();setResult(RESULT_OK);finish();}}));}
    /**
     * Disabling submit while busy prevents a second request during upload. onDestroy stops
     * location updates so the listener does not outlive the activity.
     */
    private void busy(boolean b){progress.setVisibility(b?View.VISIBLE:View.GONE);submit.setEnabled(!b);}private void show(String s){error.setText(s);error.setVisibility(View.VISIBLE);}@Override protected void onDestroy(){stopLoc();super.onDestroy();}
}
