/*
 * Builds the editor or the main screen as a visible activity and runs the main looper for three
 * seconds of wall time. It then prints each visible, non-empty text of the window depth first and
 * draws the whole decor view into a PNG. The screen property both picks the activity and names the
 * output file, so any value other than editor opens the main screen but still writes
 * screen-<value>.png.
 */
package com.meldelia.bharatiya_janata_party_election_tool;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldelia.bharatiya_janata_party_election_tool.activities.EditorActivity;
import com.meldelia.bharatiya_janata_party_election_tool.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric with the replacement server running, prints the texts of the
 * visible screen and writes a screenshot to target/screen-NAME.png. Not part of the test suite:
 * run it with the README's start command; -Dscreen=editor opens the editor instead of the main
 * screen.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Granted before the activity is built, so its setup already finds both storage
        // permissions held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String screen = System.getProperty("screen", "main");
        final Activity activity;
        if ("editor".equals(screen)) {
            // visible() attaches the window so the decor view gets a real size; with a zero width
            // or height the later createBitmap would throw.
            activity = Robolectric.buildActivity(EditorActivity.class, EditorActivity.getIntentToStart(RuntimeEnvironment.getApplication())).setup().visible().get();
        } else {
            activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        }
        // Lets the first server answers and thumbnails arrive.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            // Each pass runs whatever background work has posted to the main looper so far; the
            // sleep gives those threads real time to post.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("==== " + activity.getClass().getSimpleName() + " ====");
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // directory does not exist.
        File file = new File("target/screen-" + screen + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A hidden or gone view ends the walk for its whole subtree, so texts inside an invisible
        // parent are never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
