package app.qr;

import i9.c_2;
import i9.g_2;
import i9.h_2;

import java.util.Map;

import l9.b_2;

import u9.f_2;

public final class QrCodeWriter implements g_2 {
	private static b_2 renderMatrix(f_2 code, int width, int height, int quietZone) {

		u9.b_2 input = code.a();
		if (input == null) {
			throw new IllegalStateException();
		}
		int inputWidth = input.e();
		int inputHeight = input.d();
		// Shifting by one doubles the margin, one quiet zone on each side.
		int qrWidth = inputWidth + (quietZone << 1);
		int qrHeight = inputHeight + (quietZone << 1);
		// A request smaller than the padded code, including 0, grows to it, so multiple is never
		// below 1.
		int outputWidth = Math.max(width, qrWidth);
		int outputHeight = Math.max(height, qrHeight);

		// Taking the smaller factor keeps modules square; integer division leaves the remainder to
		// the padding.
		int multiple = Math.min(outputWidth / qrWidth, outputHeight / qrHeight);
		// Padding includes both the quiet zone and the extra white pixels to
		// accommodate the requested dimensions. For example, if input is 25x25 the
		// QR will be 33x33 including the quiet zone.
		// If the requested size is 200x160, the multiple will be 4, for a QR of
		// 132x132. These will handle all the padding from 100x100 (the actual QR)
		// up to 200x160.
		int leftPadding = (outputWidth - (inputWidth * multiple)) / 2;
		int topPadding = (outputHeight - (inputHeight * multiple)) / 2;

		b_2 output = new b_2(outputWidth, outputHeight);

		for (int inputY = 0, outputY = topPadding; inputY < inputHeight; inputY++, outputY += multiple) {
			// Write the contents of this row of the barcode
			for (int inputX = 0, outputX = leftPadding; inputX < inputWidth; inputX++, outputX += multiple) {
				if (input.b(inputX, inputY) == 1) {
					output.i(outputX, outputY, multiple, multiple);
				}
			}
		}

		return output;
	}

	@Override
	public b_2 a(String contents, i9.a_2 format, int width, int height, Map<c_2, ?> hints) throws h_2 {
		// Null contents throws NullPointerException here.
		if (contents.isEmpty()) {
			throw new IllegalArgumentException("Found empty contents");
		}

		if (format != i9.a_2.QR_CODE) {
			throw new IllegalArgumentException("Can only encode QR_CODE, but got " + format);
		}

		if (width < 0 || height < 0) {
			throw new IllegalArgumentException("Requested dimensions are too small: " + width + 'x' + height);
		}

		// These defaults apply when hints is null or lacks the key.
		t9.a_2 errorCorrectionLevel = t9.a_2.L;
		int quietZone = 4;
		if (hints != null) {
			if (hints.containsKey(c_2.ERROR_CORRECTION)) {
				errorCorrectionLevel = t9.a_2
						.valueOf(hints.get(c_2.ERROR_CORRECTION).toString());
			}
			if (hints.containsKey(c_2.MARGIN)) {
				// A non-numeric margin makes parseInt throw NumberFormatException.
				quietZone = Integer.parseInt(hints.get(c_2.MARGIN).toString());
			}
		}

		f_2 code = u9.c_2.n(contents, errorCorrectionLevel, hints);
		return renderMatrix(code, width, height, quietZone);
	}

}
