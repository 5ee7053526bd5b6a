import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The soft-key menu, a dialog's soft keys, and the home page's address and search boxes. */
public class HomeAndMenuTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.start();
    }

    @Before
    public void closeAll() {
        Phone.closeAll();
    }

    /** The Feeds tab (keys '#' '#') of the home page, with no row focused. */
    static void feedsTab() {
        Phone.key(35);
        Phone.key(35);
        Phone.settle();
    }

    @Test
    public void mainMenuHasTheHomeItemsOrThePageSubmenusAndKeysChooseARow() throws Exception {
        feedsTab();
        Phone.key(-6);
        assertEquals(asList("Go to URL", "Search", "Add Bookmark", "Settings", "Help", "Exit"), Phone.labels(SoftKeys.menu));
        assertEquals("Select", SoftKeys.instance.leftLabel);
        Phone.choose("Settings");
        assertEquals(asList("Split Screen", "Font Size", "Image Quality", "Secure Connection", "Clear Cookies",
                "Mobile View", "Language Packs", "Sync Favorites"), Phone.labels(SoftKeys.menu.nextForm));
        Phone.key(-7);
        assertEquals(null, SoftKeys.menu);
        assertEquals("Menu", SoftKeys.instance.leftLabel);

        Phone.goTo("a.example/menu", Phone.page(1, "http://a.example/menu", "M"));
        Phone.key(-6);
        assertEquals(asList("Go to URL", "Search", "Add Bookmark", "Home", "Page", "Settings", "Help", "Exit"),
                Phone.labels(SoftKeys.menu));
        Phone.choose("Page");
        assertEquals(asList("Share", "Refresh", "Back", "Images"), Phone.labels(SoftKeys.menu.nextForm));
        Phone.choose("Refresh");
        assertEquals(null, SoftKeys.menu);
        assertTrue(Phone.gateway.await("<RF>").contains("<FB 1 1>"));
        Phone.settle();
        Phone.key(-6);
        Phone.key(49); // '1': the Home submenu
        assertEquals(asList("History", "Favorites", "Feeds"), Phone.labels(SoftKeys.menu.nextForm));
        Phone.key(42); // '*': History
        Phone.settle();
        assertEquals(asList(null, 1, 0), asList(SoftKeys.menu, (int) PageLoader.currentPage.type, ListView.current.mode));
    }

    @Test
    public void aDialogsSoftKeysShowItsLabelsFireItsCommandsAndGiveTheKeysBack() {
        feedsTab();
        int sent = Phone.gateway.requests().size();
        Dialog.show("Title", "Refresh?", 3, 7, 0);
        assertSame(Dialog.current, ReaderCanvas.overlay);
        assertEquals(asList("OK", "Cancel"), asList(SoftKeys.instance.leftLabel, SoftKeys.instance.rightLabel));
        Phone.key(-7);
        assertEquals(null, ReaderCanvas.overlay);
        assertEquals("Menu", SoftKeys.instance.leftLabel);
        Phone.settle();
        assertEquals(sent, Phone.gateway.requests().size());
        Dialog.show("Title", "Refresh?", 3, 7, 0);
        Phone.key(-6);
        assertEquals(null, Dialog.current);
        Phone.gateway.await("<RF>");
    }

    @Test
    public void addressBoxOpensTheGoToUrlBoxWhoseOkSendsTheUrlOrARecentOne() throws Exception {
        Phone.goTo("r.example/recent", Phone.page(1, "http://r.example/recent", "Recent page"));
        feedsTab();
        Phone.focus(ListView.addressField);
        Phone.key(-5);
        TextBox box = Phone.screen(TextBox.class);
        assertEquals(asList("Go to URL", "www."), asList(box.getTitle(), box.getString()));
        box.setString("b.example/x");
        Phone.command(TextBox.class, "OK");
        Phone.screen(ReaderCanvas.class);
        Phone.gateway.await("<url,b.example/x>");
        Phone.settle();
        Phone.focus(ListView.addressField);
        Phone.key(-5);
        Phone.command(TextBox.class, "Recent");
        Phone.screen(ReaderCanvas.class);
        assertEquals("Recent URLs", Phone.get(ReaderCanvas.overlay, "title"));
        Phone.pick(Phone.items().get(0)); // the latest page
        assertEquals("http://r.example/recent", Phone.screen(TextBox.class).getString());
    }

    @Test
    public void searchBoxSendsTheTextWithTheIdOfTheEngineChosenInTheSearchButtonsMenu() throws Exception {
        // a reply lists two search engines (op 80: time, count, then title, id and data of each)
        Phone.gateway.reply(new Phone.Ops().op(80).s(new Phone.Ops().op(0).op(0).op(0).op(0).v(2)
                .s("Web").v(7).v(0).s("News").v(9).v(0).bytes()).bytes());
        THJava.instance.onCommand(7);
        Phone.settle();
        feedsTab();
        Phone.focus(PageLoader.currentPage.focusItem); // the search button
        Phone.key(-5);
        assertEquals(asList("Web", "News"), Phone.labels(SoftKeys.menu));
        Phone.choose("News");
        AuthState searchBox = null;
        for (Object w : PageLoader.currentPage.root.children) {
            if (w instanceof AuthState && ((AuthState) w).inputType == 6) {
                searchBox = (AuthState) w;
            }
        }
        Phone.focus(searchBox);
        Phone.key(-5);
        TextBox box = Phone.screen(TextBox.class);
        assertEquals("Enter Text", box.getTitle());
        box.setString("cats");
        Phone.command(TextBox.class, "OK");
        Phone.gateway.await("<GS 9 4 cats>");
    }

    @Test
    public void aReleaseOverANestedSubmenusRowChoosesIt() {
        final boolean[] chosen = {false};
        MenuForm menu = new MenuForm(-1, 0, SoftKeys.barY, false);
        MenuForm sub = new MenuForm(-1, 0, 0, true);
        MenuForm nested = new MenuForm(-1, 0, 0, true);
        menu.addItem(-1, "A", 0, sub);
        sub.addItem(-1, "B", 0, nested);
        nested.addChoice("C", 0, w -> chosen[0] = true);
        SoftKeys.setMenu(menu);
        Phone.key(-5);
        Phone.key(-5); // B opens the nested submenu
        nested.layout();
        int x = (Integer) Phone.get(nested, "left") + 5;
        int y = (Integer) Phone.get(nested, "top") + 5;
        Phone.canvas.pointerPressed(x, y);
        Phone.canvas.pointerReleased(x, y);
        assertTrue(chosen[0]);
    }
}
