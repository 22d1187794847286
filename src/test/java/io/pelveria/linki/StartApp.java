package io.pelveria.linki;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.pelveria.linki.activity.MeetingActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way a phone does (README: "Start the app"): the server replacement runs on a
 * free localhost port, the launcher activity starts and each screen it opens is started in turn,
 * then the showing screen's name and texts are printed and a screenshot is saved under target/.
 * The default test run skips this class.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {

    @Test
    public void start() throws Exception {
        System.out.println("API server replacement at " + server.baseUrl());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = launch(activityClass(launch), launch);
        // Follow the screens that each one opens, as Android would, until one stays.
        while (true) {
            Activity current = screen;
            waitFor("the app to settle", () -> true);
            for (int i = 0; i < 100 && shadowOf(current).peekNextStartedActivity() == null; i++) {
                waitFor("a moment", () -> true);
                Thread.sleep(20);
            }
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next == null) {
                break;
            }
            if (activityClass(next) == MeetingActivity.class) {
                bindTrackingService();
            }
            screen = launch(activityClass(next), next);
        }

        System.out.println("Showing: " + screen.getClass().getSimpleName() + " - " + screen.getTitle());
        printTexts(screen.getWindow().getDecorView());
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshot-" + screen.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
            if (!shown.equals("[null]")) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
