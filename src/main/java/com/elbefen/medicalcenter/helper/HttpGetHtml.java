/*
 * Fetches a web page and returns its final address, text and charset as a WebDataContent, or null
 * on failure. getCookieHtmlData sends a POST through HttpURLConnection with the signed-in user's
 * uid and scode cookies and a version header. When the server answers 405 it hands over to
 * getDefaultHttpData, which sends a GET with Apache HttpClient and a cookie store built from
 * DataCenter's cookie string. Both methods take a charset from the Content-Type header and decode
 * the body with it. They decode the body again if the page declares a different charset, which
 * getCharSet extracts.
 */
package com.elbefen.medicalcenter.helper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.elbefen.medicalcenter.ApplicationApp;
import com.elbefen.medicalcenter.content.WebDataContent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;

public class HttpGetHtml {
	
	/**
	 * Returns null for a null address, for any status other than 200 or 405, when the page's own
	 * charset cannot be decoded, or on any exception.
	 */
	public static WebDataContent getCookieHtmlData(Context context,String urladdress) {
		
        if(urladdress == null){
        	return null;
        }
        try {
            URL url = new URL(urladdress);
            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setDoOutput(true);
            httpConn.setDoInput(true);
            httpConn.setUseCaches(true);
            
            // 获取版本号  
            PackageManager pm = context.getPackageManager();
            // Stays -1 if the package lookup fails, which gives the header "Elbefen/-1".
            int version = -1;
			try {
				PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
				version = pi.versionCode;
			} catch (Exception e) {
			}
            
            // Cookies are sent only when a user is signed in (selfId is not -1). uid is stored
            // first so that the second synCookies call returns a header holding both uid and
            // scode. That call returns every cookie the WebView store holds for this address.
            if(ApplicationApp.selfId != -1) {
            	String string;
            	string = "uid="+ApplicationApp.selfId+";";

            	synCookies(context,urladdress, string);
            	
            	string = "scode="+ApplicationApp.securitycode+";";
            	string =  synCookies(context,urladdress, string);
            	
            	httpConn.setRequestProperty("Cookie", string);
            }

            // All request properties and the method must be set before getContentType below. That
            // call opens the connection, and setting a property after connecting throws.
            httpConn.setRequestProperty("ELBEFEN", "Elbefen/" + version);
            httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpConn.setRequestMethod("POST");

			String contenttype;
			// Takes the text after charset=, so "text/html; Charset=UTF-8" becomes "utf-8". An
			// empty header or one without charset= gives gb2312. A null header also gives gb2312,
			// because its exception lands in the catch.
			try {
			    contenttype = httpConn.getContentType().toLowerCase();
			    if (contenttype.length() == 0)
			    	contenttype = "gb2312";
				else {
				    int pos = contenttype.indexOf("charset=");
				    if (pos != -1)
				    	contenttype = contenttype.substring(pos + 8);
					else
				    	contenttype = "gb2312";
				}
			} catch (Exception e) {
				contenttype="gb2312";
			}
			
            int responseCode = httpConn.getResponseCode();
            // This is the address after any redirects the connection followed. It, not urladdress,
            // goes into the result.
            String httpUrl = httpConn.getURL().toString();

            if (HttpURLConnection.HTTP_OK == responseCode) {// 服务器返回正常  
            	InputStream ins = httpConn.getInputStream();
        		ByteArrayOutputStream baos = new ByteArrayOutputStream();
        		// The stream is closed and the connection dropped even if a read fails.
        		try {

        		byte[] b = new byte[1024];
        		int length = -1;
        		while ((length = ins.read(b)) != -1) {
        			baos.write(b, 0, length);
        		}        
        		} finally {
        			ins.close();
        			httpConn.disconnect();
        		}
        		String cs = new String(baos.toByteArray(), contenttype);
        		

        		String cset = getCharSet(cs).toLowerCase();
        		// An undeclared or matching page charset keeps the first decoding. Otherwise the
        		// raw bytes are decoded again: a gb2312 header with a page charset="utf-8" gives
        		// UTF-8 text labelled utf-8. An unsupported page charset is printed and the method
        		// falls through to return null.
        		if(cset.length() == 0 || cset.equals(contenttype)) {
        			baos.reset();
        			baos.close();
        			return new WebDataContent(httpUrl, cs, contenttype);
        		}else {
        			try {
        				String data = new String(baos.toByteArray(), cset);                    			
        				baos.reset();
        				baos.close();
        				return new WebDataContent(httpUrl, data, cset);
        			}catch(Exception e) {
        				e.printStackTrace();
        			}
        		}
            } else if (HttpURLConnection.HTTP_BAD_METHOD == responseCode) {// 服务器不支持当前方法  
                return getDefaultHttpData(context,urladdress);
            }

        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        
        return null;
	}
	
	
	/**
	 * GET counterpart used after a 405. Unlike getCookieHtmlData, it falls back to utf-8 and
	 * reports the requested address rather than a redirected one.
	 */
	public static WebDataContent getDefaultHttpData(Context context,String urladdress)
	{
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			CookieStore cookieJar = new BasicCookieStore();
			BasicHttpContext localContext = new BasicHttpContext();
			 
			HttpGet httpget = new HttpGet();
			httpget.setURI(new URI(urladdress));
			
			
			// DataCenter's cookie is split into name=value pairs on ';'. Each pair becomes a
			// cookie scoped to the request host, so the store sends it with this request.
			String _cookie = DataCenter.getCookie();
			if (_cookie != null && !_cookie.equals("")) {
				String[] cookies = _cookie.split(";");
				for(int i=0;i<cookies.length;i++) {
					
					String[] nvp = cookies[i].split("=");
					
					BasicClientCookie c = new BasicClientCookie(nvp[0],nvp[1]);
					c.setDomain(httpget.getURI().getHost());
					cookieJar.addCookie(c);
				}
			}
			
			// uid and scode are added after the stored pairs. BasicCookieStore replaces a cookie
			// with the same name and domain, so these win over any stored pair of the same name.
			if(ApplicationApp.selfId != -1) {
				BasicClientCookie c = new BasicClientCookie("uid", ApplicationApp.selfId+"");
				c.setDomain(httpget.getURI().getHost());
				
				BasicClientCookie c2 = new BasicClientCookie("scode", ApplicationApp.securitycode);
				c2.setDomain(httpget.getURI().getHost());
				
				cookieJar.addCookie(c);
				cookieJar.addCookie(c2);
			}


	        // 版本号  
	        PackageManager pm = context.getPackageManager();
	        int version = -1;
	        try {
	        	PackageInfo pi = pm.getPackageInfo(
	        			context.getPackageName(), 0);
	        	
	        	version = pi.versionCode;
				
			} catch (Exception e) {
			}
			
			httpget.setHeader("ELBEFEN", "Elbefen/" + version);
			httpget.setHeader("Content-Type", "application/x-www-form-urlencoded");
			
			

			HttpParams  hp  =  httpclient.getParams();
			hp.setParameter("ELBEFEN", "Elbefen/" + version);
			hp.setParameter("Content-Type", "application/x-www-form-urlencoded");
			  
			   
			httpclient.setParams(hp);  
			
			
			// Store Cookie Information
			localContext.setAttribute(ClientContext.COOKIE_STORE, cookieJar);
			// The cookie store applies only through this context passed to execute.
			HttpResponse response = httpclient.execute(httpget, localContext);	

			// Same extraction as getCookieHtmlData, but a missing or charset-less Content-Type
			// leaves utf-8.
			String contenttype = "utf-8";
			try {
			    Header [] headpar = response.getHeaders("Content-Type");
			    response.getAllHeaders();
			    if (headpar != null && headpar.length > 0) {			    
				    contenttype = headpar[0].getValue().toLowerCase();
				    if (contenttype.length() == 0)
				    	contenttype = "utf-8";
					else {
					    int pos = contenttype.indexOf("charset=");
					    if (pos != -1)
					    	contenttype = contenttype.substring(pos + 8);
						else
					    	contenttype = "utf-8";
					}
			    }
			} catch (Exception e) {
				contenttype="utf-8";
			}
			 
			int responseCode = response.getStatusLine().getStatusCode();
	        if (HttpURLConnection.HTTP_OK == responseCode) {// 服务器返回正常
	        	InputStream ins = response.getEntity().getContent();
	    		ByteArrayOutputStream baos = new ByteArrayOutputStream();

	    		byte[] b = new byte[1024];
	    		int length = -1;
	    		while ((length = ins.read(b)) != -1) {
	    			baos.write(b, 0, length);
	    		}        
	    		ins.close();
	    		String cs = new String(baos.toByteArray(), contenttype);
	    		

	    		String cset = getCharSet(cs).toLowerCase();
	    		if(cset.length() == 0 || cset.equals(contenttype)) {
	    			baos.reset();
	    			baos.close();
	    			return new WebDataContent(urladdress, cs, contenttype);
	    		}else {
	    			try {
	    				String data = new String(baos.toByteArray(), cset);                    			
	    				baos.reset();
	    				baos.close();
	    				return new WebDataContent(urladdress, data, cset);
	    			}catch(Exception e) {
	    				e.printStackTrace();
	    			}
	    		}
	        }
		
		}catch(Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, including the returns above, and releases the client's
			// connections.
			httpclient.getConnectionManager().shutdown();
		}
		
		return null;
	}
	
	/**
	 * The match lands on the first line containing charset=, and the greedy leading .* takes the
	 * last occurrence on that line, up to the next ';' or line end. A leading quote is dropped and
	 * the text is cut at the next quote. For example, <meta charset="utf-8"> gives utf-8, and
	 * content="text/html; charset=gb2312" gives gb2312. It returns an empty string when there is
	 * no match, the capture is empty, or no closing quote is found.
	 */
	private static String getCharSet(String content) {
		try {
			String regex = ".*charset=([^;]*).*";
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(content);
			if(matcher.find()){
				String ss = matcher.group(1);
				if(ss.charAt(0) == '"') {
					ss = ss.substring(1,Math.min(25, ss.length()));
				}
							
				for(int i=0; i<ss.length(); i++) {
					if( ss.charAt(i)=='"') {
						return ss.substring(0,i);
					}
				}
			}
			
		}catch(Exception e) {
		}

		return "";
	}
	
	
	/**
	 * Stores the cookie for url in the WebView cookie manager and syncs it. It returns every
	 * cookie now held for that url as one header value, so successive calls accumulate.
	 */
	public static  String synCookies(Context context, String url, String cookies)
	{
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.setCookie(url, cookies);
		CookieSyncManager.getInstance().sync();
		return  cookieManager.getCookie(url);
	}
	

}
