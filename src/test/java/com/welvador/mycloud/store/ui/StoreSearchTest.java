/*
 * Checks store search: a query from TAB_Store opens SearchResults, which lists matches a page at a
 * time under a header with the total. Leaving while the results load must not repeat any of them.
 * A tapped result opens in SearchItemScreen's pager at the same position. A SearchItemScreen
 * opened with only a query string loads its own matches.
 */
package com.welvador.mycloud.store.ui;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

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

@RunWith(RobolectricTestRunner.class)
public class StoreSearchTest {

    @Test
    public void searchListsTheMatchesPageByPageAndOpensTheTappedOneInAPager() {
        TAB_Store store = openPopHits();
        ((EditText) store.findViewById(R.id.searchText)).setText(" the ");
        store.findViewById(R.id.searchButton).performClick();
        ActivityController<SearchResults> search =
                Robolectric.buildActivity(SearchResults.class, nextStartedActivity("SearchResults")).setup();
        SearchResults results = search.get();
        // six items hold "the" in author, descriptions or title, in any case: a page of five, then one
        TextView header = (TextView) results.findViewById(R.id.txtHeaderSearch);
        // the user leaves while the results load and returns after they came in: each result shows once
        search.pause().stop();
        idleUntil("the results while away", 10000, () -> header.getText().toString().equals("6 results"));
        search.restart().resume();
        // The header stays at "6 results" once the second page is in as well.
        idleUntil("the second page", 10000, () -> header.getText().toString().equals("6 results"));
        HorizontalListView list = (HorizontalListView) results.findViewById(R.id.listview);
        StringBuilder titles = new StringBuilder();
        // The titles are read from the list's child views, in the order shown.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.append(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText()).append('|');
        }
        assertEquals("Sunny Side|Harbour Chase|Morning Light|Captain Volt #1|Run Around|Old Phone Bell|", titles.toString());

        // Result 3 is Captain Volt #1.
        tap(list, 3);
        SearchItemScreen screen = open(SearchItemScreen.class);
        assertEquals(3, ((ViewPager) screen.findViewById(R.id.pager)).getCurrentItem());
        // The pager keeps the tapped position, and its header shows the same total.
        assertEquals("6 results", ((TextView) screen.findViewById(R.id.txtHeader)).getText().toString());
        View page = currentPage(screen);
        assertEquals("Captain Volt #1", text(page, R.id.titleText));
        // a publication is read from its link
        assertEquals("Read More", text(page, R.id.button1));
        page.findViewById(R.id.button1).performClick();
        // The button opens the publication's .txt link.
        assertEquals("http://downloads.example/content/captain-volt-1.txt", nextViewIntent().getDataString());

        // a search not made yet ("mila": two items) opened in the pager: the user leaves while it loads
        // and returns after the items came in: each shows once
        ActivityController<SearchItemScreen> mila = Robolectric.buildActivity(SearchItemScreen.class,
                new Intent(app(), SearchItemScreen.class).putExtra(SearchItemScreen.SEARCH_STRING, "mila")).setup();
        View progress = mila.get().findViewById(R.id.progressBarCTGVI);
        mila.pause().stop();
        idleUntil("the mila items while away", 10000, () -> progress.getVisibility() == View.GONE);
        mila.restart().resume();
        // The two "mila" items give exactly two pages.
        assertEquals(2, ((ViewPager) mila.get().findViewById(R.id.pager)).getAdapter().getCount());
    }
}
