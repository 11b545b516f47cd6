/*
 * Started as a test with -Dscreen naming a launcher screen by simple class name. It builds the
 * launcher intent, sets that activity up and runs the services it starts through Services. It then
 * lays the window out at 480x800, prints the title and the visible view tree, and draws the window
 * into a PNG under target. NATIVE graphics mode makes the drawing produce real pixels.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command of the README: opens the launcher screen named by -Dscreen as the launcher
 * does (the application starts first), prints what it shows and saves a picture of its window.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenLauncher {
    @Test
    public void start() throws Exception {
        // Audio617915 when no property is given.
        String screen = System.getProperty("screen", "Audio617915");
        Services services = new Services();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), getClass().getPackage().getName() + "." + screen);
        // The class comes from the intent's component, so the name must be an activity in this
        // test's package. An unknown name makes Class.forName throw, and a non-activity class
        // makes asSubclass throw.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Runs the intents the screen started on creation, so what follows shows their effect.
        services.deliver();

        View window = activity.getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        // Fixed size, so the printed tree and the picture match the 480x800 bitmap.
        window.layout(0, 0, 480, 800);
        System.out.println("Screen " + screen + ": " + activity.getTitle());
        print(window, "  ");

        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // Relative to the working directory. FileOutputStream throws if target does not exist.
        File png = new File("target", screen + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the window: " + png.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        // An invisible or gone view is skipped with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without an id get an empty name and print no name of their own.
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // CompoundButton is itself a TextView, so switches and check boxes print their text
            // followed by [on] or [off].
            String state = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? " [on]" : " [off]") : "";
            System.out.println(indent + name + " \"" + ((TextView) view).getText() + "\"" + state);
        } else if (view instanceof ImageButton) {
            System.out.println(indent + "[" + name + "]" + (view.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof SeekBar) {
            SeekBar bar = (SeekBar) view;
            System.out.println(indent + name + " " + bar.getProgress() + "/" + bar.getMax());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Indentation grows only below named views, so unnamed wrappers do not deepen the
                // output. A named group at "  " puts its children at "    ".
                print(group.getChildAt(i), indent + (name.isEmpty() ? "" : "  "));
            }
        }
    }
}
