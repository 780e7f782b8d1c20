// Stand-in for com.budiyev.android.codescanner.CodeScanner (no registry serves it; the camera is a
// device). Instead of camera frames it reads the image file named by the system property
// "codescanner.image" while the preview runs, decodes its code with zxing core and hands the
// result to the decode callback on its own thread, as the scanner does. A decoded image is taken
// away (the property is cleared), so each image is one scan; in SINGLE mode the preview then stops.
package com.budiyev.android.codescanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class CodeScanner {
    public static final String IMAGE_PROPERTY = "codescanner.image";
    public static final List<BarcodeFormat> ALL_FORMATS = Collections.unmodifiableList(Arrays.asList(BarcodeFormat.values()));

    private final Object lock = new Object();
    private ScanMode scanMode = ScanMode.SINGLE;
    private List<BarcodeFormat> formats = ALL_FORMATS;
    private DecodeCallback decodeCallback;
    private ErrorCallback errorCallback;
    private Thread frames;

    /**
     * Both arguments are ignored and nothing is shown in the view in this stub, unlike the
     * library, whose scanner attaches itself to the CodeScannerView to show the camera preview
     * there.
     */
    public CodeScanner(Context context, CodeScannerView view) {
    }

    public void setScanMode(ScanMode scanMode) {
        this.scanMode = scanMode;
    }

    public void setFormats(List<BarcodeFormat> formats) {
        this.formats = formats;
    }

    /**
     * The interval is ignored here; the library uses it to repeat camera auto focus.
     */
    public void setAutoFocusInterval(long interval) {
    }

    public void setDecodeCallback(DecodeCallback decodeCallback) {
        this.decodeCallback = decodeCallback;
    }

    public void setErrorCallback(ErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
    }

    /** Starts reading frames (the image of the setting) until a code is decoded or resources are released. */
    public void startPreview() {
        synchronized (lock) {
            if (frames != null) {
                return;
            }
            frames = new Thread(this::readFrames, "CodeScanner");
            frames.setDaemon(true);
            frames.start();
        }
    }

    public void releaseResources() {
        synchronized (lock) {
            if (frames != null) {
                frames.interrupt();
                frames = null;
            }
        }
    }

    private void readFrames() {
        Thread self = Thread.currentThread();
        try {
            while (!self.isInterrupted()) {
                String path = System.getProperty(IMAGE_PROPERTY);
                Result result = path == null ? null : decode(path);
                if (result != null) {
                    System.clearProperty(IMAGE_PROPERTY);
                    synchronized (lock) {
                        if (frames != self) {
                            return;
                        }
                        if (scanMode == ScanMode.SINGLE) {
                            frames = null;
                        }
                    }
                    if (decodeCallback != null) {
                        decodeCallback.onDecoded(result);
                    }
                    if (scanMode == ScanMode.SINGLE) {
                        return;
                    }
                }
                Thread.sleep(50);
            }
        } catch (InterruptedException e) {
            // released
        } catch (Exception e) {
            if (errorCallback != null) {
                errorCallback.onError(e);
            }
        }
    }

    private Result decode(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
        } catch (Exception e) {
            return null;
        }
    }
}
