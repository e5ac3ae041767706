/*
 * Runs the camera preview on a SurfaceView and tries to decode a QR code from each preview frame.
 * The surface callbacks and the resume/pause pair share hasSurface and camera. The camera opens
 * only once a surface exists, and it is released on every pause and after the first read. After a
 * read, a form asks for the address type, address, door name and note. Confirming saves the door
 * under the logged-in user name; cancelling just closes the screen.
 */
package com.lansato.bleadmin.qr.zxing.activity;

import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lansato.bleadmin.R;
import com.lansato.bleadmin.config.CloudConfig;
import com.lansato.bleadmin.sql.CollHelper;
import com.lansato.bleadmin.sql.map.CollMap;
import com.lansato.bleadmin.ui.BaseActivity;
import com.lansato.bleadmin.ui.CollBleInfoActivity;


/**
 * Collects a door by its QR code: the camera preview's frames are decoded until a QR code is
 * read; its text is the door's gateway mac (12 characters) or its sn. Then the collection form
 * stores it as not uploaded and the screen closes with RESULT_OK.
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Non-null only between a successful open and stopCamera; startCamera uses it as a guard
     * against opening twice.
     */
    private Camera camera;
    /**
     * True from surfaceCreated until surfaceDestroyed; onResume uses it to start the camera at
     * once or to wait for the callback.
     */
    private boolean hasSurface;
    /**
     * One reader is reused for every frame, which is why it is reset after each decode attempt.
     */
    private final QRCodeReader reader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        getSupportActionBar().setTitle(R.string.str_qrcode_coll);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SurfaceHolder holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
        // When the surface survived a pause, the flag is still true and the camera opens at once;
        // otherwise surfaceCreated opens it once the surface appears.
        if (hasSurface) {
            startCamera(holder);
        } else {
            holder.addCallback(this);
        }
    }

    @Override
    protected void onPause() {
        // The camera is released on every pause; onResume opens it again.
        stopCamera();
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The flag stops a second creation callback from opening the camera again; startCamera
        // also returns early while a camera is open.
        if (!hasSurface) {
            hasSurface = true;
            startCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag is cleared; the camera is released by onPause or after a read.
        hasSurface = false;
    }

    private void startCamera(SurfaceHolder holder) {
        if (camera != null) {
            return;
        }
        try {
            // Camera.open() opens the first back-facing camera and throws if it is busy or not
            // allowed. On a device with no back camera it returns null, so the next call throws
            // into the same catch.
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            // Every preview frame reaches onPreviewFrame on the thread that opened the camera,
            // here the main thread.
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
            // Releases a camera that opened but failed later, and leaves the field null so the
            // next resume can try again.
            stopCamera();
            Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
        }
    }

    private void stopCamera() {
        if (camera != null) {
            // The callback is cleared first so that no further frame reaches onPreviewFrame once
            // the camera is released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The preview format is NV21 by default, and its first width*height bytes are the
        // luminance plane read here, uncropped and unmirrored. For example, at 640x480 the source
        // uses the first 307200 bytes.
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        Result result;
        try {
            // HybridBinarizer turns luminance into black and white. decode throws a
            // ReaderException when a frame holds no readable code.
            result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // A frame without a code is dropped, and the next frame tries again.
            return;
        } finally {
            // Runs on both paths, so no state from this attempt carries into the next frame.
            reader.reset();
        }
        // Stopping here means no further frame is decoded while the form is open. Nothing restarts
        // the camera afterwards, because both buttons that close the form through the listeners
        // end with finish.
        stopCamera();
        // trim runs before the length test, so a code with a trailing newline and 12 characters
        // before it still counts as a gateway mac.
        showCollDialog(result.getText().trim());
    }

    /**
     * The form and checks of the Bluetooth collection; a 12-character code is the gateway mac,
     * any other the sn (the length rule of CollHelper.updateUpTypes).
     */
    private void showCollDialog(final String code) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_coll_info, null);
        final RadioButton rb1 = view.findViewById(R.id.rb1);
        final RadioButton rb2 = view.findViewById(R.id.rb2);
        final RadioButton rb3 = view.findViewById(R.id.rb3);
        final EditText etAddress = view.findViewById(R.id.et_address);
        final EditText etDoorname = view.findViewById(R.id.et_door_name);
        final EditText etNote = view.findViewById(R.id.et_note);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("注意(请填写完整下列信息)")
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The non-short-circuit | evaluates all three isChecked calls; the result
                        // is the same as with ||.
                        if (!(rb1.isChecked() | rb2.isChecked() | rb3.isChecked())) {
                            Toast.makeText(CaptureActivity.this, "请勾选地址类型", Toast.LENGTH_SHORT).show();
                            // Each failed check shows a toast and passes false to
                            // CollBleInfoActivity.closeDialog, while the success and cancel paths
                            // pass true.
                            CollBleInfoActivity.closeDialog(dialog, false);
                        } else if (TextUtils.isEmpty(etAddress.getText())) {
                            Toast.makeText(CaptureActivity.this, "请填写地址", Toast.LENGTH_SHORT).show();
                            CollBleInfoActivity.closeDialog(dialog, false);
                        } else if (TextUtils.isEmpty(etDoorname.getText())) {
                            Toast.makeText(CaptureActivity.this, "请填写门禁名称", Toast.LENGTH_SHORT).show();
                            CollBleInfoActivity.closeDialog(dialog, false);
                        } else {
                            CollMap collMap = new CollMap();
                            // the missing one is "" as in the Bluetooth collection (deleting reads both)
                            collMap.setGs_mac(code.length() == 12 ? code : "");
                            // For example, "A1B2C3D4E5F6" (12 characters) gives gs_mac that code
                            // and sn "", while "SN0001" gives gs_mac "" and sn "SN0001".
                            collMap.setSn(code.length() == 12 ? "" : code);
                            collMap.setNote(etNote.getText().toString());
                            collMap.setName(etDoorname.getText().toString());
                            collMap.setAddr(etAddress.getText().toString());
                            // The first check guarantees that one button is ticked, so reaching
                            // the else branch means rb3 and type 3.
                            if (rb1.isChecked()) {
                                collMap.setAddrType(1);
                            } else if (rb2.isChecked()) {
                                collMap.setAddrType(2);
                            } else {
                                collMap.setAddrType(3);
                            }
                            // The row is stored under the user name read from CloudConfig's
                            // key_username.
                            String username = CloudConfig.getCloudConfig().getString(CaptureActivity.this, "key_username");
                            CollHelper.insert(CaptureActivity.this, username, collMap, CollHelper.NOT_UP);
                            CollBleInfoActivity.closeDialog(dialog, true);
                            Toast.makeText(CaptureActivity.this, "采集成功", Toast.LENGTH_SHORT).show();
                            // RESULT_OK tells the caller a row was added. Cancel finishes without
                            // setting a result, so the caller gets RESULT_CANCELED.
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        CollBleInfoActivity.closeDialog(dialog, true);
                        finish();
                    }
                }).create();
        // Touches outside the form do not close it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
