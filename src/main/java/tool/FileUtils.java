package tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;
import android.util.Log;

import entita.Automazione;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import model.Utils;

/**
 * Immagini delle automazioni: salvataggio nella cartella privata dell'app, lettura del percorso
 * salvato, decodifica ridotta e rotazione secondo l'EXIF, file temporaneo per la fotocamera.
 */
public class FileUtils {

    private static final String TAG = "FileUtils";
    /**
     * Folder under getFilesDir() for the saved images, the same one Automazione.getImage asks for.
     */
    private static final String CARTELLA_AUTOMAZIONI = "Clavis/Automazioni";

    /**
     * Writes the bitmap as JPEG to files/Clavis/Automazioni/<automation>.jpg and stores that path
     * under the key "image" plus getAutomation(), the key Automazione.setImage uses. A null bitmap
     * or a failed write changes nothing.
     */
    public static void saveBitmapAutomazione(Context context, Automazione automazione, Bitmap bitmap) {
        if (bitmap == null)
            return;

        File cartella = new File(context.getFilesDir(), CARTELLA_AUTOMAZIONI);
        if (!cartella.exists() && !cartella.mkdirs()) {
            Log.e(TAG, "saveBitmapAutomazione: cannot create " + cartella.getAbsolutePath());
            return;
        }

        File file = new File(cartella, nomeFile(automazione));
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
        } catch (IOException e) {
            Log.e(TAG, "saveBitmapAutomazione", e);
            return;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        Utils.saveImageAutomation(context, "image" + automazione.getAutomation(), file.getAbsolutePath());
    }

    /**
     * Path of the image of the automation: the one stored under "image" plus getAutomation() when
     * that file still exists, else the file saved in the given folder under getFilesDir(). Returns
     * null when neither exists.
     */
    public static String getImageAutomazione(Context context, String cartella, Automazione automazione) {
        String salvata = Utils.getImageAutomation(context, "image" + automazione.getAutomation());
        if (salvata != null && salvata.length() > 0 && new File(salvata).isFile())
            return salvata;

        File file = new File(new File(context.getFilesDir(), cartella), nomeFile(automazione));
        if (file.isFile())
            return file.getAbsolutePath();

        return null;
    }

    /**
     * Decodes the image file with the largest power-of-two sample size that still keeps it at
     * least reqWidth x reqHeight. Returns null when the file cannot be decoded.
     */
    public static Bitmap decodeSampledBitmapFromResource(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Rotates or flips the bitmap as the EXIF orientation of the file at imagePath says. Without
     * an orientation the same bitmap is returned.
     */
    public static Bitmap modifyOrientation(Bitmap bitmap, String imagePath) throws IOException {
        ExifInterface exif = new ExifInterface(imagePath);
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotate(bitmap, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotate(bitmap, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotate(bitmap, 270);
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                return flip(bitmap, true, false);
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                return flip(bitmap, false, true);
            default:
                return bitmap;
        }
    }

    private static Bitmap rotate(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private static Bitmap flip(Bitmap bitmap, boolean horizontal, boolean vertical) {
        Matrix matrix = new Matrix();
        matrix.preScale(horizontal ? -1 : 1, vertical ? -1 : 1);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Creates an empty JPEG file for the camera in the app's external pictures folder (the app's
     * cache folder when there is no external storage). Both lie under the roots of
     * res/xml/file_paths.xml, so FileProvider can share the file. Returns null if it cannot be
     * created.
     */
    public static File getTempImageFromCamera(Context context) {
        File cartella = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (cartella == null || (!cartella.exists() && !cartella.mkdirs()))
            cartella = context.getCacheDir();

        try {
            return File.createTempFile("IMG_" + System.currentTimeMillis() + "_", ".jpg", cartella);
        } catch (IOException e) {
            Log.e(TAG, "getTempImageFromCamera", e);
            return null;
        }
    }

    /**
     * One file per automation, named after its device id (its _id when that is empty).
     */
    private static String nomeFile(Automazione automazione) {
        String nome = automazione.getAutomation();
        if (nome == null || nome.length() == 0)
            nome = automazione.getId();
        return "automazione_" + nome + ".jpg";
    }
}
