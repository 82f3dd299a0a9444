/*
 * Finds circles in a bitmap and returns their centres and radii. detect runs a first pass with the
 * cascade or the HOG model over a region, paints strips over the hits, and with more than one hit
 * runs the other model over the box around them, then prunes by overlap and neighbour count. Each
 * model's boxes go through detectInRegions, which fits a circle with fitCircle on a thread pool
 * inside the boxes that pass its size and overlap tests and keeps fits of allowed diameter. Both
 * models load from cache files that copyRawToCache writes from raw resources.
 */
package app.galrenix;

import static java.lang.Math.abs;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.pow;
import static java.lang.Math.sqrt;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.SparseIntArray;

import com.quaderen.sedelnikoff.mblite.R;

import util.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfRect;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;
import org.opencv.objdetect.HOGDescriptor;

public class ObjectDetector {
    public Context mContext;
    /**
     * Replaced with a freshly loaded classifier on every detect call.
     */
    public CascadeClassifier mCascade;
    public HOGDescriptor mHOG;

    // Singleton Instance
    @SuppressLint("StaticFieldLeak")
    public static ObjectDetector instance;

    /**
     * A circle in pixel coordinates of whichever Mat it was fitted in; detectInRegions converts
     * fits to full-frame coordinates.
     */
    public static class Candidate {
        public Point center;
        public double radius;

        public Candidate() {
        }

        /**
         * Moves a fit made inside a sub-matrix into the parent's coordinates by adding the box's
         * top-left corner; e.g. centre (20,15) in a box at (100,40) becomes (120,55).
         */
        public Candidate(Candidate candidate, Rect roi) {
            this.center = new Point(candidate.center.x + roi.x, candidate.center.y + roi.y);
            this.radius = candidate.radius;
        }
    }

    /**
     * Both model files are copied into the cache directory before loading, so the context must
     * reach resources and the cache; a failed OpenCV load is only logged and construction goes on.
     */
    public ObjectDetector(Context context) {
        mContext = context;
        if (OpenCVLoader.initDebug()) { // Is OpenCV Loaded?
            Log.i("HaarClass", "OpenCV is loaded!");
        } else {
            Log.e("HaarClass", "OpenCV not loaded");
        }
        mCascade = new CascadeClassifier(copyRawToCache(R.raw.cascade3, "HAAR"));

        mHOG = new HOGDescriptor(new Size(64d, 64d), new Size(16d, 16d),
                new Size(8d, 8d), new Size(8d, 8d), 9, 1);
        mHOG.load(copyRawToCache(R.raw.hog_0, "HOG"));

    }

    /**
     * Creates the shared detector on the first call from the application context, so no activity
     * is held; later calls return that same object and ignore their argument.
     */
    public static ObjectDetector getInstance(Context context) {
        if (instance == null) {
            instance = new ObjectDetector(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Boxes arrive relative to region, are shifted into frame coordinates, grown by about 10
     * percent, cut at the frame edge and handed to fitCircle in parallel; each fit is moved into
     * frame coordinates and kept only when its diameter lies within min_circle_t to max_circle_t
     * inclusive. The Rect objects in regions are changed in place.
     */
    public final List<Candidate> detectInRegions(Mat frame,
                                                 Rect[] regions,
                                                 Rect region,
                                                 final double min_circle_t,
                                                 final double max_circle_t) {
        List<Future<Candidate>> results = new ArrayList<>();
        List<Rect> submitted = new ArrayList<>();
        List<Candidate> candidates = new ArrayList<>();
        // A new pool for each call; it is shut down once every result has been collected below.
        ExecutorService executor = Executors.newCachedThreadPool();
        int n_res = 0;
        // Regions are tested for containment as they were found, before any is shifted or widened.
        Rect[] found = new Rect[regions.length];
        for (int i = 0; i < regions.length; i++) found[i] = regions[i].clone();
        for (final Rect r : regions) {
            // Regions whose width or height exceeds max_circle_t are dropped before any work is done.
            if (!(r.height > max_circle_t || r.width > max_circle_t)) { // Upper limit
                boolean continue_flag = false;
                for (Rect rt : found) {
                    // r is skipped only when some found box reaches strictly past r on both left
                    // and right while r reaches strictly past that box on both top and bottom; the
                    // strict comparisons mean r never matches its own clone.
                    if ((r.br().x < rt.br().x) && (r.br().y > rt.br().y) && (r.tl().x > rt.tl().x) && (r.tl().y < rt.tl().y)) {
                        continue_flag = true;
                        break;
                    }
                }
                if (!continue_flag) {
                    // Into frame coordinates; then the box moves up-left by 5 percent of its size
                    // and grows by 10 percent so it stays centred, e.g. x 100 and width 40 become
                    // x 98 and width 44, with the int casts truncating.
                    r.x += region.x;
                    r.y += region.y;
                    // Widening
                    r.x = (int) max(0d, r.x - (double) r.width * 0.05);
                    r.y = (int) max(0d, r.y - (double) r.height * 0.05);
                    // If the grown size would pass frame.cols() (or frame.rows() below), it is cut to
                    // end exactly there.
                    if (r.x + r.width * 1.1 > frame.cols())
                        r.width = frame.cols() - r.x; else r.width *= 1.1;
                    if (r.y + r.height * 1.1 > frame.rows())
                        r.height = frame.rows() - r.y; else r.height *= 1.1;
                    // Tested after the growth and edge cut, so a box cut short at the frame edge
                    // can fall below the minimum and be dropped here.
                    if (r.height < min_circle_t || r.width < min_circle_t)
                        continue; // Lower limit
                    // submat shares pixels with frame, so no copy is made for the task.
                    final Mat _frame = frame.submat(r);
                    results.add(executor.submit(new Callable<Candidate>() {
                        @Override
                        public Candidate call() {
                            return fitCircle(_frame);
                        }
                    }));
                    // submitted keeps the same order as results, so index i pairs each fit with
                    // the box it was found in.
                    submitted.add(r);
                    ++n_res;
                }
            }
        }

        // Completing tasks
        for (int i = 0; i < n_res; ++i) {
            Candidate candidate = null;

            try {
                // Waits for each task in submission order; a failed or interrupted task leaves
                // candidate null and is skipped.
                candidate = results.get(i).get();
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }

            if (candidate != null) {
                // Translate the detected circle into frame coordinates
                candidate = new Candidate(candidate, submitted.get(i));
                // E.g. with limits 20 and 60, a fitted radius of 12 (diameter 24) is kept and one
                // of 35 (diameter 70) is not.
                double d = candidate.radius * 2.0;
                if (d >= min_circle_t && d <= max_circle_t) {
                    candidates.add(candidate);
                }
            }
        }
        executor.shutdown();
        return candidates;
    }

    /**
     * Writes each point's distance to centre into values and returns the sum of absolute
     * differences from their mean; e.g. distances 3 and 5 give mean 4 and result 2. values must be
     * at least as long as points, and any extra entries also enter the sum. With no points the
     * mean is NaN, but an empty values adds nothing and 0 is returned.
     */
    public final double sumDeviation(double[] values, Point[] points, Point centre) {
        double sum = 0;
        for (int i = 0; i < points.length; ++i) {
            Point point = points[i];
            double dx = point.x;
            double dy = point.y;
            double d = distance(dx, dy, centre.x, centre.y);
            sum += d;
            values[i] = d;
        }
        final double average = sum / points.length;
        double deviation_sum = 0;
        for (double v : values) {
            deviation_sum += abs(average - v);
        }
        return deviation_sum;
    }

    public final double distance(double x1, double y1, double x2, double y2) {
        return sqrt(pow(x1 - x2, 2d) + pow(y1 - y2, 2d));
    }

    /**
     * Keeps strong edge pixels whose gradient points roughly along the line to the patch centre,
     * moves the centre one pixel at a time toward the spot where their distances are most uniform,
     * then takes the most common distance as the radius. Returns null only for a null frame;
     * coordinates are relative to frame.
     */
    public final Candidate fitCircle(Mat frame) {
        if (frame == null)
            return null;
        final Candidate candidate = new Candidate();
        List<Point> points = new ArrayList<>();

        // Detect borders
        Mat dx = new Mat();
        // x and y derivatives, which cartToPolar turns into a magnitude and an angle in degrees
        // per pixel.
        Imgproc.Sobel(frame, dx, 5, 1, 0);
        Mat dy = new Mat();
        Imgproc.Sobel(frame, dy, 5, 0, 1);

        Mat _Cartesian = new Mat();
        Mat angles_temp = new Mat();

        // Point gradients in polar coordinates
        Core.cartToPolar(dx, dy, _Cartesian, angles_temp, true);

        // The patch centre can fall on a half pixel; the direction test below measures each edge
        // pixel against it.
        final double center_x = frame.cols() / 2.0;
        final double center_y = frame.rows() / 2.0;
        final double MAGNITUDE_LEVEL = 20.0;

        for (int i = 0; i < angles_temp.rows(); ++i) {
            for (int j = 0; j < angles_temp.cols(); ++j) {
                // Only pixels with gradient magnitude above 20 count as edges.
                if (_Cartesian.get(i, j)[0] > MAGNITUDE_LEVEL) {
                    // Direction from the point to the centre, in degrees
                    double offset_y = center_y - i;
                    double offset_x = center_x - j;
                    // atan of the absolute ratio gives a first-quadrant angle that the branches
                    // below place in its quadrant; when both offsets are zero the ratio is NaN,
                    // every comparison fails and the pixel is not kept.
                    double radial_angle = Math.atan(abs(offset_y / offset_x)) * 57.29577951308232;
                    if (offset_x < 0.0 && offset_y > 0.0) {
                        radial_angle = 180.0 - radial_angle;
                    } else if (offset_x < 0.0 && offset_y < 0.0) {
                        radial_angle += 180.0;
                    } else if (offset_x > 0.0 && offset_y < 0.0) {
                        radial_angle = 360.0 - radial_angle;
                    }
                    // Kept when the gradient angle is within 15 degrees of the direction toward
                    // the centre or within 5 degrees of the opposite one; e.g. radial 30 accepts
                    // gradients strictly between 15 and 45, or between 205 and 215.
                    if (abs(radial_angle - angles_temp.get(i, j)[0]) < 15.0 ||
                            abs(((radial_angle + 180.0 > 360.0) ? radial_angle + 180.0 - 360.0 : radial_angle + 180.0) -
                                    angles_temp.get(i, j)[0]) < 5.0)
                        points.add(new Point(j, i));
                }
            }
        }

        double deviation;
        Point fittingPos;

        // Initial estimate of coordinates center
        Point circleCentre = new Point(
                (int) (center_x + 0.5),
                (int) (center_y + 0.5));

        Point[] pointsArrayTemp = points.toArray(new Point[0]);
        double[] distances = new double[pointsArrayTemp.length];
        // deviation is the score to beat, and distances holds the per-point distances for the best
        // centre found so far, which the radius step uses.
        deviation = sumDeviation(distances, pointsArrayTemp, circleCentre);

        Point last_pos = null;
        // Iterations to fit
        while (true) {
            // Points around center
            List<Point> centre_neighbours = new ArrayList<>();
            // Collects the cells around the centre; a cell with a negative coordinate is moved to
            // 0 by rewriting the loop variable itself.
            for (int n = (int) circleCentre.x - 1; n <= circleCentre.x + 1D; ++n) {
                for (int m = (int) circleCentre.y - 1; m <= circleCentre.y + 1D; ++m) {
                    // Skip the current centre
                    if (!(n == circleCentre.x && m == circleCentre.y) ||
                            last_pos != null && (abs(last_pos.x - n) > 1.0 || abs(last_pos.y - m) > 1.0)) {
                        // Positive coordinate
                        if (n < 0) {
                            n = 0;
                        }
                        if (m < 0) {
                            m = 0;
                        }
                        centre_neighbours.add(new Point(n, m));
                    }
                }
            }

            // Find the neighbour with the min total deviation
            fittingPos = circleCentre;
            // The strict < keeps the earlier neighbour on a tie, and since deviation must drop on
            // every step the climb cannot return to an earlier centre and so ends.
            for (Point point : centre_neighbours) {
                double[] new_deviation_array = new double[pointsArrayTemp.length];
                final double new_deviation = sumDeviation(new_deviation_array, pointsArrayTemp, point);
                if (new_deviation < deviation) {
                    deviation = new_deviation;
                    distances = new_deviation_array;
                    fittingPos = point;
                }
            }

            // Stop when no neighbour is better
            if (fittingPos.equals(circleCentre))
                break;

            // Do not leave the bounds of the frame
            if (!(fittingPos.x > 0) || !(fittingPos.x < frame.cols())
                    || !(fittingPos.y > 0) || !(fittingPos.y < frame.rows()))
                break;

            last_pos = circleCentre;
            circleCentre = fittingPos;
        }

        // fittingPos is the centre itself when no neighbour improved, or the better neighbour that
        // stopped the loop at the frame edge; distances belong to it in both cases.
        candidate.center = fittingPos;

        // Calculating the explored radius
        double total_sum = 0;
        int sum_count = 0;

        // Distances rounded to the nearest pixel are counted; SparseIntArray keeps keys ascending,
        // so on a tie for most frequent the loop below picks the smallest radius.
        SparseIntArray counts = new SparseIntArray();
        for (double distance : distances) {
            int value = (int) (distance + 0.5D);
            counts.put(value, counts.get(value, 0) + 1);
        }

        // Search for the most frequently obtained radius
        int max_v = 0;
        int max_value = 0;
        for (int i = 0; i < counts.size(); ++i) {
            if (counts.valueAt(i) > max_v) {
                max_v = counts.valueAt(i);
                max_value = counts.keyAt(i);
            }
        }

        // Selective averaging using the most frequently received radius
        final double d_levl = 4D;
        for (double distance : distances) {
            // Only distances strictly within 4 pixels of the mode are averaged; e.g. 10.2, 10.6,
            // 11.4 and 20 round to 10, 11, 11 and 20, the mode is 11, 20 is left out and the mean
            // is 10.73.
            if (distance <= max_value - d_levl || distance >= max_value + d_levl)
                continue;
            total_sum += distance;
            sum_count++;
        }
        // With no edge points sum_count is 0 and radius_ is NaN, which the int cast below turns
        // into 0.
        double radius_ = total_sum / sum_count;
        // Shrinks by 5 percent plus 0.8 and truncates; continuing the example, 10.73 minus 1.34
        // gives 9.40, stored as 9.
        candidate.radius = (int) (radius_ - (0.05D * radius_ + 0.8D));
        return candidate;
    }

    /**
     * Runs the HOG model on the roi sub-matrix; no size limits go to the model itself, so
     * detectInRegions applies them and shifts its roi-relative boxes into frame coordinates.
     */
    public List<Candidate> detectWithHog(Mat frame, Rect roi, double min_circle_t, double max_circle_t) {
        Mat img = frame.submat(roi);
        MatOfRect regions = new MatOfRect();
        mHOG.detectMultiScale(img, regions, new MatOfDouble(), 0, new Size(8, 8), new Size(32, 32), 1.05, 2d);
        return detectInRegions(frame, regions.toArray(), roi, min_circle_t, max_circle_t);
    }

    // Main method of detection
    public List<Candidate> detect(Bitmap bmp, Rect roi, double min_circle_t, double max_circle_t, boolean hog) {
        // The bitmap becomes a Mat that is colour-converted and histogram-equalised in place
        // before either model sees it.
        Mat frame = new Mat();
        Utils.bitmapToMat(bmp, frame);
        Imgproc.cvtColor(frame, frame, 7);
        Imgproc.equalizeHist(frame, frame);

        // Copies the cascade file again and replaces the classifier built in the constructor on
        // every call.
        mCascade = new CascadeClassifier(copyRawToCache(R.raw.cascade3, "HAAR"));

        // Detect by main method
        List<Candidate> candidates = hog ? detectWithHog(frame, roi, min_circle_t, max_circle_t)
                : detectWithCascade(frame, roi, 10, min_circle_t, max_circle_t);

        // A copy, so painting over the first-stage hits leaves frame unchanged.
        Mat mat_temp = frame.clone();
        // Clear by borders
        for (Candidate candidate : candidates) {
            List<Rect> rects = new ArrayList<>();
            int segments = 5;
            double d_step = candidate.radius / (double) segments;
            for (int i = 0; i < segments; ++i) {
                // Five strips of height radius/5 start at -0.8, -0.4, 0, 0.4 and 0.8 radius from
                // the centre, each as wide as the chord at its top edge; e.g. radius 10 gives
                // half-widths 6, 9.17, 10, 9.17 and 6, with gaps between strips.
                double y1 = candidate.center.y - d_step * (double) (segments - 1 - i * 2);
                double x1 = candidate.center.x - sqrt(pow(candidate.radius, 2d) - pow(candidate.center.y - y1, 2d));
                double y2 = y1 + d_step;
                double x2 = candidate.center.x + sqrt(pow(candidate.radius, 2d) - pow(candidate.center.y - y1, 2d));
                Rect rect = new Rect(new Point(x1, y1), new Point(x2, y2));
                rects.add(rect);
            }
            for (Rect r : rects) {
                // Filled (thickness -1) with 255 in every channel.
                Imgproc.rectangle(mat_temp, r.tl(), r.br(), new Scalar(255.0, 255.0, 255.0, 255.0), -1);
            }
        }

        // Check if ROI can be shrunk to find a smaller image
        List<Candidate> candidates1 = null;
        // The second stage runs only with at least two first-stage hits; otherwise candidates1
        // stays null and nothing is appended.
        if (candidates.size() > 1) {
            double tX = 9999999999D, tY = tX;
            double bX = 0, bY = bX;
            double d_max = 0;
            for (Candidate label : candidates) {
                tX = min(tX, label.center.x - label.radius);
                tY = min(tY, label.center.y - label.radius);
                bX = max(bX, label.center.x + label.radius);
                bY = max(bY, label.center.y + label.radius);
                d_max = max(d_max, label.radius);
            }
            // Expanding the ROI, taking into account the largest circle
            final double k_roi = 1D;
            // Box around all circles, padded by the largest radius and clamped to 0 and to
            // mat_temp.cols()/rows(); e.g. x from 100 to 300 with largest radius 20 gives 80 to 320.
            double roi_tX = max(tX - k_roi * d_max, 0);
            double roi_tY = max(tY - k_roi * d_max, 0);
            double roi_bX = min(bX + k_roi * d_max, mat_temp.cols());
            double roi_bY = min(bY + k_roi * d_max, mat_temp.rows());
            Rect temp_roi = new Rect(new Point(roi_tX, roi_tY), new Point(roi_bX, roi_bY));

            // Run the second stage of the detection
            candidates1 = hog ? detectWithCascade(mat_temp, temp_roi, 2, min_circle_t, max_circle_t)
                    : detectWithHog(mat_temp, temp_roi, min_circle_t, max_circle_t);
        }

        // Both lists share frame coordinates, since mat_temp is the same size as frame and
        // detectInRegions shifts by temp_roi.
        if (candidates1 != null) {
            for (Candidate label : candidates1) {
                candidates.add(label);
            }
        }

        // Ordered with DescendingRankComparator, so the pruning below visits candidates in that
        // order.
        Collections.sort(candidates, new DescendingRankComparator(this));

        // Clear by circles
        for (int i = 0; i < candidates.size(); ) {
            // For candidate i, every other candidate whose centre is closer than i's radius is
            // removed and those within 4.5 radii are counted; e.g. with radius 10, centres 8, 30
            // and 50 away are removed, counted and ignored. i is removed when fewer than two were
            // counted and advances only when kept, so fewer than three candidates always end as an
            // empty list.
            Candidate topRank = candidates.get(i);
            int topRankCount = 0;
            for (int j = 0; j < candidates.size(); ++j) {
                if (i == j)
                    continue;
                Candidate currentRank = candidates.get(j);
                double d = distance(topRank.center.x, topRank.center.y, currentRank.center.x, currentRank.center.y);
                if (d < topRank.radius)
                {
                    candidates.remove(j--);
                    continue;
                } else if (d < topRank.radius * 4.5) {
                    ++topRankCount;
                }
            }
            if (topRankCount < 2 && i < candidates.size())
                candidates.remove(i);
            else ++i;
        }

        return candidates;
    }

    /**
     * Cascade search over the roi sub-matrix with objects limited to squares from min_circle_t to
     * max_circle_t, scale step 1.04 and the given neighbour count, 10 in the first stage and 2 in
     * the second.
     */
    public final List<Candidate> detectWithCascade(Mat frame, Rect roi, int minNeighbours, double min_circle_t, double max_circle_t) {
        Size minSize = new Size(min_circle_t, min_circle_t), maxSize = new Size(max_circle_t, max_circle_t);

        Mat img = frame.submat(roi);
        MatOfRect regions = new MatOfRect();
        mCascade.detectMultiScale(img, regions, 1.04, minNeighbours, 0, minSize, maxSize);
        return detectInRegions(frame, regions.toArray(), roi, min_circle_t, max_circle_t);
    }

    public Bitmap enhanceContrast(Bitmap inputBitmap, double factor) { // factor 1 = no changes; 0 < factor < 1 == decreased contrast; factor > 1 = increased contrast
        if (inputBitmap == null) return null;
        final Mat frame = new Mat();
        Utils.bitmapToMat(inputBitmap, frame);
        final Scalar mean = Core.mean(frame);
        // The first three channel means, weighted 0.299, 0.587 and 0.114, give the brightness b
        // the table pivots around.
        final double brightness = mean.val[0] * 0.299 + mean.val[1] * 0.587 + mean.val[2] * 0.114;

        // Creating <contrast,brightness> table for preparation of images
        Mat lUT = new Mat(1, 256, CvType.CV_8UC1);
        byte[] lUTValues = new byte[256];
        for (int i = 0; i < 256; i++) {
            // Each level moves away from or toward b by factor and is clamped to 0 to 255; e.g. b
            // 100 and factor 1.5 map 200 to 250, 20 to 0 and 250 to 255.
            int u_i = (int) ((i - brightness) * factor + brightness);
            if (u_i <= 255)
                lUTValues[i] = (byte) max(u_i, 0);
            else lUTValues[i] = (byte) 255;
        }
        // Levels above 127 become negative Java bytes, but the CV_8UC1 Mat keeps the same bits and
        // reads them as 128 to 255.
        lUT.put(0, 0, lUTValues);

        // Convert image and place data into new bitmap
        Mat destination = new Mat();
        // The one-channel table is applied to every channel, alpha included, which is why
        // mixChannels then copies alpha back from frame.
        Core.LUT(frame, lUT, destination);
        // The alpha channel is kept as it was, so an opaque photo stays opaque.
        Core.mixChannels(Arrays.asList(frame), Arrays.asList(destination), new MatOfInt(3, 3));
        Bitmap bitmap = Bitmap.createBitmap(destination.cols(), destination.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(destination, bitmap, false);
        return bitmap;
    }

    // Copy .xml to cache
    public final String copyRawToCache(int resourceID, String xmlName) {
        // Final cascade in cache
        File mCascadeFile;
        // Only the exact name "HOG" writes hog.xml; any other name writes haarcascade.xml, and the
        // file is overwritten on every call.
        if (xmlName.equals("HOG"))
            mCascadeFile = new File(mContext.getCacheDir(), "hog.xml");
        else
            mCascadeFile = new File(mContext.getCacheDir(), "haarcascade.xml");
        try {
            try (InputStream is = mContext.getResources().openRawResource(resourceID);
                 FileOutputStream os = new FileOutputStream(mCascadeFile)) {
                IoUtils.copy(is, os);
            }
        } catch (Exception e) {
            // A failed copy is only printed; the path is still returned, so the caller loads
            // whatever the file then holds.
            e.printStackTrace();
        }
        String mCascadePath = mCascadeFile.getAbsolutePath();
        return mCascadePath;
    }

}
