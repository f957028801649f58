package com.elbefen.medicalcenter.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The QR card fields survive encoding, as ShowQRCodeActivity writes them and MainActivity reads them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DES3Test {

	@Test
	public void cardFieldsRoundTrip() throws Exception {
		JSONObject data = new JSONObject();
		data.put("UID", DES3.encode("12"));
		data.put("NAME", DES3.encode("王五"));
		data.put("FACEURL", DES3.encode("/face/12.png"));
		JSONObject card = new JSONObject(new JSONObject().put("T", "U").put("DATA", data).toString());

		JSONObject read = card.getJSONObject("DATA");
		assertFalse(read.getString("NAME").contains("王"));
		assertEquals("12", DES3.decode(read.getString("UID")));
		assertEquals("王五", DES3.decode(read.getString("NAME")));
		assertEquals("/face/12.png", DES3.decode(read.getString("FACEURL")));
	}
}
