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

/**
 * Secondary shell screen around a generic ShellView that also shows a SIM indicator while it is in
 * the foreground.
 */
public class Dialer extends ShellActivity {
    private static Logger logger = Loggers.getLogger(Dialer.class.getName());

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
        // Runs on a worker thread because waitForInitializedInstance may block until the operator
        // adapter is ready. A null adapter means no indicator is shown.
        new Thread() {
            public void run() {
                OperatorAdapter operatorAdapter = OperatorAdapterAndroid.waitForInitializedInstance();
                if (operatorAdapter != null)
                    operatorAdapter.showSimIndicator(getComponentName());
            }
        }.start();
    }

    @Override
    public void onPause() {
        logger.d("Dialer.onPause");
        super.onPause();
        // Same off-thread wait as onResume. The hide uses this activity's component name, matching
        // the earlier show.
        new Thread() {
            public void run() {
                OperatorAdapter operatorAdapter = OperatorAdapterAndroid.waitForInitializedInstance();
                if (operatorAdapter != null)
                    operatorAdapter.hideSimIndicator(getComponentName());
            }
        }.start();
    }
}
