/*
 * Converts between stored Base64 image text and pictures. getImageFileType and decodeImage decode
 * the text with Util.decodeBytes and read the bytes through javax.imageio. encodeImage writes a
 * picture and encodes the bytes with Util.encodeBytes. A round trip takes the type from
 * getImageFileType and passes the picture to encodeImage with that type. The text it gets back is
 * in the same format unless no writer exists for it. No state is kept between calls.
 */
package com.peldatec.util;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Reads and writes stored images. Images are stored as Base64 text of the image file (see
 * {@link Util#encodeBytes(byte[])}), so each method takes or gives that encoded form.
 */
public final class ImageUtil {

    /** Format used when the stored image's format cannot be told. */
    private static final String DEFAULT_FILE_TYPE = "png";

    private ImageUtil() {
    }

    /**
     * The format name of the encoded image, e.g. "png", "jpeg", "gif" or "bmp"; "png" when the
     * format cannot be told.
     */
    public static String getImageFileType(byte[] encodedImage) {
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(Util.decodeBytes(encodedImage)))) {
            // createImageInputStream can give null when no input stream service fits the source;
            // that case, like an empty reader list, falls through to the default.
            Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
            if (readers != null && readers.hasNext()) {
                // Only the first matching reader is asked, and its format name is lowercased, so a
                // reader reporting "JPEG" gives "jpeg". dispose runs in finally, so the reader is
                // released even when getFormatName throws.
                ImageReader reader = readers.next();
                try {
                    return reader.getFormatName().toLowerCase(Locale.ROOT);
                }
                finally {
                    reader.dispose();
                }
            }
        }
        catch (IOException e) {
            // not an image that can be read: the default format is used
        }
        // Reached both on unreadable data and when no reader knows the format, so a caller cannot
        // tell a png that was found from one that was assumed.
        return DEFAULT_FILE_TYPE;
    }

    /**
     * The picture of the encoded image.
     *
     * @throws IllegalArgumentException when the data is not an image that can be read
     */
    public static BufferedImage decodeImage(byte[] encodedImage) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(Util.decodeBytes(encodedImage)));
            // ImageIO.read gives null, not an exception, when no reader recognizes the data; that
            // case is turned into the same exception type as a read failure.
            if (image == null) {
                throw new IllegalArgumentException("The data is not an image of a known format.");
            }
            return image;
        }
        catch (IOException e) {
            throw new IllegalArgumentException("Unable to read the image: " + e.getMessage(), e);
        }
    }

    /**
     * The picture written in the format (as {@link #getImageFileType(byte[])} names it) and
     * encoded for storage. A format without a writer is written as png.
     */
    public static byte[] encodeImage(BufferedImage image, String fileType) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            String format = fileType == null ? DEFAULT_FILE_TYPE : fileType;
            BufferedImage toWrite = image;
            // The test is on the source picture's color model, so an opaque picture is written to
            // jpeg as it is and only one with alpha is copied.
            if (isJpeg(format) && image.getColorModel().hasAlpha()) {
                // jpeg has no transparency: the picture is redrawn without its alpha channel
                toWrite = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
                // drawImage with WHITE as background paints transparent pixels white on the RGB
                // copy; the null observer is enough because a BufferedImage is already fully
                // loaded.
                toWrite.createGraphics().drawImage(image, 0, 0, java.awt.Color.WHITE, null);
            }
            // ImageIO.write returns false when no writer takes the format or the picture's type.
            // The buffer is then cleared and the original picture, not the redrawn copy, is
            // written as png. For example, fileType "webp" without a webp writer gives png bytes,
            // which getImageFileType then reports as png.
            if (!ImageIO.write(toWrite, format, out)) {
                out.reset();
                ImageIO.write(image, DEFAULT_FILE_TYPE, out);
            }
            return Util.encodeBytes(out.toByteArray());
        }
        catch (IOException e) {
            throw new UncheckedIOException("Unable to write the image: " + e.getMessage(), e);
        }
    }

    /**
     * Both spellings are treated as jpeg, case aside, so "JPG" also triggers the alpha removal.
     */
    private static boolean isJpeg(String format) {
        String lower = format.toLowerCase(Locale.ROOT);
        return lower.equals("jpeg") || lower.equals("jpg");
    }
}
