/*
 * Builds every activity that the package manager lists for ACTION_MAIN with CATEGORY_LAUNCHER in
 * the app's own package. It renders each one's decor view into a bitmap at the display's size,
 * then walks the same view tree for its texts. The screens are handled one after another, in the
 * order the query returns them, and the shared Host runs after each setup.
 */
package com.fensanex.holmi_tahatama_wa_khtafa;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * The app's start: launches each launcher activity of the manifest, lets the host run what it
 * starts, writes a PNG of each screen to target/screens/ and prints its path and visible texts.
 * Run with: mvn test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void launchScreens() throws Exception {
        Host host = new Host();
        // setPackage limits the query to this app, so launcher activities of other packages are
        // not picked up.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        List<ResolveInfo> launchers = host.app.getPackageManager().queryIntentActivities(main, 0);
        for (ResolveInfo launcher : launchers) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
            Activity screen = Robolectric.buildActivity(type).setup().get();
            host.run();
            View root = screen.getWindow().getDecorView();
            DisplayMetrics metrics = screen.getResources().getDisplayMetrics();
            // The tree is measured and laid out by hand with EXACTLY specs at the display size.
            // Without this its views can keep a zero size and draw nothing into the bitmap.
            root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
            Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
            // Real pixels reach the bitmap only because the class runs in Robolectric's NATIVE
            // graphics mode.
            root.draw(new Canvas(bitmap));
            File png = new File("target/screens", type.getSimpleName() + ".png");
            png.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(png)) {
                // The quality of 100 is ignored for PNG, which is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println(png.getAbsolutePath());
            printTexts(root);
        }
    }

    /**
     * Walks the tree depth first in child order, so texts print in tree order rather than in their
     * order on screen. A view that is GONE or INVISIBLE is skipped together with its whole
     * subtree, and empty texts are left out. Buttons and edit fields extend TextView, so their
     * texts print too.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
