/*
 * Produces JPEG thumbnails of attached files. Convertible documents are first turned into a PDF in
 * a temp folder, PDFs have their first page rendered to a PNG, and JPG, PNG, BMP and GIF files are
 * used as they are. The source image is resampled to 210 px wide and written under the data
 * directory as thumbnails/<first two name characters>/<name>.jpg. canGenerateThumbnail checks the
 * same three cases, and reorder sorts files by their type.
 */
package base.files;

import base.files.model.AttachedFile;
import base.files.model.PdfConvertException;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Ordering;
import com.google.common.io.Files;
import com.mortennobel.imagescaling.AdvancedResizeOp;
import com.mortennobel.imagescaling.ResampleOp;
import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;

import common.base.AppParams;
import common.base.util.FileUtils;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.imageio.ImageIO;

import util.Log;

public class FilePreviewer {

	private static final Set<String> IMAGE_EXTENSTIONS = ImmutableSet.of("jpg", "png", "bmp", "gif");

	/**
	 * Temp folder under the data directory for converted PDFs, timestamped PDF copies and rendered
	 * first-page PNGs.
	 */
	private final File tempDir = new File(AppParams.dataDir(), "temp");

	public Optional<File> createThumbnail(File original) {
		if (!original.exists()) {
			return Optional.empty();
		}
		try {
			Optional<File> source = Optional.empty();
			final String ext = FileUtils.getExt(original);
			final String fileNameWithoutExt = FileUtils.getFileNameWithoutExt(original);

			// Convertibility is checked before the pdf and image branches. Any other file gives an
			// empty result.
			if (PdfConverter.canConvert(original)) {
				source = convertToPdf(original).flatMap(this::createImageFromPdf);
			} else if ("pdf".equals(ext)) {
				source = createImageFromPdf(original);
			} else if (IMAGE_EXTENSTIONS.contains(ext)) {
				source = Optional.of(original);
			}
			// A failed conversion or render arrives here as empty, so no thumbnail is written.
			if (source.isPresent() && source.get().exists()) {
				final BufferedImage original2 = ImageIO.read(source.get());

				ResampleOp resampleOp = new ResampleOp(210, thumbnailHeight(original2));
				resampleOp.setUnsharpenMask(AdvancedResizeOp.UnsharpenMask.VerySharp);
				BufferedImage resizedImage = resampleOp.filter(original2, null);
				// The extension checked is that of the original file. PNGs rendered from PDFs were
				// already flattened by toBufferedImage in createImageFromPdf.
				if ("png".equals(ext)) {
					// removing alpha channel
					resizedImage = toBufferedImage(resizedImage);
				}
				// Example: "a1b2c3.docx" is written to thumbnails/a1/a1b2c3.jpg. A name shorter
				// than two characters makes substring throw, and because that is not an
				// IOException it is not caught here.
				final String thumbnailFolder = fileNameWithoutExt.substring(0, 2);
				final String thumbnailFileName = fileNameWithoutExt + ".jpg";
				final File thumbnailFile = new File(AppParams.dataDir(),
						"thumbnails/" + thumbnailFolder + "/" + thumbnailFileName);
				Files.createParentDirs(thumbnailFile);
				ImageIO.write(resizedImage, "jpg", thumbnailFile);
				return Optional.of(thumbnailFile);
			} else {
				return Optional.empty();
			}
		} catch (IOException ex) {
			Log.write(ex);
			return Optional.empty();
		}
	}

	/**
	 * The cutoff is the A4 portrait ratio, 210/297 ≈ 0.707. For a 1000x500 image the ratio is 2,
	 * so the height is 500 / (1000/210) = 105. For a 1000x2000 image the ratio is 0.5, so the
	 * height is fixed at 297 and the image is resampled to 210x297 without keeping its
	 * proportions.
	 */
	public int thumbnailHeight(BufferedImage original) {
		double ratio = 210.0 / 297.0;
		double originalRatio = original.getWidth() / (double) original.getHeight();
		return (int) (originalRatio > ratio ? original.getHeight() / (original.getWidth() / 210.0) : 297.0);
	}

	private Optional<File> convertToPdf(File file) {
		try {
			// A conversion failure is logged and turned into empty, so createThumbnail then
			// returns empty.
			return PdfConverter.convertToPdf(file, tempDir);
		} catch (PdfConvertException ex) {
			Log.write(ex);
			return Optional.empty();
		}
	}

	/**
	 * First page of original will be used to create an image
	 */
	private Optional<File> createImageFromPdf(File original) {
		try {
			// A timestamp prefix gives each call its own copy, and the copy is mapped rather than
			// the original.
			final File inputPdfFile = new File(tempDir, System.currentTimeMillis() + "_" + original.getName());
			Files.createParentDirs(inputPdfFile);
			Files.copy(original, inputPdfFile);
			// The PNG is named after the original with a png extension, so a later call for the
			// same name overwrites it.
			final File outputImageFile = new File(tempDir, FileUtils.replaceExt(original, "png"));
			try (RandomAccessFile raf = new RandomAccessFile(inputPdfFile, "r");
				 FileChannel channel = raf.getChannel()) {
				final MappedByteBuffer buf = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
				PDFFile pdf = new PDFFile(buf);
				PDFPage page = pdf.getPage(1);
				// The page is rendered at its bounding-box size, truncated to whole pixels.
				Rectangle rect = new Rectangle(0, 0, (int) page.getBBox().getWidth(), (int) page.getBBox().getHeight());
				ImageIO.write(toBufferedImage(page.getImage(rect.width, rect.height, rect, null, true, true)), "png", outputImageFile);
			}
			return Optional.of(outputImageFile);
		} catch (IOException ex) {
			Log.write(ex);
			return Optional.empty();
		}
	}

	public static BufferedImage toBufferedImage(final Image image) {
		// TYPE_3BYTE_BGR has no alpha channel. The new image starts all black, so fully
		// transparent source pixels end up black.
		BufferedImage bufImage = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g2d = bufImage.createGraphics();
		g2d.drawImage(image, 0, 0, null);
		g2d.dispose();
		return bufImage;
	}

	public List<AttachedFile> reorder(List<AttachedFile> files) {
		// Returns a new list sorted by the enum order of file.type. The sort is stable and the
		// input list is left unchanged.
		return Ordering.from(Comparator.comparingInt((AttachedFile file) -> file.type.ordinal())).sortedCopy(files);
	}

	public boolean canGenerateThumbnail(AttachedFile file) {
		// Uses the model's ext and invFile, not the file on disk, so it can answer before the file
		// exists locally.
		return "pdf".equals(file.ext) || IMAGE_EXTENSTIONS.contains(file.ext) || PdfConverter.canConvert(file.invFile());
	}

}
