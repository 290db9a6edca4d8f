/*
 * Drives MainActivity under Robolectric on a fixed 360x760dp screen, clicking its buttons and
 * checkboxes and handing picked images back through the shadow activity, so no real picker app is
 * involved. Each picked image is a temporary PNG filled with one colour, which lets a saved icon's
 * centre pixel be compared with that colour after resizing. Loading and saving finish off the main
 * thread, so every check after them polls through waitFor. Saved icons are looked for in the
 * folder held by icons, and the save tests require that folder to be absent until a valid save
 * runs.
 */
package io.teltario.appiconresizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics mode makes Bitmap drawing and PNG encoding produce real pixels, which both the
 * screenshot and the pixel checks on saved icons depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
public class MainActivityTest {

    /**
     * Color.rgb gives full alpha, so ImageIO's getRGB on an unchanged opaque pixel returns this
     * exact int; a uniform fill keeps resampling from altering the centre pixel.
     */
    private static final int COLOUR = Color.rgb(200, 40, 90);

    /**
     * The save checks list this folder, so a count of 2 means exactly the two checked sizes were
     * written.
     */
    private final File icons = new File(Environment.getExternalStorageDirectory(), MyConstants.IMAGE_FOLDER_NAME);

    /** Started as a launcher would; the README's start command runs this alone and keeps target/screen.png. */
    @Test
    public void launcherStartsMainActivityWithEveryView() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The activity class comes from the manifest's launcher intent rather than from
        // MainActivity.class, so this also checks that MainActivity is the launch entry; setup()
        // takes it through create, start, resume and visible so the views are laid out.
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        assertTrue(activity instanceof MainActivity);
        for (int id : new int[]{R.id.bu_setIcon, R.id.iv_iconView, R.id.ch_36, R.id.ch_48, R.id.ch_72, R.id.ch_96, R.id.ch_144, R.id.ch_192, R.id.ch_512, R.id.bu_saveIcons}) {
            // isShown is true only if the view and every ancestor are visible and attached to a
            // window.
            assertTrue(activity.findViewById(id).isShown());
        }
        View screen = activity.getWindow().getDecorView();
        // The decor view has non-zero size only after setup() laid out the window; createBitmap
        // throws on a zero width or height.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory, so the target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void pickShowsSquareImageOnly() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ImageView preview = activity.findViewById(R.id.iv_iconView);

        activity.findViewById(R.id.bu_setIcon).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent get = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        assertEquals("image/*", get.getType());
        Intent pick = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());

        // a cancelled pick loads nothing, a non-square one brings the dialog
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, new Intent().setData(image(64, 64)));
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(image(80, 40)));
        // The dialog can appear asynchronously, after the image has been decoded and measured as
        // 80 by 40.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Not Square Icon", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertNull(preview.getDrawable());

        // a square one is shown
        pick(activity, 64);
    }

    @Test
    public void saveWritesEachCheckedSize() throws Exception {
        // Without this grant, save is diverted to the permission dialog tested below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        activity.findViewById(R.id.bu_saveIcons).performClick();
        assertEquals("Please select an icon file first !", ShadowToast.getTextOfLatestToast());
        pick(activity, 300);
        // a rejected non-square pick leaves the square one to be saved
        activity.findViewById(R.id.bu_setIcon).performClick();
        // After a 300 by 300 pick, an 80 by 40 one is rejected; the next toasts show the square
        // image is still held.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(image(80, 40)));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        activity.findViewById(R.id.bu_saveIcons).performClick();
        assertEquals("Please select icon sizes !", ShadowToast.getTextOfLatestToast());
        // Neither the missing icon nor the missing sizes may create the folder.
        assertFalse(icons.exists());

        // Each click toggles a checkbox, so these two select 48 and 144.
        activity.findViewById(R.id.ch_48).performClick();
        activity.findViewById(R.id.ch_144).performClick();
        activity.findViewById(R.id.bu_saveIcons).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your icons saved to "));
        waitFor(() -> icons.list() != null && icons.list().length == 2);
        for (int size : new int[]{48, 144}) {
            BufferedImage icon = ImageIO.read(new File(icons, size + "X" + size + ".png"));
            assertEquals(size, icon.getWidth());
            assertEquals(size, icon.getHeight());
            // For 48 the pixel checked is (24, 24); for 144 it is (72, 72).
            assertEquals(COLOUR, icon.getRGB(size / 2, size / 2));
        }

        // saving again before the last save's sizes are done still saves every size
        activity.findViewById(R.id.ch_144).performClick();
        activity.findViewById(R.id.bu_saveIcons).performClick();
        activity.findViewById(R.id.ch_192).performClick();
        activity.findViewById(R.id.bu_saveIcons).performClick();
        waitFor(() -> new File(icons, "192X192.png").exists());
    }

    @Test
    public void saveWithoutPermissionAsksForIt() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        pick(activity, 64);
        activity.findViewById(R.id.ch_36).performClick();
        activity.findViewById(R.id.bu_saveIcons).performClick();

        // With no permission granted, save shows this dialog instead of writing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("permission needed", shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The permission request may be posted to the main looper, so it is run before being read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request code is compared as the literal value the activity passes.
        assertEquals(22, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertFalse(icons.exists());
    }

    /** Feeds the chooser's result back with a square image of the given size and waits for the preview. */
    private void pick(MainActivity activity, int size) throws Exception {
        activity.findViewById(R.id.bu_setIcon).performClick();
        // getNextStartedActivityForResult consumes the recorded intent, so each pick reads the
        // chooser started by its own click.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image(size, size)));
        ImageView preview = activity.findViewById(R.id.iv_iconView);
        waitFor(() -> preview.getDrawable() != null);
    }

    private static Uri image(int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(COLOUR);
        File file = File.createTempFile("picked", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** AsyncTask and Glide work on their own threads and report back through the main looper. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of idling plus 50 ms sleeps, about ten seconds, before giving up.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Asserting once more makes a timeout fail the test instead of returning silently.
        assertTrue(done.getAsBoolean());
    }
}
