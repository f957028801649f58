package com.elbefen.medicalcenter;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Completes the JVM as the app's host before any test: Android's runtime always has a default
 * uncaught-exception handler behind the app's CrashHandler, which passes crashes on to it. Here it
 * prints the crash like Android's log does, instead of the JVM ending the whole test run.
 */
public class HostRunListener extends RunListener {
	@Override
	public void testRunStarted(Description description) {
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			System.err.println("FATAL EXCEPTION: " + thread.getName());
			e.printStackTrace();
		});
	}
}
