/*
 * Builds a pick-one dialog over installed activities: create queries the package manager for the
 * intent, keeps what the filter accepts, shows their labels, and on a click reports a copy of the
 * intent aimed at the chosen activity. The title and filter must be set before create, but the
 * result callback is read at click time, so it may be set later.
 */
package com.torbedor.shell.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a dialog that lists the activities answering an intent, keeps those the filter accepts,
 * and hands the picked one back as the intent with its component set.
 */
public class FilterPickDialogBuilder {

    public interface IFilter {
        boolean filter(ResolveInfo resolveInfo);
    }

    public interface DialogResult {
        void onResult(Intent intent);
    }

    private final Context context;
    private final Intent intent;
    /**
     * 0 means no title is set on the dialog.
     */
    private int titleId;
    private IFilter filter;
    private DialogResult dialogResult;

    public FilterPickDialogBuilder(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    public void setTitle(int titleId) {
        this.titleId = titleId;
    }

    public void setFilter(IFilter filter) {
        this.filter = filter;
    }

    public void setDialogResult(DialogResult dialogResult) {
        this.dialogResult = dialogResult;
    }

    public Dialog create() {
        PackageManager pm = context.getPackageManager();
        final List<ResolveInfo> items = new ArrayList<ResolveInfo>();
        // A null filter keeps every match; the list is fixed at create time, so activities
        // installed later don't appear.
        for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
            if (filter == null || filter.filter(info)) {
                items.add(info);
            }
        }
        // Labels share indices with items, so the click position picks the matching ResolveInfo.
        CharSequence[] labels = new CharSequence[items.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = items.get(i).loadLabel(pm);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (titleId != 0) {
            builder.setTitle(titleId);
        }
        builder.setItems(labels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ResolveInfo picked = items.get(which);
                // The builder's intent is copied, so repeated picks or dialogs all start from the
                // same unchanged intent.
                Intent result = new Intent(intent);
                result.setComponent(new ComponentName(picked.activityInfo.packageName, picked.activityInfo.name));
                if (dialogResult != null) {
                    dialogResult.onResult(result);
                }
            }
        });
        return builder.create();
    }
}
