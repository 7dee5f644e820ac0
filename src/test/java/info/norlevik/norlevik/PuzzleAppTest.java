/*
 * Starts the puzzle app signed out from the data file named by the "db.file" property, or from the
 * sample file when it is unset, and prints the first screen, the banner state and the visible menu
 * items. A second test opens the privacy page from the menu and checks the URL its WebView loaded.
 */
package info.norlevik.norlevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class PuzzleAppTest {

    @Before
    public void database() throws Exception {
        // Reads the data file as UTF-8 and hands its text to Apps.database, which writes it to a
        // new file and points the property there.
        Apps.database(new String(Files.readAllBytes(Paths.get(System.getProperty("db.file", "stubs/sample-db.json"))), StandardCharsets.UTF_8));
    }

    // The README's start command: the first screen, signed out
    @Test
    public void start() {
        ActivityMain main = Apps.startPuzzleApp();
        String screen = Apps.screen(main);
        StringBuilder menu = new StringBuilder();
        Menu options = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        // Only visible menu items are listed, each in brackets.
        for (int i = 0; i < options.size(); i++)
            if (options.getItem(i).isVisible()) menu.append(" [").append(options.getItem(i).getTitle()).append(']');
        // The printed screen text, banner and menu are the output of the start command.
        System.out.println(screen + "banner: " + (main.mBannerAdView.isShown() ? "shown" : "hidden") + "\nmenu:" + menu);
        assertTrue(screen.endsWith("rnbqkbnr\npppppppp\n........\n........\n........\n........\nPPPPPPPP\nRNBQKBNR\n"));
        assertEquals(View.VISIBLE, main.signInButton.getVisibility());
        // Signed out, the banner ad is shown.
        assertTrue(main.mBannerAdView.isShown());
        assertEquals("Sign in", main.authMenuItem.getTitle().toString());
        assertFalse(main.levelsMenuItem.isVisible());
    }

    // The privacy page from the menu
    @Test
    public void infoFromMenu() {
        ActivityMain main = Apps.startPuzzleApp();
        shadowOf(main).clickMenuItem(R.id.action_info);
        // ActivityInfo is built from the intent the menu item started.
        ActivityInfo info = Robolectric.buildActivity(ActivityInfo.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The URL the WebView loaded last.
        assertEquals("https://puzzleapp.example/Privacy_Policy.htm", shadowOf(info.webView).getLastLoadedUrl());
    }
}
