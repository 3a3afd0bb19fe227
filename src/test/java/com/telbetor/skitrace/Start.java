/*
 * Starts the replacement server and then the main screen with its recording service, under
 * Robolectric's native graphics. It draws the whole window into a bitmap and saves it as
 * target/main-screen.png. It then prints every visible, non-empty text on the screen, and on the
 * latest dialog if that dialog is still showing.
 */
package com.telbetor.skitrace;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telbetor.skitrace.gui.MainActivity;
import com.telbetor.skitrace.stub.ReplacementServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The start: runs the replacement server and the main screen with its recording service, saves target/main-screen.png, prints the texts shown. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void run() throws Exception {
        // The server comes up before the activity, so requests made while the main screen starts
        // can reach it.
        ReplacementServer.start();
        MainActivity activity = TestSupport.startMain();
        // The decor view is drawn rather than the content view, so the image includes everything
        // the window shows.
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen (target/main-screen.png):");
        printTexts(screen);
        // Only the most recent dialog is checked, and it is printed only while it is still
        // showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
    }

    private static void printTexts(View view) {
        // A hidden view, or one with no area on screen, is skipped along with its whole subtree,
        // so texts clipped out of view are not printed.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()))
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        // Children are visited depth-first in child order, so the texts print in layout order.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
