// Stand-in for the face API's and the native core's face matching, which are not part of this
// project: it works on the images sent, with no face model. Each image is one face (its whole
// area); faces compare by their grey-scale 16x16 grids, and the eyes are the darkest cells of the
// grid's upper left and upper right quarters.
package faceapi;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FaceMatcher {

    static final int GRID = 16;

    /** Answers a match request (RequestSerializer's JSON) in the reply format ResponseParser reads. */
    public static String match(String requestJson) {
        try {
            JSONArray images = new JSONObject(requestJson).getJSONArray("images");
            JSONArray detections = new JSONArray();
            List<double[]> grids = new ArrayList<>();
            for (int i = 0; i < images.length(); i++) {
                JSONObject image = images.getJSONObject(i);
                BufferedImage picture = decode(image.optString("data"));
                JSONObject detection = new JSONObject().put("imageIndex", image.getInt("index"));
                grids.add(picture == null ? null : grid(picture));
                if (picture == null) {
                    detections.put(detection.put("status", 1));
                } else {
                    detections.put(detection.put("status", 0).put("faces", new JSONArray().put(face(picture, grids.get(i)))));
                }
            }
            JSONArray results = new JSONArray();
            for (int i = 0; i < grids.size(); i++) {
                for (int j = i + 1; j < grids.size(); j++) {
                    JSONObject pair = new JSONObject().put("firstIndex", i).put("firstFaceIndex", 0)
                            .put("secondIndex", j).put("secondFaceIndex", 0);
                    if (grids.get(i) == null || grids.get(j) == null) {
                        pair.put("errorCode", 1).put("errorMsg", "Image " + (grids.get(i) == null ? i : j) + " is empty");
                    } else {
                        double difference = difference(grids.get(i), grids.get(j));
                        pair.put("similarity", Math.max(0, 1 - difference / 64)).put("score", 1 - difference / 255);
                    }
                    results.put(pair);
                }
            }
            return new JSONObject().put("code", 0).put("detections", detections).put("results", results).toString();
        } catch (JSONException e) {
            return "{\"code\":11}";
        }
    }

    static BufferedImage decode(byte[] data) {
        try {
            return ImageIO.read(new ByteArrayInputStream(data));
        } catch (IOException e) {
            return null;
        }
    }

    private static BufferedImage decode(String base64) {
        try {
            return decode(Base64.getDecoder().decode(base64));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The mean grey of each cell of a GRID x GRID grid over the image. */
    static double[] grid(BufferedImage image) {
        double[] cells = new double[GRID * GRID];
        int[] counts = new int[GRID * GRID];
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                int cell = y * GRID / image.getHeight() * GRID + x * GRID / image.getWidth();
                cells[cell] += 0.299 * (rgb >> 16 & 0xff) + 0.587 * (rgb >> 8 & 0xff) + 0.114 * (rgb & 0xff);
                counts[cell]++;
            }
        }
        for (int i = 0; i < cells.length; i++) {
            cells[i] = counts[i] == 0 ? 0 : cells[i] / counts[i];
        }
        return cells;
    }

    /** The mean absolute grey difference of two grids, 0 to 255. */
    static double difference(double[] first, double[] second) {
        double sum = 0;
        for (int i = 0; i < first.length; i++) {
            sum += Math.abs(first[i] - second[i]);
        }
        return sum / first.length;
    }

    private static JSONObject face(BufferedImage image, double[] grid) throws JSONException {
        JSONArray landmarks = new JSONArray()
                .put(darkest(grid, 0, image))
                .put(darkest(grid, GRID / 2, image));
        return new JSONObject()
                .put("faceIndex", 0)
                .put("rotationAngle", 0.0)
                .put("roi", new JSONArray().put(0).put(0).put(image.getWidth()).put(image.getHeight()))
                .put("landmarks", landmarks)
                .put("thumbnail", thumbnail(image));
    }

    /** The centre of the darkest cell in the upper half of the grid, columns from firstColumn on. */
    private static JSONArray darkest(double[] grid, int firstColumn, BufferedImage image) {
        int best = firstColumn;
        for (int row = 0; row < GRID / 2; row++) {
            for (int column = firstColumn; column < firstColumn + GRID / 2; column++) {
                if (grid[row * GRID + column] < grid[best]) {
                    best = row * GRID + column;
                }
            }
        }
        return new JSONArray()
                .put((best % GRID * 2 + 1) * image.getWidth() / (2 * GRID))
                .put((best / GRID * 2 + 1) * image.getHeight() / (2 * GRID));
    }

    private static String thumbnail(BufferedImage image) {
        int width = Math.min(64, image.getWidth());
        int height = Math.max(1, image.getHeight() * width / image.getWidth());
        BufferedImage small = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        small.getGraphics().drawImage(image.getScaledInstance(width, height, Image.SCALE_SMOOTH), 0, 0, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(small, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
