/*
 * The start command: runs the shell as its users run it, with Robolectric playing the Android host.
 * The manifest's application is created, the local analytics server is started and the app's
 * custom startup host setting points at it, then Home is launched as the home activity and taken
 * through create, start and resume. It prints the screen shown, its view tree, any dialog, the
 * calls that reached the engine stand-in and the requests the analytics server received.
 * Run it with: mvn -q test -Dtest=ShellStart -Dsurefire.failIfNoSpecifiedTests=false
 * -Drobolectric.bindRealServices=true (Android binds the app's declared services; Robolectric does
 * so only when asked, before the application starts).
 */
package start;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.shell.Home;
import com.yandex.metrica.Counter;
import com.yandex.metrica.server.AnalyticsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import enginestub.EngineRecorder;

@RunWith(RobolectricTestRunner.class)
public class ShellStart {

    private static final String STARTUP = "/analytics/startup";

    @Test
    public void start() throws Exception {
        AnalyticsServer server = AnalyticsServer.start();
        Counter.sharedInstance().setCustomHostUrl(server.getUrl());
        EngineRecorder.clear();

        ActivityController<Home> home = Robolectric.buildActivity(Home.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        for (int i = 0; i < 100 && server.received(STARTUP).isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }

        Activity shown = home.get();
        System.out.println("Screen: " + shown.getClass().getName() + (shown.isFinishing() ? " (finishing)" : ""));
        System.out.println("View tree:");
        print(shown.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("Dialog: " + (dialog != null && dialog.isShowing() ? dialog : "none"));
        System.out.println("Engine calls:");
        for (String call : EngineRecorder.calls()) {
            System.out.println("  " + call);
        }
        System.out.println("Startup requests the analytics server received:");
        for (AnalyticsServer.Request request : server.received(STARTUP)) {
            System.out.println("  " + request.method + " " + request.path + " -> " + request.reply.replace('\n', ' '));
        }
        home.pause().stop().destroy();
        server.stop();
    }

    private static void print(View view, String indent) {
        String id = view.getId() == View.NO_ID ? "" : " @" + view.getResources().getResourceEntryName(view.getId());
        String visibility = view.getVisibility() == View.VISIBLE ? "" : " (hidden)";
        System.out.println(indent + view.getClass().getSimpleName() + id + visibility);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
