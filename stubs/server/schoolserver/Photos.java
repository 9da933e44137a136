/* Part of the school-server stand-in (not the school's code): compares two photos. */
package schoolserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

final class Photos {

    /** Mean grey difference below which two photos count as the same face. */
    static final double SAME_FACE = 0.12;
    private static final int SIZE = 16;

    /** Mean difference, 0 to 1, of the two images' grey levels on a 16 x 16 grid. */
    static double difference(byte[] a, byte[] b) throws IOException {
        double[] x = grey(a), y = grey(b);
        double sum = 0;
        for (int i = 0; i < x.length; i++) {
            sum += Math.abs(x[i] - y[i]);
        }
        return sum / x.length;
    }

    private static double[] grey(byte[] data) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
        if (image == null) {
            throw new IOException("Not an image");
        }
        double[] out = new double[SIZE * SIZE];
        for (int gy = 0; gy < SIZE; gy++) {
            for (int gx = 0; gx < SIZE; gx++) {
                int rgb = image.getRGB(gx * image.getWidth() / SIZE, gy * image.getHeight() / SIZE);
                out[gy * SIZE + gx] = (((rgb >> 16) & 0xFF) + ((rgb >> 8) & 0xFF) + (rgb & 0xFF)) / 765.0;
            }
        }
        return out;
    }
}
