package scanner;

import android.content.Context;
import android.util.AttributeSet;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * Scanner della schermata di ScanActivity (link di invito). Usato dall'XML di activity_scan; tiene il
 * decoder di default di zxing-android-embedded, che legge tutti i formati.
 */
public class MyDecoratedBarcodeView extends DecoratedBarcodeView {

    public MyDecoratedBarcodeView(Context context) {
        super(context);
    }

    public MyDecoratedBarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyDecoratedBarcodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
