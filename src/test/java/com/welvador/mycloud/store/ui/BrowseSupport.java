package com.welvador.mycloud.store.ui;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.devsmart.android.ui.HorizontalListView;
import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.ui.Dashboard;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static com.welvador.mycloud.AppTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

/** Issue 10, browsing the store: the way from the app's start to the Store tab, and reading its lists. */
final class BrowseSupport {

    private BrowseSupport() {
    }

    /** Registers a new number, opens Dashboard and starts its Store tab as the TabHost would. */
    static TAB_Aspects openStoreTab() {
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class, registerThroughApp(newMTNNumber())).setup().get();
        Intent store = shadowOf(shadowOf(dashboard.getTabHost()).getSpecByTag("stores")).getContentAsIntent();
        TAB_Aspects aspects = Robolectric.buildActivity(TAB_Aspects.class, store).setup().get();
        ListView rows = (ListView) aspects.findViewById(R.id.itemList);
        idleUntil("the aspect rows", 5000, () -> rows.getChildCount() == 5);
        return aspects;
    }

    /** Taps the aspect row at position and starts the BrowseScreen it asks for. */
    static ActivityController<BrowseScreen> openAspect(TAB_Aspects aspects, int position) {
        ListView rows = (ListView) aspects.findViewById(R.id.itemList);
        rows.performItemClick(rows.getChildAt(position), position, rows.getItemIdAtPosition(position));
        return Robolectric.buildActivity(BrowseScreen.class, nextStartedActivity("BrowseScreen")).setup();
    }

    /** The horizontal list under the row header with the given (upper case) title, or null. */
    static HorizontalListView row(BrowseScreen browse, String title) {
        ViewGroup rows = (ViewGroup) browse.findViewById(R.id.categoriesList);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView header = (TextView) rows.getChildAt(i).findViewById(R.id.categoryTitle);
            if (header != null && title.contentEquals(header.getText())) {
                return (HorizontalListView) rows.getChildAt(i).findViewById(R.id.listview);
            }
        }
        return null;
    }

    /** The shown entries of a list, "*" after those with the "new" marker, "?" after those without a thumbnail. */
    static String entries(HorizontalListView list) {
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View entry = list.getChildAt(i);
            shown.append(i == 0 ? "" : ", ").append(((TextView) entry.findViewById(R.id.title)).getText())
                    .append(entry.findViewById(R.id.newItemIV).getVisibility() == View.VISIBLE ? "*" : "")
                    .append(((ImageView) entry.findViewById(R.id.image)).getDrawable() == null ? "?" : "");
        }
        return shown.toString();
    }

    static void tap(HorizontalListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }
}
