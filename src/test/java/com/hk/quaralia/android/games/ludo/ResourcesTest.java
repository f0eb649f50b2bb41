/*
 * Catches mismatches between resources and code that would only show at run time. The first test
 * inflates each layout and checks the root and each listed id against the expected class. The
 * second scans the main Java sources for asset path literals, opens each through the AssetManager,
 * then checks token art built from a prefix. Both rely on Robolectric for the app's resources and
 * assets, and the second reads source files relative to the working directory.
 */
package com.hk.quaralia.android.games.ludo;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hk.quaralia.android.games.ludo.util.AppResources;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each layout has the views its code looks up, of the cast types; each asset the code names opens. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    /**
     * The Robolectric application, which gives access to the app's own resources and assets.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void layoutsInflateWithTheViewsTheCodeFinds() {
        // After the root class, the arguments run as id and class pairs; an odd count makes check
        // read past the array's end.
        check(R.layout.main, RelativeLayout.class, R.id.view_block, LinearLayout.class, R.id.banner_layout, LinearLayout.class);
        check(R.layout.confirm_dialog, LinearLayout.class, R.id.txt_question, TextView.class, R.id.btn_ok, Button.class,
                R.id.btn_cancel, Button.class, R.id.btn_2, Button.class, R.id.checkbox_block, LinearLayout.class,
                R.id.checkbox_save, CheckBox.class);
        check(R.layout.menu_dialog, RelativeLayout.class, R.id.caption, TextView.class, R.id.btn_how_to_play, Button.class,
                R.id.btn_quit, Button.class, R.id.btn_cancel, Button.class, R.id.layout_border, LinearLayout.class,
                R.id.image_checkbox_sfx, ImageView.class, R.id.image_checkbox_music, ImageView.class);
        check(R.layout.general_dialog, RelativeLayout.class, R.id.caption, TextView.class, R.id.btn_cancel, Button.class,
                R.id.btn_ok, Button.class, R.id.layout_content, LinearLayout.class);
        check(R.layout.medal_img, ImageView.class);
        check(R.layout.multiplayer_results_dialog, RelativeLayout.class, R.id.caption, TextView.class,
                R.id.btn_cancel, Button.class, R.id.btn_ok, Button.class, R.id.layout_content, LinearLayout.class,
                R.id.medal_1, ImageView.class, R.id.medal_2, ImageView.class, R.id.medal_3, ImageView.class,
                R.id.medal_4, ImageView.class, R.id.name_1, TextView.class, R.id.name_2, TextView.class,
                R.id.name_3, TextView.class, R.id.name_4, TextView.class);
        // View.class for the root and btn_cancel accepts any view, so only the id's presence is
        // checked there.
        check(R.layout.web_view, View.class, R.id.web_view, WebView.class, R.id.btn_ok, Button.class, R.id.btn_cancel, View.class);
        check(R.layout.achievement_toast, LinearLayout.class, R.id.icon, ImageView.class, R.id.title, TextView.class,
                R.id.content, TextView.class);
        check(R.layout.token_select_dialog, RelativeLayout.class, R.id.layout_image_select, LinearLayout.class,
                R.id.layout_picker_block, LinearLayout.class, R.id.btn_cancel, Button.class, R.id.btn_prev, Button.class,
                R.id.btn_next, Button.class, R.id.image_checkbox_free, ImageView.class,
                R.id.image_checkbox_bonus, ImageView.class, R.id.caption, TextView.class,
                R.id.theme_title, TextView.class, R.id.no_token_message, TextView.class);
        check(R.layout.input_name_dialog, LinearLayout.class, R.id.txt_name, EditText.class, R.id.btn_cancel, Button.class,
                R.id.btn_ok, Button.class);
        // token_on and token_off share one set of ids and types.
        for (int layout : new int[] {R.layout.token_on, R.layout.token_off})
            check(layout, LinearLayout.class, R.id.token_image, ImageView.class, R.id.token_id, TextView.class,
                    R.id.token_image_back, View.class);
    }

    /** root type, then pairs of view id and type. */
    private void check(int layout, Class<?> root, Object... idsAndTypes) {
        // A null parent inflates the layout alone, with no parent layout params applied; only the
        // view tree is checked.
        View v = LayoutInflater.from(ctx).inflate(layout, null);
        String name = ctx.getResources().getResourceEntryName(layout);
        // A subclass of the expected type also passes, since isInstance accepts subtypes.
        assertTrue(name + " root", root.isInstance(v));
        for (int i = 0; i < idsAndTypes.length; i += 2) {
            // findViewById returns null for a missing id, and isInstance(null) is false, so an
            // absent view fails too.
            View child = v.findViewById((Integer) idsAndTypes[i]);
            // The message gives the pair's index, e.g. #2 for the third pair at i = 4.
            assertTrue(name + " " + ((Class<?>) idsAndTypes[i + 1]).getSimpleName() + " #" + i / 2,
                    ((Class<?>) idsAndTypes[i + 1]).isInstance(child));
        }
    }

    @Test
    public void everyLiteralAssetPathOpens() throws Exception {
        // A quoted literal under images/ or fonts/ ending in .png or .ttf, e.g. "images/bg.png",
        // whose characters up to the closing quote include no '+' or '<'.
        Pattern full = Pattern.compile("\"((?:images|fonts)/[^\"+<]+\\.(?:png|ttf))\"");
        // Any quoted lower-case name with underscores ending in .html, such as "a_b.html", is
        // taken as a help document.
        Pattern help = Pattern.compile("\"([a-z_]+\\.html)\"");
        int n = 0;
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            // The cast to Iterable lets the for-each loop walk the stream, and the try closes it,
            // releasing the directories Files.walk holds open.
            for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
                StringBuilder code = new StringBuilder(); // the code's lines, not its comments
                for (String line : Files.readAllLines(f))
                    if (!line.trim().matches("(\\*|//|/\\*).*"))
                        code.append(line).append('\n');
                String src = code.toString();
                // n counts every asset opened across all files; open throws IOException for a
                // missing path, which fails the test.
                for (Matcher m = full.matcher(src); m.find(); n++)
                    ctx.getAssets().open(m.group(1)).close();
                for (Matcher m = help.matcher(src); m.find(); n++)
                    ctx.getAssets().open("help/" + m.group(1)).close(); // ManualActivity reads "help/" + doc
            }
        }
        // The count guards against the patterns matching nothing, for instance after a change in
        // how the code writes its paths.
        assertTrue(n > 60);
        // token art the code builds from the fixed "system/" prefix: a base variant and the tint layer
        for (int t : new int[] {1, 2, 3, 5, 6, 7, 8, 9, 10, 12, 13, 14, 15, 16}) {
            // A result of -1 from tokenVariant fails the check for that token number.
            assertNotEquals("token" + t, -1, AppResources.tokenVariant(ctx, "system/", t));
            // The plain file must also exist, e.g. t = 5 opens images/tokens/system/token5.png,
            // throwing IOException if it is absent.
            ctx.getAssets().open("images/tokens/system/token" + t + ".png").close();
        }
    }
}
