/*
 * Keeps the encoded matrix of the last code given and paints it in onDraw; setCode encodes and
 * then requests a redraw, so the matrix is built once per code rather than on every frame.
 */
package nl.brinemex.BestDealsBySodexo.widgets.deals;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Draws a coupon's barcode value as a QR code, as large as whole modules fit in the view's shorter
 * side.
 */
public class BarcodeView extends View {

    private BitMatrix _matrix;
    private final Paint _paint = new Paint();

    public BarcodeView(Context context) {
        super(context);
    }

    public BarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarcodeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * A null or empty code shows a blank square.
     */
    public void setCode(String code) {
        // Cleared first, so a failed encode shows a blank square rather than the previous code.
        _matrix = null;
        if (code != null && code.length() > 0) {
            try {
                // Size 0 asks ZXing for its smallest matrix, one cell per module, with the quiet
                // margin included.
                _matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 0, 0);
            } catch (WriterException e) {
                Log.e("bestdeals", "BarcodeView error: " + e);
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        if (_matrix == null) return;

        // Whole pixels per module, centred, so a scanner sees sharp modules without seams.
        int side = Math.min(getWidth(), getHeight());
        // A 300x400 view with a 29-cell matrix gets 10-pixel modules and a 5-pixel margin: (300 -
        // 290) / 2.
        int module = Math.max(1, side / _matrix.getWidth());
        // A view narrower than the matrix still uses 1 pixel per module, so the negative offset
        // centres the code and cuts off its edges.
        int offset = (side - module * _matrix.getWidth()) / 2;
        _paint.setAntiAlias(false);
        _paint.setColor(Color.BLACK);
        for (int y = 0; y < _matrix.getHeight(); y++) {
            for (int x = 0; x < _matrix.getWidth(); x++) {
                if (_matrix.get(x, y)) {
                    canvas.drawRect(offset + x * module, offset + y * module, offset + (x + 1) * module, offset + (y + 1) * module, _paint);
                }
            }
        }
    }
}
