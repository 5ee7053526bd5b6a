import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The home page's History, Favorites and Feeds tabs and what adds to, edits and deletes from their lists. */
public class ListsTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.start();
    }

    @Before
    public void closeAll() {
        Phone.closeAll();
    }

    /** The entries of a list as "title url". */
    static List<String> titles(Vector<MenuEntry> list) {
        List<String> titles = new ArrayList<String>();
        for (MenuEntry e : list) {
            titles.add(e.title + " " + e.url);
        }
        return titles;
    }

    /** The rows of the home page's tab as "title url". */
    static List<String> rows() {
        List<String> rows = new ArrayList<String>();
        for (Object w : PageLoader.currentPage.root.children) {
            if (w instanceof MenuItem && ((MenuItem) w).data != null) {
                rows.add(((MenuItem) w).text + " " + ((MenuItem) w).url);
            }
        }
        return rows;
    }

    /** The row showing this title. */
    static MenuItem row(String title) {
        for (Object w : PageLoader.currentPage.root.children) {
            if (w instanceof MenuItem && title.equals(((MenuItem) w).text)) {
                return (MenuItem) w;
            }
        }
        throw new AssertionError("no row " + title + " in " + rows());
    }

    /** Keys '*', '0' or '#' '#': the History, Favorites or Feeds tab. */
    static void tab(int... keys) {
        for (int key : keys) {
            Phone.key(key);
        }
        Phone.settle();
    }

    @Test
    public void tabsShowTheirStoredListsAsRowsAndARowOpensItsUrl() {
        PageLoader.cache.addHistory("Seen", "http://seen.example/", null, null, null);
        PageLoader.cache.addFavorite("Liked", "http://liked.example/", null, null);
        MenuEntry feed = new MenuEntry();
        feed.title = "Read";
        feed.url = "http://read.example/";
        PageLoader.cache.feedEntries.addElement(feed);
        tab(42);
        assertEquals(0, ListView.current.mode);
        assertEquals(titles(PageLoader.cache.historyEntries), rows());
        tab(48);
        assertEquals(2, ListView.current.mode);
        assertEquals(titles(PageLoader.cache.favoriteEntries), rows());
        tab(35, 35);
        assertEquals(1, ListView.current.mode);
        assertEquals(titles(PageLoader.cache.feedEntries), rows());
        Phone.focus(row("Read"));
        Phone.key(-5);
        Phone.gateway.await("<url,http://read.example/>");
    }

    @Test
    public void addBookmarkFormAddsThePageToTheFavoritesAndTheirStore() throws Exception {
        Phone.goTo("a.example/add", Phone.page(1, "http://a.example/add", "Add me"));
        Phone.key(-6);
        Phone.choose("Add Bookmark");
        Form form = Phone.screen(Form.class);
        TextField title = (TextField) form.get(0);
        assertEquals(asList("Add Bookmark", "Add me", "http://a.example/add"),
                asList(form.getTitle(), title.getString(), ((TextField) form.get(1)).getString()));
        title.setString("Added");
        Phone.command(Form.class, "OK");
        Phone.screen(ReaderCanvas.class);
        assertTrue(titles(PageLoader.cache.favoriteEntries).contains("Added http://a.example/add"));
        assertTrue(titles(new BrowserDataStore().favoriteEntries).contains("Added http://a.example/add"));
    }

    @Test
    public void editBookmarkChangesTheFocusedFavoritesTitleAndUrl() throws Exception {
        PageLoader.cache.addFavorite("Old title", "http://old.example/", null, null);
        tab(48);
        Phone.focus(row("Old title"));
        Phone.key(-6);
        Phone.choose("Edit Bookmark");
        Form form = Phone.screen(Form.class);
        assertEquals("Edit Bookmark", form.getTitle());
        ((TextField) form.get(0)).setString("New title");
        Phone.command(Form.class, "Edit");
        TextBox box = Phone.screen(TextBox.class);
        assertEquals("http://old.example/", box.getString());
        box.setString("http://new.example/");
        Phone.command(TextBox.class, "OK");
        form = Phone.screen(Form.class);
        assertEquals("http://new.example/", ((StringItem) form.get(1)).getText());
        Phone.command(Form.class, "OK");
        Phone.screen(ReaderCanvas.class);
        for (List<String> saved : asList(titles(PageLoader.cache.favoriteEntries), titles(new BrowserDataStore().favoriteEntries))) {
            assertTrue(saved.contains("New title http://new.example/"));
            assertFalse(saved.contains("Old title http://old.example/"));
        }
        assertTrue(rows().contains("New title http://new.example/"));
    }

    @Test
    public void deleteRemovesTheFocusedFavoriteAfterItsConfirmation() throws Exception {
        PageLoader.cache.addFavorite("Keep me", "http://keep.example/", null, null);
        PageLoader.cache.addFavorite("Drop me", "http://drop.example/", null, null);
        tab(48);
        Phone.focus(row("Drop me"));
        Phone.key(-6);
        Phone.choose("Delete");
        assertEquals(asList("Delete this favorite?", "Delete"), Phone.dialog().subList(0, 2));
        Phone.key(-6);
        for (List<String> saved : asList(titles(PageLoader.cache.favoriteEntries), titles(new BrowserDataStore().favoriteEntries), rows())) {
            assertTrue(saved.contains("Keep me http://keep.example/"));
            assertFalse(saved.contains("Drop me http://drop.example/"));
        }
    }

    @Test
    public void deleteAllEmptiesTheTabsListAndItsStoreAfterItsConfirmation() throws Exception {
        PageLoader.cache.addHistory("Old", "http://old-h.example/", null, null, null);
        tab(42);
        Phone.key(-6);
        Phone.choose("Delete All");
        assertEquals(asList("Clear history?", "Delete All"), Phone.dialog().subList(0, 2));
        Phone.key(-6);
        assertEquals(0, PageLoader.cache.historyEntries.size());
        assertEquals(0, new BrowserDataStore().historyEntries.size());
        assertEquals(0, rows().size());
    }

    @Test
    public void deleteConfirmationsNameWhatIsLostAndCancelKeepsIt() {
        PageLoader.cache.addFavorite("Fav", "http://fav.example/", null, null);
        MenuEntry feed = new MenuEntry();
        feed.title = "Feed";
        feed.url = "http://feed.example/";
        PageLoader.cache.feedEntries.addElement(feed);
        String[] deleteAll = {"Delete all favorites?", "Delete all feeds?"};
        String[] delete = {"Delete this favorite?", "Delete this feed?"};
        for (int t = 0; t < 2; t++) {
            tab(t == 0 ? new int[] {48} : new int[] {35, 35});
            int size = rows().size();
            THJava.instance.onCommand(106);
            assertEquals(deleteAll[t], Phone.get(Dialog.current, "text"));
            Phone.key(-7);
            Phone.focus(row(t == 0 ? "Fav" : "Feed"));
            THJava.instance.onCommand(105);
            assertEquals(delete[t], Phone.get(Dialog.current, "text"));
            Phone.key(-7);
            assertEquals(size, rows().size());
        }
        tab(42);
        THJava.instance.onCommand(106);
        Phone.key(-6);
        THJava.instance.onCommand(106);
        assertEquals("The list is empty.", Phone.get(Dialog.current, "text"));
    }

    @Test
    public void eachPageAddsAHistoryEntryAndHoldingBackListsThemToOpen() throws Exception {
        Phone.goTo("h.example/1", Phone.page(1, "http://h.example/1", "One"));
        Phone.goTo("h.example/2", Phone.page(2, "http://h.example/2", "Two"));
        Phone.goTo("h.example/1", Phone.page(3, "http://h.example/1", "One again"));
        List<String> history = titles(PageLoader.cache.historyEntries);
        assertEquals(asList("One again http://h.example/1", "Two http://h.example/2"), history.subList(0, 2));
        assertFalse(history.contains("One http://h.example/1"));
        Phone.canvas.keyPressed(-7); // Back held for a second
        Phone.sleep(1000);
        Phone.canvas.keyReleased(-7);
        List<String> expected = new ArrayList<String>();
        for (MenuEntry e : PageLoader.cache.historyEntries) {
            expected.add(e.title);
        }
        expected.add("More...");
        assertEquals(expected, Phone.labels(SoftKeys.menu));
        Phone.choose("Two");
        Phone.gateway.await("<url,http://h.example/2>");
    }

    @Test
    public void pushedFavoritesAndSearchBarKeepTheirStampsAndAnEmptySearchBarKeepsItsOnReload() {
        Phone.Ops stamp = new Phone.Ops().op(0x01).op(0x80).op(0x80).op(0x80); // the 4-byte stamp 0x01808080
        Phone.Ops favorites = new Phone.Ops().add(stamp).v(0x336699).s("Server").v(1)
                .s("Pushed").s("http://pushed.example/").v(0).s("");
        Phone.gateway.reply(new Phone.Ops().op(79).s(favorites.bytes()).op(80).s(new Phone.Ops().add(stamp).v(0).bytes()).bytes());
        THJava.instance.onCommand(7);
        Phone.settle();
        assertEquals(asList(0x01808080, 0x01808080), asList(BrowserDataStore.favoritesStamp, BrowserDataStore.sbarStamp));
        BrowserDataStore.sbarStamp = 0;
        new BrowserDataStore(); // as the next start reads the stores
        assertEquals(0x01808080, BrowserDataStore.sbarStamp);
    }

    @Test
    public void subscribeItemOpensTheFeedFormWhoseOkAddsTheFeedAndHidesTheItem() throws Exception {
        Phone.goTo("n.example/feed", Phone.page(1, "http://n.example/feed", "News")
                .op(9).v(20).v(100).v(0).v(0).s("Subscribe").v(0));
        ActionItem item = THJava.subscribeItem;
        assertEquals(3, item.linkType);
        Phone.focus(item);
        Phone.key(-5);
        Form form = Phone.screen(Form.class);
        assertEquals(asList("Feeds", "News", "http://n.example/feed"), asList(form.getTitle(),
                ((StringItem) form.get(0)).getText(), ((StringItem) form.get(1)).getText()));
        Phone.command(Form.class, "OK");
        Phone.screen(ReaderCanvas.class);
        assertTrue(titles(PageLoader.cache.feedEntries).contains("News http://n.example/feed"));
        assertTrue(titles(new BrowserDataStore().feedEntries).contains("News http://n.example/feed"));
        assertEquals(0, item.linkType);
        Phone.goTo("n.example/feed", Phone.page(2, "http://n.example/feed", "News")
                .op(9).v(20).v(100).v(0).v(0).s("Subscribe").v(0));
        assertEquals(0, THJava.subscribeItem.linkType); // a known feed offers no subscribe item
    }
}
