/*
 * Replacement for the app's back-end (stubs/server): the images it serves under /static are small
 * solid-colour PNGs made here, the colour taken from the path, so no binary files are needed.
 */
package com.elbefen.stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

final class Png {

	private static final Map<String, byte[]> CACHE = new ConcurrentHashMap<String, byte[]>();

	private Png() {
	}

	static byte[] forPath(String path) {
		byte[] b = CACHE.get(path);
		if (b == null) {
			int h = path.hashCode();
			int rgb = 0x404040 | (h & 0xBFBFBF);
			b = solid(64, 64, rgb);
			CACHE.put(path, b);
		}
		return b;
	}

	static byte[] solid(int w, int h, int rgb) {
		try {
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					img.setRGB(x, y, rgb);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			return out.toByteArray();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
