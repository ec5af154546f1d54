/*
 * Stand-in: the launcher's widget host as far as partial updates go, which the host lacks
 * (Robolectric's AppWidgetManager drops partiallyUpdateAppWidget). A partial update is applied on
 * top of the widget's current views, as a launcher merges it into the last full update. In force
 * for every run through robolectric.properties.
 */
package standin.host;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class PartialWidgetUpdateShadow extends ShadowAppWidgetManager {

    @Implementation
    protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
        partiallyUpdateAppWidget(new int[] {appWidgetId}, views);
    }

    @Implementation
    protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
        for (int appWidgetId : appWidgetIds) {
            View view = getViewFor(appWidgetId);
            views.reapply(view.getContext(), view);
        }
    }
}
