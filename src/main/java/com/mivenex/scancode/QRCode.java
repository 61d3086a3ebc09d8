package com.mivenex.scancode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

/**
 * 二维码图片
 */
public class QRCode {
	/**
	 * content as a width x height QR code in colorBlack/colorWhite. errorLevel is L, M, Q or H;
	 * margin (quiet zone in modules) is used when not empty. A non-null logo is scaled to
	 * logoPercent of the width and drawn in the centre. null when the content cannot be encoded.
	 */
	public static Bitmap createQRCodeBitmap(String content, int width, int height, String charset,
			String errorLevel, String margin, int colorBlack, int colorWhite, Bitmap logo, float logoPercent) {
		Map<EncodeHintType, Object> hints = new HashMap<>();
		hints.put(EncodeHintType.CHARACTER_SET, charset);
		// valueOf throws IllegalArgumentException for any level name other than L, M, Q or H.
		hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.valueOf(errorLevel));
		if (!margin.isEmpty()) hints.put(EncodeHintType.MARGIN, margin);
		BitMatrix matrix;
		try {
			matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
		} catch (WriterException e) {
			return null;
		}
		// One ARGB pixel per matrix cell, row by row, matching setPixels with a stride of width.
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				pixels[y * width + x] = matrix.get(x, y) ? colorBlack : colorWhite;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		if (logo != null) {
			// keep the logo's aspect ratio
			int w = (int) (width * logoPercent);
			int h = w * logo.getHeight() / logo.getWidth();
			int left = (width - w) / 2;
			int top = (height - h) / 2;
			// The logo hides the modules beneath it, and error correction must recover them when
			// the code is scanned.
			new Canvas(bitmap).drawBitmap(logo, null, new Rect(left, top, left + w, top + h), null);
		}
		return bitmap;
	}
}
