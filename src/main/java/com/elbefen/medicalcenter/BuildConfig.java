package com.elbefen.medicalcenter;

public final class BuildConfig {

	public static final boolean DEBUG = false;

}
