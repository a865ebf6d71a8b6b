/*
 * Test helpers that read the Buddies tab's list. They find the list view by id, turn each adapter
 * item into the text it shows, and find a row by that text so tests can check the row's views.
 */
package com.welvador.mycloud;

import android.view.View;
import android.widget.ListView;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.ui.BuddiesTab;
import com.welvador.mycloud.ui.util.BuddiesTabArrayData;

import java.util.ArrayList;
import java.util.List;

/** Issue 4 (Dashboard and the Buddies tab): reading the Buddies tab's list. */
public final class BuddiesSupport {

    private BuddiesSupport() {
    }

    public static ListView buddyList(BuddiesTab tab) {
        return (ListView) tab.findViewById(R.id.buddy_list);
    }

    /** The names the list shows, in its order. */
    public static List<String> shownNames(BuddiesTab tab) {
        ListView list = buddyList(tab);
        List<String> names = new ArrayList<String>();
        // The adapter is read again on each call, so the names match the list as it stands now.
        // Every item must be a BuddiesTabArrayData, or the cast fails.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(String.valueOf(((BuddiesTabArrayData) list.getAdapter().getItem(i)).textData));
        }
        return names;
    }

    /** The row view the list shows for that name (laid out as the screen draws it). */
    public static View row(BuddiesTab tab, String name) {
        // indexOf gives the first row that shows this name, or -1 when no row shows it; that index
        // goes straight to AppTestSupport.rowView.
        return AppTestSupport.rowView(buddyList(tab), shownNames(tab).indexOf(name));
    }
}
