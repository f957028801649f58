/*
 * Checks the mynciclib helpers under Robolectric against fixed inputs with known answers: socket
 * replies, hashing, screen units, pinyin, caching and files. Each test builds its own data, and
 * JUnit gives each test a fresh temporary folder, so the tests can run in any order.
 */
package com.elbefen.mynciclib.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.graphics.Bitmap;

import com.elbefen.mynciclib.lib.SmartMemoryCache;

/** The rules of the mynciclib helpers that the app's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class HelperRulesTest {
	/**
	 * JUnit creates this folder before each test and deletes it with its contents afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A regzip reply ("+OK <len>\n" then the gzip bytes) read off a socket decodes to its text. */
	@Test
	public void regzipReplyDecodesToText() throws Exception {
		final String reply = "+[{\"name\":\"心内科\",\"id\":3}]";
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		GZIPOutputStream out = new GZIPOutputStream(gz);
		out.write(reply.getBytes("UTF-8"));
		out.close();
		final byte[] body = gz.toByteArray();
		// Port 0 lets the system pick a free port, which the client reads back with getLocalPort.
		final ServerSocket server = new ServerSocket(0);
		Thread t = new Thread() {
			public void run() {
				try {
					Socket s = server.accept();
					InputStream in = s.getInputStream();
					// Reads the request up to its first newline, so the reply goes out only after
					// the client's command line has arrived.
					while (in.read() != '\n') {
					}
					OutputStream os = s.getOutputStream();
					os.write(("+OK " + body.length + "\n").getBytes("UTF-8"));
					os.write(body);
					os.flush();
					// Keeps the socket open for half a second so the client can read the whole
					// body before the close.
					Thread.sleep(500);
					s.close();
				} catch (Exception e) {
				}
			}
		};
		t.start();
		byte[] got = ElbefenSocket.GZIPReadLineSocket("127.0.0.1", server.getLocalPort(),
				null, "regzip [\"getapplist\"]", 5000);
		server.close();
		// The client must return the gzip body alone, without the "+OK <len>" header line.
		assertArrayEquals(body, got);
		// The decoded text must equal the reply, its leading '+' included.
		assertEquals(reply, DataDispose.decompressionByteToStringGZIP(got));
	}

	@Test
	public void md5OfStringAndFileIsLowercaseHex() throws Exception {
		// The string and a file of its three UTF-8 bytes must give the same lowercase hex digest.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", DataDispose.getMD5("abc"));
		File f = tmp.newFile("abc.txt");
		Files.write(f.toPath(), "abc".getBytes("UTF-8"));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", DataDispose.FileMD5(f.getPath()));
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void dipToPxUsesDensity() {
		// xhdpi has a density of 2.0, so 10 dp gives 20 px.
		assertEquals(20, DataDispose.dip2px(RuntimeEnvironment.getApplication(), 10));
	}

	/** Contacts are grouped by the pinyin initial of their name. */
	@Test
	public void pinyinInitialsOfNames() {
		// Initials come out upper case, a name with no Chinese characters gives an empty string,
		// and getPinYinHead gives lower case.
		assertEquals("ZS", PinYin.hanziToPingHead("张三"));
		assertEquals("", PinYin.hanziToPingHead("123"));
		assertEquals("sn", PinYin.getPinYinHead("三年"));
	}

	/** The bitmap cache keeps to its limit by dropping the least recently used bitmaps. */
	@Test
	public void bitmapCacheDropsTheOldestPastItsLimit() {
		SmartMemoryCache cache = new SmartMemoryCache();
		// A 100 x 100 ARGB_8888 bitmap takes 40000 bytes at 4 bytes per pixel, so this limit of
		// 80000 holds two, and the third put must evict face0.
		cache.setLimit(2 * 100 * 100 * 4);
		for (int i = 0; i < 3; i++)
			cache.put("face" + i, Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		assertNull(cache.get("face0"));
		assertNotNull(cache.get("face1"));
		assertNotNull(cache.get("face2"));
	}

	@Test
	public void copyThenDeleteFolderTree() throws Exception {
		File root = tmp.newFolder("cache");
		File src = new File(root, "a/b/photo.jpg");
		src.getParentFile().mkdirs();
		FileOutputStream fos = new FileOutputStream(src);
		fos.write(new byte[] { 1, 2, 3, 4 });
		fos.close();
		// Folder c does not exist yet, so a result of 0 means copyfile created the missing parent.
		File dst = new File(root, "c/copy.jpg1");
		assertEquals(0, FileDispose.copyfile(src, dst, true));
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, Files.readAllBytes(dst.toPath()));
		// A missing source must give a nonzero result rather than an exception.
		assertTrue(FileDispose.copyfile(new File(root, "missing"), dst, true) != 0);

		FileDispose.deleteFile(root);
		assertFalse(root.exists());
	}
}
