/*
 * Checks rating an item from its page: five stars sent from the rating dialog show up on the page
 * and in the cached StoreItemDM. It then pages away and back, and checks that the page built anew
 * shows the item's own picture rather than the list's thumbnail.
 */
package com.welvador.mycloud.store.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.devsmart.android.ui.HorizontalListView;
import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.server.persist.models.StoreItemDM;
import com.welvador.mycloud.store.cache.CacheManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.welvador.mycloud.AppTestSupport.*;
import static com.welvador.mycloud.store.ui.StoreSupport.*;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StoreItemRateTest {

    @Test
    public void starsGoToTheServerAndThePageAndCachedRecordShowTheNewRating() {
        HorizontalListView list = (HorizontalListView) openPopHits().findViewById(R.id.listview);
        // Entry 3 of Pop Hits is Run Around.
        tap(list, 3);
        StoreItemScreen screen = open(StoreItemScreen.class);
        View page = currentPage(screen);
        ImageView picture = (ImageView) page.findViewById(R.id.bookIcon);
        // The item's bitmap must have loaded before the page is used.
        idleUntil("the picture", 10000, () -> picture.getDrawable() instanceof BitmapDrawable);
        assertEquals("Run Around", text(page, R.id.titleText));

        // Run Around has no ratings in the seed
        page.findViewById(R.id.rateButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(5);
        // The positive button sends the rating.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With no earlier ratings, one five-star rating gives "5/5", and the cached record for
        // item 104 also holds 5.
        idleUntil("the new rating", 10000, () -> text(page, R.id.ratingTV).equals("5/5"));
        assertEquals(5, ((StoreItemDM) CacheManager.getInstance().lookUp(104).get(0)).rating);

        // the page made again after paging away shows the item's own picture, not the list's thumbnail
        ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
        pager.setCurrentItem(0, false);
        // Once the old page view has no parent, the pager has dropped it, so going back must build
        // it anew.
        idleUntil("the first page", 5000, () -> page.getParent() == null);
        pager.setCurrentItem(3, false);
        idleUntil("the page again", 5000, () -> currentPage(screen) != null);
        ImageView again = (ImageView) currentPage(screen).findViewById(R.id.bookIcon);
        // A width of 120 identifies the item's own picture.
        assertEquals(120, ((BitmapDrawable) again.getDrawable()).getBitmap().getWidth());
    }
}
