/*
 * Tests the CAF form: a multipart submit with all eleven document rows, GPS fields with and
 * without a fix, removal of location listeners on destroy, a picked file reaching a recreated
 * screen, checks on mobile, district, documents and the 5 MB limit, and shrinking of camera
 * photos. A session token is saved before the activity is built. The file and pick helpers are
 * also used by KycDocumentsTest.
 */
package com.zaltenex.bpassociate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class CreateCafActivityTest {
    private TestServer server;
    private ActivityController<CreateCafActivity> c;
    private CreateCafActivity a;

    @Before public void start() throws Exception {
        server = new TestServer();
        // Saved before setup so that every request from the screen carries the bearer token.
        new SessionManager(RuntimeEnvironment.getApplication()).save("tk", new JSONObject());
        c = Robolectric.buildActivity(CreateCafActivity.class).setup();
        a = c.get();
    }
    @After public void stop() { server.stop(); }

    /** A FileProvider Uri to a new file in the cache of the given size. */
    static Uri file(Context c, String name, long size) throws Exception {
        // setLength gives the file an exact byte size without writing content, which is all the
        // size checks look at.
        File f = new File(c.getCacheDir(), name);
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) { r.setLength(size); }
        // A FileProvider Uri lets the ContentResolver report the file's name and size, the way a
        // picked file would.
        return FileProvider.getUriForFile(c, "com.zaltenex.bpassociate.fileprovider", f);
    }
    /** Picks the Uri in the file picker that the row's Files button opens. */
    static void pick(Activity a, View row, Uri uri) {
        row.findViewById(R.id.btnChoose).performClick();
        // Delivers the chosen Uri as the result of the picker intent that the click just started.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
    }
    private LinearLayout rows() { return a.findViewById(R.id.docContainer); }
    private void type(int id, String s) { ((EditText) a.findViewById(id)).setText(s); }
    private String error() { return ((TextView) a.findViewById(R.id.tvError)).getText().toString(); }
    /**
     * A mobile number with +91, spaces and a dash is accepted, and the same file is attached to
     * every row.
     */
    private String submit(String reply) throws Exception {
        type(R.id.etMobile, "+91 99999-88888"); type(R.id.etDistrict, "Kamrup");
        Uri doc = file(a, "doc.pdf", 1000);
        for (int i = 0; i < rows().getChildCount(); i++) pick(a, rows().getChildAt(i), doc);
        server.on("caf_create.php", 200, reply);
        a.findViewById(R.id.btnSubmit).performClick();
        TestServer.until(a::isFinishing);
        // The toast shows the caf_no from the reply, whether it is nested under "data" or given at
        // the top level.
        assertEquals("CAF submitted: CAF-00009", ShadowToast.getTextOfLatestToast());
        return server.last("caf_create.php");
    }

    @Test public void submitSendsTheFormAndEveryDocument() throws Exception {
        String body = submit("{'data':{'caf_no':'CAF-00009','id':9}}");
        assertEquals(11, rows().getChildCount());
        for (String key : new String[]{"pan_doc", "aadhaar_doc", "bank_passbook_doc", "address_proof_doc", "premise_photo_doc", "electricity_bill_doc",
                "revenue_receipt_doc", "jamabandi_doc", "village_head_certificate_doc", "municipal_tax_receipt_doc", "other_land_doc"})
            assertTrue(key, body.contains("name=\"" + key + "\"; filename=\"doc.pdf\""));
        // The mobile number is sent exactly as typed.
        assertTrue(body.contains("name=\"mobile\"\r\n\r\n+91 99999-88888\r\n") && body.contains("name=\"district\"\r\n\r\nKamrup\r\n"));
        // With no fix, gps_entry_mode is "not_provided" and no latitude part is sent.
        assertTrue(body.contains("name=\"gps_entry_mode\"\r\n\r\nnot_provided") && !body.contains("latitude"));
        // The second line of the recorded request carries the Authorization value.
        assertEquals("Bearer tk", body.split("\n")[1]);
    }

    @Test public void locationIsSentWithAFix() throws Exception {
        // The permission is granted and a fix simulated before the button is pressed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(26.14); fix.setLongitude(91.73); fix.setAccuracy(5); fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        a.findViewById(R.id.btnLocation).performClick();
        // Coordinates are shown to six decimals, and the accuracy in whole metres.
        assertEquals("26.140000, 91.730000  •  accuracy 5 m", ((TextView) a.findViewById(R.id.tvLocation)).getText().toString());
        String body = submit("{'success':true,'caf_no':'CAF-00009'}");
        assertTrue(body.contains("name=\"latitude\"\r\n\r\n26.14\r\n") && body.contains("name=\"gps_entry_mode\"\r\n\r\nauto"));
    }

    @Test public void locationListenersEndWithTheScreen() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        a.findViewById(R.id.btnLocation).performClick();
        // A second press must not leave an extra listener behind after destroy.
        a.findViewById(R.id.btnLocation).performClick();
        c.pause().stop().destroy();
        assertTrue(shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
    }

    @Test public void aFilePickedWhileTheScreenIsRecreatedIsAttached() throws Exception {
        // Row 2 starts the picker, and the result is delivered only after the screen is recreated,
        // so the pending row must still be known then.
        rows().getChildAt(2).findViewById(R.id.btnChoose).performClick();
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        a = c.recreate().get();
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().setData(file(a, "doc.pdf", 10)));
        assertEquals("Attached • Selected from device", ((TextView) rows().getChildAt(2).findViewById(R.id.tvDocStatus)).getText().toString());
    }

    @Test public void submitChecksMobileDistrictDocumentsAndFileSize() throws Exception {
        // "98765 4321" has nine digits and fails the mobile check.
        type(R.id.etMobile, "98765 4321");
        a.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Customer Mobile No. is mandatory and must be valid.", error());
        type(R.id.etMobile, "9876543210");
        a.findViewById(R.id.btnSubmit).performClick();
        assertEquals("District is mandatory.", error());
        type(R.id.etDistrict, "Kamrup");
        // 5242881 bytes is one byte over 5 MB and is rejected, while exactly 5242880 is accepted.
        pick(a, rows().getChildAt(0), file(a, "big.pdf", 5242881));
        assertEquals("File exceeds 5 MB", ShadowToast.getTextOfLatestToast());
        pick(a, rows().getChildAt(1), file(a, "ok.pdf", 5242880));
        assertEquals("Attached • Selected from device", ((TextView) rows().getChildAt(1).findViewById(R.id.tvDocStatus)).getText().toString());
        a.findViewById(R.id.btnSubmit).performClick();
        // Row 0 is still missing after its file was rejected, and the list names the missing rows
        // in order.
        assertTrue(error(), error().startsWith("Attach all mandatory documents. Missing: Customer PAN, Customer Bank Passbook, Address Proof"));
        assertTrue(server.requests.isEmpty());
    }

    @Test public void cameraPhotosAreShrunkBelowTheLimitAndAttached() throws Exception {
        // Shrinking a file that does not exist reports false.
        assertFalse(CameraImageUtil.shrinkToUploadLimit(new File(a.getCacheDir(), "missing.jpg")));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app"; camera.activityInfo.name = "camera.app.Capture";
        // Registers a fake camera app so the capture intent resolves.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        View row = rows().getChildAt(4);
        row.findViewById(R.id.btnCamera).performClick();
        Intent capture = shadowOf(a).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        int[] pixels = new int[2600 * 2000];
        Random r = new Random(1);
        // Random pixel colours at JPEG quality 100 compress poorly, which pushes the photo past 5
        // MB.
        for (int i = 0; i < pixels.length; i++) pixels[i] = 0xff000000 | r.nextInt(0x1000000);
        try (OutputStream out = a.getContentResolver().openOutputStream(output)) { Bitmap.createBitmap(pixels, 2600, 2000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out); }
        File photo = new File(a.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "caf_camera/" + output.getLastPathSegment());
        assertTrue(photo.length() > 5242880);
        // Camera results carry no data; the screen must use the output Uri it passed in.
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals("Attached • Captured with camera", ((TextView) row.findViewById(R.id.tvDocStatus)).getText().toString());
        assertTrue(photo.length() <= 5242880);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getPath(), bounds);
        // The width of 1300 is half of the original 2600.
        assertEquals(1300, bounds.outWidth);
    }
}
