package phone;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallanex.bledemo.R;
import com.vallanex.bledemo.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start on its host: the phone launches MainActivity with a lock in range, runs past the
 * splash, prints the texts on the screen and saves a picture of it under target/: first the
 * agreement dialog over the scan screen, then, once it is confirmed, the scan screen.
 * Run by the README's start command; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Phone phone = new Phone();
        StandInLock lock = new StandInLock(phone, "C0:FF:EE:00:00:01",
                phone.app.getString(R.string.name_Prefix) + "-01");
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        phone.advance(2000);
        lock.advertise();
        Dialog agreement = ShadowDialog.getLatestDialog();
        show(activity, agreement != null && agreement.isShowing() ? agreement : null, "start-1.png");
        if (agreement != null && agreement.isShowing()) {
            agreement.findViewById(R.id.tv_confirm).performClick();
            phone.idle();
            show(activity, null, "start-2.png");
        }
    }

    private static void show(Activity activity, Dialog dialog, String picture) throws Exception {
        View screen = activity.getWindow().getDecorView();
        System.out.println("==== screen: " + activity.getClass().getSimpleName()
                + (dialog == null ? "" : " with " + dialog.getClass().getSimpleName()));
        printTexts(screen);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            System.out.println("---- dialog:");
            printTexts(window);
            canvas.drawColor(Color.argb(120, 0, 0, 0));
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        File file = new File("target", picture);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("==== picture: " + file.getPath());
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
