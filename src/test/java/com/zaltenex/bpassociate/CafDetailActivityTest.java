/*
 * Checks that CafDetailActivity fetches a CAF by the id in its intent and shows its title, status,
 * details, correction note and one row per document. The reply's record may sit under data.caf,
 * under data.record, or under a top-level caf, and each case is opened through the same helper.
 */
package com.zaltenex.bpassociate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CafDetailActivityTest {
    private TestServer server;

    @Before public void start() throws Exception { server = new TestServer(); }
    @After public void stop() { server.stop(); }

    /**
     * The reply is registered before the activity is built so its first load finds it, and the
     * helper waits until the progress view is gone.
     */
    private CafDetailActivity open(String reply) {
        server.on("caf.php", 200, reply);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CafDetailActivity.class).putExtra("caf_id", 5).putExtra("caf_no", "CAF-00005");
        CafDetailActivity a = Robolectric.buildActivity(CafDetailActivity.class, i).setup().get();
        TestServer.until(() -> a.findViewById(R.id.progress).getVisibility() == View.GONE);
        return a;
    }
    private static String text(CafDetailActivity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    @Test public void showsStatusDetailsCorrectionAndDocuments() {
        CafDetailActivity a = open("{'data':{'caf':{'mobile':'9999988888','district':'Kamrup','consumer_number':'C77','status':'Action Required','correction_note':'Re-upload PAN'},"
                + "'documents':[{'document_type':'pan_doc','original_name':'pan.pdf'},{'document_type':'aadhaar_doc','original_name':'a.jpg'}]}}");
        // The request carries the caf_id extra as the id query parameter.
        assertTrue(server.last("caf.php").startsWith("/caf.php?id=5"));
        // The title comes from the caf_no extra and the status from the reply.
        assertEquals("CAF-00005|Action Required", text(a, R.id.tvTitle) + "|" + text(a, R.id.tvStatus));
        assertTrue(text(a, R.id.tvInfo).contains("Mobile: 9999988888\nDistrict: Kamrup\nConsumer No.: C77"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvCorrection).getVisibility());
        assertTrue(text(a, R.id.tvCorrection).endsWith("Re-upload PAN"));
        LinearLayout docs = a.findViewById(R.id.docContainer);
        assertEquals(2, docs.getChildCount());
        assertTrue(((TextView) docs.getChildAt(0)).getText().toString().contains("pan.pdf"));
        a.findViewById(R.id.btnBack).performClick();
        assertTrue(a.isFinishing());
    }

    @Test public void recordIsFoundUnderRecordOrTheTopLevel() {
        // With the record under data.record, the status is read from workflow_stage.
        assertEquals("Processing", text(open("{'data':{'record':{'workflow_stage':'Processing'}}}"), R.id.tvStatus));
        // With no "data" wrapper, the top-level caf and documents are used, and the correction
        // view stays hidden when there is no note.
        CafDetailActivity top = open("{'caf':{'status':'Completed'},'documents':[{'document_type':'pan_doc'}]}");
        assertEquals("Completed", text(top, R.id.tvStatus));
        assertEquals(1, ((LinearLayout) top.findViewById(R.id.docContainer)).getChildCount());
        assertEquals(View.GONE, top.findViewById(R.id.tvCorrection).getVisibility());
    }
}
