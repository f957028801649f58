/*
 * Holds one process-wide cookie string for getCookie and setCookie.
 */
package com.elbefen.medicalcenter.helper;

class DataCenter
{
	private static String cookies;

	public static String getCookie()
	{
		return cookies;
	}

	public static void setCookie(String cks)
	{
		cookies = cks;
	}

}
