/*
 * Shows the message extra as plain text, then kills the process named by the pid extra when it is
 * not this one, starts Home in a new, cleared task and finishes. A missing pid extra defaults to
 * this process, so nothing is killed.
 */
package com.torbedor.shell;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.widget.TextView;

/**
 * Restarts the shell: shows the message it is started with, ends the shell's old process when it
 * runs in another one (the "pid" extra), and opens Home again.
 */
public class RestartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView message = new TextView(this);
        message.setText(getIntent().getStringExtra("message"));
        setContentView(message);

        final int pid = getIntent().getIntExtra("pid", Process.myPid());
        // Posting to the view defers the work until after onCreate returns, so the message is set
        // before the restart.
        message.post(new Runnable() {
            @Override
            public void run() {
                if (pid != Process.myPid()) {
                    Process.killProcess(pid);
                }
                Intent home = new Intent(RestartActivity.this, Home.class);
                home.setAction(Intent.ACTION_MAIN);
                home.addCategory(Intent.CATEGORY_HOME);
                // CLEAR_TASK takes effect only together with NEW_TASK; together they drop any old
                // activities of Home's task.
                home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(home);
                finish();
            }
        });
    }
}
