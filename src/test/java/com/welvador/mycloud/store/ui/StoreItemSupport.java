package com.welvador.mycloud.store.ui;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.devsmart.android.ui.HorizontalListView;
import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.ui.Dashboard;

import org.robolectric.Robolectric;

import static com.welvador.mycloud.AppTestSupport.*;

/** Issue 11 (store items): reaching an item listing from the app's start, and reading an item page. */
final class StoreItemSupport {

    /** The seed's "Pop Hits" category: seven items, so the pager pages once more near its end. */
    static final int POP_HITS = 8;

    private StoreItemSupport() {
    }

    /**
     * Registers a new number, opens Dashboard, then the listing of Pop Hits as BrowseScreen opens it
     * for a category that holds items (BrowseScreen starts TAB_Store); waits for its first five items.
     */
    static TAB_Store openPopHits() {
        Robolectric.buildActivity(Dashboard.class, registerThroughApp(newMTNNumber())).setup();
        Intent category = new Intent(app(), BrowseScreen.class).putExtra(BrowseScreen.HEADER, "Top Music")
                .putExtra(BrowseScreen.CATEGORY_TITLE, "Pop Hits").putExtra(BrowseScreen.CATEGORY_ID, POP_HITS);
        Robolectric.buildActivity(BrowseScreen.class, category).setup();
        Intent[] listing = new Intent[1];
        idleUntil("the item listing", 10000, () -> (listing[0] = nextStartedActivity("TAB_Store")) != null);
        TAB_Store store = Robolectric.buildActivity(TAB_Store.class, listing[0]).setup().get();
        HorizontalListView list = (HorizontalListView) store.findViewById(R.id.listview);
        idleUntil("the items", 10000, () -> list.getChildCount() == 5);
        return store;
    }

    /** Taps the item at position in a horizontal list and returns the intent the app starts. */
    static Intent tapItem(HorizontalListView list, int position, String screen) {
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        return nextStartedActivity(screen);
    }

    /** The view of the pager's current page. */
    static View currentPage(FragmentActivity screen) {
        ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
        return screen.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + pager.getCurrentItem()).getView();
    }

    static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }
}
