package net.beltaza.textures;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * Liest ein PNG mit javax.imageio und schreibt es als frisches ARGB-Bild neu. Ein tRNS-Farbschluessel wird dabei in echte
 * Transparenz umgesetzt.
 */
final class PngCleaner {
    // PNG-Farbtypen aus dem IHDR, deren tRNS einen Farbschluessel traegt.
    private static final int GREY = 0, RGB = 2;

    private PngCleaner() {
    }

    /**
     * Liest das Bild und schreibt es als neues ARGB-PNG.
     *
     * @param data die Bytes des Eingangsbildes
     * @return das neu geschriebene PNG
     * @throws IOException wenn Lesen oder Schreiben nicht moeglich ist
     */
    static byte[] clean(byte[] data) throws IOException {
        BufferedImage source = decode(data);
        int width = source.getWidth(), height = source.getHeight();

        BufferedImage clean = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        // setRGB reads the array row by row with a stride of width, so pixels() must return
        // exactly width * height values in that order.
        clean.setRGB(0, 0, width, height, pixels(source, data), 0, width);
        return encode(clean);
    }

    /**
     * Holt die Pixel als ARGB. Pixel, die dem tRNS-Farbschluessel entsprechen, werden voll transparent.
     */
    static int[] pixels(BufferedImage source, byte[] data) throws IOException {
        int width = source.getWidth(), height = source.getHeight();
        // Byte 24 is the IHDR bit depth and byte 25 the colour type. The 8 signature bytes come
        // first, then the chunk length, type, width and height, four bytes each.
        int depth = data[24] & 0xFF;        // bit depth
        int[] key = transparentKey(data);
        ColorModel model = source.getColorModel();
        Raster raster = source.getRaster();

        int[] pixels = new int[width * height];
        if (model instanceof IndexColorModel) {
            // getRGB already applies the palette, including any alpha it carries. Only a one-value
            // key is applied on top, and it is compared with the raw raster sample, not the
            // colour.
            source.getRGB(0, 0, width, height, pixels, 0, width);
            if (key != null && key.length == 1) {
                // Ein einzelner Schluesselwert wird mit dem Rasterwert jedes Pixels verglichen.
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        if (raster.getSample(x, y, 0) == key[0]) {
                            // Clearing the top byte keeps the colour and sets alpha to 0.
                            pixels[x + y * width] &= 0x00FFFFFF;
                        }
                    }
                }
            }
            return pixels;
        }

        int colours = model.getNumColorComponents(), bands = raster.getNumBands();
        // The loop below reads bands 0 to colours-1 as colour and band colours as alpha. Any other
        // layout is rejected rather than turned into wrong colours.
        if (model.isAlphaPremultiplied() || (colours != 1 && colours != 3) || bands != model.getNumComponents()) {
            throw new IOException("unexpected picture layout (" + bands + " bands)");
        }
        // Every colour band is taken to have the size of band 0.
        int size = model.getComponentSize(0);
        int alphaDepth = model.hasAlpha() ? model.getComponentSize(colours) : 0;
        // Den Schluessel aus tRNS auf die Bittiefe des Rasters bringen.
        int[] keyTrue = key != null && key.length == colours ? scaled(key, depth, size) : null;

        int[] sample = new int[bands];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                raster.getPixel(x, y, sample);
                int r = to8(sample[0], size);
                int g = colours == 3 ? to8(sample[1], size) : r;
                int b = colours == 3 ? to8(sample[2], size) : r;
                int a = alphaDepth > 0 ? to8(sample[colours], alphaDepth) : 255;
                // The key is compared with the raw samples before they are scaled to 8 bits, so a
                // 16-bit key only matches its exact value. An alpha band is never compared,
                // because same() stops at the key's length.
                if (keyTrue != null && same(sample, keyTrue)) {
                    a = 0;
                }
                pixels[x + y * width] = a << 24 | r << 16 | g << 8 | b;
            }
        }
        return pixels;
    }

    /**
     * Scales a sample to 0..255. 16 bits keep the high byte, so 0xABCD gives 0xAB. Other depths
     * scale linearly: with 2 bits, 2 * 255 / 3 = 170; with 4 bits, 15 gives 255.
     */
    private static int to8(int value, int bits) {
        if (bits == 8) {
            return value;
        }
        if (bits == 16) {
            return value >>> 8;
        }
        return value * 255 / ((1 << bits) - 1);
    }

    /**
     * Rescales key values between bit depths. From 4 to 8 bits, 3 * 255 / 15 = 51. Equal depths
     * return the same array, not a copy.
     */
    private static int[] scaled(int[] values, int from, int to) {
        if (to == from) {
            return values;
        }
        int[] result = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = values[i] * ((1 << to) - 1) / ((1 << from) - 1);
        }
        return result;
    }

    private static boolean same(int[] sample, int[] key) {
        for (int i = 0; i < key.length; i++) {
            if (sample[i] != key[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Liest den tRNS-Farbschluessel von Grau- und RGB-Bildern direkt aus den Chunks.
     *
     * @param data die Bytes des Eingangsbildes
     * @return die Schluesselwerte oder null
     */
    private static int[] transparentKey(byte[] data) {
        // Only grey and RGB colour types carry a colour key here. Every other colour type returns
        // null.
        int colour = data[25] & 0xFF;
        if (colour != GREY && colour != RGB) {
            return null;
        }
        int depth = data[24] & 0xFF;
        // Masks each key value to the bit depth. Depth 4 keeps only the low 4 bits (0x000F).
        int maximum = depth == 16 ? 0xFFFF : (1 << depth) - 1;

        // Chunks start after the 8-byte signature. offset is a long so a huge declared length
        // cannot wrap it, and offset + 8 keeps the length and type readable.
        for (long offset = 8; offset + 8 <= data.length; ) {
            int position = (int) offset;
            long length = (data[position] & 0xFFL) << 24 | (data[position + 1] & 0xFFL) << 16
                    | (data[position + 2] & 0xFFL) << 8 | data[position + 3] & 0xFFL;
            String type = new String(data, position + 4, 4, StandardCharsets.ISO_8859_1);
            if (type.equals("IDAT")) {
                // tRNS steht vor IDAT.
                return null;
            }
            int channels = colour == GREY ? 1 : 3;

            // Nur ein tRNS in passender Laenge, das ganz in den Daten liegt, zaehlt.
            if (type.equals("tRNS") && length == channels * 2L && position + 8 + length <= data.length) {
                int[] key = new int[channels];
                for (int c = 0; c < channels; c++) {
                    key[c] = ((data[position + 8 + 2 * c] & 0xFF) << 8 |
                            data[position + 9 + 2 * c] & 0xFF) & maximum;
                }
                return key;
            }
            // Each chunk is 4 length bytes, 4 type bytes, the data and a 4-byte CRC, hence 12 +
            // length.
            offset += 12 + length;
        }
        return null;
    }

    // PNG komplett einlesen
    private static BufferedImage decode(byte[] data) throws IOException {
        ImageReader reader = first(ImageIO.getImageReadersByFormatName("png"), "reader");
        try (ImageInputStream in = new MemoryCacheImageInputStream(new ByteArrayInputStream(data))) {
            // seekForwardOnly and ignoreMetadata are both true, and only image 0 is read.
            reader.setInput(in, true, true);
            return reader.read(0);
        } finally {
            reader.dispose();
        }
    }

    private static byte[] encode(BufferedImage image) throws IOException {
        ImageWriter writer = first(ImageIO.getImageWritersByFormatName("png"), "writer");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the stream flushes its cache into out, so toByteArray must stay after the try
        // block.
        try (ImageOutputStream stream = new MemoryCacheImageOutputStream(out)) {
            writer.setOutput(stream);
            writer.write(image);
        } finally {
            writer.dispose();
        }
        return out.toByteArray();
    }

    private static <T> T first(Iterator<T> iterator, String what) throws IOException {
        if (!iterator.hasNext()) {
            throw new IOException("this Java has no PNG " + what);
        }
        return iterator.next();
    }
}
