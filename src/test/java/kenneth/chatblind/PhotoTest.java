/*
 * Robolectric tests for photos in chat. Outgoing photos come either from the camera (a
 * FileProvider output Uri) or from the gallery (a MediaStore Uri answered by the Gallery provider
 * below). Each is checked by reading the partner's image line and then downloading the named file
 * from the image server. Incoming photos are checked as a rounded, cached thumbnail in the list
 * and as a zoomable full view. The test images have a red top half and a blue bottom half, so
 * rotation and scaling can be read from single pixels.
 */
package kenneth.chatblind;

import static kenneth.chatblind.TestSupport.latestDialogMessage;
import static kenneth.chatblind.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest extends ChatTestBase {
    /** FileProvider keeps its roots in a static, so external storage stays in one folder. */
    private static final File EXTERNAL = new File(System.getProperty("java.io.tmpdir"), "chatblind-external");
    /**
     * The order matters: grant arrays passed to onRequestPermissionsResult line up with it, so
     * {GRANTED, DENIED} means camera granted and storage denied.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Before
    public void fixExternalStorage() {
        // External storage is mounted on a folder under the temp directory, and camera output
        // files land there.
        EXTERNAL.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(EXTERNAL.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** A JPEG whose top half is red and bottom half blue. */
    private static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The whole bitmap is filled blue, then the top half painted red; for 3000x2000 the red
        // covers rows 0 to 999.
        bitmap.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(bitmap).drawRect(0, 0, width, height / 2f, red);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 90 blurs colours slightly, which is why isRed uses loose thresholds instead of
        // exact colours.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static boolean isRed(int pixel) {
        return Color.red(pixel) > 180 && Color.blue(pixel) < 80;
    }

    /** The photo the app sent, as the partner sees it: its image line, then the image server. */
    private Bitmap sentPhoto(Partner partner) throws Exception {
        // The image line uses #2#2#2# where text uses #1#2#3#. The part after #4#5#6# is the
        // stored file name, and +7 skips that 7-character separator.
        String line = partner.expect(nick() + "#2#2#2#" + partner.name + "#4#5#6#");
        URL url = new URL("http://127.0.0.1/chat-img/image.php?surl=" + line.substring(line.indexOf("#4#5#6#") + 7) + "&s=x");
        byte[] bytes = url.openStream().readAllBytes();
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private ShadowActivity.IntentForResult chooseSource(int item) {
        chat.findViewById(R.id.Button02).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // The chosen source starts an activity for result, which is returned so its intent can be
        // checked and answered.
        return shadowOf(chat).getNextStartedActivityForResult();
    }

    @Test
    public void cameraPhotoIsSentUprightAndScaledDown() throws Exception {
        openChat();
        Partner partner = joinPartner();
        chat.findViewById(R.id.Button02).performClick();
        // Tapping the photo button first asks for permissions with request code 6; a partial grant
        // gives the camera-permissions notice.
        assertEquals(6, shadowOf(chat).getLastRequestedPermission().requestCode);
        chat.onRequestPermissionsResult(6, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(chat.getString(R.string.str_camera_permissions), latestDialogMessage());

        // Once both permissions are granted, item 0 starts the camera capture directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        ShadowActivity.IntentForResult capture = chooseSource(0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("kenneth.chatblind.provider", output.getAuthority());
        // Writing through the content resolver fills the file behind the output Uri, as a camera
        // would.
        try (OutputStream out = chat.getContentResolver().openOutputStream(output)) {
            out.write(jpeg(3000, 2000));
        }
        // The capture file sits in EXTERNAL under the Uri's last segment, and it is marked
        // rotate-90 in its EXIF.
        File photo = new File(EXTERNAL, output.getLastPathSegment());
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        // Worked case: 3000x2000 turned 90 degrees is 2000x3000, then halved to 1000x1500. The red
        // top ends up on the right, so x = 900 is red and x = 100 is not. The capture file is
        // deleted once sent.
        shadowOf(chat).receiveResult(capture.intent, Activity.RESULT_OK, null);
        Bitmap sent = sentPhoto(partner);
        assertEquals(1000, sent.getWidth());
        assertEquals(1500, sent.getHeight());
        assertTrue(isRed(sent.getPixel(900, 750))); // the top turned to the right
        assertFalse(isRed(sent.getPixel(100, 750)));
        assertFalse(photo.exists());
    }

    @Test
    public void galleryPhotoIsSentScaledDown() throws Exception {
        openChat();
        Partner partner = joinPartner();
        File picked = new File(EXTERNAL, "picked.jpg");
        try (OutputStream out = new FileOutputStream(picked)) {
            out.write(jpeg(2500, 1200));
        }
        // The provider is registered under MediaStore's authority so a content query on the picked
        // Uri gets this file's path in its DATA column.
        Gallery.path = picked.getPath();
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        ShadowActivity.IntentForResult pick = chooseSource(1);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // The Gallery provider ignores the Uri, so the id 7 is never read.
        Uri media = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("7").build();
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(media));
        Bitmap sent = sentPhoto(partner);
        // 2500x1200 has no EXIF rotation and is simply halved to 1250x600. The point (625, 100)
        // lies in the top half, so it is red.
        assertEquals(1250, sent.getWidth());
        assertEquals(600, sent.getHeight());
        assertTrue(isRed(sent.getPixel(625, 100)));
    }

    @Test
    public void photoLineShowsACachedRoundedThumbnailThatOpensTheFullView() throws Exception {
        openChat();
        Partner partner = joinPartner();
        // The partner sends a 400x300 photo to the app. Its own echoed image line gives the name
        // the server stored it under.
        partner.sendImage(nick(), jpeg(400, 300));
        String name = partner.expect(partner.name + "#2#2#2#").split("#4#5#6#")[1];

        // A one-element array lets the waiting lambda hand the found view back.
        ImageView[] thumbnail = new ImageView[1];
        waitFor("the thumbnail", () -> (thumbnail[0] = shownPhoto()) != null);
        Bitmap rounded = ((BitmapDrawable) thumbnail[0].getDrawable()).getBitmap();
        // The thumbnail keeps its width of 400. Its corner pixel is fully transparent while its
        // centre is opaque, which shows the corners were rounded.
        assertEquals(400, rounded.getWidth());
        assertEquals(0, Color.alpha(rounded.getPixel(0, 0)));
        assertEquals(255, Color.alpha(rounded.getPixel(200, 150)));

        // A later text line makes the list redraw. The photo must still show after that, with only
        // one request for its name on the image server, so the second display came from the cache.
        String text = partner.name + "#1#2#3#" + nick() + "#4#5#6#again";
        partner.out.println(text);
        waitFor("the next line", () -> chat.messages.contains(text) && shownPhoto() != null);
        assertEquals(1, standIn.imageRequests.stream().filter(q -> q.contains("surl=" + name)).count());

        // Tapping the thumbnail opens ViewImage, which loads the full image with full=Y. It shows
        // it at its full 400 width with a MATRIX scale type so it can be zoomed.
        shownPhoto().performClick();
        Intent full = shadowOf(chat).getNextStartedActivity();
        ViewImage view = Robolectric.buildActivity(ViewImage.class, full).setup().get();
        ImageView fullImage = view.findViewById(R.id.ID_FULL);
        waitFor("the full image", () -> fullImage.getDrawable() != null);
        assertEquals(400, ((BitmapDrawable) fullImage.getDrawable()).getBitmap().getWidth());
        assertEquals(ImageView.ScaleType.MATRIX, fullImage.getScaleType()); // zoomable
        assertTrue(standIn.imageRequests.stream().anyMatch(q -> q.contains("surl=" + name) && q.contains("full=Y")));
    }

    @Test
    public void imageLoaderTakesNoUrlAUrlWithoutTokenAndNoProgressBar() throws Exception {
        // This sender never calls add, so it is not paired. It only uploads a photo addressed to
        // "nobody" so the image server has a file to serve.
        Partner sender = new Partner("sender-" + System.nanoTime(), standIn.chatPort);
        sender.sendImage("nobody", jpeg(40, 30));
        String name = sender.expect(sender.name + "#2#2#2#").split("#4#5#6#")[1];
        ImageLoader loader = new ImageLoader();
        ImageView image = new ImageView(RuntimeEnvironment.getApplication());
        // A null URL leaves the view without a drawable.
        loader.display(null, image, null);
        assertNull(image.getDrawable());

        // A URL with no s token and a null progress bar still loads the 40-pixel-wide image.
        loader.display("http://127.0.0.1/chat-img/image.php?surl=" + name, image, null);
        waitFor("the image", () -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap() != null);
        assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    /** The list's photo view once its downloaded image is set, else null. */
    private ImageView shownPhoto() {
        // Only a visible photo view whose drawable already holds a bitmap counts. A row still
        // waiting for its download is skipped.
        for (int i = 0; i < chat.messageList.getChildCount(); i++) {
            ImageView photo = chat.messageList.getChildAt(i).findViewById(R.id.ID_PHOTO);
            Drawable drawable = photo.getDrawable();
            if (photo.getVisibility() == View.VISIBLE && drawable instanceof BitmapDrawable
                    && ((BitmapDrawable) drawable).getBitmap() != null) {
                return photo;
            }
        }
        return null;
    }

    @Test
    public void fullViewOfAnImageTheServerLacksShowsErrorAndCloses() {
        // The file name is one the image server doesn't have. The port is passed as a string, as
        // the chat screen passes it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewImage.class)
                .putExtra("FILE", "missing.jpg").putExtra("SERVER", "127.0.0.1").putExtra("PORT", "8888");
        ViewImage view = Robolectric.buildActivity(ViewImage.class, intent).setup().get();
        // The full view closes by itself and leaves a connect-error toast.
        waitFor("the full view to close", view::isFinishing);
        assertEquals(view.getString(R.string.str_connect_error), ShadowToast.getTextOfLatestToast());
    }

    /** The MediaStore's answer for a picked image: its file path in the DATA column. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself. The test sets the path
         * before registering it.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
