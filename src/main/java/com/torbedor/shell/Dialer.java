package com.torbedor.shell;

import android.os.Bundle;

import com.torbedor.shell.activities.ShellActivity;
import com.torbedor.shell.adapters.telephony.OperatorAdapter;
import com.torbedor.shell.adapters.telephony.OperatorAdapterAndroid;
import com.torbedor.shell.view.ShellView;
import com.torbedor.util.Conditions;
import com.torbedor.util.log.Logger;
import com.torbedor.util.log.Loggers;
import com.norvolin.shell3d.R;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Secondary shell screen around a generic ShellView that also shows a SIM indicator while it is in
 * the foreground.
 */
public class Dialer extends ShellActivity {
    private static Logger logger = Loggers.getLogger(Dialer.class.getName());
    /** One worker thread runs the shows and hides in the order the screen asked for them. */
    private static final Executor indicatorThread = Executors.newSingleThreadExecutor();

    @Override
    protected ShellView initMainView() {
        // The theme has to be set before setContentView so the inflated layout uses it.
        if (useOpaqueTheme())
            setTheme(R.style.Theme_2ndLevel_Opaque);
        setContentView(R.layout.generic);
        ShellView view = (ShellView) findViewById(R.id.view);
        Conditions.checkNotNull(view);
        return view;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!skipProcessing())
            processIntentInfo(null);
    }

    @Override
    public void onResume() {
        logger.d("Dialer.onResume");
        super.onResume();
        // Runs on the worker thread because waitForInitializedInstance may block until the operator
        // adapter is ready. A null adapter means no indicator is shown.
        indicatorThread.execute(new Runnable() {
            public void run() {
                OperatorAdapter operatorAdapter = OperatorAdapterAndroid.waitForInitializedInstance();
                if (operatorAdapter != null)
                    operatorAdapter.showSimIndicator(getComponentName());
            }
        });
    }

    @Override
    public void onPause() {
        logger.d("Dialer.onPause");
        super.onPause();
        // Same off-thread wait as onResume, on the same thread, so the hide runs after the show
        // asked for before it. The hide uses this activity's component name, matching the show.
        indicatorThread.execute(new Runnable() {
            public void run() {
                OperatorAdapter operatorAdapter = OperatorAdapterAndroid.waitForInitializedInstance();
                if (operatorAdapter != null)
                    operatorAdapter.hideSimIndicator(getComponentName());
            }
        });
    }
}
