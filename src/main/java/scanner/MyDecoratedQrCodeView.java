package scanner;

import android.content.Context;
import android.util.AttributeSet;

import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import java.util.Collections;

/**
 * Scanner dei coupon di QrCodeScanActivity: decodifica solo codici QR, così altri codici a barre
 * nell'inquadratura non vengono mandati al server come coupon.
 */
public class MyDecoratedQrCodeView extends DecoratedBarcodeView {

    public MyDecoratedQrCodeView(Context context) {
        super(context);
        soloQrCode();
    }

    public MyDecoratedQrCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        soloQrCode();
    }

    public MyDecoratedQrCodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        soloQrCode();
    }

    private void soloQrCode() {
        setDecoderFactory(new DefaultDecoderFactory(Collections.singletonList(BarcodeFormat.QR_CODE)));
    }
}
