/*
 * Static helpers for photos and measurement totals. compressPhoto resizes a camera file with
 * OpenCV to a target size, applies its EXIF rotation, encodes it as JPEG and deletes the file;
 * loadScaledDrawable and loadPreview decode photo bytes kept by DataRepository; releaseImage
 * recycles a shown bitmap. The compute methods turn a Measurement2's markers or annotation polygon
 * into amounts, volumes and weights for methods 1 to 4, with other values giving 0.
 * computeAllTotals runs computeTotal for the four methods on a thread pool, and refreshCard
 * aggregates the meters of a PCard. computeWeight reads the static settings that compressPhoto and
 * computeTotal load, so one of those must run first.
 */
package app.galrenix;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.view.Display;
import android.widget.ImageView;

import com.quaderen.sedelnikoff.mblite.DataRepository;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

//Вспомогательные операции с фотографиями и расчеты объемов

public class PhotoUtils {

    /**
     * Reassigned by compressPhoto and computeTotal, including once from each of the four threads
     * started by computeAllTotals.
     */
    public static ParamsRecord settings;


    //Очистка превью фотографии
    public static void releaseImage(ImageView imageView) {
        // instanceof is false for a null drawable, so an empty view is left alone.
        if (imageView.getDrawable() instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
            // A recycled bitmap must not be drawn again, so the view's drawable is cleared right
            // after.
            bitmap.recycle();
            imageView.setImageDrawable(null);
        }
    }

    //Извлечение из файла, ужатие и удаление файла
    public static byte[] compressPhoto(Context context, File file) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        settings = DataRepository.getInstance(context).params;
        String fn = file.getAbsolutePath();
        // Used as the target length, in pixels, of the longer image side.
        int threshold = settings.baseYear;
        ObjectDetector.getInstance(context);
        Bitmap bm, ret_bm;
        Bitmap source = BitmapFactory.decodeFile(fn);
        Mat src = new Mat();
        Utils.bitmapToMat(source, src);
        Mat dst = new Mat();
        Matrix mtx = new Matrix();
        ExifInterface exif;

        int max_size = Math.max(src.cols(), src.rows());
        // Example: a 4000x3000 photo with a threshold of 1600 gives fx 0.4 and a 1600x1200 result
        // using INTER_AREA; with a threshold of 5000, fx is 1.25 and INTER_CUBIC enlarges it.
        double fx = (double) threshold / max_size;
        //Уменьшение - INTER_AREA, увеличение - INTER_CUBIC
        if (fx < 1) {
            // A zero Size makes resize compute the output size from fx and fy.
            Size dstSize = new Size(0, 0);
            Imgproc.resize(src, dst, dstSize, fx, fx, Imgproc.INTER_AREA);
        } else {
            Imgproc.resize(src, dst, new Size(0, 0), fx, fx, Imgproc.INTER_CUBIC);
        }

        // matToBitmap needs a bitmap of the same size as the Mat, so it is created from dst's
        // columns and rows.
        bm = Bitmap.createBitmap(dst.cols(), dst.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(dst, bm, false);

        try {
            exif =  new ExifInterface(fn);
            // -1 when the tag is absent; it matches no case, so the matrix stays identity, as it
            // does for normal and mirrored orientations.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    mtx.postRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    mtx.postRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    mtx.postRotate(270);
                    break;
            }
        } catch (IOException e) {
            // On a read error the photo is still compressed, only without rotation.
            e.printStackTrace();
        }

        ret_bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), mtx, false);
        // createBitmap can return the source itself when nothing changes, so bm is recycled only
        // when a separate bitmap came back.
        if (ret_bm != bm) bm.recycle();
        // Quality 80 JPEG, written into memory; the returned bytes are the only copy once the file
        // is deleted.
        ret_bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
        file.delete();
        ret_bm.recycle();
        return bos.toByteArray();
    }


    /**
     * Turns a distance into a count by method: 1 gives 2 * distance / scaled distance, 2 rounds
     * that to the nearest integer, 3 rounds like 2 up to 14 and to even numbers above it, and 4
     * uses the unscaled square root of distance; any other method gives 0.
     */
    public static double computeAmount(Measurement2 meter, double distance, int method) {
        double amount;
        switch (method) {
            case 4:
                amount = Math.sqrt(distance) * 2 / 3.1415;
                break;
            case 3:
                amount = 2 * distance / meter.getScaledDistance();
                if (amount > 14) {
                    // Truncates, then moves an odd result up to the next even number: 17.3 becomes
                    // 17, then 8.5 + 0.5 = 9, giving 18; while 16.9 becomes 16, then 8.0 + 0.5
                    // truncates to 8, giving 16.
                    amount = (int) ((int) amount / 2.0 + 0.5) * 2;
                } else {
                    // Adding 0.5 and truncating rounds half up for positive values: 13.5 gives 14
                    // and 13.4 gives 13.
                    amount = (int) (amount + 0.5);
                }
                break;
            case 2:
                amount = 2 * distance / meter.getScaledDistance();
                amount = (int) (amount + 0.5);
                break;
            case 1:
                amount = 2 * distance / meter.getScaledDistance();
                break;
            default:
                amount = 0d;
        }
        return amount;
    }

    //Площадь многоугольника по формуле шнурования
    public static double computeArea(Measurement2 meter) {
        double area = 0d;
        double scaled_dist = meter.getScaledDistance();
        for (int i = 0; i < meter.annotations.size(); i = i + 1) {
            int i_plus_one;
            // Pairs the last vertex with the first so the polygon is closed; with fewer than three
            // annotations every term cancels and the area is 0.
            if (i + 1 >= meter.annotations.size()) {
                i_plus_one = 0;
            } else {
                i_plus_one = i + 1;
            }
            area = area + (meter.annotations.get(i).latitude * meter.annotations.get(i_plus_one).longitude -
                    meter.annotations.get(i).longitude * meter.annotations.get(i_plus_one).latitude);
        }
        // Divided by the scale twice because the area is in squared units, and abs makes vertex
        // order irrelevant. Example: vertices (0,0), (0,10), (10,10), (10,0) sum to -200, halve to
        // -100, and with a scale of 2 give abs(-25) = 25.
        area = area / 2 / scaled_dist / scaled_dist;
        return Math.abs(area);
    }


    /**
     * Method 4 multiplies the polygon area by meter.tolerance and ignores marker, so null is
     * accepted there; methods 2 and 3 take the circle area of the rounded diameter; method 1
     * multiplies high and low, each scaled, by 3.1415.
     */
    public static double computeVolume(Measurement2 meter, Marker marker, int method) {
        double scaled_dist = meter.getScaledDistance();
        double volume;

        switch (method) {
            case 4:
                volume = computeArea(meter) * meter.tolerance;
                break;
            case 3:
                volume = computeAmount(meter, marker.midpoint(), 3);
                // Circle area from diameter: a diameter of 18 gives 3.1415 * 324 / 4 ≈ 254.46.
                volume = 3.1415 * (volume * volume) / 4;
                break;
            case 2:
                volume = computeAmount(meter, marker.midpoint(), 2);
                volume = 3.1415 * (volume * volume)/4;
                break;
            case 1:
                double diam1 = marker.high / scaled_dist;
                volume = diam1 * marker.low / scaled_dist * 3.1415;
                break;
            default:
                volume = 0;
                break;
        }
        return volume;
    }


    public static BitmapDrawable loadScaledDrawable(Activity owner, String uid, int scaleFactor) {
        Display disp = owner.getWindowManager().getDefaultDisplay();
        float destW = (float) disp.getWidth() / scaleFactor;
        float destH = (float) disp.getHeight() / scaleFactor;
        Bitmap readyBitmap;
        byte[] photo_blob = DataRepository.getInstance(owner).getPhotoBody(uid);
        if (photo_blob == null)
            return null;

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        // inJustDecodeBounds fills only outWidth and outHeight, without allocating pixels.
        BitmapFactory.decodeByteArray(photo_blob, 0, photo_blob.length, opt);
        float srcW = opt.outWidth;
        float srcH = opt.outHeight;
        int inSampleSize = 1;
        if (srcH > destH || srcW > destW) {
            // The sample size comes from the shorter side. Example: a 4000x3000 photo on a
            // 1080x1920 display gives round(3000 / 1920) = 2 and decodes at 2000x1500. The result
            // can round to 0, which BitmapFactory treats as 1.
            if (srcW > srcH) inSampleSize = Math.round(srcH / destH);
            else inSampleSize = Math.round(srcW / destW);
        }
        // A fresh Options object turns inJustDecodeBounds off for the real decode.
        opt = new BitmapFactory.Options();
        opt.inSampleSize = inSampleSize;
        readyBitmap = BitmapFactory.decodeByteArray(photo_blob, 0, photo_blob.length, opt);
        return new BitmapDrawable(owner.getResources(), readyBitmap);
    }

    //Фотография из базы в полном размере, null если ее нет
    public static Bitmap loadPreview(Context context, String uid) {
        byte[] photo_blob = DataRepository.getInstance(context).getPhotoBody(uid);
        if (photo_blob == null)
            return null;
        return BitmapFactory.decodeByteArray(photo_blob, 0, photo_blob.length);
    }

    /**
     * Methods 1, 2 and 4 multiply a volume by meter.pointCount and divide by 1,000,000. Method 3
     * reads a table value through DataRepository for the closest length and the rounded diameter
     * instead, and averages it with a second lookup when the meter is not locked.
     */
    public static double computeWeight(Context context, Measurement2 meter, Marker marker, int method){
        double weight;
        switch (method) {
            case 4:
                double cylinder = computeVolume(meter, marker,4);
                weight = cylinder * meter.pointCount/1000000;
                break;
            case 3:
                int length_index = DataRepository.getInstance(context).findClosestLength(meter.pointCount);
                int fixed_amounts_diam = (int) computeAmount(meter, marker.midpoint(), 3);
                int fixed_amounts_diam2;
                weight = DataRepository.getInstance(context).getMinVolume(length_index, fixed_amounts_diam);
                if(!meter.locked) {
                    // Reduces the unrounded diameter by settings.precision * length_index / 1000
                    // before rounding it as in computeAmount method 3; for example 20.4 - 500 * 6
                    // / 1000 = 17.4, which becomes 18.
                    double diam2 = 2*marker.midpoint()/meter.getScaledDistance() - settings.precision * length_index / 1000.0;
                    if (diam2 > 14) {
                        fixed_amounts_diam2 = (int) ((int) diam2 / 2.0 + 0.5) * 2;
                    } else {
                        fixed_amounts_diam2 = (int) (diam2 + 0.5);
                    }
                    weight = (weight + DataRepository.getInstance(context).getMinVolume(length_index, fixed_amounts_diam2))/2;
                }
                break;
            case 2:
                double volume = computeVolume(meter, marker, 2);
                weight = volume * meter.pointCount / 1000000;
                break;
            case 1:
                double length = marker.high / meter.getScaledDistance();
                // Same product as computeVolume method 1, scaled by pointCount / 1,000,000.
                weight = length * marker.low / meter.getScaledDistance() * 3.1415 * meter.pointCount / 1000000;
                break;
            default:
                weight = 0;
        }
        return weight;
    }

    public static double computeTotal(Context context, Measurement2 meter, int method) {
        // Loads the shared settings before any weight is computed, since method 3 reads them.
        settings = DataRepository.getInstance(context).params;
        double total = 0;
        if (method == 4) {
            //Если метод подсчета - по общей площади, то маркер игнорируется.
            total = computeWeight(context, meter, null, method);
        } else {
            // Sums the weights over the markers; a meter without markers totals 0.
            for (Marker marker : meter.markers) {
                double weight = computeWeight(context,meter, marker, method);
                total = total + weight;
            }
        }
        return total;
    }

    //Итоги по всем четырем методам считаются параллельно
    public static void computeAllTotals(final Context context , final Measurement2 meter) throws InterruptedException, ExecutionException {
        List<Future<Double>> results = new ArrayList<>();
        ExecutorService exec = Executors.newCachedThreadPool();
        // Methods 1 to 4 are submitted in order, so list index 0 holds method 1 and so on.
        for (int i = 1; i <= 4; i++) {
            final int finalI = i;
            results.add(exec.submit(new Callable<Double>() {
                @Override
                public Double call() {
                    return computeTotal(context, meter, finalI);
                }
            }));
        }
        // get blocks until each task ends; an exception inside computeTotal arrives here as an
        // ExecutionException, which PCardLoadTask catches.
        meter.metricOne = results.get(0).get();
        meter.metricTwo = results.get(1).get();
        meter.metricThree = results.get(2).get();
        meter.metricFour = results.get(3).get();
        exec.shutdown();

    }

    public static int refreshCard(Context context, PCard card){
        int meters_size = 0;
        double tracks_total;
        int logs_total = 0;
        TrackRecord kub_meter= DataRepository.getInstance(context).getKubMeter(card.uuid);
        // The total starts from the kub meter's value, and that meter counts toward the averages
        // below only when the value is positive.
        tracks_total = kub_meter.valueB;
        boolean has_kub_meter = tracks_total > 0;
        for (Measurement measure_body: kub_meter.segments) {
            logs_total = logs_total + measure_body.count;
        }
        // The kub meter counts as one log-carrying meter only when its segments hold logs.
        if(logs_total > 0 ) meters_size = 1;
        ArrayList<Measurement2> meter2List = (ArrayList) DataRepository.getInstance(context).getMetersByPcard(card.uuid);
        if(meter2List.size() > 0) {
            for (Measurement2 meter : meter2List) {
                int list_count = meter.markers.size();
                tracks_total = tracks_total + meter.getMetricForMode();
                // Meters in mode 4 add to the volume but not to the log count or to meters_size.
                if (meter.mode != 4) {
                    //И учет количества бревен
                    if(list_count > 0) {
                        logs_total = logs_total + list_count;
                        meters_size = meters_size + 1;
                    }
                }
            }
            if(card.volumeMethod == 2){
                // volumeMethod 2 averages: meter totals of 10 and 14 plus a kub value of 6 give 30
                // / 3 = 10, and 25 logs over 2 meters give 12 by integer division.
                tracks_total = tracks_total /(meter2List.size() + (has_kub_meter? 1:0));
                logs_total = meters_size > 0 ? logs_total / meters_size : 0;
            }
        }
        card.volume = tracks_total;
        card.logsCount = logs_total;
        // The count returned excludes the kub meter.
        return meter2List.size();

    }


}
