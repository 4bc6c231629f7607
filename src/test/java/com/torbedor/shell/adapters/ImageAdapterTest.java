/*
 * Runs ImageAdapter's pick-then-crop flow against a shown Home. selectImage starts a picker for a
 * result, a picked image leads to a crop request, and the cropped bitmap is written to a file
 * whose path goes to the engine. Results are fed back with receiveResult, and engine calls are
 * compared with the adapter token stripped.
 */
package com.torbedor.shell.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.torbedor.shell.Home;
import com.torbedor.shell.ShownHome;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import enginestub.EngineRecorder;

@RunWith(RobolectricTestRunner.class)
public class ImageAdapterTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Home> home;
    private Activity activity;
    private ImageAdapter image;

    @Before
    public void start() {
        home = ShownHome.show();
        activity = home.get();
        image = ShownHome.nativeCallbacks().getImageAdapter();
        EngineRecorder.clear();
    }

    @After
    public void stop() {
        home.pause().stop().destroy();
    }

    /** The engine's calls without the adapter token. */
    static List<String> engineCalls() {
        // Joining with newlines lets one replaceAll drop the leading number argument of every
        // call, so "onImageSelected(7, true, /x)" becomes "onImageSelected(true, /x)"; with no
        // calls the result is a list holding one empty string.
        return Arrays.asList(String.join("\n", EngineRecorder.calls()).replaceAll("\\(\\d+, ", "(").split("\n"));
    }

    @Test
    public void pickedImageIsCroppedAndReachesTheEngineAsAFile() {
        image.selectImage();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // the results of request codes 9 and 10 come back through Home
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));

        assertEquals(Arrays.asList(9, Intent.ACTION_GET_CONTENT, "image/*"), Arrays.asList(pick.requestCode, pick.intent.getAction(), pick.intent.getType()));
        assertEquals(Arrays.asList(10, "com.android.camera.action.CROP", picked), Arrays.asList(crop.requestCode, crop.intent.getAction(), crop.intent.getData()));
        // The crop's bitmap is saved as selected_image.png in the app's files directory, and a
        // decoded width of 64 shows it is that bitmap.
        File file = app.getFileStreamPath("selected_image.png");
        assertEquals(Arrays.asList("onImageSelected(true, " + file.getAbsolutePath() + ")"), engineCalls());
        assertEquals(64, BitmapFactory.decodeFile(file.getPath()).getWidth());
    }

    @Test
    public void aCancelAtEitherStepReportsNoImage() {
        image.selectImage();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled pick reports no image and starts no crop, which the null check below
        // confirms.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        // A cancelled crop is fed straight to the adapter to check the second way of failing.
        image.onImageCropResult(Activity.RESULT_CANCELED, null);

        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(Arrays.asList("onImageSelected(false, null)", "onImageSelected(false, null)"), engineCalls());
    }
}
