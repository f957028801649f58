// Stand-in for the SWetake QRcode encoder (com.swetake.util.Qrcode): hands the bytes on to zxing's QR encoder.
package com.swetake.util;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;

public class Qrcode {
	private char errorCorrect = 'M';
	private int version;

	public Qrcode() {
	}

	/** 'L', 'M', 'Q' or 'H'. */
	public void setQrcodeErrorCorrect(char ecc) {
		errorCorrect = ecc;
	}

	/**
	 * 'B' (8-bit bytes). zxing picks the mode from the data itself: bytes that are not all digits or
	 * upper-case alphanumerics (the app's JSON) are encoded in byte mode.
	 */
	public void setQrcodeEncodeMode(char mode) {
	}

	/** 1 to 40; 0 (not set) lets zxing take the smallest version that holds the data. */
	public void setQrcodeVersion(int version) {
		this.version = version;
	}

	/**
	 * The module matrix of the data, indexed [x][y] (column, row); true is a dark module. Throws
	 * IllegalArgumentException when the data does not fit the version set.
	 */
	public boolean[][] calQrcode(byte[] data) {
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		if (version > 0)
			hints.put(EncodeHintType.QR_VERSION, version);
		QRCode code;
		try {
			// ISO-8859-1 maps each byte to one char and back, so the symbol holds exactly these bytes.
			code = Encoder.encode(new String(data, StandardCharsets.ISO_8859_1),
					ErrorCorrectionLevel.valueOf(String.valueOf(errorCorrect)), hints);
		} catch (WriterException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		ByteMatrix matrix = code.getMatrix();
		boolean[][] modules = new boolean[matrix.getWidth()][matrix.getHeight()];
		for (int x = 0; x < matrix.getWidth(); x++)
			for (int y = 0; y < matrix.getHeight(); y++)
				modules[x][y] = matrix.get(x, y) == 1;
		return modules;
	}
}
