package jp.taldatia.superloudtrial;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

/**
 * The 4x2 widget. apWservice draws it; its buttons go to mainWidget45, the one button receiver.
 */
public class mainWidget42 extends AppWidgetProvider {
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
	int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		apWidget.startWidgetService(context, apWservice.WIDGET_42);
	}
}
