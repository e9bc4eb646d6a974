// Stand-in for the product's document converter (not the real one): draws the page images and covers RestServer serves, as PNG.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class RestPng {
    static final int WIDTH = 320;
    static final int HEIGHT = 240;

    private RestPng() {
    }

    /** A page: a background in the colour picked from key, a white sheet, and marks bars (the page number). */
    static byte[] page(String key, int marks) {
        int background = 0xFF000000 | (key.hashCode() * 0x9E3779B1 & 0x7F7F7F) | 0x404040;
        int[] rgb = new int[WIDTH * HEIGHT];
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                boolean sheet = x >= 20 && x < WIDTH - 20 && y >= 20 && y < HEIGHT - 20;
                int bar = (x - 40) / 24;
                boolean mark = y >= 60 && y < 180 && x >= 40 && (x - 40) % 24 < 16 && bar < marks;
                rgb[y * WIDTH + x] = mark ? background : sheet ? 0xFFFFFFFF : background;
            }
        }
        return encode(WIDTH, HEIGHT, rgb);
    }

    static byte[] encode(int width, int height, int[] rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            DeflaterOutputStream deflater = new DeflaterOutputStream(raw);
            for (int y = 0; y < height; y++) {
                deflater.write(0);
                for (int x = 0; x < width; x++) {
                    int c = rgb[y * width + x];
                    deflater.write(c >> 16 & 0xFF);
                    deflater.write(c >> 8 & 0xFF);
                    deflater.write(c & 0xFF);
                }
            }
            deflater.close();

            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream ihdr = new DataOutputStream(header);
            ihdr.writeInt(width);
            ihdr.writeInt(height);
            ihdr.write(new byte[]{8, 2, 0, 0, 0});

            ByteArrayOutputStream png = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(png);
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            chunk(out, "IHDR", header.toByteArray());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
