/*
 * Hosts app widget views, places each one at an absolute x/y held in its layout params, and sends
 * bitmap snapshots of the widgets to native code through NativeCalls. Widgets are keyed by the id
 * in their params, and every change that alters a widget's content or size puts that id into an
 * invalidated set. dispatchDraw later takes the screenshots for those ids and empties the set.
 * Hidden widgets are parked at y = INVISIBLE_UP, and drawChild skips them. Transactions run later
 * on the UI thread, and a global one is reported to native code as finished either at once or
 * after the next draw has taken its screenshots.
 */
package com.torbedor.shell.view;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.shell.data.BaseWidgetInfo;
import com.torbedor.shell.opengl.NativeCalls;
import com.torbedor.shell.widget.ShellAppWidgetHost;
import com.torbedor.shell.widget.WidgetTransaction;
import com.torbedor.util.CollectionFactory;
import com.torbedor.util.Conditions;
import com.torbedor.util.log.Logger;
import com.torbedor.util.log.Loggers;

import java.lang.reflect.Method;
import java.util.AbstractCollection;
import java.util.List;

public class WidgetController2 extends ShellView
{
	private static final int FIRST_ID = 0;
	/**
	 * drawChild compares a child's laid-out top with this value, while hideWidget and
	 * showWidgetAndSetPos compare lp.y with it.
	 */
	private static final int INVISIBLE_UP = -10000;
	/**
	 * Stays null below API 16 or when the lookup fails, and changeWidgetSize then skips telling
	 * the provider its new size.
	 */
	private static Method updateAppWidgetSize;

	// updateAppWidgetSize is only available from API 16, so it is looked up by reflection
	static {
		try {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {					
				updateAppWidgetSize =  android.appwidget.AppWidgetHostView.class. getMethod("updateAppWidgetSize", 
						Bundle.class, int.class, int.class, int.class, int.class);							
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}		

	/**
	 * Keyed by the id from WgtLayoutParams.getId(), not by the appWidgetId.
	 */
	private SparseArray<View> ids2widgets = CollectionFactory.newSparseArray();
	/**
	 * A tree set, so an id that is invalidated twice before a draw is captured only once.
	 */
	private AbstractCollection<Integer> invalidatedWidgets = CollectionFactory.newTreeSet();
	private boolean hasActiveTransaction = false;
	private boolean finishTransaction = false;
	/**
	 * Starts true, so a global transaction applied before start() is finished at once with success
	 * false.
	 */
	private boolean stopped = true;
	private OffscreenScreenshot offscreenScreenshot = new OffscreenScreenshot();
	private ShellAppWidgetHost widgetHost;

	public WidgetController2(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public WidgetController2(Context context)
	{
		this(context, null);
	}

	public WidgetController2(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public void setWidgetHost(ShellAppWidgetHost widgetHost) {
		this.widgetHost = widgetHost;
	}

	public void start()
	{
		stopped = false;
	}

	/**
	 * Frees the screenshot buffer and ends any active transaction with failure; if there is none,
	 * native code is told to deactivate instead.
	 */
	public void pause()
	{
		offscreenScreenshot.recycle();
		cancelTransaction();
	}

	public void stop()
	{
		stopped = true;
	}

	/**
	 * Measures the view at exactly the given size so that it has dimensions before it is added.
	 */
	private WgtLayoutParams createLayoutParams(View view, int width, int height, int appwidgetId)
	{
		WgtLayoutParams lp = new WgtLayoutParams(width, height, appwidgetId);
		doMeasure(view, lp);
		return lp;
	}

	/**
	 * The params are not initialised until setId is called, so addWidget rejects them until a
	 * caller assigns an id.
	 */
	public WgtLayoutParams makeLayoutParams(View view, AppWidgetProviderInfo appWidgetInfo, int appWidgetId)
	{
		Conditions.checkNotNull(view);
		Conditions.checkNotNull(appWidgetInfo);

		return createLayoutParams(view, appWidgetInfo.minWidth, appWidgetInfo.minHeight, appWidgetId);
	}

	public void restoreWidget(View view, BaseWidgetInfo info)
	{
		logger.i("restoreWidget " + info.getAppWidgetId() + ", w=" +  info.getMinWidth() + ", h=" +  info.getMinHeight());

		Conditions.checkNotNull(view);
		Conditions.checkNotNull(info);

		// setId also parks the restored widget in its hidden slot, so it stays invisible until
		// showWidgetAndSetPos moves it.
		WgtLayoutParams lp = createLayoutParams(view, info.getMinWidth(), info.getMinHeight(), info.getAppWidgetId());
		lp.setId(info.getId());

		addWidget(view, lp);
	}

	/**
	 * Requires initialised params and an id that is not in use yet; the id is marked invalidated
	 * so the next draw sends a first screenshot even while the widget is hidden.
	 */
	public void addWidget(View widget, WgtLayoutParams lp)
	{
		logger.i("addWidget " + lp.getId() + ", w=" + lp.width + ", h=" + lp.height);

		Conditions.checkNotNull(widget);
		Conditions.checkArgument(Conditions.checkNotNull(lp).isInitialised(), "");
		Conditions.checkArgument(ids2widgets.get(lp.id) == null, "View with the same id already exists");

		widget.setDrawingCacheEnabled(false);
		ids2widgets.append(lp.getId(), widget);
		invalidatedWidgets.add(lp.getId());

		addView(widget, lp);
	}

	private void doMeasure(View widget, WgtLayoutParams lp)
	{
		// EXACTLY forces the widget to lp.width by lp.height, whatever size it would ask for.
		int widthMeasureSpec = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
		int heightMeasureSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
		widget.measure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The container measures itself through super, then each tracked widget is measured again
		// at its own params size.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int countMeasureChild = ids2widgets.size();
		for (int i = 0; i < countMeasureChild; i++)
		{
			View widget = ids2widgets.valueAt(i);
			WgtLayoutParams lp = (WgtLayoutParams) widget.getLayoutParams();
			doMeasure(widget, lp);
		}
	}

	private void childLayout(View widget)
	{
		WgtLayoutParams lp = (WgtLayoutParams) widget.getLayoutParams();
		int childLeft = lp.x;
		int childTop = lp.y;
		int childWidth = lp.width;
		int childHeight = lp.height;
		// For example, hidden widget 2 with width 200 is laid out from x -3000 to -2800 and from y
		// -10000 downward, off-screen.
		widget.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		int countLayoutChild = ids2widgets.size();
		for (int i = 0; i < countLayoutChild; i++)
		{
			View widget = ids2widgets.valueAt(i);
			childLayout(widget);
		}
	}

	public boolean showWidgetAndSetPos(int id, int x, int y, boolean onlyPos)
	{
		boolean changed = true;
		View widget = ids2widgets.get(id);
		Conditions.checkArgument(widget != null, "View with id = " + id + "doesn't exist");

		WgtLayoutParams lp = (WgtLayoutParams) widget.getLayoutParams();
		logger.i("showWidget (" + lp.x + ", " + lp.y + ") -> (" + x + ", " + y + "), [" + lp.width + ", " + lp.height + "]");

		// With onlyPos set, a hidden widget keeps its place and is not shown; for example, params
		// at (-3000, -10000) return false unchanged. An unchanged position also returns false and
		// skips a layout pass.
		if( (onlyPos && lp.y == INVISIBLE_UP) || (lp.x == x && lp.y == y) )
			changed = false;
		else
		{
			lp.x = x;
			lp.y = y;
			requestLayout();
		}
		return changed;
	}

	public boolean hideWidget(int id)
	{
		View widget = ids2widgets.get(id);
		Conditions.checkArgument(widget != null, "View with id = " + id + "doesn't exist");

		WgtLayoutParams lp = (WgtLayoutParams) widget.getLayoutParams();
		logger.i("hideWidget (" + lp.x + ", " + lp.y + "), [" + lp.width + ", " + lp.height + "]");

		// Only a widget that was on screen gets a final screenshot and a layout pass; hiding an
		// already hidden one just resets x.
		boolean wasVisible = lp.y != INVISIBLE_UP;
		// hidden widgets are moved off-screen, each to its own horizontal slot
		lp.x = (id + 1) * -1000;
		lp.y = INVISIBLE_UP;

		if (wasVisible)
		{
			updateScreenshot(widget);
			// The screenshot was just taken, so a pending capture for this id would only repeat
			// it.
			invalidatedWidgets.remove(lp.getId());

			requestLayout();
		}

		logger.i("hideWidget " + lp);
		return true;
	}

	public boolean changeWidgetSize(int widgetId, int newWidth, int newHeight)
	{
		boolean changed = true;

		View widget = ids2widgets.get(widgetId);
		Conditions.checkArgument(widget != null, "View with id = " + widgetId + "doesn't exist");

		if (newWidth != 0 && newHeight != 0)
		{
			WgtLayoutParams lp = (WgtLayoutParams) widget.getLayoutParams();
			logger.i("changeWidgetSize (" + lp.x + ", " + lp.y + "), [" + lp.width + ", " + lp.height + "] -> [" + newWidth + ", " + newHeight
					+ "]");
			if (widget instanceof AppWidgetHostView && updateAppWidgetSize != null) {
				AppWidgetHostView hostView = (AppWidgetHostView) widget;
				try {
					float density = getContext().getResources().getDisplayMetrics().density;
					// Pixels are converted to dp for the provider; for example, 300 px at density
					// 2.0 becomes 150 dp, passed as both min and max with no options bundle.
					int newWidthDips = Math.round(newWidth / density);
					int newHeightDips = Math.round(newHeight / density);
					updateAppWidgetSize.invoke(hostView, null, newWidthDips, newHeightDips, newWidthDips, newHeightDips);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}			
			
			// The provider is notified even when the size is unchanged; only a real change
			// schedules a new screenshot and layout.
			boolean wasNotChanged = lp.width == newWidth && lp.height == newHeight;
			if (wasNotChanged)
				changed = false;
			else
			{
				lp.width = newWidth;
				lp.height = newHeight;

				int id = lp.getId();
				invalidatedWidgets.add(id);

				requestLayout();
			}
		}

		return changed;
	}

	public void postApplyTransaction(final WidgetTransaction widgetTransaction)
	{
		logger.d("postApplyTransaction - " + widgetTransaction);

		// The flags are set before posting, so a pause before the runnable runs still finishes
		// this transaction with failure.
		if (widgetTransaction.isGlobal())
			synchronized (this)
			{
				hasActiveTransaction = true;
				finishTransaction = false;
			}

		post(new Runnable()
		{
			@Override
			public void run()
			{
				applyTransaction(widgetTransaction);
			}
		});
	}

	private void applyTransaction(WidgetTransaction widgetTransaction)
	{
		logger.d("applyTransaction - " + widgetTransaction);

		widgetTransaction.apply(this);

		boolean callFinishTransaction = false;

		synchronized (this)
		{
			if (widgetTransaction.isGlobal())
			{
				// When stopped, it finishes with success false; when nothing waits for a
				// screenshot, it finishes at once with true.
				boolean cancelTransaction = stopped || invalidatedWidgets.isEmpty();
				if (cancelTransaction)
				{
					hasActiveTransaction = false;
					callFinishTransaction = true;
				}
				else
				{
					// finished in dispatchDraw once the screenshots are updated
					finishTransaction = true;
				}
			}
		}

		if (callFinishTransaction)
		{
			finishTransaction(!stopped);
		}

		// Triggers a redraw, whose dispatchDraw takes the pending screenshots and completes a
		// deferred global transaction.
		postInvalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);

		// Runs after the children are drawn. Ids are dropped from this set whenever their widget
		// leaves ids2widgets, so each lookup finds a view.
		if (!invalidatedWidgets.isEmpty())
		{
			for (Integer id : invalidatedWidgets)
			{
				View widget = ids2widgets.get(id);
				updateScreenshot(widget);
			}
			invalidatedWidgets.clear();
		}

		boolean callFinishTransaction = false;

		synchronized (this)
		{
			// Cleared here, so each deferred transaction is finished once, on the first draw after
			// it was applied.
			if (finishTransaction)
			{
				finishTransaction = false;
				hasActiveTransaction = false;
				callFinishTransaction = true;
			}
		}

		if (callFinishTransaction)
		{
			finishTransaction(true);
		}
	}

	private void cancelTransaction()
	{
		boolean callFinishTransaction = false;

		synchronized (this)
		{
			if (hasActiveTransaction)
			{
				hasActiveTransaction = false;
				finishTransaction = false;
				callFinishTransaction = true;
			}
		}

		if (callFinishTransaction)
		{
			finishTransaction(false);
		}
		else
		{
			deactivateTransaction();
		}
	}

	public void removeWidgets()
	{
		logger.i("removeWidgets");
		// All views are removed first, and the map and the invalidated set are emptied afterwards.
		for (int i = 0; i < ids2widgets.size(); i++)
		{
			View widget = ids2widgets.valueAt(i);
			removeView(widget);
		}
		ids2widgets.clear();
		invalidatedWidgets.clear();
		requestLayout();
	}

	public List<WgtLayoutParams> removeWidgets(String packageName)
	{
		Conditions.checkNotNull(packageName);
		List<WgtLayoutParams> result = CollectionFactory.newLinkedList();
		AppWidgetManager appMananger = AppWidgetManager.getInstance(getContext());
		for (int i = 0; i < ids2widgets.size(); i++)
		{
			View widget = ids2widgets.valueAt(i);
			WgtLayoutParams lp = (WgtLayoutParams) widget.getLayoutParams();
			AppWidgetProviderInfo info = appMananger.getAppWidgetInfo(lp.appWidgetId);
			// A widget whose provider info can no longer be found is removed as well.
			if (info == null || packageName.equals(info.provider.getPackageName()))
			{
				result.add(lp);
				// Map entries are deleted only after the loop, so valueAt indices stay valid while
				// iterating.
				removeView(widget);
			}
		}

		if (!result.isEmpty())
		{
			for (WgtLayoutParams lp : result)
			{
				ids2widgets.remove(lp.id);
				invalidatedWidgets.remove(lp.id);
			}
			requestLayout();
		}

		logger.i("removed appWidget " + result.size());

		return result;
	}

	public WgtLayoutParams removeWidget(int id)
	{				
		View widget = ids2widgets.get(id);
		logger.d("removeWidget" + widget);

		// An unknown id is not an error and yields null.
		if (widget == null) return null;

		// The id is freed at once so it can be reused, and no screenshot is taken of it any more.
		// The view itself is removed later on the UI thread.
		ids2widgets.delete(id);
		invalidatedWidgets.remove(id);
		WgtLayoutParams lp = (WgtLayoutParams) widget.getLayoutParams();
		post(new Runnable()
		{
			public void run()
			{
				removeView(widget);
			}
		});

		return lp;
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime)
	{
		// Hidden widgets still take part in layout but are never drawn on screen.
		return child.getTop() == INVISIBLE_UP ? false : super.drawChild(canvas, child, drawingTime);
	}

	/**
	 * Always returns true; failures are only printed. The bitmap is posted only when the offscreen
	 * update reports success, and it uses the widget's current laid-out size.
	 */
	private boolean updateScreenshot(View widget)
	{
		WgtLayoutParams lp = (WgtLayoutParams) widget.getLayoutParams();
		int w = widget.getWidth();
		int h = widget.getHeight();
		logger.i("updateScreenshot: " + lp.getId() + " (" + w + "," + h + ")");

		try
		{
			if (offscreenScreenshot.update(widget))
			{
				Bitmap bitmap = offscreenScreenshot.getBitmap();
				NativeCalls.postWidgetScreenshot(lp.getId(), bitmap, w, h);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Each widget whose provider info is still available gets a fresh view from widgetHost, so
	 * setWidgetHost must be called before this. Widgets without info keep their old view.
	 */
	public void recreateWidgets()
	{
		logger.i("recreateWidgets ");
		Intent intent= new Intent ("sec.android.intent.action.HOME_RESUME" );  
		getContext().sendBroadcast(intent);
		AppWidgetManager appMananger = AppWidgetManager.getInstance(getContext());

		for (int i = 0; i < ids2widgets.size(); i++)
		{
			View widget = ids2widgets.valueAt(i);
			WgtLayoutParams lp = (WgtLayoutParams) widget.getLayoutParams();
			AppWidgetProviderInfo info = appMananger.getAppWidgetInfo(lp.appWidgetId);

			if (info != null)
			{
				removeView(widget);

				View newWidget = widgetHost.createView(getContext(), lp.appWidgetId, info);

				doMeasure(newWidget, lp);
				addView(newWidget, lp);

				// The new view replaces the old one in the same slot, so it keeps its id and
				// layout params.
				ids2widgets.setValueAt(i, newWidget);
			}
		}
		logger.i("qqqq <<recreateWidgets ");
	}

	/**
	 * Tells native code that the current transaction has ended, with true on success.
	 */
	private static native void finishTransaction(boolean success);

	private static native void deactivateTransaction();

	/**
	 * Layout params with an absolute position, the controller's own id and the system appWidgetId;
	 * x and y are only set through setId or by the controller.
	 */
	public static class WgtLayoutParams extends ViewGroup.LayoutParams
	{
		private int x;
		private int y;
		private boolean initialised = false;
		private int id = FIRST_ID;
		private final int appWidgetId;

		public WgtLayoutParams(int width, int height, int appWidgetId)
		{
			super(width, height);
			this.appWidgetId = appWidgetId;
		}

		@Override
		public String toString()
		{
			return "WgtLayoutParams [id=" + id + ", height=" + height + ", width=" + width + "]";
		}

		/**
		 * Marks the params usable by addWidget and places them in the hidden slot for the id; for
		 * example, id 3 gives x = -4000 and y = INVISIBLE_UP.
		 */
		public void setId(int id)
		{
			initialised = true;

			this.id = id;
			x = (id + 1) * -1000;
			y = INVISIBLE_UP;
		}

		public int getId()
		{
			return id;
		}

		public int getAppWidgetId()
		{
			return appWidgetId;
		}

		public boolean isInitialised()
		{
			return initialised;
		}

	}

	private static Logger logger = Loggers.getLogger(WidgetController2.class.getName());
}
