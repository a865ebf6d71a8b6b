/*
 * Opens the Store tab's TAB_Aspects and checks its five aspect rows in order, with new-item
 * markers only where the seed has new items. It then checks that tapping a row and the shop menu
 * item start BrowseScreen with the expected category extras, and that the home menu item goes back
 * to Dashboard.
 */
package com.welvador.mycloud.store.ui;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.util.MyZoneApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.welvador.mycloud.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J37 from the Store tab: the five aspects with "new" markers; row, shop and home. */
@RunWith(RobolectricTestRunner.class)
public class BrowseAspectsTest {

    @Test
    public void aspectsShowNewMarkersAndOpenTheirListings() {
        TAB_Aspects aspects = StoreSupport.openStoreTab();
        MyZoneApplication app = (MyZoneApplication) aspects.getApplication();
        ListView rows = (ListView) aspects.findViewById(R.id.itemList);
        // the seed has new items under Top Music, Latest Movies and Best Publications only
        idleUntil("the new markers", 10000, () -> app.getNewItemsFixedCategories() != null
                && rows.getChildAt(0).findViewById(R.id.newItemIV).getVisibility() == View.VISIBLE);
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Each row adds its title, a "*" when its new marker is visible, and a "|".
            View row = rows.getChildAt(i);
            seen.append(((TextView) row.findViewById(R.id.txtTitle)).getText())
                    .append(row.findViewById(R.id.newItemIV).getVisibility() == View.VISIBLE ? "*" : "").append('|');
        }
        assertEquals("Top Music*|Latest Movies*|Best Publications*|Best Games|Best Ringtones|", seen.toString());

        // Row 1 is Latest Movies.
        rows.performItemClick(rows.getChildAt(1), 1, rows.getItemIdAtPosition(1));
        Intent browse = nextStartedActivity("BrowseScreen");
        // The aspect is passed as fixed category id 2, with category id 0.
        assertEquals(2, browse.getIntExtra(BrowseScreen.FIXED_CATEGORYID, -1));
        assertEquals(0, browse.getIntExtra(BrowseScreen.CATEGORY_ID, -1));
        assertEquals("Latest Movies", browse.getStringExtra(BrowseScreen.HEADER));

        shadowOf(aspects).clickMenuItem(R.id.shop);
        browse = nextStartedActivity("BrowseScreen");
        // The shop starts BrowseScreen with both ids 0.
        assertEquals(0, browse.getIntExtra(BrowseScreen.FIXED_CATEGORYID, -1));
        assertEquals(0, browse.getIntExtra(BrowseScreen.CATEGORY_ID, -1));

        shadowOf(aspects).clickMenuItem(R.id.home);
        Intent home = nextStartedActivity("Dashboard");
        // FLAG_ACTIVITY_CLEAR_TOP makes the home item return to the existing Dashboard rather than
        // stack another one on top.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
