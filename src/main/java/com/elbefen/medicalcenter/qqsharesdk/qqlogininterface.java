/*
 * Callback pair handing login data, and detail data plus a second JSONObject, to an implementer.
 */
package com.elbefen.medicalcenter.qqsharesdk;

import org.json.JSONObject;

public interface qqlogininterface {
	void getlogindata (JSONObject jo);
	void getldetaildata (JSONObject jo, JSONObject ul);
}
