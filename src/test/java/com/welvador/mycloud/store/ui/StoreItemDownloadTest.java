/*
 * Checks that the download and play buttons of an item page open VIEW intents for the item's
 * content, and that each click raises the download count shown on the page and stored in the
 * cached StoreItemDM. It also fetches the download URL directly to check the content returned for
 * that name.
 */
package com.welvador.mycloud.store.ui;

import android.content.Intent;
import android.view.View;

import com.devsmart.android.ui.HorizontalListView;
import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.server.persist.models.StoreItemDM;
import com.welvador.mycloud.store.cache.CacheManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import static com.welvador.mycloud.AppTestSupport.*;
import static com.welvador.mycloud.store.ui.StoreSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StoreItemDownloadTest {

    @Test
    public void downloadAndPlayCountOnTheServerThenOpenTheContent() throws Exception {
        // openPopHits leads to the Pop Hits TAB_Store, and its first entry is Sunny Side.
        HorizontalListView list = (HorizontalListView) openPopHits().findViewById(R.id.listview);
        tap(list, 0);
        StoreItemScreen screen = open(StoreItemScreen.class);
        View page = currentPage(screen);
        assertEquals("Sunny Side", text(page, R.id.titleText));
        // The count shown now is the base for the later checks of one and two more.
        int count = Integer.parseInt(text(page, R.id.downloadTV));

        page.findViewById(R.id.button1).performClick();
        Intent download = nextViewIntent();
        assertEquals("http://downloads.example/DownloadContentServlet?contentName=sunny-side.mp3", download.getDataString());
        // The shown count rises once the server has counted the download, and the cached record
        // for item 101 holds the same number.
        idleUntil("the new count", 10000, () -> text(page, R.id.downloadTV).equals(String.valueOf(count + 1)));
        assertEquals(count + 1, ((StoreItemDM) CacheManager.getInstance().lookUp(101).get(0)).downloadCount);
        // the browser's part: the stand-in serves the content by name
        HttpURLConnection c = (HttpURLConnection) new URL(download.getDataString()).openConnection();
        try (InputStream in = c.getInputStream()) {
            // The "\\A" delimiter makes Scanner return the whole body as one token.
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("Sunny Side by The Brights"));
        }

        page.findViewById(R.id.playButton).performClick();
        Intent play = nextViewIntent();
        // Play opens the content URL itself with type video/3gp and raises the count once more.
        assertEquals("http://downloads.example/content/sunny-side.mp3 video/3gp", play.getDataString() + " " + play.getType());
        idleUntil("the next count", 10000, () -> text(page, R.id.downloadTV).equals(String.valueOf(count + 2)));
    }
}
