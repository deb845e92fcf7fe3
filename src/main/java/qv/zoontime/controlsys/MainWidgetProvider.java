/*
 * Ties the life of WidgetService to the widget: every update request starts the service, and
 * removing the last widget stops it.
 */
package qv.zoontime.controlsys;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * Home-screen widget. WidgetService fills its views; it runs while at least one widget is placed.
 */
public class MainWidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		// This runs on every update, and a repeated startService reaches the already running
		// service instead of creating another.
		context.startService(new Intent(context, WidgetService.class));
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);

		// The last widget was removed.
		context.stopService(new Intent(context, WidgetService.class));
	}
}
