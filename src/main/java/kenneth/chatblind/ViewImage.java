/*
 * Full-screen, screenshot-protected activity that downloads one full-size chat image and shows it
 * with pinch zoom. onCreate reads the server, port and file name from the intent, shows a progress
 * dialog and starts a worker thread. loadImage builds the request URL with a minute-based
 * encrypted token, decodes the response and signals the main-thread handler. The handler dismisses
 * the dialog and either shows the bitmap with a PhotoViewAttacher or toasts a connection error and
 * finishes. bitmap and loadFailed are written by the worker and read only after its message
 * arrives.
 */
package kenneth.chatblind;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import app.ranking.RankingTask;

import java.io.InputStream;
import java.net.URL;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ViewImage extends Activity {

	private Bitmap bitmap;
	private ProgressDialog progressDialog;
	private boolean loadFailed;
	private ImageView fullImageView;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

		// Set main layout
		setContentView(R.layout.image);

		Intent intent = getIntent();
		final String fileName = intent.getStringExtra("FILE");
		final String server = intent.getStringExtra("SERVER");
		final String port = intent.getStringExtra("PORT");

		fullImageView = findViewById(R.id.ID_FULL);
		bitmap = null;

		progressDialog = ProgressDialog.show(this, "Loading", "Please hold on...", true);
		if(progressDialog != null) {
			progressDialog.show();
		}

		new Thread(() -> loadImage(server, fileName, port)).start();
	}

	/**
	 * Runs on the worker thread. Any exception, such as a network failure, sets loadFailed. A
	 * response that does not decode leaves bitmap null without setting the flag. The message is
	 * sent on both paths so the dialog is always dismissed.
	 */
	private void loadImage(String server, String fileName, String port) {
		try {
			URL url = new URL("http://" + server + "/chat-img/image.php?surl=" + fileName + "&port=" + port
					+ "&full=Y&s=" + buildToken());
			InputStream stream = (InputStream)url.getContent();
			bitmap = BitmapFactory.decodeStream(stream);
			stream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			loadFailed = true;
		}

		handler.sendEmptyMessage(0);
	}

	/**
	 * Bound to the main looper, so the dialog, toast and image view are handled on the UI thread
	 * even though the message comes from the worker.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (progressDialog.isShowing()) {
				// Hide progress dialog
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (loadFailed) {
				showConnectError();
				// Close current activity as a failure
				finish();
			} else {
				fullImageView.setImageBitmap(bitmap);
				attachPhotoView(fullImageView);
			}
		}
	};

	public void showConnectError() {
		Toast.makeText(ViewImage.this, getResources().getString(R.string.str_connect_error), Toast.LENGTH_LONG).show();
	}

	/**
	 * Builds the plaintext from a fixed prefix and the current Japan-time year, month, day, hour
	 * and minute. It encrypts this with AES in CBC mode using the key and IV from RankingTask and
	 * returns the ciphertext as hex, so the value changes every minute. On any cipher failure it
	 * returns an empty string.
	 */
	public String buildToken() {
		// RAW string
		String plain = "udhv";

		GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("Japan"));
		plain += (String.format(Locale.US, "%04d", cal.get(GregorianCalendar.YEAR))); // yyyy
		// Calendar months are zero-based, so January (0) becomes "01".
		plain += (String.format(Locale.US, "%02d", cal.get(GregorianCalendar.MONTH) + 1)); // MM
		plain += (String.format(Locale.US, "%02d", cal.get(GregorianCalendar.DAY_OF_MONTH))); // dd
		plain += (String.format(Locale.US, "%02d", cal.get(GregorianCalendar.HOUR_OF_DAY))); // HH
		plain += (String.format(Locale.US, "%02d", cal.get(GregorianCalendar.MINUTE))); // mm

		RankingTask task = new RankingTask();
		task.initKeys();

		// AES Encryption
		byte[] encodedBytes = null;
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, task.key, task.iv);
			encodedBytes = cipher.doFinal(plain.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}

		return RankingTask.bytesToHex(encodedBytes);
	}

	/**
	 * Lets the user zoom the image between 1x and 3x.
	 */
	public void attachPhotoView(ImageView imageView) {
		PhotoViewAttacher attacher = new PhotoViewAttacher(imageView);
		attacher.setMaximumScale(3.0f);
		attacher.setMinimumScale(1.0f);

		attacher.setOnMatrixChangeListener(new MatrixChangeListener());
		attacher.setOnPhotoTapListener(new PhotoTapListener());
	}

	private class PhotoTapListener implements PhotoViewAttacher.OnPhotoTapListener {

		@Override
		public void onPhotoTap(View view, float x, float y) {
		}
	}

	private class MatrixChangeListener implements PhotoViewAttacher.OnMatrixChangedListener {

		@Override
		public void onMatrixChanged(RectF rect) {
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
