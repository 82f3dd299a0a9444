/*
 * Finds vehicle plates in a bitmap and reads their characters. The constructor copies two cascade
 * files and a Tesseract language file from raw resources into the app's files folder and starts
 * one OCR engine. recognize scales the picture so its longer side is 1200 pixels, detects plate
 * rectangles, crops each and hands each crop to a thread pool. Each task deskews its crop, trims
 * the borders, picks character contours and needs at least eight of them, then reads up to nine
 * characters one by one on the shared engine. Non-null texts come back in submission order.
 */
package app.galrenix;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.googlecode.tesseract.android.TessBaseAPI;
import com.quaderen.sedelnikoff.mblite.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

import org.opencv.core.CvType;
import org.opencv.core.Point;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.core.MatOfRect;
import org.opencv.core.Size;

public class PlateRecognizer
{
    public Context context;
    public String haarPlatePath;
    public String haarSymbolPath;
    /**
     * One engine serves every recognize task; its whitelist and image are set per character, so
     * that stage runs under a lock on this object.
     */
    public TessBaseAPI ocr;

    public PlateRecognizer(final Context context)
    {
        this.context = context;
        // Copy data from resource file:
        final File platePath = new File(this.context.getFilesDir() + "/haar", "haarcascade_russian_plate_number.xml");
        final File symbolPath = new File(this.context.getFilesDir() + "/haar", "haarcascade_russian_plate_number_symbol.xml");
        this.extractRawResource(platePath, R.raw.haarcascade_russian_plate_number);
        this.extractRawResource(symbolPath, R.raw.haarcascade_russian_plate_number_symbol);
        // Tesseract looks for <lang>.traineddata inside a tessdata folder under the path given to
        // init, which is why the file goes to filesDir/tessdata while init gets filesDir with a
        // trailing slash.
        final File ocrPath = new File(this.context.getFilesDir() + "/tessdata", "rus.traineddata");
        this.extractRawResource(ocrPath, R.raw.rus);
        // Assign data:
        this.haarPlatePath = platePath.getAbsolutePath();
        this.haarSymbolPath = symbolPath.getAbsolutePath();
        this.ocr = new TessBaseAPI();
        this.ocr.init(this.context.getFilesDir() + "/", "rus");
        this.ocr.setPageSegMode(10);
    }

    /**
     * Copies a raw resource to file once and returns early when that path is already a regular
     * file. A failed mkdirs is only logged; opening the output then throws into the catch below.
     */
    public final void extractRawResource(File file, int resId) {
        // Don't copy when it already exists:
        if (file.exists() && file.isFile()) {
            return;
        }
        File dir = new File(file.getParent());
        if (!dir.exists() || !dir.isDirectory()) {
            if (!dir.mkdirs()) {
                Log.e("ANPR", "ERROR: Creation of directory " + file.getParent() + " failed.");
            }
        }
        try (InputStream is = context.getResources().openRawResource(resId);
             FileOutputStream fos = new FileOutputStream(file)) {
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 only at end of stream, so the loop ends there; a 0-byte read writes
            // nothing and loops again.
            while ((n = is.read(buffer)) >= 0) {
                fos.write(buffer, 0, n);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A partial copy is not kept, so that the next start copies the resource again.
            file.delete();
        }
    }

    /**
     * Opens the image in place (erode then dilate, 3x3), which also changes the parent matrix when
     * a submat is passed. H holds the width and W the height, so it walks columns 2 up to half the
     * width and returns the first whose lit count passes the test, else 0. On a 60-row image the
     * plain test needs more than 30 lit pixels, the inverted one fewer than 36.
     */
    public final int findTopEdge(final Mat image, final Boolean inverted) {
        Mat kernal = Imgproc.getStructuringElement(0, new Size(3, 3), new Point(1, 1));
        Imgproc.erode(image, image, kernal);
        Imgproc.dilate(image, image, kernal);
        final double H = image.size().width;
        final double W = image.size().height;

        for (int i = 2; i < H / 2.0; i++) {
            final int count = Core.countNonZero(image.col(i));
            if ((!inverted && count > 0.5 * W) || (inverted && count < 0.6 * W))
                return i;
        }
        return 0;
    }

    /**
     * Mirror of findTopEdge: after the same in-place opening it walks columns from width-2 down to
     * just past the middle and returns i+1, an exclusive right bound, or the full width when no
     * column qualifies. For width 240 it checks columns 238 down to 121.
     */
    public final int findBottomEdge(final Mat image, final Boolean inverted) {
        Mat kernal = Imgproc.getStructuringElement(0, new Size(3, 3), new Point(1, 1));
        Imgproc.erode(image, image, kernal);
        Imgproc.dilate(image, image, kernal);
        final double H = image.size().width;
        final double W = image.size().height;
        int M = (int) H;

        for (int i = M - 2; i > H / 2.0; i--) {
            final int count = Core.countNonZero(image.col(i));
            if ((!inverted && count > 0.5 * W) || (inverted && count < 0.6 * W))
                return i + 1;
        }
        return M;
    }

    /**
     * Rotates in place about the centre by angle degrees and keeps the size, so corners leave the
     * frame and uncovered areas get warpAffine's default constant border.
     */
    public final void rotateImage(final Mat image, double angle) {
        Mat rotMatrix = Imgproc.getRotationMatrix2D(new Point((float) image.cols() / 2, (float) image.rows() / 2), angle, 1.0);
        Imgproc.warpAffine(image, image, rotMatrix, image.size());
    }

    //---------------------------------------------------------------------------------------------

    public class CharBox {
        public Point min;
        public Point max;
        public int height;
        public int width;

        /**
         * Bounding box of one contour. min and max both start at the first point, so no point can
         * be below min and above max at once, which lets the else-if skip a test. For (3,5),
         * (10,2), (7,9) it gives min (3,2), max (10,9), width 7, height 7; a one-pixel-wide box
         * has width 0.
         */
        public CharBox(final MatOfPoint contour) {
            final Point[] points = new Point[(int) contour.total()];
            if (0 != points.length) {
                int[] l = new int[points.length * 2];
                // MatOfPoint stores each point as two 32-bit ints, so an int array twice the point
                // count receives the x,y pairs in order.
                contour.get(0, 0, l);
                for (int i = 0; i < points.length; i++) {
                    points[i] = new Point(l[i * 2], l[i * 2 + 1]);
                }
            }

            List<Point> items = Arrays.asList(points);
            min = items.get(0).clone();
            max = items.get(0).clone();

            for (Point i : items) {
                if (i.x < min.x) {
                    min.x = i.x;
                } else if (i.x > max.x) {
                    max.x = i.x;
                }
                if (i.y < min.y) {
                    min.y = i.y;
                } else if (i.y > max.y) {
                    max.y = i.y;
                }
            }
            height = (int) (max.y - min.y);
            width = (int) (max.x - min.x);
        }
    }

    /**
     * Pairs the deskewed, trimmed plate image with its filtered and sorted character boxes, whose
     * coordinates refer to that image.
     */
    public class PlateCandidates {
        public Mat image;
        public List<CharBox> candidates;

        public PlateCandidates(Mat image, List<CharBox> candidates) {
            this.image = image;
            this.candidates = candidates;
        }
    }

    //---------------------------------------------------------------------------------------------

    public List<String> recognize(Bitmap bmp) throws InterruptedException, ExecutionException {
        ArrayList<String> result = new ArrayList<String>();
        ArrayList<Future<String>> list = new ArrayList<Future<String>>();
        // A cached pool adds a thread for each waiting task, so all crops can run at once;
        // shutdown at the end stops it taking new work.
        ExecutorService es = Executors.newCachedThreadPool();
        long millis = System.currentTimeMillis();

        // Распознавание сцены для поиска объекта (номера автомобиля):
        ArrayList<Mat> plateMats = new ArrayList<Mat>();
        MatOfRect scene_Rects = new MatOfRect();
        Mat scene_Image = new Mat();
        CascadeClassifier plateCascade = new CascadeClassifier(haarPlatePath);
        Utils.bitmapToMat(bmp, scene_Image);

        final double MIN_SIZE = 1200;
        final double MAX_SIZE = scene_Image.rows() > scene_Image.cols() ? scene_Image.rows() : scene_Image.cols();
        // Scales so the longer side becomes 1200: 4000x3000 gets 0.3 and becomes 1200x900, 800x600
        // gets 1.5 and also becomes 1200x900; shrinking and enlarging pass different interpolation
        // codes.
        double scaleFactor = MIN_SIZE / MAX_SIZE;
        if (scaleFactor < 1) {
            Imgproc.resize(scene_Image, scene_Image, new Size(scene_Image.cols() * scaleFactor, scene_Image.rows() * scaleFactor), 0, 0, 1);
        } else {
            Imgproc.resize(scene_Image, scene_Image, new Size(scene_Image.cols() * scaleFactor, scene_Image.rows() * scaleFactor), 0, 0, 2);
        }

        Mat plate_GrayImage = new Mat();
        Imgproc.cvtColor(scene_Image, plate_GrayImage, 6);

        int min_neighbours = 10;
        double scale_ammount = 1.1;
        // Scale step 1.1 and ten neighbours; only hits between 140x42 and 1000x300 pixels of the
        // scaled image are reported.
        plateCascade.detectMultiScale(plate_GrayImage, scene_Rects, scale_ammount, min_neighbours, 5, new Size(140, 42), new Size(1000, 300));

        for (Rect rect : scene_Rects.toArray()) {
            final double offsetFactor = 0.05;
            // The left edge is widened by 5% of the width and kept at 1 or more, while the right
            // edge is only clamped to cols-1 when the hit runs past it; a hit at x=100 with width
            // 200 starts at 90.
            int x = rect.x - (int) (rect.width * offsetFactor);
            x = x <= 0 ? 1 : x;
            int y = rect.y;
            int xw = rect.x + rect.width;
            xw = xw > plate_GrayImage.cols() ? plate_GrayImage.cols() - 1 : xw;
            int yh = rect.y + rect.height;
            yh = yh > plate_GrayImage.rows() ? plate_GrayImage.rows() - 1 : yh;

            Rect roiRect = new Rect(x, y, xw - x, yh - y);
            // clone gives each crop its own pixels, so the in-place rotation later in its task
            // does not touch scene_Image or the other crops.
            Mat plateMat = scene_Image.submat(roiRect).clone();
            plateMats.add(plateMat);
        }

        // Здесь мы имеем все возможные варианты лицензий:
        Collections.sort(plateMats, new MatComparator(this));

        for (Mat plateMat : plateMats) {
            // Each task returns the plate text or null, working on the plateMat of its own loop
            // iteration.
            Future<String> f = es.submit(() -> {
                PlateCandidates candidates = null;
                if (null != plateMat) {
                    // Getting plate boundaries:
                    ArrayList<MatOfPoint> contours = new ArrayList<MatOfPoint>();
                    ArrayList<CharBox> boxes = new ArrayList<>();
                    Mat hierarchy = new Mat();
                    Mat plate_gray = new Mat();
                    Mat plate_canny = new Mat();
                    Mat plate_edges = new Mat();

                    Imgproc.cvtColor(plateMat, plate_gray, 6);
                    Imgproc.threshold(plate_gray, plate_canny, 0, 255, 8);

                    Imgproc.medianBlur(plate_canny, plate_canny, (int) 5);

                    // Find the tilt angle with the strongest row-to-row change of non-zero pixels:
                    int th = 0;
                    double tilen = 0;
                    // Tries about 200 angles from -10 to just under 10 degrees, each on a fresh
                    // copy, and keeps the one with the biggest row-to-row jump; th starts at 0 and
                    // only a strictly larger jump replaces it, so ties keep the earlier angle and
                    // a crop with no jump stays at angle 0.
                    for (double tile = -10; tile < 10; tile += 0.1) {
                        Mat mtile = plate_canny.clone();
                        rotateImage(mtile, tile);
                        int n = mtile.rows();
                        int previous = Core.countNonZero(mtile.row(0));
                        int maxDiff = 0;
                        // Compares row 1 with row 0, then each odd row with the odd row two above
                        // it.
                        for (int row = 1; row < n; row += 2) {
                            int current = Core.countNonZero(mtile.row(row));
                            int diff = Math.abs(previous - current);
                            if (maxDiff < diff)
                                maxDiff = diff;
                            previous = current;
                        }

                        if (maxDiff > th) {
                            th = maxDiff;
                            tilen = tile;
                        }
                    }

                    // Only the binary copy is rotated here; plateMat gets the same angle further
                    // down so both share coordinates.
                    rotateImage(plate_canny, tilen);

                    int plate_canny_height = plate_canny.rows();

                    // Find lower border:
                    double average_crossing_threshold = 0.67;
                    // Walks down from the middle and stops at the first row whose lit count falls
                    // below 67% of the row before, e.g. 100 then 60, since 60 < 67.
                    // previous_counter starts at 0, so the middle row never matches; with no drop
                    // the border stays at full height.
                    int top_border = plate_canny_height;
                    int previous_counter = 0;
                    for (int i = plate_canny_height / 2; i < plate_canny_height; i++) {
                        int counter = Core.countNonZero(plate_canny.row(i));
                        if (counter < previous_counter * average_crossing_threshold) {
                            top_border = i;
                            break;
                        }
                        previous_counter = counter;
                    }

                    // Попробуем найти их символы для возможного подреза:
                    MatOfRect LicenseSymbols = new MatOfRect();
                    CascadeClassifier LicenseSymbols_Cascade = new CascadeClassifier(haarSymbolPath);
                    // The symbol cascade runs with default parameters on the binary plate, and the
                    // mean y of its hits is the top estimate: hits at 10, 14 and 12 give Y1 = 12.
                    LicenseSymbols_Cascade.detectMultiScale(plate_canny, LicenseSymbols);
                    Rect[] licenseSymbols = LicenseSymbols.toArray();
                    int Y1 = 0;
                    for (Rect leftSymbol : licenseSymbols)
                        Y1 += leftSymbol.y;
                    if (!LicenseSymbols.empty())
                        Y1 /= licenseSymbols.length;

                    // Нет символов либо ничего не нашли - подрезаем в 2 раза:
                    if (LicenseSymbols.empty()) {
                        for (int i = 0; i < plate_canny_height / 2; i++) {
                            int counter = Core.countNonZero(plate_canny.row(i));
                            if (counter > 0.5 * plate_canny_height) {
                                Y1 = i;
                                break;
                            }
                        }
                    }

                    // Find upper border:
                    int Y2 = 0;
                    // Same 67% drop rule walking up from the middle; Y2 stays 0 when no row drops.
                    previous_counter = 0;
                    for (int i = plate_canny_height / 2; i >= 0; i--) {
                        int counter = Core.countNonZero(plate_canny.row(i));
                        if (counter < previous_counter * average_crossing_threshold) {
                            Y2 = i;
                            break;
                        }
                        previous_counter = counter;
                    }

                    // Taking the smaller y keeps the higher of the two top estimates, so the crop
                    // leans toward being taller.
                    Y1 = Math.min(Y1, Y2);
                    int H = top_border - Y1;

                    Rect plateROI_rect = new Rect(0, Y1, plate_canny.cols(), H);
                    Mat PlateROI = plate_canny.submat(plateROI_rect);

                    // Each call opens PlateROI again in place, and PlateROI is a view of
                    // plate_canny. X1 takes the later of the two left edges and X2 the earlier
                    // right edge, so the crop lies inside both.
                    int X1 = findTopEdge(PlateROI, true);
                    X1 = Math.max(X1, findTopEdge(PlateROI, false));
                    int X2 = findBottomEdge(PlateROI, true);
                    X2 = Math.min(X2, findBottomEdge(PlateROI, false));

                    // Patch for width, height:
                    rotateImage(plateMat, tilen);
                    Mat plate = plateMat.submat(new Rect(X1, Y1, X2 - X1, H));

                    // Only crops smaller than 240x61 in both dimensions are enlarged, and then to
                    // exactly 240x61 whatever their aspect ratio.
                    if ((plate.rows() < 61) && (plate.cols() < 240)) {
                        Imgproc.resize(plate, plate, new Size(240, 61), 0, 0, 2);
                    }

                    // Selecting chars
                    Imgproc.cvtColor(plate, plate_gray, 6);
                    Imgproc.threshold(plate_gray, plate_gray, 0, 255, 8);
                    Imgproc.medianBlur(plate_gray, plate_gray, (int) 3);

                    Imgproc.Canny(plate_gray, plate_edges, 100.0, 300.0, 3, true);
                    Imgproc.findContours(plate_edges, contours, hierarchy, 3, 2, new Point(0, 0));

                    // Keeps boxes with non-zero area, height 25% to 90% of the plate height, width
                    // 3% to 15% of its width, and clear of a 1% margin at left, top and right and
                    // 1.5% at bottom. For a 240x61 plate that means heights 15.25 to 54.9 and
                    // widths 7.2 to 36.
                    for (MatOfPoint i : contours) {
                        CharBox character = new CharBox(i);
                        if (0 == character.height * character.width)
                            continue;

                        if (character.height < 0.25 * plate_gray.size().height || character.height > 0.90 * plate_gray.size().height) {
                            continue;
                        }

                        if (character.width < 0.03 * plate_gray.size().width || character.width > 0.15 * plate_gray.size().width) {
                            continue;
                        }
                        // More check

                        if (character.min.x < plate_gray.size().width * 0.01 ||
                                character.max.x > plate_gray.size().width * 0.99 ||
                                character.max.y > plate_gray.size().height * 0.985 ||
                                character.min.y < plate_gray.size().height * 0.01) {
                            continue;
                        }

                        boxes.add(character);
                    }

                    // sort
                    Collections.sort(boxes, new ValueComparator(this));
                    // Removes each box whose x-span lies in or overlaps another box's; y is not
                    // compared. i-- after a removal keeps the element shifted into slot i from
                    // being skipped. Of two overlapping boxes the one met first in ValueComparator
                    // order goes, and the other stays unless it also overlaps a third.
                    for (int i = 0; i < boxes.size(); i++) {
                        CharBox curBox = boxes.get(i);
                        boolean found = false;
                        for (int j = boxes.size(); --j >= 0; ) {
                            if (i == j) continue;
                            CharBox testBox = boxes.get(j);
                            found = (curBox.min.x >= testBox.min.x && curBox.max.x <= testBox.max.x) ||
                                    (curBox.min.x >= testBox.min.x && curBox.min.x <= testBox.max.x) ||
                                    (curBox.max.x >= testBox.min.x && curBox.max.x <= testBox.max.x);
                            if (found)
                                break;
                        }
                        if (found) {
                            boxes.remove(i);
                            i--;
                        }
                    }

                    // A crop with fewer than eight boxes returns here, before the lock is taken.
                    if (boxes.size() < 8)
                        return null;

                    // ItemComparator sets the reading order, and a box's index in it chooses the
                    // whitelist below.
                    Collections.sort(boxes, new ItemComparator(this));
                    candidates = new PlateCandidates(plate, boxes);
                }

                // Inside the lambda this is the enclosing PlateRecognizer, so tasks take turns on
                // the shared ocr engine and its variables.
                synchronized (this) {
                    if (candidates != null) {
                        StringBuilder plateText = new StringBuilder();

                        // At most nine characters are read; positions 0, 4 and 5 may only be the
                        // listed letters, all others digits.
                        for (int i = 0; i < Math.min(candidates.candidates.size(), 9); i++) {
                            // A 100x100 canvas filled white; each attempt writes the 20x30
                            // character at offset 40,40, leaving a white margin round it.
                            Mat recognizerBox = new Mat(100, 100, CvType.CV_8UC1);
                            for (int x = 0; x < recognizerBox.size().width; x++) {
                                for(int y = 0; y < recognizerBox.size().height; y++) {
                                    recognizerBox.put(y, x, 255.0);
                                }
                            }

                            int cx = (int) candidates.candidates.get(i).min.x;
                            int cy = (int) candidates.candidates.get(i).min.y;
                            int ch = candidates.candidates.get(i).height;
                            // Height and width grow by 5% only when the grown box still fits the
                            // image: ch 40 at cy 10 in 61 rows gives 10+40+2 = 52, which fits, so
                            // ch becomes 42.
                            ch = cy + ch + ch * 0.05 <= candidates.image.rows() ? (int) (ch + ch * 0.05) : ch;
                            int cw = candidates.candidates.get(i).width;
                            cw = cx + cw + cw * 0.05 <= candidates.image.cols() ? (int) (cw + cw * 0.05) : cw;
                            Mat current = candidates.image.submat(new Rect(cx, cy, cw, ch));
                            Mat char_grayscale = new Mat(current.size(), CvType.CV_8UC1);

                            Imgproc.cvtColor(current, char_grayscale, 7);
                            Imgproc.threshold(char_grayscale, char_grayscale, 0, 255, 8);
                            // Forced to 20x30 whatever the box's shape, which keeps it inside the
                            // canvas at offset 40.
                            Imgproc.resize(char_grayscale, char_grayscale, new Size(20.0, 30.0));
                            ocr.setPageSegMode(10);
                            String key = "tessedit_char_whitelist";
                            if (i == 0 || i == 4 || i == 5) {
                                ocr.setVariable(key, "АВЕКМНОРСТУХ" + "авекмнорстух");
                            } else {
                                ocr.setVariable(key, "0123456789");
                            }

                            // Pixels below threshold turn black; threshold starts at 1 and rises
                            // by 5, so there are at most 51 tries (1, 6, ..., 251) before it
                            // reaches 256. A try ends the loop when the text is non-empty and does
                            // not start with a space.
                            int threshold = 1;
                            String charRead;
                            do {
                                Mat char2ocr = char_grayscale.clone();
                                for (int x = 0; x < char2ocr.size().width; x++) {
                                    for (int y = 0; y < char2ocr.size().height; y++) {
                                        recognizerBox.put(y + 40, x + 40, char2ocr.get(y, x)[0] < threshold ? 0.0 : 255.0);
                                    }
                                }

                                final double blurCoeff = 3;
                                // The blur works in place on the canvas, so the margin carries
                                // blur from earlier tries into later ones.
                                Imgproc.GaussianBlur(recognizerBox, recognizerBox, new Size(blurCoeff, blurCoeff), 0.0);

                                Bitmap c = Bitmap.createBitmap(recognizerBox.cols(), recognizerBox.rows(), Bitmap.Config.ARGB_8888);
                                Utils.matToBitmap(recognizerBox, c, true);

                                ocr.setImage(c);
                                charRead = ocr.getUTF8Text();
                                threshold += 5;
                            } while ((charRead.length() == 0 || charRead.charAt(0) == ' ') && threshold < 255);

                            // One unreadable character discards the whole plate.
                            if (charRead.length() == 0 || charRead.charAt(0) == ' ') {
                                return null;
                            }

                            // Only the first character of the engine's text is kept, upper-cased.
                            plateText.append(charRead.toUpperCase().charAt(0));
                        }

                        return plateText.toString();
                    }
                }

                // Undetected plate
                return null;
            });

            list.add(f);
        }

        // Здесь получим все потенциальные номера:
        for (Future<String> currentFuture : list) {
            // get blocks in submission order, so results follow the sorted crop order; a task that
            // threw surfaces here as ExecutionException.
            String currentResult = currentFuture.get();
            if (currentResult != null) {
              result.add(currentResult);
              Log.i("ANPR", "Detected LicenseSymbol = " + currentResult);
            }
        }

        long afterLoop = System.currentTimeMillis();
        Log.d("ANPR", "Time = " + (afterLoop - millis));

        // Reached only after every task finished without throwing.
        es.shutdown();
        return result;
    }

}
