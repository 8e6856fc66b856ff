/*
 * Shows one CAF record. The id and number come in as intent extras, the number becomes the title,
 * and load fetches caf.php for that id. The reply is read from its data object when there is one,
 * else from the top level. It fills the status, an info block, an optional correction note and one
 * row per uploaded document.
 */
package com.zaltenex.bpassociate;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A missing caf_id extra leaves id at 0, and that 0 is still sent in the request.
 */
public class CafDetailActivity extends AppCompatActivity { private ApiClient api; private int id; private LinearLayout docs; @Override protected void onCreate(Bundle b){super.onCreate(b); setContentView(R.layout.activity_caf_detail); InsetsUtil.apply(this, findViewById(R.id.root)); api=new ApiClient(this); id=getIntent().getIntExtra("caf_id",0); String no=getIntent().getStringExtra("caf_no"); ((TextView)findViewById(R.id.tvTitle)).setText(no==null?"CAF Detail":no); docs=findViewById(R.id.docContainer); findViewById(R.id.btnBack).setOnClickListener(v->finish()); load(); }
 /**
  * The progress bar is hidden whether the call fails or succeeds. The record is looked up under
  * caf, then record, and falls back to an empty object, so each field shows its default. Document
  * rows are cleared before new ones are added, so loading again does not duplicate them.
  */
 private void load(){api.get("caf.php?id="+id,(j,e)->runOnUiThread(()->{findViewById(R.id.progress).setVisibility(View.GONE); if(e!=null){Toast.makeText(this,e,Toast.LENGTH_LONG).show();return;} JSONObject data=j.optJSONObject("data"); if(data==null)data=j; JSONObject caf=data.optJSONObject("caf"); if(caf==null)caf=data.optJSONObject("record"); if(caf==null)caf=new JSONObject(); ((TextView)findViewById(R.id.tvStatus)).setText(caf.optString("customer_status", caf.optString("status", caf.optString("workflow_stage","Submitted")))); String info="Mobile: "+caf.optString("mobile","—")+"\nDistrict: "+caf.optString("district","—")+"\nConsumer No.: "+caf.optString("consumer_number","—")+"\nDocument Status: "+caf.optString("doc_status","—")+"\nWorkflow: "+caf.optString("workflow_stage","—")+"\nSubmitted: "+caf.optString("created_at","—"); ((TextView)findViewById(R.id.tvInfo)).setText(info); String correction=caf.optString("correction_note", ""); if(!correction.isEmpty()){TextView t=findViewById(R.id.tvCorrection); t.setVisibility(View.VISIBLE); t.setText("Correction / Action Note:\n"+correction);} JSONArray d=data.optJSONArray("documents"); docs.removeAllViews(); if(d!=null) for(int i=0;i<d.length();i++){JSONObject doc=d.optJSONObject(i); TextView row=new TextView(this); row.setText("✓  "+doc.optString("document_type")+"\n    "+doc.optString("original_name")); row.setTextColor(ContextCompat.getColor(this,R.color.text_primary)); row.setTextSize(13); row.setPadding(10,12,10,12); docs.addView(row);} })); }
}
