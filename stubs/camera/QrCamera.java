/*
 * Stand-in for the phone's camera (none can be had here): Robolectric's Camera shadow, extended
 * so that it can show the app a QR code. show(activity, text) brings up the activity's preview
 * surface (Robolectric never creates a SurfaceView's surface) and hands the camera's preview
 * callback one NV21 frame, of the camera's preview size, holding a QR code of the text made with
 * zxing's QRCodeWriter. Name it in the run's @Config(shadows = QrCamera.class).
 */
package camera;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

@Implements(Camera.class)
public class QrCamera extends ShadowCamera {
    /** The camera whose preview callback is set, if any. */
    private static QrCamera previewing;

    @Implementation
    @Override
    protected void setPreviewCallback(Camera.PreviewCallback callback) {
        super.setPreviewCallback(callback);
        previewing = callback != null ? this : (previewing == this ? null : previewing);
    }

    @Implementation
    @Override
    protected void release() {
        super.release();
        if (previewing == this) {
            previewing = null;
        }
    }

    /** Points the activity's camera at a QR code of text: one preview frame. */
    public static void show(Activity activity, String text) {
        if (previewing == null) {
            SurfaceView surfaceView = find(activity.getWindow().getDecorView());
            if (surfaceView == null) {
                throw new IllegalStateException("no preview surface");
            }
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.OPAQUE, surfaceView.getWidth(), surfaceView.getHeight());
            }
        }
        if (previewing == null || !previewing.isPreviewing()) {
            throw new IllegalStateException("the camera is not previewing");
        }
        Camera.Size size = previewing.getParameters().getPreviewSize();
        previewing.invokePreviewCallback(nv21(text, size.width, size.height));
    }

    /** Y plane: the code black on white, centred; the interleaved VU plane neutral grey. */
    private static byte[] nv21(String text, int width, int height) {
        int side = Math.min(width, height) * 3 / 4;
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }
        byte[] frame = new byte[width * height * 3 / 2];
        int left = (width - matrix.getWidth()) / 2;
        int top = (height - matrix.getHeight()) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int mx = x - left;
                int my = y - top;
                boolean black = mx >= 0 && my >= 0 && mx < matrix.getWidth() && my < matrix.getHeight() && matrix.get(mx, my);
                frame[y * width + x] = (byte) (black ? 0 : 255);
            }
        }
        for (int i = width * height; i < frame.length; i++) {
            frame[i] = (byte) 128;
        }
        return frame;
    }

    private static SurfaceView find(View view) {
        if (view instanceof SurfaceView) {
            return (SurfaceView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                SurfaceView found = find(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
