package net.priredex.www.priredex.features.search

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

import net.priredex.www.priredex.R
import net.priredex.www.priredex.features.main.RoutingActivity

/**
 * Implementation of App Widget functionality.
 */
class SearchWidget : AppWidgetProvider() {
    /**
     * Runs for each widget id the system passes; an empty array updates nothing.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // There may be multiple widgets active, so update all of them
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onEnabled(context: Context) {
        // Enter relevant functionality for when the first widget is created
    }

    override fun onDisabled(context: Context) {

        // Enter relevant functionality for when the last widget is disabled
    }

    companion object {
        fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager,
                            appWidgetId: Int) {

            // The extra marks that RoutingActivity was opened from the widget.
            val intent = Intent(context, RoutingActivity::class.java)
            intent.putExtra("fromwidget", 1)
            // Request code 0 and a fixed intent mean every widget instance shares one
            // PendingIntent. FLAG_IMMUTABLE keeps the intent from being altered by whoever fires
            // it.
            val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
            // Construct the RemoteViews object
            val views = RemoteViews(context.packageName, R.layout.search_widget)
            // Instruct the widget manager to update the widget
            views.setOnClickPendingIntent(R.id.appwidget, pendingIntent)
            // Replaces the widget's whole view; it holds only the click target.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
}
