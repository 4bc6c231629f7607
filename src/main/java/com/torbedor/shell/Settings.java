/*
 * Second-level screen: it sets the opaque theme when asked, before inflation so that the views
 * take it. It returns the generic layout's ShellView and, unless processing is skipped, handles
 * the launching intent with a null argument.
 */
package com.torbedor.shell;

import android.os.Bundle;

import com.torbedor.shell.activities.ShellActivity;
import com.torbedor.shell.view.ShellView;
import com.torbedor.util.Conditions;
import com.norvolin.shell3d.R;

public class Settings extends ShellActivity {
    @Override
    protected ShellView initMainView() {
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

}
