/*
 * Drives the home-screen widget from end to end. The provider's update starts WidgetService, whose
 * background loop pushes RemoteViews with memory and battery readings. A click on the widget opens
 * MainActivity, and disabling the last widget stops the service and ends the loop. captureUpdates
 * must run before the first update, since the views are seen only through the replaced widget
 * service. Every wait polls with a ten-second limit.
 */
package qv.zoontime.controlsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class WidgetTest extends DeviceTest {

	final Application app = RuntimeEnvironment.getApplication();
	/** The views each updateAppWidget call hands to the widget host. */
	final LinkedBlockingQueue<RemoteViews> updates = new LinkedBlockingQueue<RemoteViews>();

	/**
	 * Replaces AppWidgetManager's private binder with a proxy that records the second argument,
	 * the views, of each updateAppWidgetProvider call and answers every call with null, so nothing
	 * reaches a widget host.
	 */
	void captureUpdates() throws Exception {
		Class<?> service = Class.forName("com.android.internal.appwidget.IAppWidgetService");
		Object host = Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] { service }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				if (method.getName().equals("updateAppWidgetProvider"))
					updates.add((RemoteViews) args[1]);
				return null;
			}
		});
		ReflectionHelpers.setField(AppWidgetManager.getInstance(app), "mService", host);
	}

	/**
	 * Inflates the views under a throwaway parent, so their texts and click handlers can be used
	 * like those of normal views.
	 */
	View shown(RemoteViews views) {
		return views.apply(app, new FrameLayout(app));
	}

	@Test
	public void widgetShowsMemoryAndBatteryOpensTheAppAndStopsWithTheLastWidget() throws Exception {
		// 1536 × 1024 × 1024 bytes, asserted below to show as 1536MB.
		availableMemory(1536L * 1024 * 1024);
		captureUpdates();

		new MainWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { 1 }));
		assertEquals(WidgetService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// Creating the service starts its loop. The first update it sends is polled next, and a
		// timeout gives null, which fails in shown.
		ServiceController<WidgetService> service = Robolectric.buildService(WidgetService.class).create();

		View widget = shown(updates.poll(10, TimeUnit.SECONDS));
		Thread loop = null;
		// The loop thread is the one with a WidgetService frame, inner classes included, on its
		// stack; if none is found, loop stays null and the assert throws.
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
			for (StackTraceElement frame : thread.getValue())
				if (frame.getClassName().startsWith(WidgetService.class.getName()))
					loop = thread.getKey();
		assertTrue(loop.isAlive());
		// The loop's second pass keeps the one battery registration.
		updates.poll(10, TimeUnit.SECONDS);
		// A count above one would mean each pass registers the battery receiver again.
		int registrations = 0;
		for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers())
			if (receiver.getIntentFilter().hasAction(Intent.ACTION_BATTERY_CHANGED))
				registrations++;
		assertEquals(1, registrations);
		assertEquals("1536MB", text(widget, R.id.text_widget_mem));
		assertEquals("MHz", text(widget, R.id.text_widget_freq));
		widget.findViewById(R.id.layout_widget_main).performClick();
		idle();
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("temperature", 315)
				.putExtra("voltage", 4123).putExtra("level", 80));
		idle();
		RemoteViews battery;
		// Earlier updates may still be queued, so updates are drained until one shows the
		// broadcast's level.
		do
			battery = updates.poll(10, TimeUnit.SECONDS);
		while (!text(shown(battery), R.id.text_widget_level).equals("80%"));
		// Temperature arrives in tenths of a degree, 315 giving 31.5°C, and voltage in millivolts,
		// 4123 giving 4.123V.
		assertEquals("31.5°C", text(shown(battery), R.id.text_widget_temp));
		assertEquals("4.123V", text(shown(battery), R.id.text_widget_volt));

		new MainWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		assertEquals(WidgetService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// Robolectric records the stop request but does not run the service's lifecycle, so
		// destroy is called by hand; the loop then has ten seconds to end.
		service.destroy();
		loop.join(10000);
		assertFalse(loop.isAlive());
	}
}
