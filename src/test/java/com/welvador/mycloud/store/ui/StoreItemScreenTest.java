/*
 * Checks StoreItemScreen: it opens on the tapped item's page in a ViewPager and loads the
 * category's next page of items when the pager nears the end of what it has. It checks one page's
 * fields and picture. It then opens the screen for a category that has not been listed yet, and
 * checks that leaving while its items load still shows the single item only once.
 */
package com.welvador.mycloud.store.ui;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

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
public class StoreItemScreenTest {

    @Test
    public void theTappedItemOpensInThePagerWhichPagesMoreNearItsEnd() {
        HorizontalListView list = (HorizontalListView) openPopHits().findViewById(R.id.listview);
        // Entry 4 is Golden Hour, the last of the first five.
        tap(list, 4);
        StoreItemScreen screen = open(StoreItemScreen.class);
        ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
        // The pager opens on the tapped position.
        assertEquals(4, pager.getCurrentItem());
        // the last of five pages is near the end: the pager asks for the next page of the category
        idleUntil("the next page of items", 10000, () -> pager.getAdapter().getCount() == 7);
        // Page titles read position + 1 over the total: index 4 of 7 gives "5/7".
        assertEquals("5/7", pager.getAdapter().getPageTitle(4));

        View page = currentPage(screen);
        // Title, author, price, rating, download count and description are joined with "|" and
        // compared in one check.
        assertEquals("Golden Hour|Mila Ray|9|4/5|18|Golden Hour by Mila Ray. Warm acoustic pop.",
                text(page, R.id.titleText) + "|" + text(page, R.id.authorText) + "|" + text(page, R.id.priceText) + "|"
                + text(page, R.id.ratingTV) + "|" + text(page, R.id.downloadTV) + "|" + text(page, R.id.bookDesc));
        ImageView picture = (ImageView) page.findViewById(R.id.bookIcon);
        idleUntil("the picture", 10000, () -> picture.getDrawable() instanceof BitmapDrawable);
        assertEquals(120, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());

        // an item of a category not listed yet (Jazz, one item): the user leaves while its items load
        // and returns after they came in: the item shows once
        ActivityController<StoreItemScreen> jazz = Robolectric.buildActivity(StoreItemScreen.class,
                new Intent(app(), StoreItemScreen.class).putExtra(StoreItemScreen.CATEGORY_ID, 2)).setup();
        View progress = jazz.get().findViewById(R.id.progressBarCTGVI);
        jazz.pause().stop();
        // The progress bar going away marks the end of the load.
        idleUntil("the Jazz items while away", 10000, () -> progress.getVisibility() == View.GONE);
        jazz.restart().resume();
        // After the resume the one Jazz item fills exactly one page.
        assertEquals(1, ((ViewPager) jazz.get().findViewById(R.id.pager)).getAdapter().getCount());
    }
}
