/*
 * Tests the KYC rows on MainActivity's Profile tab: uploading a chosen file, uploading after the
 * screen is recreated, viewing a downloaded document through a chooser, matching listed documents
 * to rows, and the 5 MB limit. A dashboard reply and a saved session token are set up before each
 * test, and open registers the document list, builds the activity, switches to Profile and waits
 * for its loads.
 */
package com.zaltenex.bpassociate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class KycDocumentsTest {
    private TestServer server;
    private ActivityController<MainActivity> c;
    private MainActivity a;

    @Before public void start() throws Exception {
        // Registered up front because MainActivity requests the dashboard when it opens.
        server = new TestServer().on("dashboard.php", 200, "{'data':{" + MainActivityTest.USER + ",'cafs':[]}}");
        new SessionManager(RuntimeEnvironment.getApplication()).save("tk", new JSONObject());
    }
    @After public void stop() { server.stop(); }

    /** Opens the Profile tab with these KYC documents listed and returns its rows. */
    private LinearLayout open(String documents) {
        server.on("profile_kyc.php", 200, "{'data':{'documents':" + documents + "}}");
        c = Robolectric.buildActivity(MainActivity.class).setup();
        a = c.get();
        ((BottomNavigationView) a.findViewById(R.id.bottomNav)).setSelectedItemId(R.id.nav_profile);
        // Waits for two requests to each endpoint, then runs the main looper so updates posted
        // from the callbacks are shown.
        TestServer.until(() -> server.count("profile_kyc.php") == 2 && server.count("dashboard.php") == 2);
        shadowOf(a.getMainLooper()).idle();
        return a.findViewById(R.id.profileKycContainer);
    }
    private static String status(LinearLayout rows, int i) { return ((TextView) rows.getChildAt(i).findViewById(R.id.tvProfileDocStatus)).getText().toString(); }
    /**
     * Opens the replace dialog and picks its second item, which here starts a file picker for a
     * result.
     */
    private void chooseFile(View row) throws Exception {
        row.findViewById(R.id.btnProfileReplace).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
    }

    @Test public void addUploadsTheFileAndTheRowTurnsUploaded() throws Exception {
        LinearLayout rows = open("[]");
        assertEquals("Not uploaded|Not uploaded|Not uploaded", status(rows, 0) + "|" + status(rows, 1) + "|" + status(rows, 2));
        // The upload reply carries a message and the updated list, and the rows refresh from that
        // list.
        server.on("profile_kyc.php", 200, "{'message':'PAN uploaded.','data':{'documents':[{'document_type':'PAN','original_name':'pan.pdf','uploaded_at':'2026-12-01','download_ref':'r1'}]}}");
        chooseFile(rows.getChildAt(1));
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK, new Intent().setData(CreateCafActivityTest.file(a, "pan.pdf", 300)));
        TestServer.until(() -> "PAN uploaded.".equals(ShadowToast.getTextOfLatestToast()));
        // The upload is the only recorded request that contains "filename=".
        String body = server.requests.stream().filter(r -> r.contains("filename=")).findFirst().get();
        // Row 1 sends document_type "PAN" and puts the file under the "document" part.
        assertTrue(body.contains("name=\"document_type\"\r\n\r\nPAN\r\n") && body.contains("name=\"document\"; filename=\"pan.pdf\""));
        assertEquals("Uploaded", status(rows, 1));
        // The meta line is the original name, a newline, then "Updated: " with uploaded_at.
        assertEquals("pan.pdf\nUpdated: 2026-12-01", ((TextView) rows.getChildAt(1).findViewById(R.id.tvProfileDocMeta)).getText().toString());
    }

    @Test public void aFilePickedWhileTheProfileIsRecreatedIsUploaded() throws Exception {
        chooseFile(open("[]").getChildAt(1));
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        a = c.recreate().get();
        // The upload goes from the recreated screen, and its reply carries only a message.
        server.on("profile_kyc.php", 200, "{'message':'PAN uploaded.'}");
        shadowOf(a).receiveResult(request, android.app.Activity.RESULT_OK, new Intent().setData(CreateCafActivityTest.file(a, "pan.pdf", 300)));
        TestServer.until(() -> "PAN uploaded.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.requests.stream().anyMatch(r -> r.contains("name=\"document_type\"\r\n\r\nPAN\r\n")));
    }

    @Test public void viewDownloadsAndOpensAChooser() throws Exception {
        // A ref containing a slash must be URL-encoded in the download request, so "r/1" becomes
        // "r%2F1".
        server.file("profile_kyc.php?action=download&ref=r%2F1", "application/pdf", "pan.pdf", "PDF-BYTES");
        LinearLayout rows = open("[{'document_type':'pan','original_name':'pan.pdf','download_ref':'r/1'}]");
        rows.getChildAt(1).findViewById(R.id.btnProfileView).performClick();
        TestServer.until(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a view intent whose Uri comes from the FileProvider and whose type is
        // the served mime.
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.zaltenex.bpassociate.fileprovider|application/pdf", view.getData().getAuthority() + "|" + view.getType());
        try (InputStream in = a.getContentResolver().openInputStream(view.getData())) { assertEquals("PDF-BYTES", new String(in.readAllBytes())); }
    }

    @Test public void documentsMatchRowsByTypeAndFallBackToTheirId() throws Exception {
        // "Bank PAN" is expected on row 0 and "Aadhar" on row 2, which leaves row 1 without a
        // document.
        LinearLayout rows = open("[{'document_type':'Bank PAN','original_name':'b.pdf','doc_id':12},{'document_type':'Aadhar','original_name':'a.pdf'}]");
        assertEquals("Uploaded|Not uploaded|Uploaded", status(rows, 0) + "|" + status(rows, 1) + "|" + status(rows, 2));
        rows.getChildAt(0).findViewById(R.id.btnProfileView).performClick();
        // With no download_ref, the view falls back to profile_document.php with the document's
        // doc_id.
        TestServer.until(() -> server.count("profile_document.php?doc_id=12") == 1);
        rows.getChildAt(2).findViewById(R.id.btnProfileView).performClick();
        // A document with neither a ref nor an id only shows a toast.
        assertEquals("This historical document has no downloadable reference. Refresh Profile.", ShadowToast.getTextOfLatestToast());
        chooseFile(rows.getChildAt(1));
        // The oversized file is rejected before upload, so no request with a file part is
        // recorded.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK, new Intent().setData(CreateCafActivityTest.file(a, "big.pdf", 5242881)));
        assertEquals("File exceeds 5 MB.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.requests.stream().filter(r -> r.contains("filename=")).count());
    }
}
