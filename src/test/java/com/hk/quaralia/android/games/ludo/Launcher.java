/*
 * A Robolectric test that writes the start sequence out as PNG files instead of asserting. start
 * builds each activity and advances the paused main looper so the splash fires its intent, then
 * calls snapshot, which draws the activity's content view into a bitmap. Native graphics mode
 * makes that drawing give real pixels, and the qualifiers fix the screen at 360x640 dp at xhdpi,
 * so at most 720x1280 pixels.
 */
package com.hk.quaralia.android.games.ludo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the program as its Android host would: SplashActivity, its delay, then the title activity
 * from the intent that the splash starts. Each screen is written to target/screens/ as PNG.
 * Run it with: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

    @Test
    public void start() throws Exception {
        // The host's part: media info for the music and sound resources.
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(2000, 0));

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        snapshot(splash, "splash", 1);

        // The same 2100 ms as Host.startTitle: just past the splash's 2 s delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        // next is null if the splash started nothing, and this line then throws
        // NullPointerException.
        System.out.println("splash started " + next.getComponent().getClassName());

        Activity title = Robolectric.buildActivity(LudoTitleActivity.class, next).setup().get();
        // 500 ms lets the work the title posts within that time run before the snapshot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // snapshot redraws 60 times on one bitmap and keeps the last, so anything onDraw changes
        // per call has moved on 60 steps.
        snapshot(title, "title", 60);
    }

    /** Draws the activity's screen surface frame by frame into a bitmap and writes the last one. */
    static void snapshot(Activity activity, String name, int frames) throws Exception {
        // The first child of android.R.id.content is the view the activity set as its content.
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Math.max keeps both sizes at least 1, since createBitmap throws for a zero width or
        // height, as before layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(content.getWidth(), 1),
                Math.max(content.getHeight(), 1), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < frames; i++) {
            // Each frame gets a new Canvas on the same bitmap, so frames draw over one another
            // without clearing.
            Canvas canvas = new Canvas(bitmap);
            // The two game views get onDraw directly, which skips draw's background and children;
            // any other view gets the full draw.
            if (content instanceof SplashView) {
                ((SplashView) content).onDraw(canvas);
            } else if (content instanceof LudoTitleView) {
                ((LudoTitleView) content).onDraw(canvas);
            } else {
                content.draw(canvas);
            }
        }
        // A relative path, so the folder lands under the working directory, the project root when
        // run through mvn.
        File dir = new File("target/screens");
        dir.mkdirs();
        // try-with-resources closes the stream even if compress throws; quality 100 has no effect
        // on lossless PNG.
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen " + name + " " + bitmap.getWidth() + "x" + bitmap.getHeight()
                + " -> target/screens/" + name + ".png");
    }
}
