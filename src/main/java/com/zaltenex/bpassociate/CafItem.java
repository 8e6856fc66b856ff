/*
 * Builds a list entry from one JSON record, trying several key names for each field; a record with
 * id 7 and no number keys gets the number CAF-7.
 */
package com.zaltenex.bpassociate;

import org.json.JSONObject;

public class CafItem { public final int id; public final String no,status,district,mobile,created; public CafItem(JSONObject j){ id=j.optInt(j.has("caf_id")?"caf_id":"id"); no=j.optString("caf_no", j.optString("caf_number", j.optString("application_no","CAF-"+id))); status=j.optString("customer_status", j.optString("status", j.optString("workflow_stage","Submitted"))); district=j.optString("district", j.optString("customer_district","")); mobile=j.optString("mobile", j.optString("customer_mobile", j.optString("contact_no",""))); created=j.optString("created_at", j.optString("submitted_at", j.optString("submission_date",""))); } }
