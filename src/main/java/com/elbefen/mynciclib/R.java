package com.elbefen.mynciclib;

/**
 * Resource ids of the mynciclib library. The library's resources live in the app's resource table,
 * so every field carries the value of the same entry in com.elbefen.medicalcenter.R.
 */
public final class R {
	public static final class anim {
		public static final int modal_in = com.elbefen.medicalcenter.R.anim.modal_in;
		public static final int modal_out = com.elbefen.medicalcenter.R.anim.modal_out;
	}

	public static final class id {
		public static final int buttonlayout = com.elbefen.medicalcenter.R.id.buttonlayout;
		public static final int dialogcancel = com.elbefen.medicalcenter.R.id.dialogcancel;
		public static final int dialogcontent = com.elbefen.medicalcenter.R.id.dialogcontent;
		public static final int dialogcontentlayout = com.elbefen.medicalcenter.R.id.dialogcontentlayout;
		public static final int dialogsure = com.elbefen.medicalcenter.R.id.dialogsure;
		public static final int dialogtitle = com.elbefen.medicalcenter.R.id.dialogtitle;
		public static final int dtv = com.elbefen.medicalcenter.R.id.dtv;
		public static final int intput_et = com.elbefen.medicalcenter.R.id.intput_et;
		public static final int progressBar = com.elbefen.medicalcenter.R.id.progressBar;
		public static final int progresslayout = com.elbefen.medicalcenter.R.id.progresslayout;
		public static final int progresstextcontent = com.elbefen.medicalcenter.R.id.progresstextcontent;
		public static final int titleline = com.elbefen.medicalcenter.R.id.titleline;
	}

	public static final class layout {
		public static final int basedialoglayout = com.elbefen.medicalcenter.R.layout.basedialoglayout;
		public static final int d41112_basedialoglayout = com.elbefen.medicalcenter.R.layout.d41112_basedialoglayout;
	}

	public static final class style {
		public static final int alert_dialog = com.elbefen.medicalcenter.R.style.alert_dialog;
	}
}
