/*
 * Encodes a link into a 200 by 160 BitMatrix with the highest error correction hint, paints it as
 * ARGB pixels and decodes it with ZXing's QRCodeReader to get the same text back; a second test
 * shows any format but QR_CODE is rejected.
 */
package app.qr;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import java.util.Collections;
import org.junit.Test;

public class QrCodeWriterTest {
  @Test
  public void encodedMatrixDecodesBackToTheText() throws Exception {
    String text = "https://example.org/chat?id=42";
    BitMatrix matrix = new QrCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 160,
        Collections.singletonMap(EncodeHintType.ERROR_CORRECTION, "H"));
    assertEquals(200, matrix.getWidth());
    assertEquals(160, matrix.getHeight());
    int[] pixels = new int[200 * 160];
    for (int y = 0; y < 160; y++) {
      for (int x = 0; x < 200; x++) {
        // Set bits become opaque black and clear bits opaque white, row by row at y * 200 + x, the
        // layout RGBLuminanceSource expects.
        pixels[y * 200 + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
      }
    }
    BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(200, 160, pixels)));
    assertEquals(text, new QRCodeReader().decode(bitmap).getText());
  }

  @Test(expected = IllegalArgumentException.class)
  public void onlyQrCodeIsAccepted() throws Exception {
    // The overload without hints, called with EAN_13, must throw IllegalArgumentException.
    new QrCodeWriter().encode("x", BarcodeFormat.EAN_13, 10, 10);
  }
}
