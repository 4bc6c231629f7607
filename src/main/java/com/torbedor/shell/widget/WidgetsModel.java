/*
 * Hosts Android app widgets for a shell activity and keeps three views of them in step: a
 * BaseWidgetInfo row per widget in a content provider, scoped by profile id; the widget views held
 * by WidgetController2; and the native side reached through NativeCalls under the current widget
 * token. Adding a widget runs from addWidget or the picker intent, through an optional bind dialog
 * and configure activity, to createWidget. onPickActivity, onInstallWidget and cancelInstall take
 * those activity results, and lastAllocatedId carries the pending id between them. restoreWidgets
 * fills restoredWidgets, which restoreWidgetsInController and restoreWidgetsInNative then walk.
 * backup and restore move the widget list through a stream ended by -1.
 */
package com.torbedor.shell.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.torbedor.shell.ShellContext;
import com.torbedor.shell.data.BaseWidgetInfo;
import com.torbedor.shell.data.WidgetsContract;
import com.torbedor.shell.opengl.NativeCalls;
import com.torbedor.shell.util.orm.CursorDataAdapter;
import com.torbedor.shell.util.orm.DataBuilder;
import com.torbedor.shell.view.WidgetController2;
import com.torbedor.shell.view.WidgetController2.WgtLayoutParams;
import com.torbedor.util.CollectionFactory;
import com.torbedor.util.Conditions;
import com.torbedor.util.ResourceUtils;
import com.torbedor.util.log.Logger;
import com.torbedor.util.log.Loggers;
import com.norvolin.shell3d.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WidgetsModel {
	/**
	 * Extra key under which the bind intent carries the provider ComponentName.
	 */
	private static final String EXTRA_APPWIDGET_PROVIDER = "appWidgetProvider";
	private static final String LAST_PROFILE_ID = "last_profile_id";
	private static final String ACTION_APPWIDGET_BIND = "android.appwidget.action.APPWIDGET_BIND";

    private final Activity context;
    private final ShellAppWidgetHost widgetHost;
    private final AppWidgetManager appWidgetManager;
    private final WidgetController2 widgetController;

	private static Logger logger = Loggers.getLogger(WidgetsModel.class);
	private static final int HOST_ID = 2010;
	/**
	 * Marks that no widget id is pending; cancelInstall can still pass it to deleteAppWidgetId
	 * when nothing was recorded.
	 */
	private static final int INVALID_ALLOCATED_ID = -1;

	/**
	 * Resolved once, by reflection, when the class loads; it stays null on API 15 and lower or
	 * when the lookup fails. In that case the invoke in addWidget throws, the catch there leaves
	 * allowed false, and the bind dialog is used.
	 */
	private static Method bindAppWidgetIdIfAllowed = initBindAppWidgetMethod();
	private static Method initBindAppWidgetMethod() {
		Method method = null;

		if (Build.VERSION.SDK_INT > 15) {
			try {
				method = AppWidgetManager.class.getMethod(
							"bindAppWidgetIdIfAllowed",
							Integer.TYPE, ComponentName.class);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}

		return method;
	}

	/**
	 * Read on the background thread started by eventsReceiver, hence volatile; zero means no
	 * native token, and createWidget, restoreWidgetsInNative and the delayed reload then skip
	 * their native calls.
	 */
	private volatile int widgetToken;
	/**
	 * On a package removal that is not part of a replacement, deletes that package's widgets; for
	 * every matching package event it then reloads the native provider list two seconds later, if
	 * a token is set.
	 */
	private BroadcastReceiver eventsReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Package broadcasts carry a package: URI, so the scheme-specific part is the package
			// name.
			String packageName = intent.getData().getSchemeSpecificPart();

			if (action.equals(Intent.ACTION_PACKAGE_REMOVED)
					&& !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
				widgetsDelete(packageName);
			}
			// The sleep runs on its own thread so that onReceive returns at once.
			Thread t = new Thread(new Runnable() {

				public void run() {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (widgetToken != 0) {
						reloadWidgets(widgetToken);
					}
				}
			});
			t.start();
		}

	};
	/**
	 * Both maps are keyed by the provider row id, not by the app widget id, and are filled
	 * wherever a view is built.
	 */
	private Map<Integer, Uri> id2IconUri = CollectionFactory.newHashMap();
	private Map<Integer, String> id2Label = CollectionFactory.newHashMap();
	private int lastAllocatedId = INVALID_ALLOCATED_ID;
	private boolean mReceiverRegistered = false;

	private int profileId = 0;
	private Set<BaseWidgetInfo> restoredWidgets = CollectionFactory.newHashSet();
	/**
	 * Rows inserted by launcherWidgetInit that still need a view; restoreWidgetsInNative moves
	 * them into restoredWidgets.
	 */
	private Set<BaseWidgetInfo> preInited = CollectionFactory.newHashSet();

	public WidgetsModel(Activity context, WidgetController2 widgetController) {
        this.context = context;
        this.widgetController = widgetController;
        this.appWidgetManager = AppWidgetManager.getInstance(context);

        // The host id must stay the same across launches so that app widget ids stored in rows
        // still belong to this host; listening lets views receive updates until onDestroy stops
        // it.
        widgetHost = new ShellAppWidgetHost(context, HOST_ID);
        widgetHost.startListening();
        this.widgetController.setWidgetHost(widgetHost);
    }

	/**
	 * The profile id is kept for the widget queries, inserts and deletes, and written to this
	 * activity's preferences under LAST_PROFILE_ID.
	 */
	public void setWidgetToken(int widgetToken, int profileId) {
		// commit writes the preference synchronously before returning.
		this.widgetToken = widgetToken;
		this.profileId = profileId;
		context.getPreferences(Context.MODE_PRIVATE)
.edit()
				.putInt(LAST_PROFILE_ID, profileId).commit();
	}

	private void addIconUri(int id, AppWidgetProviderInfo appWidgetInfo) {
		String sUri = String.format("%s://%s/%d",
                ContentResolver.SCHEME_ANDROID_RESOURCE,
                appWidgetInfo.provider.getPackageName(), appWidgetInfo.icon);

		id2IconUri.put(id, Uri.parse(sUri));
    }

	public Uri getIconUri(int id) {
		return id2IconUri.get(id);
    }

	public String getWidgetName(int id) {
		return id2Label.get(id);
    }

	private int getResizeMode(AppWidgetProviderInfo appWidgetInfo) {
		// resizeMode exists from API 12; older devices report 0.
		return Build.VERSION.SDK_INT >= 12 ? appWidgetInfo.resizeMode
				: 0;
	}

	public void onInstallWidget(Intent data) {
		// An absent id defaults to -1, for which getAppWidgetInfo yields null, so createWidget
		// only logs.
		int appWidgetId = data.getExtras().getInt(
				AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		AppWidgetProviderInfo appWidgetInfo = appWidgetManager
				.getAppWidgetInfo(appWidgetId);
		createWidget(appWidgetId, appWidgetInfo, false);
	}
	
    /**
     * Builds the view, asks the controller for layout params, inserts a row, and registers the
     * widget natively under the row id taken from the insert. With bRestore true the view is not
     * added to the controller; only the row, maps and native record are made.
     */
    private void createWidget(int appWidgetId, AppWidgetProviderInfo appWidgetInfo,
    		boolean bRestore) {
		if (appWidgetInfo == null) {
			logger.e("there is no such widget with appWidgetId " + appWidgetId);
			return;
		}
        View widget = widgetHost.createView(context, appWidgetId, appWidgetInfo);
        WgtLayoutParams lp = widgetController.makeLayoutParams(widget,
				appWidgetInfo, appWidgetId);
        // Null params mean the controller could not place the widget: the user gets a toast and no
        // row is inserted.
        if (lp == null) {
            Toast.makeText(context, R.string.home_widget_error,
					Toast.LENGTH_LONG).show();
        } else {
            try {
				BaseWidgetInfo info = BaseWidgetInfo.createInstance(appWidgetId, profileId, appWidgetInfo);
                Uri uri = context.getContentResolver().insert(
						info.getUri(context), info.toContentValues());
				// The row id is the last segment of the returned URI, e.g. a URI ending in /7
				// gives 7; it then keys the layout params, maps and native record.
				int id = new Integer(uri.getLastPathSegment());
				lp.setId(id);
				addIconUri(id, appWidgetInfo);
				id2Label.put(id, appWidgetInfo.label);
                
				if (!bRestore) {
					widgetController.addWidget(widget, lp);
					widgetController.requestLayout();
				}

				int resizeMode = getResizeMode(appWidgetInfo);
				ComponentName componentName = appWidgetInfo.provider;
                // Sizes are clamped to at least 1, so a provider reporting 0 is sent as 1.
                int minWidth = Math.max(appWidgetInfo.minWidth, 1);
                int minHeight = Math.max(appWidgetInfo.minHeight, 1);
                int minResizeWidth = minWidth;
                int minResizeHeight = minHeight;
                
				// minResizeWidth and minResizeHeight exist from API 14; before that, the resize
				// minimum equals the minimum size.
				if (Build.VERSION.SDK_INT >= 14) {
					minResizeWidth = appWidgetInfo.minResizeWidth;
                    minResizeHeight = appWidgetInfo.minResizeHeight;
                }

				if (widgetToken != 0) {
					NativeCalls.AddWidget(widgetToken, true, id, minWidth, minHeight, componentName.getPackageName(), componentName.getClassName(),
							resizeMode, minResizeWidth, minResizeHeight);
				} else {
					logger.e("No widgets token");
				}
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
	}

	/**
	 * First gives each preInited row a view, refreshes its row and maps, and moves it into
	 * restoredWidgets; then sends InitWidget for every restored widget whose provider still
	 * exists. Clearing preInited keeps a second call from building those views again.
	 */
	public void restoreWidgetsInNative() {
		//preInit widgets
		logger.d("restoreWidgetsInNative");
		for (final BaseWidgetInfo baseInfo : preInited) {
			int appWidgetId = baseInfo.getAppWidgetId();
			final AppWidgetProviderInfo info = appWidgetManager
					.getAppWidgetInfo(appWidgetId);
			final View v = widgetHost.createView(context, appWidgetId, info);
			context.getContentResolver().update(baseInfo.getUri(context),
					baseInfo.toContentValues(), null, null);
			id2Label.put(baseInfo.getId(), info.label);
			addIconUri(baseInfo.getId(), info);
			restoredWidgets.add(baseInfo);

			// The view is handed over through widgetController.post, so restoreWidget runs on the
			// thread that owns the controller's views.
			runOnUiThread(new Runnable() {

				public void run() {
					widgetController.restoreWidget(v, baseInfo);
				}

			});
		}
		preInited.clear();
		//restore widgets
		logger.d("restoredWidgets: " + restoredWidgets.size());
		for (BaseWidgetInfo baseInfo : restoredWidgets) {
			AppWidgetProviderInfo appWidgetInfo = appWidgetManager
					.getAppWidgetInfo(baseInfo.getAppWidgetId());

			// Widgets whose provider has gone are skipped here but remain in restoredWidgets.
			if (appWidgetInfo == null) {
				continue;
            }

			ComponentName componentName = appWidgetInfo.provider;
			logger.d("InitWidget " + baseInfo.getId());

			int minWidth = Math.max(appWidgetInfo.minWidth, 1);
			int minHeight = Math.max(appWidgetInfo.minHeight, 1);
			int minResizeWidth = minWidth;
			int minResizeHeight = minHeight;

			if (Build.VERSION.SDK_INT >= 14) {
				minResizeWidth = appWidgetInfo.minResizeWidth;
				minResizeHeight = appWidgetInfo.minResizeHeight;
			}

			if (widgetToken != 0) {
				NativeCalls.InitWidget(widgetToken, baseInfo.getId(), minWidth, minHeight,
						componentName.getPackageName(),
						componentName.getClassName(),
						getResizeMode(appWidgetInfo), minResizeWidth,
						minResizeHeight);
			} else {
				logger.e("No widgets token");
			}
		}
	}

	/**
	 * Rebuilds every controller view from restoredWidgets, so restoreWidgets must have filled that
	 * set first; it then registers the package receiver that onDestroy unregisters.
	 */
	public void restoreWidgetsInController() {
		widgetController.removeWidgets();
		for (BaseWidgetInfo info : restoredWidgets) {
			AppWidgetProviderInfo appWidgetInfo = appWidgetManager
					.getAppWidgetInfo(info.getAppWidgetId());
			View widget = widgetHost.createView(context, info.getAppWidgetId(),
					appWidgetInfo);
			id2Label.put(info.getId(), appWidgetInfo.label);
			addIconUri(info.getId(), appWidgetInfo);
			widgetController.restoreWidget(widget, info);
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		// Package broadcasts carry package: data URIs; without this scheme the filter matches none
		// of them.
		filter.addDataScheme("package");
		context.registerReceiver(eventsReceiver, filter);
		mReceiverRegistered = true;
	}

	/**
	 * Reloads restoredWidgets from rows of the current profile in ascending _id order, deleting
	 * rows whose app widget id no longer maps to a provider. On an exception the set keeps
	 * whatever was read before the failure.
	 */
	public void restoreWidgets() {
		logger.i("restoreWidgets >>>");
		Cursor cursorBase = null;
		restoredWidgets.clear();

		try {
			DataBuilder<BaseWidgetInfo> baseWidgetBuilder = DataBuilder
					.createBuilder(BaseWidgetInfo.class);
			// The profile id is concatenated into the selection, e.g. profile 3 gives "profile_id
			// = 3".
			String selection = "profile_id = "
					+ profileId;
			cursorBase = context.getContentResolver().query(
					WidgetsContract.BaseWidgetInfoContract
							.getContentUri(context), null, selection, null,
					"_id ASC");

			if (cursorBase == null) {
				logger.e("cursor base null");
				return;
			}
            
			// Positions before the first row so the first moveToNext lands on row 0.
			cursorBase.moveToPosition(-1);
			AppWidgetManager appManager = AppWidgetManager.getInstance(context);

			while (cursorBase.moveToNext()) {
				CursorDataAdapter cursorAdapterBase = new CursorDataAdapter(
						cursorBase);

				BaseWidgetInfo baseInfo = baseWidgetBuilder.newInstance(cursorAdapterBase);
                AppWidgetProviderInfo appWidgetInfo = appManager
						.getAppWidgetInfo(baseInfo.getAppWidgetId());

				//is the widget still installed?
				if (appWidgetInfo == null) {
					//delete appwidget info from the DB
					context.getContentResolver().delete(baseInfo.getUri(context),
                            null, null
					);
					continue;
				}
				baseInfo.setMinWidth(Math.max(appWidgetInfo.minWidth, 1));
                baseInfo.setMinHeight(Math.max(appWidgetInfo.minHeight, 1));
                restoredWidgets.add(baseInfo);
			}
		} catch (Exception e) {
			e.printStackTrace();
            logger.e("restoreAllWidget failed with error: " + e, e);
            return;
        } finally {
			closeCursorsSilently(cursorBase);
		}
    }

	/**
	 * Deletes the row (matched by id and current profile), frees the host's app widget id, drops
	 * the cached label and icon, and tells native code; allocatedId may be -1 when the controller
	 * had no view.
	 */
	private void removeWidget(int id, int allocatedId) {
        Uri uri = ContentUris.withAppendedId(WidgetsContract.BaseWidgetInfoContract
				.getContentUri(context), id);
		String where = "profile_id = " + profileId;
		context.getContentResolver().delete(uri, where, null);
		widgetHost.deleteAppWidgetId(allocatedId);
        id2Label.remove(id);
        id2IconUri.remove(id);
        NativeCalls.DeleteWidget(widgetToken, id);
	}
	public void widgetsDelete(String packageName) {
		Conditions.checkNotNull(packageName);
		// The controller removes every view from the package and returns their params, which
		// supply both the row id and the app widget id.
		List<WgtLayoutParams> l = widgetController.removeWidgets(packageName);
		for (WgtLayoutParams lp : l) {
			removeWidget(lp.getId(), lp.getAppWidgetId());
		}
	}

	public void widgetDelete(int id) {
        try {
			WgtLayoutParams lp = widgetController.removeWidget(id);
			// If the controller held no view for this id, only the row, maps and native record are
			// cleared, with -1 as the app widget id.
			removeWidget(id, lp == null ? INVALID_ALLOCATED_ID : lp.getAppWidgetId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Binds directly with bindAppWidgetId, with no dialog, inserts the row, and returns the row
	 * id; the widget gets its view only when restoreWidgetsInNative later processes preInited.
	 */
	public int launcherWidgetInit(String packageName, String className) {
		ComponentName componentName = new ComponentName(packageName, className);
		int appWidgetId = widgetHost.allocateAppWidgetId();
		appWidgetManager.bindAppWidgetId(appWidgetId, componentName);
		AppWidgetProviderInfo providerInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
		BaseWidgetInfo info = BaseWidgetInfo.createInstance(appWidgetId, profileId, providerInfo);
		Uri newUri = context.getContentResolver().insert(info.getUri(context),
                info.toContentValues());
        int id = new Integer(newUri.getLastPathSegment());
		info.setId(id);
		preInited.add(info);
        return id;
    }

	/**
	 * Allocates an id up front and records it as pending, so cancelInstall can free it if the
	 * picker returns without data.
	 */
	public Intent getIntentForAddWidgetActivity() {
		int appWidgetId = widgetHost.allocateAppWidgetId();
		lastAllocatedId = appWidgetId;
		Intent pickIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);
		pickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		pickIntent.putExtra(Intent.EXTRA_TITLE,
				context.getText(R.string.dialog_choose_widget));
	            
		ArrayList<AppWidgetProviderInfo> customInfo =
				new ArrayList<AppWidgetProviderInfo>();
		// Both custom lists are sent empty, so the picker offers only installed providers.
		pickIntent.putParcelableArrayListExtra(
				AppWidgetManager.EXTRA_CUSTOM_INFO, customInfo);
	            
		ArrayList<Bundle> customExtras = new ArrayList<Bundle>();
		pickIntent.putParcelableArrayListExtra(
				AppWidgetManager.EXTRA_CUSTOM_EXTRAS, customExtras);

		return pickIntent;
	}

	public void onDestroy() {
		if (mReceiverRegistered) {
			context.unregisterReceiver(eventsReceiver);
		}

		widgetHost.stopListening();
	}

	private void runOnUiThread(Runnable runnable) {
		widgetController.post(runnable);
	}

	/**
	 * Sends each installed provider to native addWidgetInfo, using its preview image or, if that
	 * is 0, its icon; isLast is true only for the final entry. An empty provider list produces no
	 * call, so native code never sees isLast.
	 */
	public void loadAppWidgetList(int token) {
		List<AppWidgetProviderInfo> listInfo = appWidgetManager
				.getInstalledProviders();
        Iterator<AppWidgetProviderInfo> iter = listInfo.iterator();
        while (iter.hasNext()) {
			AppWidgetProviderInfo info = iter.next();
            ComponentName provider = info.provider;
			String packageName = provider.getPackageName();
			int previewId;
			if (info.previewImage != 0) {
				previewId = info.previewImage;
			} else {
				previewId = info.icon;
			}
			addWidgetInfo(token, packageName, provider.getClassName(),
					info.label, info.minWidth, info.minHeight, ResourceUtils
							.getResourceUri(packageName, previewId),
							!iter.hasNext());
        }

	}

	/**
	 * Allocates an id and tries the silent bind; when the result is Boolean true it goes straight
	 * to configureIfNeeded, otherwise it starts the system bind dialog for this id and provider.
	 */
	public void addWidget(String packageName, String className,
			boolean bRestore) {
		ComponentName componentName = new ComponentName(packageName, className);
		int allocatedId = widgetHost.allocateAppWidgetId();

		boolean allowed = false;
		try {
			Object res = bindAppWidgetIdIfAllowed.invoke(appWidgetManager,
					allocatedId, componentName);
			if (res instanceof Boolean) {
				allowed = (Boolean) res;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// The id is kept in lastAllocatedId because the bind dialog's result, like the picker's and
		// the configure activity's, may come back without data. onPickActivity and cancelInstall
		// then fall back to the id of the pending request.
		if (!allowed) {
			Intent notAllowed = new Intent(ACTION_APPWIDGET_BIND);
			lastAllocatedId = allocatedId;
			notAllowed.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					allocatedId);
			notAllowed.putExtra(EXTRA_APPWIDGET_PROVIDER, componentName);
			try {
				context.startActivityForResult(notAllowed, ShellContext.RequestCode.REQUEST_BIND_APPWIDGET);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			configureIfNeeded(allocatedId, bRestore);
		}
	}

	/**
	 * Does nothing when the id has no provider, e.g. -1 or a failed bind. A provider with a
	 * configure activity gets that activity unless restoring, with the id kept as pending;
	 * otherwise the widget is created at once.
	 */
	private void configureIfNeeded(int appWidgetId, boolean bRestore) {
		AppWidgetProviderInfo appWidgetInfo = appWidgetManager
				.getAppWidgetInfo(appWidgetId);
		if (appWidgetInfo != null) {
			if (appWidgetInfo.configure != null && !bRestore) {
				Intent newIntent = new Intent(
						AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
				newIntent.setComponent(appWidgetInfo.configure);
				newIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
						appWidgetId);
				lastAllocatedId = appWidgetId;
				try {
					context.startActivityForResult(newIntent, ShellContext.RequestCode.REQUEST_INSTALL_APPWIDGET);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				createWidget(appWidgetId, appWidgetInfo, bRestore);
			}
		}
	}

	public void onPickActivity(Intent data) {
		if (data != null) {
			// A missing extra gives -1, which configureIfNeeded ignores.
			int appWidgetId = data.getIntExtra(
					AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
			configureIfNeeded(appWidgetId, false);
		} else {
			// A null result (the bind-dialog path) falls back to the id of the pending request.
			configureIfNeeded(lastAllocatedId, false);
		}
	}

	/**
	 * Frees the id of an abandoned install; the pending id is cleared only when it was used, i.e.
	 * when data is null.
	 */
	public void cancelInstall(Intent data) {
		int appWidgetId;

		if (data == null) {
			appWidgetId = lastAllocatedId;
			lastAllocatedId = INVALID_ALLOCATED_ID;
		} else {
			appWidgetId = data.getIntExtra(
					AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		}

		widgetHost.deleteAppWidgetId(appWidgetId);
	}

	/**
	 * Each close failure is printed, and the loop goes on to the next cursor.
	 */
	private static void closeCursorsSilently(Cursor... cursors) {
		for (Cursor c : cursors) {
			try {
				c.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * One record read back by restore: saved row id, provider class name and package name.
	 */
	class RestoreWidgetInfo {
		int id;
		String className;
		String packageName;
	}

	/**
	 * Writes, for each row of every profile whose provider still exists, an int row id then the
	 * class name and package name as UTF; rows without a provider are deleted instead. Two widgets
	 * give int, UTF, UTF, int, UTF, UTF, then the -1 terminator.
	 */
	public boolean backup(DataOutputStream stream)
			throws IllegalAccessException, InvocationTargetException,
			InstantiationException, IOException {
		logger.i("backupWidgets >>>");
		DataBuilder<BaseWidgetInfo> baseWidgetBuilder = DataBuilder
				.createBuilder(BaseWidgetInfo.class);
		Cursor cursorBase = context.getContentResolver().query(
				WidgetsContract.BaseWidgetInfoContract
						.getContentUri(context), null, null, null,
				"_id ASC");
		if (cursorBase != null) {
			try {
				cursorBase.moveToPosition(-1);
				AppWidgetManager appManager = AppWidgetManager
						.getInstance(context);
				while (cursorBase.moveToNext()) {
					CursorDataAdapter cursorAdapterBase = new CursorDataAdapter(
							cursorBase);
					BaseWidgetInfo baseInfo = baseWidgetBuilder
							.newInstance(cursorAdapterBase);
					AppWidgetProviderInfo appWidgetInfo = appManager
							.getAppWidgetInfo(baseInfo.getAppWidgetId());
					if (appWidgetInfo == null) {
						context.getContentResolver().delete(
								baseInfo.getUri(context), null, null);
					} else {
						stream.writeInt(baseInfo.getId());
						stream.writeUTF(appWidgetInfo.provider.getClassName());
						stream.writeUTF(appWidgetInfo.provider.getPackageName());
					}
				}
			} finally {
				cursorBase.close();
			}
		}
		// The terminator restore loops on, so a row id of -1 would end the list early.
		stream.writeInt(-1);
		return true;
	}

	/**
	 * Deletes every row of every profile, reads records until the -1 terminator in the order
	 * backup wrote them, then re-adds each through addWidget with bRestore true. The version
	 * argument is not read.
	 */
	public boolean restore(DataInputStream is, int version)
			throws IOException {
		logger.i("restoreWidgets >>>");
		context.getContentResolver().delete(
				WidgetsContract.BaseWidgetInfoContract.getContentUri(context),
				null, null);
		int nId = is.readInt();
		ArrayList<RestoreWidgetInfo> arr = new ArrayList<RestoreWidgetInfo>();
		while (nId != -1) {
			RestoreWidgetInfo info = new RestoreWidgetInfo();
			info.id = nId;
			info.className = is.readUTF();
			info.packageName = is.readUTF();
			arr.add(info);
			nId = is.readInt();
		}

		try {
			for (RestoreWidgetInfo info : arr) {
				// Called with each saved row id just before that widget is re-added, and reset
				// with -1 in the finally block even if addWidget throws.
				BaseWidgetInfo.bindNextBaseWidgetInfoId(info.id);
				addWidget(info.packageName, info.className, true);
			}
		} finally {
			BaseWidgetInfo.bindNextBaseWidgetInfoId(-1);
		}

		return true;
	}

	/**
	 * Native receiver of the provider list that loadAppWidgetList streams one entry at a time.
	 */
	public native static void addWidgetInfo(int token, String packageName,
			String className, String label, int minWidth, int minHeight,
			String previewUri, boolean isLast);

	/**
	 * Force reload widgets, installed in the system.
	 */
	public native static void reloadWidgets(int token);
}
