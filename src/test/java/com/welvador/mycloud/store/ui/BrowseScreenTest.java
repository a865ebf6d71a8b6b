/*
 * Checks BrowseScreen for the Top Music aspect: a vertical list of category rows, each a
 * HorizontalListView that fills five entries at a time with sub-categories or items. Scrolling to
 * the end of a row or of the list asks for the next page. Stopping and restarting the screen keeps
 * what was loaded. Taps start StoreItemScreen for an item or another BrowseScreen for a
 * sub-category. A shop screen stopped while its categories load shows its one row only once.
 */
package com.welvador.mycloud.store.ui;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ScrollView;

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

/** J37 BrowseScreen: a row per category, filled 5 at a time with sub-categories or items; cached; taps. */
@RunWith(RobolectricTestRunner.class)
public class BrowseScreenTest {

    @Test
    public void aspectShowsItsCategoriesAsRowsPagedInAndCached() {
        ActivityController<BrowseScreen> topMusic = openAspect(openStoreTab(), 0);
        BrowseScreen browse = topMusic.get();
        ViewGroup rows = (ViewGroup) browse.findViewById(R.id.categoriesList);
        // six categories and six sub-categories of Pop in the seed: two pages of 5 each
        idleUntil("six rows", 15000, () -> rows.getChildCount() == 6 && row(browse, "AFROBEAT") != null);
        // entries joins a row's titles with ", " and marks new ones with "*"; all six of Pop's
        // entries are awaited.
        idleUntil("the Pop row", 15000, () -> entries(row(browse, "POP"))
                .equals("Pop Hits*, Indie Pop*, Dance Pop, Synth Pop, K-Pop, Pop Classics"));
        idleUntil("the Jazz row", 15000, () -> entries(row(browse, "JAZZ")).equals("Blue Corner"));
        // A category with nothing under it gives an empty row.
        assertEquals("", entries(row(browse, "ROCK")));

        HorizontalListView pop = row(browse, "POP");
        // Only part of Pop's entries is loaded at this point, so the row is not marked as fully
        // loaded.
        assertFalse(pop.isAllLoaded);
        // This scrolls so that child 5's right edge meets the row's right edge, reaching the end
        // of the row and asking for its next page.
        pop.scrollTo(pop.getChildAt(5).getRight() - pop.getWidth(), 0);
        idleUntil("the end of the Pop row", 10000, () -> pop.isAllLoaded && !pop.isLoading);
        // more categories are asked for (the loading row) only once the user scrolls to their end
        ((ScrollView) browse.findViewById(R.id.scrollView)).scrollTo(0, rows.getHeight());
        // Reaching the bottom adds a loading row (six rows become seven), and it goes away once no
        // more categories come back.
        assertEquals(7, rows.getChildCount());
        idleUntil("the end of the categories", 10000, () -> rows.getChildCount() == 6);

        topMusic.pause().stop().restart();
        // Before resume runs, the rows and Pop's six entries are still there, so the restart did
        // not reload them.
        assertEquals(6, rows.getChildCount());
        assertEquals(6, row(browse, "POP").getAdapter().getCount());
        topMusic.resume();
        idleUntil("the rows again", 10000, () -> entries(row(browse, "JAZZ")).equals("Blue Corner"));

        tap(row(browse, "JAZZ"), 0);
        Intent item = nextStartedActivity("StoreItemScreen");
        // Jazz's only entry is item 109, and category id 2 comes along with it.
        assertEquals(109, item.getIntExtra("ITEM_ID", 0));
        assertEquals(2, item.getIntExtra(BrowseScreen.CATEGORY_ID, 0));

        tap(row(browse, "POP"), 0);
        Intent popHits = nextStartedActivity("BrowseScreen");
        // Pop's first entry is a sub-category, so it opens another BrowseScreen that carries the
        // aspect's header.
        assertEquals(8, popHits.getIntExtra(BrowseScreen.CATEGORY_ID, 0));
        assertEquals("Pop Hits", popHits.getStringExtra(BrowseScreen.CATEGORY_TITLE));
        assertEquals("Top Music", popHits.getStringExtra(BrowseScreen.HEADER));

        // the shop, left while its categories load and shown again after they came in: its one row shows once
        ActivityController<BrowseScreen> shop = Robolectric.buildActivity(BrowseScreen.class,
                new Intent(app(), BrowseScreen.class).putExtra(BrowseScreen.HEADER, "Shop")).setup();
        shop.pause().stop();
        idleUntil("the shop's row while away", 10000, () -> row(shop.get(), "FEATURED") != null
                && row(shop.get(), "FEATURED").getAdapter().getCount() == 1 && !row(shop.get(), "FEATURED").isLoading);
        shop.restart().resume();
        idleUntil("the shop's row", 10000, () -> entries(row(shop.get(), "FEATURED")).equals("Staff Picks*"));
        // After the resume that single row is still the only child, not added a second time.
        assertEquals(1, ((ViewGroup) shop.get().findViewById(R.id.categoriesList)).getChildCount());
    }
}
