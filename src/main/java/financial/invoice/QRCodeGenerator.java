/*
 * Produces a payment QR code image from payee bank details and an amount. The constructor joins
 * the fields once into a single pipe-separated text, and generate encodes that text with low error
 * correction and UTF-8, then enlarges each module into a square block of pixels.
 */
package financial.invoice;

import com.google.common.collect.ImmutableMap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

import common.base.Money;

import java.awt.image.BufferedImage;

import util.Log;

public class QRCodeGenerator {

	private final String qrCodeText;

	public QRCodeGenerator(String name, String personalAcc, String bankName,
			String bankBik, String correspAcc, String kpp, String payeeInn, Money sum,
			String purpose) {
		StringBuilder b = new StringBuilder();
		b.append("ST00012|");
		b.append("Name=").append(name).append("|");
		b.append("PersonalAcc=").append(personalAcc).append("|");
		b.append("BankName=").append(bankName).append("|");
		b.append("BIC=").append(bankBik).append("|");
		b.append("CorrespAcc=").append(correspAcc).append("|");
		b.append("KPP=").append(kpp).append("|");
		b.append("PayeeINN=").append(payeeInn).append("|");
		// The sum is written in hundredths, so 1234.56 times 100 gives 123456.
		b.append("Sum=").append(sum.multiply(100).formatJava(0)).append("|");
		b.append("Purpose=").append(purpose);
		qrCodeText = b.toString();
	}

	public BufferedImage generate(int scale) {
		try {
			ImmutableMap<EncodeHintType, Object> hints = ImmutableMap
					.of(EncodeHintType.CHARACTER_SET, "utf-8", EncodeHintType.MARGIN,
							0);
			QRCode c = Encoder.encode(qrCodeText, ErrorCorrectionLevel.L, hints);
			ByteMatrix m = c.getMatrix();
			BitMatrix scaled = scaleMatrix(m, scale);
			BufferedImage image = MatrixToImageWriter.toBufferedImage(scaled);
			return image;
		} catch (WriterException e) {
			Log.write(e);
			// On an encoding failure the error is logged and null is returned, so callers must
			// check the result.
			return null;
		}
	}

	private BitMatrix scaleMatrix(ByteMatrix m, int scale) {
		int width = m.getWidth();
		int outSize = width * scale;
		BitMatrix result = new BitMatrix(outSize, outSize);

		// d equals scale. For example, a 25-module code at scale 4 gives a 100-pixel square, and
		// module (x, y) fills the 4 by 4 block at (4x, 4y); only cells equal to 1 are drawn dark.
		int d = outSize / width;
		for (int y = 0, ypos = 0; y < width; y++, ypos += d)
			for (int x = 0, xpos = 0; x < width; x++, xpos += d)
				if (m.get(x, y) == 1)
					result.setRegion(xpos, ypos, d, d);
		return result;
	}

}
