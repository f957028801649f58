package com.elbefen.medicalcenter;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Completes the JVM as the app's host before any test, where it differs from Android's runtime:
 * Android always has a default uncaught-exception handler behind the app's CrashHandler, which passes
 * crashes on to it (here it prints the crash like Android's log does, instead of the JVM ending the
 * whole test run); and Android's URL.getContent() hands back the reply's stream, where the JVM turns an
 * image into an AWT object.
 */
public class HostRunListener extends RunListener {
	@Override
	public void testRunStarted(Description description) {
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			System.err.println("FATAL EXCEPTION: " + thread.getName());
			e.printStackTrace();
		});
		URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
			public Object getContent(URLConnection c) throws IOException {
				return c.getInputStream();
			}
		});
	}
}
