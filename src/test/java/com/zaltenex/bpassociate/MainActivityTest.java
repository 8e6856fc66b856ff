package com.zaltenex.bpassociate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String USER = "'user':{'full_name':'Ana Das','account_type':'bp','bi_code':'BP1001','email':'ana@example.com','contact_no':'9876543210','district':'Kamrup','bank_account_name':' ','bank_account_no':' 1234 '}";
    private TestServer server;
    private MainActivity a;

    @Before public void start() throws Exception {
        server = new TestServer().on("profile_kyc.php", 200, "{'data':{'documents':[]}}");
        new SessionManager(RuntimeEnvironment.getApplication()).save("tk", new JSONObject());
    }
    @After public void stop() { server.stop(); }

    static String cafs(int n) {
        StringBuilder b = new StringBuilder("[");
        for (int i = 1; i <= n; i++) b.append(i > 1 ? "," : "").append("{'caf_id':").append(i).append(",'caf_no':'CAF-0000").append(i).append("','status':'Submitted','district':'Kamrup','mobile':'99999888").append(i).append("'}");
        return b.append("]").toString();
    }

    private void open(String dashboard) {
        server.on("dashboard.php", 200, dashboard);
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestServer.until(() -> server.count("dashboard.php") == 2 && text(R.id.tvTopName).equals("Ana Das") && ((LinearLayout) a.findViewById(R.id.recentContainer)).getChildCount() > 0);
    }
    private String text(int id) { return ((TextView) a.findViewById(id)).getText().toString(); }
    private BottomNavigationView nav() { return a.findViewById(R.id.bottomNav); }

    @Test public void homeShowsUserCountsAndAtMostFiveRecentCafs() {
        open("{'data':{" + USER + ",'counts':{'total':7,'pending':3,'completed':4},'cafs':" + cafs(6) + "}}");
        assertEquals("Business Partner|BP ID  BP1001", text(R.id.tvTopRole) + "|" + text(R.id.tvBpCode));
        assertEquals("7|3|4", text(R.id.tvTotal) + "|" + text(R.id.tvPending) + "|" + text(R.id.tvCompleted));
        LinearLayout recent = a.findViewById(R.id.recentContainer);
        assertEquals(5, recent.getChildCount());
        recent.getChildAt(1).performClick();
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(CafDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("2|CAF-00002", detail.getIntExtra("caf_id", 0) + "|" + detail.getStringExtra("caf_no"));
        a.findViewById(R.id.btnRefresh).performClick();
        TestServer.until(() -> server.count("dashboard.php") == 3);
    }

    @Test public void countsFallBackAndTheListComesFromCafsPhp() {
        server.on("cafs.php", 200, "{'data':{'items':[]}}");
        open("{'data':{" + USER + ",'counts':{'total':6,'submitted':2,'processing':1,'action_required':3,'approved':2}}}");
        assertEquals("6|6|2", text(R.id.tvTotal) + "|" + text(R.id.tvPending) + "|" + text(R.id.tvCompleted));
        LinearLayout recent = a.findViewById(R.id.recentContainer);
        assertEquals(1, recent.getChildCount());
        assertTrue(((TextView) recent.getChildAt(0)).getText().toString().startsWith("No CAF submitted yet."));
        server.on("cafs.php", 200, "{'cafs':" + cafs(2) + "}");
        a.findViewById(R.id.btnRefresh).performClick();
        RecyclerView rv = a.findViewById(R.id.recyclerCafs);
        TestServer.until(() -> rv.getAdapter().getItemCount() == 2);
    }

    @Test public void unauthorizedReplyEndsTheSession() {
        server.on("dashboard.php", 401, "{'message':'Unauthorized: please log in again.'}");
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestServer.until(a::isFinishing);
        assertEquals(AuthActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertFalse(new SessionManager(a).isLoggedIn());
        assertEquals("Bearer tk", server.last("dashboard.php").split("\n")[1]);
    }

    @Test public void cafTabListsEveryCafAndOpensOne() {
        open("{'data':{" + USER + ",'counts':{'total':6},'cafs':" + cafs(6) + "}}");
        nav().setSelectedItemId(R.id.nav_cafs);
        assertEquals(View.VISIBLE, a.findViewById(R.id.cafSection).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.homeSection).getVisibility());
        RecyclerView rv = a.findViewById(R.id.recyclerCafs);
        assertEquals(6, rv.getAdapter().getItemCount());
        TestServer.until(() -> rv.findViewHolderForAdapterPosition(1) != null);
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(2, shadowOf(a).getNextStartedActivity().getIntExtra("caf_id", 0));
    }

    @Test public void newCafOpensTheFormAndKeepsTheTab() {
        open("{'data':{" + USER + ",'cafs':" + cafs(1) + "}}");
        nav().setSelectedItemId(R.id.nav_new_caf);
        assertEquals(CreateCafActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(R.id.nav_home, nav().getSelectedItemId());
        a.findViewById(R.id.btnCreateCaf).performClick();
        assertEquals(CreateCafActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void profileShowsDetailsAndBlankBankFields() {
        open("{'data':{" + USER + ",'cafs':" + cafs(1) + "}}");
        nav().setSelectedItemId(R.id.nav_profile);
        assertEquals(View.VISIBLE, a.findViewById(R.id.profileSection).getVisibility());
        assertEquals("BP User ID: BP1001|Mobile: 9876543210|District: Kamrup", text(R.id.tvProfileId) + "|" + text(R.id.tvProfileMobile) + "|" + text(R.id.tvProfileDistrict));
        assertEquals("Account Name: Not updated|Bank A/C No.: 1234|IFSC: Not updated", text(R.id.tvProfileBankName) + "|" + text(R.id.tvProfileBankNo) + "|" + text(R.id.tvProfileIfsc));
    }

    @Test public void logoutClearsTheSessionAndOpensLogin() {
        open("{'data':{" + USER + ",'cafs':" + cafs(1) + "}}");
        server.on("logout.php", 200, "{'success':true}");
        a.findViewById(R.id.btnLogout).performClick();
        TestServer.until(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(AuthActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertFalse(new SessionManager(a).isLoggedIn());
        assertEquals("Bearer tk", server.last("logout.php").split("\n")[1]);
    }

    @Test public void cafItemTriesEachKeyInTurn() throws Exception {
        CafItem x = new CafItem(new JSONObject("{\"id\":42,\"workflow_stage\":\"Survey\",\"customer_mobile\":\"98\",\"submitted_at\":\"today\"}"));
        assertEquals("42|CAF-42|Survey|98|today|", x.id + "|" + x.no + "|" + x.status + "|" + x.mobile + "|" + x.created + "|" + x.district);
        CafItem y = new CafItem(new JSONObject("{\"caf_id\":5,\"id\":9,\"caf_number\":\"N5\",\"customer_status\":\"Approved\",\"status\":\"x\"}"));
        assertEquals("5|N5|Approved|Submitted", y.id + "|" + y.no + "|" + y.status + "|" + new CafItem(new JSONObject("{}")).status);
    }
}
