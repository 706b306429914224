package host;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.lang.reflect.Field;

/**
 * The camera's part in scanning a code: the frames that Robolectric has no camera for. A code held in front of
 * the scanner on screen reaches the callback the activity gave to decodeContinuous, as a decoded QR result, the
 * way zxing's decoder thread hands it on.
 */
public final class Camera {

    private Camera() {
    }

    /** The scanner on the activity's screen reads a QR code holding the text; false if none is decoding. */
    public static boolean show(Activity activity, String text) throws ReflectiveOperationException {
        DecoratedBarcodeView scanner = find(activity.getWindow().getDecorView());
        if (scanner == null) return false;
        Field field = BarcodeView.class.getDeclaredField("callback");
        field.setAccessible(true);
        BarcodeCallback callback = (BarcodeCallback) field.get(scanner.getBarcodeView());
        if (callback == null) return false;
        callback.barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
        Host.idle();
        return true;
    }

    private static DecoratedBarcodeView find(View v) {
        if (v instanceof DecoratedBarcodeView) return (DecoratedBarcodeView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                DecoratedBarcodeView found = find(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
