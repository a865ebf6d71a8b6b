/*
 * Test helpers that drive the store screens under Robolectric and read back what they show. Each
 * open method registers a fresh number through the app, builds the next screen from the intent the
 * app queued, and polls with idleUntil until a list has laid out a fixed number of children, so
 * callers always get a populated screen. The read helpers turn rows, entries and pager pages into
 * views or strings that tests can assert on. The tap helpers and nextViewIntent work through the
 * shadow application's queue of started activities, and reading from that queue consumes it, so
 * the order of calls decides which intent each helper sees.
 */
package com.welvador.mycloud.store.ui;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.devsmart.android.ui.HorizontalListView;
import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.store.ui.utils.StoreFragmentAdapter;
import com.welvador.mycloud.ui.Dashboard;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static com.welvador.mycloud.AppTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

/** Issues 10 and 11, the store: the way from the app's start to its screens, and reading their lists and pages. */
final class StoreSupport {

    /** The seed's "Pop Hits" category: seven items, so the pager pages once more near its end. */
    static final int POP_HITS = 8;

    /**
     * Holds static helpers only, so it is never instantiated.
     */
    private StoreSupport() {
    }

    /** Registers a new number and opens Dashboard's Store tab; waits for its five aspect rows. */
    static TAB_Aspects openStoreTab() {
        TAB_Aspects aspects = openTab(registerThroughApp(newMTNNumber()), "stores", TAB_Aspects.class);
        ListView rows = (ListView) aspects.findViewById(R.id.itemList);
        // Counts laid-out child views rather than adapter items, so the wait ends only once five
        // rows are on screen; it gives up after 5000 ms.
        idleUntil("the aspect rows", 5000, () -> rows.getChildCount() == 5);
        return aspects;
    }

    /** Taps the aspect row at position and starts the BrowseScreen it asks for. */
    static ActivityController<BrowseScreen> openAspect(TAB_Aspects aspects, int position) {
        ListView rows = (ListView) aspects.findViewById(R.id.itemList);
        // getChildAt indexes visible children, so position matches the adapter position only while
        // the list is scrolled to its top, as it is right after opening.
        rows.performItemClick(rows.getChildAt(position), position, rows.getItemIdAtPosition(position));
        // Builds the activity from the very intent the tap queued, so BrowseScreen receives the
        // extras the aspect row put on it.
        return Robolectric.buildActivity(BrowseScreen.class, nextStartedActivity("BrowseScreen")).setup();
    }

    /**
     * Registers a new number, opens Dashboard, then the listing of Pop Hits as BrowseScreen opens it
     * for a category that holds items (BrowseScreen starts TAB_Store); waits for its first five items.
     */
    static TAB_Store openPopHits() {
        // Dashboard is built from the registration's intent and set up before BrowseScreen is
        // created by hand with the category extras below.
        Robolectric.buildActivity(Dashboard.class, registerThroughApp(newMTNNumber())).setup();
        Intent category = new Intent(app(), BrowseScreen.class).putExtra(BrowseScreen.HEADER, "Top Music")
                .putExtra(BrowseScreen.CATEGORY_TITLE, "Pop Hits").putExtra(BrowseScreen.CATEGORY_ID, POP_HITS);
        Robolectric.buildActivity(BrowseScreen.class, category).setup();
        Intent[] listing = new Intent[1];
        // A one-element array lets the lambda keep the intent it found, because a lambda can only
        // capture effectively final locals; polls up to 10000 ms until TAB_Store has been started.
        idleUntil("the item listing", 10000, () -> (listing[0] = nextStartedActivity("TAB_Store")) != null);
        TAB_Store store = Robolectric.buildActivity(TAB_Store.class, listing[0]).setup().get();
        HorizontalListView list = (HorizontalListView) store.findViewById(R.id.listview);
        idleUntil("the items", 10000, () -> list.getChildCount() == 5);
        return store;
    }

    /** The horizontal list under the row header with the given (upper case) title, or null. */
    static HorizontalListView row(BrowseScreen browse, String title) {
        // Walks the category rows in order and returns the first whose header text matches; rows
        // without a categoryTitle view are skipped, and contentEquals compares against the
        // CharSequence without converting it.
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
            // For example, a new entry "Song A" with a thumbnail followed by "Song B" with no
            // thumbnail reads "Song A*, Song B?".
            shown.append(i == 0 ? "" : ", ").append(((TextView) entry.findViewById(R.id.title)).getText())
                    .append(entry.findViewById(R.id.newItemIV).getVisibility() == View.VISIBLE ? "*" : "")
                    .append(((ImageView) entry.findViewById(R.id.image)).getDrawable() == null ? "?" : "");
        }
        return shown.toString();
    }

    /** Taps the entry at position of a horizontal list. */
    static void tap(HorizontalListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    /** The next activity the app started to view something (the browser, the player), skipping others. */
    static Intent nextViewIntent() {
        Intent intent;
        // Drains started activities until it reaches a VIEW one and returns null once the queue is
        // empty; the non-VIEW intents it passes over are consumed and lost to later calls.
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null && !Intent.ACTION_VIEW.equals(intent.getAction())) {
        }
        return intent;
    }

    /** The view of the pager's current page. */
    static View currentPage(FragmentActivity screen) {
        ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
        // Builds the tag under which a FragmentPagerAdapter adds its fragments,
        // "android:switcher:" plus the pager id and the adapter's item id for the current page. If
        // no fragment carries that tag, this throws NullPointerException.
        return screen.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":"
                        + ((StoreFragmentAdapter) pager.getAdapter()).getItemId(pager.getCurrentItem())).getView();
    }

    static String text(View page, int id) {
        // Throws ClassCastException when the view under id is not a TextView.
        return ((TextView) page.findViewById(id)).getText().toString();
    }
}
