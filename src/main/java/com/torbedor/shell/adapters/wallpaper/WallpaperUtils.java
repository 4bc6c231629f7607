/*
 * Sets the system wallpaper from an image file path. When a crop is requested on one of a fixed
 * set of device and model strings, it copies the file into the app's files directory and starts a
 * crop activity with aspect and output sizes, asking it to set the result as the wallpaper.
 * Otherwise, or if any step of that path throws, it streams the file straight into
 * WallpaperManager.setStream. It also holds a gcd helper used for the crop aspect and a call that
 * drops the manager's loaded wallpaper bitmap.
 */
package com.torbedor.shell.adapters.wallpaper;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

class WallpaperUtils {

    static void setWallpaperFromFile(Context context, WallpaperManager wm, String fileStr, boolean crop) {
        String tmpWallpaperFile = "temp_wallpaper.png";
        // Path to the same temp_wallpaper.png name that openFileOutput writes below; the crop
        // intent reads the file through this path.
        File dataDir = new File(context.getApplicationInfo().dataDir, "files/" + tmpWallpaperFile);
        // Stays true unless the crop intent was started, and while true the direct setStream
        // fallback at the end runs.
        boolean bFailed = true;
        boolean bNoDefaultCrop = true;
        boolean bCorrectCrop = false;
        // The crop path is taken only when crop is requested, the SDK is above 15 and the device
        // and model strings match one of the listed pairs; the first device string also switches
        // sizing to display metrics.
        if (crop) {
            if (
                    (Build.VERSION.SDK_INT > 15)
                    &&
                    (Build.DEVICE.equals("GT-N7000")
                    ||
                    (Build.DEVICE.equals("m0") && Build.MODEL.equals("GT-I9300"))
                    ||
                    (Build.DEVICE.equals("t03g") && Build.MODEL.equals("GT-N7100")))
               ) {
                bNoDefaultCrop = false;
            }
            if (Build.DEVICE.equals("GT-N7000")) {
                bCorrectCrop = true;
            }
        }
        if (!bNoDefaultCrop) {
            FileOutputStream fos = null;
            FileInputStream fis = null;
            try {
                fos = context.openFileOutput(tmpWallpaperFile, Context.MODE_WORLD_READABLE);
                fis = new FileInputStream(fileStr);
                // Copies the source in chunks; read returns -1 at end of file, and the n <= 0
                // check also covers that.
                byte[] buf = new byte[4048];
                while (true) {
                    int n = fis.read(buf);
                    if (n <= 0) {
                        break;
                    }
                    fos.write(buf, 0, n);
                }

                int w;
                int h;
                if (bCorrectCrop) {

                    WindowManager wm2 = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

                    Display display = wm2.getDefaultDisplay();
                    DisplayMetrics outMetrics = new DisplayMetrics();
                    display.getMetrics(outMetrics);

                    h = outMetrics.heightPixels;
                    w = outMetrics.widthPixels;
                } else {
                    // In the other case, the crop size is the manager's desired minimum wallpaper
                    // size.
                    h = wm.getDesiredMinimumHeight();
                    w = wm.getDesiredMinimumWidth();
                }

                // Reduces the size to its smallest ratio. Example: w=1080 and h=1920 give gcd 120,
                // so the aspect is 9:16. If both sizes are 0, the division throws, the catch below
                // prints it, and the setStream fallback runs.
                int fGCD = WallpaperUtils.gcd(h, w);
                int fAspectX = w / fGCD;
                int fAspectY = h / fGCD;

                Uri uri = Uri.fromFile(dataDir);
                Intent intent = new Intent("com.android.camera.action.CROP");
                intent.setDataAndType(uri, "image/*");
                intent.putExtra("crop", "true");
                intent.putExtra("aspectX", fAspectX);
                intent.putExtra("aspectY", fAspectY);
                intent.putExtra("outputX", w);
                intent.putExtra("outputY", h);
                intent.putExtra("set-as-wallpaper", true);
                context.startActivity(intent);
                // Set only after startActivity returns; any earlier exception leaves the fallback
                // enabled.
                bFailed = false;
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (bFailed) {
            // try-with-resources closes the stream after setStream; failures are only printed.
            try (FileInputStream stream = new FileInputStream(new File(fileStr))) {
                wm.setStream(stream);
            } catch (FileNotFoundException ex2) {
                ex2.printStackTrace();
            } catch (IOException ex3) {
                ex3.printStackTrace();
            }
        }
    }

    /**
     * Euclid's algorithm by recursion. Example: gcd(1920, 1080) goes through (1080, 840), (840,
     * 240), (240, 120) and (120, 0), and returns 120.
     */
    public static int gcd(int p, int q) {
        if (q == 0) {
            return p;
        }
        return gcd(q, p % q);
    }

    private WallpaperUtils() {
    }

    static void recycleWallpaperResources(Context context) {
        // forgetLoadedWallpaper is called only from API 14; on older releases this method does
        // nothing.
        if (Build.VERSION.SDK_INT >= 14) {
            final WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
            wallpaperManager.forgetLoadedWallpaper();
        }
    }

}
