/*
 * Checks that a sub-category holding items does not stay in BrowseScreen but forwards to
 * TAB_Store. TAB_Store lists those items five at a time and loads the rest when the user scrolls
 * to the end, even if the user leaves while that page loads. A tapped item opens StoreItemScreen,
 * and a second visit reaches TAB_Store from the cached listing.
 */
package com.welvador.mycloud.store.ui;

import android.content.Intent;

import com.devsmart.android.ui.HorizontalListView;
import com.welvador.mcc.myzone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.welvador.mycloud.AppTestSupport.*;
import static com.welvador.mycloud.store.ui.StoreSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** J38: a category that holds items opens TAB_Store, which lists them 5 at a time, more on scroll. */
@RunWith(RobolectricTestRunner.class)
public class BrowseStoreTabTest {

    @Test
    public void categoryWithItemsOpensTheStoreTabPagedOnScroll() {
        BrowseScreen topMusic = openAspect(openStoreTab(), 0).get();
        // Pop's row must have children before its first entry can be tapped.
        idleUntil("the Pop row", 15000, () -> row(topMusic, "POP") != null && row(topMusic, "POP").getChildCount() > 0);
        tap(row(topMusic, "POP"), 0);
        Intent popHitsIntent = nextStartedActivity("BrowseScreen");
        // The captured intent is run as a real BrowseScreen, and because Pop Hits holds items that
        // screen starts TAB_Store and finishes.
        BrowseScreen popHits = Robolectric.buildActivity(BrowseScreen.class, popHitsIntent).setup().get();
        // A one-element array lets the lambda store the started intent, since a lambda can only
        // use effectively final locals.
        Intent[] storeTab = new Intent[1];
        idleUntil("TAB_Store", 10000, () -> (storeTab[0] = nextStartedActivity("TAB_Store")) != null);
        assertTrue(popHits.isFinishing());

        // Pop Hits holds seven items; BrowseScreen cached the first page of five
        ActivityController<TAB_Store> storeTabScreen = Robolectric.buildActivity(TAB_Store.class, storeTab[0]).setup();
        TAB_Store store = storeTabScreen.get();
        HorizontalListView list = (HorizontalListView) store.findViewById(R.id.listview);
        idleUntil("the first page", 10000, () -> entries(list)
                .equals("Sunny Side*, Midnight Drive*, Paper Hearts, Run Around, Golden Hour"));
        // Five of the seven items are loaded, so the list is not yet fully loaded.
        assertFalse(list.isAllLoaded);
        // Scrolling to the right edge of the fifth child reaches the end of the list, which asks
        // for the next page.
        list.scrollTo(list.getChildAt(4).getRight() - list.getWidth(), 0);
        // the user leaves while the next page loads and returns after it came in: each item shows once
        storeTabScreen.pause().stop();
        // The next page arrives while the activity is stopped.
        idleUntil("the next page while away", 10000, () -> !list.isLoading);
        storeTabScreen.restart().resume();
        // After the resume each of the seven titles appears exactly once.
        idleUntil("the rest", 10000, () -> list.isAllLoaded && entries(list)
                .equals("Sunny Side*, Midnight Drive*, Paper Hearts, Run Around, Golden Hour, Echoes, Homeward"));

        // Entry 5 is Echoes, item 106 in category 8.
        tap(list, 5);
        Intent item = nextStartedActivity("StoreItemScreen");
        assertEquals(106, item.getIntExtra("ITEM_ID", 0));
        assertEquals(8, item.getIntExtra(TAB_Store.CATEGORY_ID, 0));

        // the listing is cached as items: a second visit goes to TAB_Store without asking the server
        Robolectric.buildActivity(BrowseScreen.class, popHitsIntent).setup();
        // The check runs right away, with no polling, so TAB_Store was started from the cache
        // without waiting on the server.
        assertNotNull(nextStartedActivity("TAB_Store"));
    }
}
