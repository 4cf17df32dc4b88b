package com.melverix.DLNAControl.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.melverix.DLNAControl.R;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The start: Robolectric plays the phone for -Dseconds (20 by default) beside the DLNA peers, then prints the main
 * list and writes target/start.png. Runs only when named: mvn -B test -Dtest=StartApp */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {
    @Test
    public void start() throws Exception {
        Peers.start();
        ActivityController<dlna> controller = launch();
        for (long waited = 0; waited < Long.getLong("seconds", 20) * 1000; waited += 100) {
            run(100);
        }
        System.out.println("Main list:");
        for (View row : DlnaControlTest.rows(controller.get())) {
            System.out.println("  " + ((TextView) row.findViewById(R.id.tv_add_item)).getText());
        }
        View screen = controller.get().getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
        close(controller);
    }
}
