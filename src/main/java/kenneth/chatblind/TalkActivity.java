/*
 * Runs one chat session against a line-based chat server. onCreate opens a socket on a background
 * thread, and loadingHandler then starts readerThread and sends the matchmaking command.
 * readerThread reads one server line at a time and sorts it by the marker substrings it contains.
 * It updates the shared connection object, partner id, ratings and acknowledgement flag, and
 * passes chat lines to the UI thread through showMessage. Server commands go through the
 * single-thread commandSender, while typed text and images are written on their own threads over
 * the same socket writer. Rating dialogs, block requests and report requests use the partner id
 * and match flags that readerThread sets.
 */
package kenneth.chatblind;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import app.ads.AdManager;
import app.ranking.RankingTask;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

public class TalkActivity extends Activity {
    private final boolean pending = false;
    private String photoDir;
    private String photoName = "";
    private String myId;
    private String partnerId;
    /**
     * Filled in onCreate from the configuration locale string, for example "en_US"; startChat
     * sends its first two characters, so it needs at least two.
     */
    private String locale = "";
    private String topic;
    /**
     * The line most recently read by readerThread; readerThread both assigns and tests it inside
     * its read loop.
     */
    private String lastMessage = "";
    /**
     * Sent as the "rank" field of the report form; it stays "3" until a rating is submitted, and
     * is then the whole-star part of the chosen rating.
     */
    private String rank = "3";
    /**
     * Counts "REQ##0##" resends made when a START line names neither side as this device; it is
     * reset to 0 on a match, in startChat, and after reaching 24 on older protocol versions.
     */
    private int retryCount;
    private int screenWidth;
    /**
     * Cleared by an END line and set again by resetConnection; START lines are only acted on while
     * it is true.
     */
    private boolean ready = true;
    /**
     * Written by readerThread when the server answers "OK" and polled by the image upload thread
     * in sendImage, hence volatile; while it is true, sendTypedMessage sends no text.
     */
    private volatile boolean ackReceived = false;
    /**
     * Set in onCloseConfirmed before the socket is closed, so that disconnectHandler ignores the
     * disconnect that the close itself causes.
     */
    private boolean closing = false;
    /**
     * Set as soon as a rating dialog is built and cleared only on submit, so END lines, the menu
     * and the close path cannot stack a second dialog.
     */
    private boolean ratingShown = false;
    /**
     * True from onCreate or onResume until onPause or onStop; readerThread posts a "connected"
     * notification on a match only while it is false.
     */
    private boolean inForeground = false;
    private Context context;
    private boolean matched = false; // match state of two persons
    private boolean partnerAgreed = false; // if partner agreed to show rating
    private AdView adView;
    private NotificationManager notificationManager;
    /**
     * Settings object shared through AppState; it carries the socket, its reader and writers, both
     * nicknames and the matchmaking preferences, and readerThread, the sender threads and the UI
     * thread all read and write it.
     */
    private ChatSettings connection;
    private final AdManager adHelper = new AdManager();
    /** Sends the server's commands one at a time, in the order they are given. */
    private final ExecutorService commandSender = Executors.newSingleThreadExecutor();
    /**
     * ratingBar and ratingProgress are reassigned every time a rating dialog is built, so
     * showRatingHandler and the ad listener always act on the latest dialog's views.
     */
    RatingBar ratingBar;
    ProgressBar ratingProgress;
    SharedPreferences preferences;
    /**
     * Backing list of chatAdapter; each entry is either a raw protocol line or a plain notice
     * string, and entries are appended only on the UI thread through addMessage.
     */
    public ArrayList<String> messages = new ArrayList<>();
    public ListView messageList;
    private RatingBar myRating;
    private RatingBar partnerRating;
    /**
     * Replaced with a new adapter over the same messages list on each startChat call.
     */
    public MessageAdapter chatAdapter;
    private ProgressDialog processingDialog;
    private ProgressDialog loadingDialog;

    private void onSendClick(EditText editText, View v) {
        sendTypedMessage(editText);
    }

    /**
     * Image sending is offered only while matched, that is, while a partner nickname is set;
     * otherwise only a "not available" toast appears.
     */
    private void onAttachClick(View v) {
        if (!connection.partnerNickname.equals("")) {
            checkCameraPermission();
        } else {
            showNotAvailable();
        }
    }

    private void onMenuClick(View v) {
        showActionMenu();
    }

    /**
     * Runs on the thread started in onCreate. openSocket catches its own IOException and leaves
     * the socket null, so success is judged afterwards in loadingHandler by checking the socket,
     * not here.
     */
    private void connectToServer() {
        try {
            connection.socket = null;
            openSocket(connection.serverHost, connection.serverPort);
            // loadingHandler was created on the main thread, so the dialog dismissal and the start
            // of the chat run on the UI thread.
            loadingHandler.sendEmptyMessage(0);
        } catch (Exception e) {
            e.printStackTrace();
            showError(0, 2);
        }
    }

    /**
     * Runs on commandSender; the PrintWriter was built with auto-flush, so println sends the line
     * at once, and any exception, such as a missing writer, is shown as a connect error (type 0).
     */
    private void sendLine(String line) {
        try {
            // With no socket ever opened printWriter is null, and the resulting exception also
            // ends in the catch below.
            connection.printWriter.println(line);
            sendHandler.sendEmptyMessage(0);
        } catch (Exception e) {
            e.printStackTrace();
            showError(0, 2);
        }
    }

    /**
     * Runs on the UI thread after the line was written. It clears the input box and appends the
     * same framed line locally, so the user's own message goes through the adapter's parsing and
     * is drawn on the left because its prefix is the user's own nickname.
     */
    private void echoSent(EditText editText, String message) {
        editText.setText("");
        // echo back the sent message.
        showMessage(connection.nickname + "#1#2#3#" + connection.partnerNickname + "#4#5#6#" + message);
    }

    /**
     * Runs on a worker thread from sendTypedMessage. The frame is sender, "#1#2#3#", partner,
     * "#4#5#6#", text; for example nickname "a1", partner "b2" and text "hi" give
     * "a1#1#2#3#b2#4#5#6#hi". A failed write shows the "server gone" dialog (type 1).
     */
    private void sendText(String sendLine, EditText editText) {
        try {
            connection.printWriter.println(connection.nickname + "#1#2#3#" + connection.partnerNickname + "#4#5#6#" + sendLine);
            runOnUiThread(() -> echoSent(editText, sendLine));
        } catch (Exception e) {
            showError(1, 2);
        }
    }

    /**
     * Shows a non-cancelable progress dialog on the UI thread, calls sendImage in the background,
     * where it can wait for the server's "OK", and dismisses the dialog afterwards; sendImage's
     * boolean result is not used.
     */
    private class ImageUploadTask extends AsyncTask<Bitmap, Void, Void> {
        private ProgressDialog dialog;

        @Override
        protected Void doInBackground(Bitmap... bitmaps) {
            sendImage(bitmaps[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            dialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(TalkActivity.this);
            dialog.setCancelable(false);
            dialog.setMessage("Processing...");
            dialog.show();
        }
    }

    /**
     * Adapter that holds message lines
     */
    private class MessageAdapter extends ArrayAdapter<String> {
        /**
         * The same list object as the activity's messages field, so clearing either one clears
         * both.
         */
        private ArrayList<String> items;
        private final ImageLoader imageLoader = new ImageLoader();
        LinearLayout.LayoutParams layoutParams;
        /**
         * One holder field reused across getView calls; it is reassigned at the top of every call
         * before use.
         */
        RowHolder holder = null;

        public MessageAdapter(Context context, int textViewResourceId, ArrayList<String> message) {
            super(context, textViewResourceId, message);
            this.items = message;
            this.layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        public ImageLoader getImageLoader() {
            return imageLoader;
        }

        /**
         * Sorts each line by markers: a line with "#1#2#3#" becomes a text bubble, one with
         * "#2#2#2#" but no "#1#2#3#" becomes an image bubble, and any other line is a centered
         * notice. In bubbles, lines whose sender prefix equals the user's own nickname go on the
         * left.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            // A new row is inflated only when no recycled view is offered; the holder rides in the
            // view tag, so recycled rows keep their cached child views.
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.row, parent, false);
                holder = new RowHolder(rowView);
                rowView.setTag(holder);
            } else {
                holder = (RowHolder) rowView.getTag();
            }

            String item = items.get(position);
            if (item != null) {
                // Hidden by default for every row; only the image branch passes it on to the
                // ImageLoader.
                holder.getLoadingBar().setVisibility(View.GONE);
                if (holder.getTextView() != null) {
                    // Each marker is 7 characters long, hence the "+ 7" below. For
                    // "a1#1#2#3#b2#4#5#6#hi", splitIndex1 is 2, splitIndex2 is 11 and
                    // substring(18) is "hi".
                    int splitIndex1 = item.indexOf("#1#2#3#");
                    int splitIndex2 = item.indexOf("#4#5#6#");
                    int modeIndex = item.indexOf("#2#2#2#");
                    if (splitIndex1 < 0) {
                        // A line with no marker, such as a local waiting or connected notice, is
                        // shown centered, white on transparent and without a photo.
                        if (modeIndex < 0) {
                            holder.getPhotoView().setVisibility(View.GONE);
                            // layoutParams is one instance shared by every row, so each branch
                            // that applies it must set both margins or a previous row's margin
                            // would carry over.
                            layoutParams.rightMargin = 0;
                            layoutParams.leftMargin = 0;
                            holder.getTextView().setLayoutParams(layoutParams);
                            holder.getBody().setGravity(Gravity.CENTER_HORIZONTAL);
                            holder.getTextView().setBackgroundColor(Color.TRANSPARENT);
                            holder.getTextView().setText(item);
                            holder.getTextView().setTextColor(Color.WHITE);
                        } else { // if image mode
                            // Image line: the sender is the text before "#2#2#2#" and the file
                            // name is the text after "#4#5#6#"; readerThread only forwards image
                            // lines that contain both markers.
                            holder.getTextView().setVisibility(View.GONE);
                            String from = item.substring(0, modeIndex);
                            final String url = item.substring(splitIndex2 + 7);
                            try {
                                if (from.equals(connection.nickname)) {
                                    holder.getPhotoView().setBackgroundResource(R.drawable.thm_chatroom_message_bubble_you_bg);
                                    holder.getBody().setGravity(Gravity.LEFT);
                                } else {
                                    holder.getPhotoView().setBackgroundResource(R.drawable.thm_chatroom_message_bubble_me_bg);
                                    holder.getBody().setGravity(Gravity.RIGHT);
                                }
                                holder.getPhotoView().setVisibility(View.VISIBLE);
                                try {
                                    // The image is fetched over HTTP from the chat host, passing
                                    // the file name, port and a fresh session key; makeSessionKey
                                    // changes every minute, so rows drawn at different times send
                                    // different keys.
                                    imageLoader.display("http://" + connection.serverHost + "/chat-img/image.php?surl=" + item.substring(splitIndex2 + 7) + "&port=" + connection.serverPort + "&s=" + makeSessionKey(),
                                            holder.getPhotoView(),
                                            holder.getLoadingBar());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Tapping the photo opens ViewImage with the bare file name, host
                                // and port rather than the full request string.
                                holder.getPhotoView().setOnClickListener(v -> openImage(url, v));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Returns before the visibility line below, so for image rows the text
                            // view stays GONE.
                            return rowView;
                        }
                    } else { // if text mode
                        holder.getPhotoView().setVisibility(View.GONE);
                        // Own messages are left-aligned with a right margin of 30% of the screen;
                        // for example a 1080-pixel-wide screen gives (int) 324.0 = 324 pixels.
                        // Partner messages mirror this on the right.
                        if (item.substring(0, splitIndex1).equals(connection.nickname)) {
                            layoutParams.rightMargin = (int) (screenWidth * 0.3);
                            layoutParams.leftMargin = 0;
                            holder.getTextView().setLayoutParams(layoutParams);
                            holder.getTextView().setBackgroundResource(R.drawable.thm_chatroom_message_bubble_you_bg);
                            holder.getBody().setGravity(Gravity.LEFT);
                        } else {
                            layoutParams.leftMargin = (int) (screenWidth * 0.3);
                            layoutParams.rightMargin = 0;
                            holder.getTextView().setLayoutParams(layoutParams);
                            holder.getTextView().setBackgroundResource(R.drawable.thm_chatroom_message_bubble_me_bg);
                            holder.getBody().setGravity(Gravity.RIGHT);
                        }
                        holder.getTextView().setText(item.substring(splitIndex2 + 7));
                        holder.getTextView().setTextColor(Color.BLACK);
                    }
                    // Restores visibility that an earlier image row may have removed from this
                    // recycled view.
                    holder.getTextView().setVisibility(View.VISIBLE);
                }
            }

            return rowView;
        }

        /**
         * Opens the full-size viewer; the port is passed as a string extra, together with the raw
         * file name and the host.
         */
        private void openImage(String url, View v) {
            Intent intent = new Intent(TalkActivity.this, ViewImage.class);
            intent.putExtra("FILE", url);
            intent.putExtra("SERVER", connection.serverHost);
            intent.putExtra("PORT", String.valueOf(connection.serverPort));
            startActivity(intent);
        }
    }

    /**
     * Caches all UI elements located in list row.
     */
    private class RowHolder {
        /**
         * Looks up each child view on first access and keeps it, so later getView calls on the
         * same recycled row skip findViewById.
         */
        View itemView;
        ImageView photoView = null;
        TextView textView = null;
        ProgressBar spinner = null;
        ProgressBar loadingBar = null;
        LinearLayout body = null;

        RowHolder(View convertView) {
            this.itemView = convertView;
        }

        ProgressBar getLoadingBar() {
            if (loadingBar == null) {
                loadingBar = itemView.findViewById(R.id.ID_LOADING_IMG);
            }
            return loadingBar;
        }

        LinearLayout getBody() {
            if (body == null) {
                body = itemView.findViewById(R.id.ID_BODY);
            }
            return body;
        }

        TextView getTextView() {
            if (textView == null) {
                textView = itemView.findViewById(R.id.ID_TEXT);
            }
            return textView;
        }

        ImageView getPhotoView() {
            if (photoView == null) {
                photoView = itemView.findViewById(R.id.ID_PHOTO);
            }
            return photoView;
        }
    }

    /**
     * Setting inJustDecodeBounds makes decodeFile read only the image header and allocate no
     * pixels; 0 is returned only if an exception is thrown, and a file that merely fails to decode
     * leaves whatever value decodeFile put in the options.
     */
    public static int getImageHeight(String imagePath) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, options);
            return options.outHeight;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Same header-only read as getImageHeight, returning the width instead; onActivityResult uses
     * both to choose a sample size.
     */
    public static int getImageWidth(String imagePath) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, options);
            return options.outWidth;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Appends received message to a chat log in the chat list
     *
     * @param line The line to be appended
     */
    private void addMessage(String line) {
        // Empty lines are not stored but the adapter is still notified; this must run on the UI
        // thread, which showMessage arranges.
        if (!line.equals("")) {
            messages.add(line);
        }
        chatAdapter.notifyDataSetChanged();
    }

    /**
     * Makes HTTP request for blocking the partner
     */
    private void blockUser() {
        // Runs on the worker thread from blockPartner. It POSTs from, partner and session-key
        // fields in EUC-KR form encoding, reads the whole reply and discards it, and shows a toast
        // only when the request finished without an exception.
        StringBuffer sb = new StringBuffer()
                .append("from").append("=").append(myId).append("&")
                .append("partner").append("=").append(partnerId).append("&")
                .append("s").append("=").append(makeSessionKey()).append("&");
        try { // report to the server
            URL url = new URL("http://reports.example/chatblind_block_user.php");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDefaultUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("content-type", "application/x-www-form-urlencoded");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);

            PrintWriter pw = new PrintWriter(new OutputStreamWriter(conn.getOutputStream(), "EUC-KR"));
            pw.write(sb.toString());
            pw.flush();
            pw.close();

            StringBuilder builder = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "EUC-KR"));
            for (; ; ) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                builder.append(line + "\n");
            }
            reader.close();
            conn.disconnect();
            runOnUiThread(() -> showBlockedToast());
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared whether or not the request succeeded, so no rating dialog is offered for a
        // blocked partner afterwards.
        matched = false;
        partnerAgreed = false;
    }

    private void showBlockedToast() {
        Toast.makeText(TalkActivity.this, "Your partner's blocked.", Toast.LENGTH_SHORT).show();
    }

    private void onBlockConfirmed(DialogInterface dialog, int which) {
        blockPartner();
    }

    /**
     * Shows a notification in the task bar for connection established.
     */
    private void showNotification(Context context, int iconRes, int notificationId, int titleRes, int messageRes, boolean isMin) {
        // The tap intent reopens this activity with SINGLE_TOP and CLEAR_TOP, so a running
        // instance is brought forward instead of stacked. A ticker is set only when isMin is
        // false, and cancelAll removes older notices before the new id is posted with sound and
        // vibration.
        Intent notificationIntent = new Intent(context, TalkActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        String appName = context.getString(titleRes);
        String connMsg = context.getString(messageRes);
        String ticker = isMin ? null : context.getString(titleRes);
        Notification notification = new NotificationCompat.Builder(context)
                .setContentIntent(intent)
                .setSmallIcon(iconRes)
                .setTicker(ticker)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(appName)
                .setContentText(connMsg).build();
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        notificationManager.notify(notificationId, notification);
    }

    /**
     * Wrapper to include message in a message box
     *
     * @param message A message to be added in a message box
     */
    private void showMessage(final String message) {
        // Can be called from readerThread or the sender threads; the append itself is always
        // handed to the UI thread.
        runOnUiThread(() -> addMessage(message));
    }

    /**
     * Handler that receives the message to dismiss loading screen.
     */
    private final Handler loadingHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Handles the outcome of connectToServer on the UI thread; the dialog is dismissed
            // whether or not the connection succeeded.
            if (loadingDialog.isShowing()) {
                try {
                    loadingDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // readerThread must start only after openSocket has set connection.reader, which this
            // check ensures; a null or unconnected socket shows the connect error instead.
            if (connection.socket == null || !connection.socket.isConnected()) {
                showError(0, 3);
            } else {
                readerThread.start();
                startChat();
            }
            return true;
        }
    });

    /**
     * Handler notified after a line is sent to the server; it does nothing.
     */
    private final Handler sendHandler = new Handler(message -> {
        return true;
    });

    /**
     * Waits for the configured timeout, then shows the rating bar.
     */
    private void waitAndShowRating() {
        // Runs on its own thread from showRatingDialog. After adWaitMillis it posts to
        // showRatingHandler, so the rating bar appears even when the ad neither loads nor fails.
        try {
            Thread.sleep(connection.adWaitMillis);
        } catch (Exception e) {
            e.printStackTrace();
        }
        showRatingHandler.sendEmptyMessage(0);
    }

    /**
     * Submits the selected rating and closes the rating dialog.
     *
     * @param dialog Dialog that shows rating options
     */
    private void onRatingSubmit(AlertDialog dialog, boolean exitAfter, boolean newAfter, View v1) {
        // While no star is chosen nothing happens and the dialog stays open. Otherwise the
        // rating's whole-star part becomes rank, for example 3.5 gives "3", the report is started
        // and the dialog is closed; exitAfter then finishes the activity and newAfter starts a new
        // chat.
        if (ratingBar.getRating() > 0) {
            rank = String.valueOf((int) ratingBar.getRating());
            reportPartnerBad();
            adView.pause();
            dialog.dismiss();
            ratingShown = false;
            if (exitAfter) {
                finish();
            }
            if (newAfter) {
                resetConnection();
            }
        }
    }

    /**
     * Shows error modal dialog. The dialog ends the session if confirmed.
     */
    private void showError(final int errorType, int errorCode) {
        // errorType 0 shows the connect-error text, 4 the retry text and any other value the
        // "server gone" text; errorCode does not change the dialog. The only button ends the
        // activity through finishWithResult.
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
            builder.setTitle(getResources().getString(R.string.msg_notice));
            builder.setMessage(errorType == 0 ? getResources().getString(R.string.str_connect_error) :
                    errorType == 4 ? getResources().getString(R.string.str_retry) :
                            getResources().getString(R.string.str_server_gone));
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.str_confirm),
                    (d, w) -> finishWithResult(errorType, d, w));
            if (!isFinishing()) {
                builder.show();
            }
        }
    }

    private void finishWithResult(final int errorType, DialogInterface dialog, int which) {
        // For type 1 the dismissal is posted through runOnUiThread; other types dismiss directly.
        if (errorType == 1) {
            runOnUiThread(() -> dialog.dismiss());
        } else {
            dialog.dismiss();
        }
        // Puts SVR_RQST = true into an OK result before finishing.
        Intent data = new Intent();
        data.putExtra("SVR_RQST", true);
        setResult(RESULT_OK, data);
        finish();
    }

    private void showImageChooser() {
        // The labels are localized but the values are fixed keys that launchImageSource compares,
        // so translations do not change which source is opened.
        CharSequence[] buttons = {
                getResources().getString(R.string.str_camera),
                getResources().getString(R.string.str_gallery)};
        CharSequence[] values = {"Camera", "Album"};
        AlertDialog.Builder builder = new AlertDialog.Builder(TalkActivity.this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(getResources().getString(R.string.str_select_image));
        builder.setSingleChoiceItems(buttons, 0, (dialog, which) -> onImageChoice(buttons, values, dialog, which));
        builder.setNegativeButton(getResources().getString(R.string.str_cancel), (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    private void showActionMenu() {
        // Opened with no item preselected (-1); choosing an item runs handleActionChoice and
        // closes the dialog.
        CharSequence[] menus = {
                getResources().getString(R.string.str_new_connect),
                getResources().getString(R.string.str_report)
        };
        CharSequence[] values = {"New", "Report"};
        AlertDialog.Builder builder = new AlertDialog.Builder(TalkActivity.this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(getResources().getString(R.string.str_select_action));
        builder.setSingleChoiceItems(menus, -1, (dialog, which) -> onActionChoice(menus, values, dialog, which));
        builder.setNegativeButton(getResources().getString(R.string.str_cancel), (d, w) -> d.dismiss());
        builder.show();
    }

    private void onImageChoice(CharSequence[] labels, CharSequence[] values, DialogInterface dialog, int which) {
        // The source is launched first and the chooser is then dismissed.
        launchImageSource(labels, values, which);
        dialog.dismiss();
    }

    private void onActionChoice(CharSequence[] labels, CharSequence[] values, DialogInterface dialog, int which) {
        handleActionChoice(labels, values, which);
        dialog.dismiss();
    }

    private void showNotAvailableToast() {
        Toast.makeText(this, getResources().getString(R.string.str_misc_notavail), Toast.LENGTH_SHORT).show();
    }

    /**
     * Makes HTTP POST to report partner in bad state
     */
    private void sendReport() {
        // Runs on the worker thread from reportPartnerBad. It is the same POST as blockUser with
        // rank and the full locale string added as "rank" and "lc"; the reply is read and
        // discarded and no toast is shown.
        Log.w("TalkActivity", "Partner => " + partnerId);
        Log.w("TalkActivity", "From => " + myId);
        StringBuffer sb = new StringBuffer()
                .append("from").append("=").append(myId).append("&")
                .append("partner").append("=").append(partnerId).append("&")
                .append("rank").append("=").append(rank).append("&")
                .append("lc").append("=").append(locale).append("&")
                .append("s").append("=").append(makeSessionKey()).append("&");
        try { // report to the server
            URL url = new URL("http://reports.example/chatblind_report_bad.php");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDefaultUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("content-type", "application/x-www-form-urlencoded");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);

            // send request
            PrintWriter pw = new PrintWriter(new OutputStreamWriter(conn.getOutputStream(), "EUC-KR"));
            pw.write(sb.toString());
            pw.flush();
            pw.close();

            // read server response
            StringBuilder builder = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "EUC-KR"));
            for (; ; ) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                builder.append(line + "\n");
            }
            reader.close();
            conn.disconnect();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared even when the report failed, so the same match cannot be rated twice.
        matched = false;
        partnerAgreed = false;
    }

    /**
     * Handles dialog event when a user presses confirm button. The event is
     * triggered when the user presses 'back' button in chat window.
     */
    private void onCloseConfirmed(DialogInterface dialog, int which) {
        // closing is set before the socket is closed so that disconnectHandler stays silent. A
        // rating dialog opened here has exitAfter set, so the activity finishes after the rating
        // is submitted rather than at once.
        closing = true;
        closeSocket();
        if (connection.ratingEnabled && partnerAgreed && matched && !ratingShown) {
            showRatingDialog(true, false);
        } else {
            finish();
        }
    }

    /**
     * Handles message to show rating dialog.
     */
    private boolean handleRatingMessage(Message msg) {
        // Only message code 0 opens a dialog, and not while one is already shown; it opens with
        // neither exit nor new chat afterwards.
        if (msg.what == 0 && !ratingShown) {
            showRatingDialog(false, false);
        }
        return true;
    }

    /**
     * Listens for Enter key event when editing message input text box. If the
     * key pressed is enter key, then the message in the input box is sent to
     * partner.
     */
    private boolean onEnterKey(EditText editText, View v, int keyCode, KeyEvent event) {
        // Acting only on ACTION_DOWN sends once per Enter press, and returning true consumes the
        // key so no newline reaches the box.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
            sendTypedMessage(editText);
            return true;
        }
        return false;
    }

    /**
     * Shows the rating window before a new chat when a rating can be given,
     * otherwise resets the session.
     */
    public void requestNewChat() {
        // The rating dialog comes first only when rating is enabled, a match was made and the
        // partner agreed; after submission its newAfter flag calls resetConnection.
        if (connection.ratingEnabled && matched && partnerAgreed && !ratingShown) {
            showRatingDialog(false, true);
        } else {
            resetConnection();
        }
    }

    /**
     * Reads rotation degrees from the EXIF orientation tag of an image
     */
    public int getExifRotation(String path) {
        // Returns 0 for a null path, an unreadable file, a missing tag and any orientation other
        // than the three plain rotations, such as mirrored values.
        if (path == null) return 0;
        int ret = 0;
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(path);
        } catch (IOException e) { }
        if (exif != null) {
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            if (orientation != -1) {
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        ret = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        ret = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        ret = 270;
                        break;
                }
            }
        }
        return ret;
    }

    /**
     * Rotates image according to orientation values from exif tags
     */
    public Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        // Rotates about the center, and createBitmap fits the output to the rotated bounds, so an
        // 800x600 image turned 90 degrees comes back 600x800. For 0 degrees or a null bitmap the
        // same object is returned, so callers must not recycle the input in that case.
        if (degrees != 0 && bitmap != null) {
            Matrix m = new Matrix();
            m.setRotate(degrees, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        }
        return bitmap;
    }

    /**
     * Notifies server "RESET" command with the current partner's nickname
     */
    public void resetConnection() {
        // Reconnects first when there is no socket or its input is shut down, joining the connect
        // thread so the checks below see its result. A new thread then runs readerThread's run
        // method on the new socket's reader.
        if (connection.socket == null || connection.socket.isInputShutdown()) {
            try {
                // Off the main thread, which may not use the network; a new socket needs a reader.
                Thread connect = new Thread(() -> openSocket(connection.serverHost, connection.serverPort));
                connect.start();
                connect.join();
                if (connection.socket != null) {
                    new Thread(readerThread).start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Sends RESET naming the old partner, then startChat queues ADD on the same single-thread
        // sender, so RESET always reaches the server before ADD; ready is set so the next START
        // line is accepted.
        if (connection.socket != null && !connection.socket.isOutputShutdown()) {
            readerThread.interrupt();
            sendCommand("RESET##0##" + connection.partnerNickname);
            startChat();
            ready = true;
        } else {
            showError(0, 3);
        }
    }

    /**
     * Makes ready to start the chat by sending matchmaking command to server.
     */
    public void startChat() {
        // Clears the list and binds a fresh adapter, then queues the ADD command. Its fields are
        // joined by "##n##" separators holding id, sex, age, two-letter locale, partner filters,
        // session key, partner locales, coordinates, language and version code; "en_US", for
        // example, is sent as "en".
        messages.clear();
        chatAdapter = new MessageAdapter(TalkActivity.this, R.layout.row, messages);
        messageList.setAdapter(chatAdapter);
        chatAdapter.getImageLoader().setLoadMode(ImageLoader.LoadMode.CORRECT);
        messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        sendCommand("ADD##0##" + myId + "##1##" + connection.sex + "##2##" + connection.age +
                "##3##" + locale.substring(0, 2) + "##4##" + connection.partnerSex + "##5##" + connection.partnerAgeMin + "##6##" + connection.partnerAgeMax + "##7##" + makeSessionKey() + "##8##"
                + connection.partnerLocales + "##9##" + connection.latitude + "##B##" + connection.longitude + "##C##" + connection.language + "##D##" + connection.versionCode);
        // Cleared after ADD is queued, which stops text sending until readerThread sets a partner
        // from a START line.
        connection.partnerNickname = "";
        if (connection.versionCode < 20)
            showMessage(getResources().getString(R.string.str_waiting));
        retryCount = 0;
        setRatings("0", "0");
    }

    /**
     * Creates a session key using year, month, day, hour, minute in JST.
     */
    public String makeSessionKey() {
        // Builds the fixed prefix followed by year (4 digits), month, day, hour and minute (2
        // digits each) in the Japan time zone: 16 ASCII characters. AES/CBC/PKCS5 pads these to 32
        // bytes using the key and IV from RankingTask.initKeys, and the result is hex-encoded. The
        // key therefore changes every minute, and "" is returned if any cipher step fails.
        final String prefix = "udhv";
        final Locale locale = Locale.US;
        GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone("Japan"));
        final int year = gc.get(GregorianCalendar.YEAR);
        final int month = gc.get(GregorianCalendar.MONTH) + 1;
        final int day = gc.get(GregorianCalendar.DAY_OF_MONTH);
        final int hour = gc.get(GregorianCalendar.HOUR_OF_DAY);
        final int minute = gc.get(GregorianCalendar.MINUTE);
        StringBuilder source = new StringBuilder();
        source.append(prefix)
                .append(String.format(locale, "%04d", year))
                .append(String.format(locale, "%02d", month))
                .append(String.format(locale, "%02d", day))
                .append(String.format(locale, "%02d", hour))
                .append(String.format(locale, "%02d", minute));
        RankingTask keys = new RankingTask();
        keys.initKeys();
        byte[] crypt = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keys.key, keys.iv);
            crypt = cipher.doFinal(source.toString().getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return RankingTask.bytesToHex(crypt);
    }

    /**
     * Sends command to the server
     *
     * @param line A command string to be sent to the server
     */
    public void sendCommand(String line) {
        // All server commands share one worker thread, so they leave in call order and never on
        // the UI thread; after onDestroy has shut the executor down, execute throws
        // RejectedExecutionException.
        commandSender.execute(() -> sendLine(line));
    }

    /**
     * Gets message from the message input box and sends to the partner
     */
    public void sendTypedMessage(EditText editMessage) {
        // Nothing is sent with no partner, while an image upload waits for "OK", or for a box that
        // is empty or whitespace only; only the first case shows a toast.
        if (connection.partnerNickname.equals("") || ackReceived ||
                editMessage.getText() == null || editMessage.getText().toString().replace("\n", " ").trim().equals("")) {
            if (connection.partnerNickname.equals("")) {
                showNotAvailable();
            }
        } else {
            // Newlines become spaces and every '#' is removed so typed text cannot form a protocol
            // marker; "a#1#b\n" becomes "a1b", and "###" becomes "" and is caught by the check
            // below.
            final String sendLine = editMessage.getText().toString().replace("\n", " ").replace("#", "").trim();
            if (!sendLine.equals("")) {
                new Thread(() -> sendText(sendLine, editMessage)).start();
            }
        }
    }

    /**
     * Set ratings on views.
     *
     * @param v1 Value for user rating
     * @param v2 Value for partner rating
     */
    public void setRatings(String v1, String v2) {
        // Both values are parsed with Float.parseFloat, so non-numeric text throws
        // NumberFormatException; startChat passes "0" and "0" to clear both bars.
        myRating.setRating(Float.parseFloat(v1));
        partnerRating.setRating(Float.parseFloat(v2));
    }

    /**
     * Opens socket to the server with given host name and port number
     *
     * @param serverName Host name of the chat server
     * @param port       Port number
     */
    public void openSocket(String serverName, int port) {
        // Uses a 30-second connect timeout and UTF-8 in both directions. The PrintWriter has
        // auto-flush on, so each println goes out at once; on an IOException the socket field is
        // reset to null, which callers test for failure.
        try {
            InetSocketAddress serverAddress = new InetSocketAddress(serverName, port);
            connection.socket = new Socket();
            connection.socket.connect(serverAddress, 30000);
            connection.writer = new BufferedWriter(new OutputStreamWriter(connection.socket.getOutputStream(), "UTF-8"));
            connection.reader = new BufferedReader(new InputStreamReader(connection.socket.getInputStream(), "UTF-8"));
            connection.printWriter = new PrintWriter(connection.writer, true);
        } catch (IOException e) {
            connection.socket = null;
            e.printStackTrace();
        }
    }

    /**
     * Block a partner if he/she has session
     */
    public void blockPartner() {
        // Acts only once a PARTNER line has supplied partnerId. The progress dialog is shown here
        // on the UI thread and dismissed through processingHandler when the worker finishes.
        if (partnerId != null && !partnerId.equals("")) {
            processingDialog = ProgressDialog.show(this, "Processing...", "Please hold on...", true);
            processingDialog.show();
            new Thread(() -> {
                blockUser();
                processingHandler.sendEmptyMessage(0);
            }).start();
        }
    }

    /**
     * Checks camera permission for new Android devices (Marshmallow and newer)
     */
    public void checkCameraPermission() {
        // Needs both the camera and external-storage permissions. Request code 6 is answered in
        // onRequestPermissionsResult, which opens the chooser when all are granted; below Android
        // M only a toast is shown.
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            showImageChooser();
        } else {
            String[] permissions = new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ActivityCompat.requestPermissions(this, permissions, 6);
            } else {
                Toast.makeText(this, R.string.str_camera_permissions, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Launches image input source chooser (i.e. camera and gallery)
     */
    public void launchImageSource(CharSequence[] labels, CharSequence[] values, int which) {
        // Camera: the file is named after the current milliseconds and placed in the external
        // storage root when it is mounted and exists, otherwise photoDir is "" and the path
        // becomes "/<millis>.jpg". Request codes 0 for camera and 1 for gallery match the cases in
        // onActivityResult.
        Intent intent;
        int requestCode;
        if (values[which].equals("Camera")) {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            photoName = String.valueOf(System.currentTimeMillis());
            photoDir = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                    ? Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                    : "unmounted/";
            if (!new File(photoDir).exists()) {
                photoDir = "";
            }
            // With photoDir ending in "/", this path holds a double slash, which File collapses to
            // one.
            File photoPath = new File(photoDir + "/" + photoName + ".jpg");
            Uri photoPathUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                photoPathUri = GetUri4Camera.getUri(this, photoPath);
            } else {
                photoPathUri = Uri.fromFile(new File(photoDir + "/" + photoName + ".jpg"));
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoPathUri);
            intent.putExtra("return-data", true);
            requestCode = 0;
        } else {
            intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            requestCode = 1;
        }
        startActivityForResult(intent, requestCode);
    }

    public void handleActionChoice(CharSequence[] labels, CharSequence[] values, int which) {
        // "New" starts a new chat; any other value is the report action, which opens the block
        // confirmation only while a partner is set.
        if (values[which].equals("New")) {
            requestNewChat();
        } else {
            if (!connection.partnerNickname.equals("")) {
                confirmBlock();
            } else {
                showNotAvailable();
            }
        }
    }

    /**
     * Closes the socket and clears the chat list
     */
    public void closeSocket() {
        // Shuts down both directions, closes the socket and clears the list through the adapter,
        // which shares the messages list. A socket that is already null raises the caught
        // NullPointerException, and in that case the list is left as it is.
        try {
            connection.socket.shutdownInput();
            connection.socket.shutdownOutput();
            connection.socket.close();
            connection.socket = null;
            chatAdapter.clear();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows confirmation to do block partner
     */
    public void confirmBlock() {
        // Confirming calls blockPartner; cancelling only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(TalkActivity.this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(getResources().getString(R.string.str_title_blockuser));
        builder.setMessage(getResources().getString(R.string.str_desc_blockuser));
        builder.setPositiveButton(getResources().getString(R.string.str_confirm),
                (dialog, which) -> onBlockConfirmed(dialog, which));
        builder.setNegativeButton(getResources().getString(R.string.str_cancel), (d, w) -> d.dismiss());
        builder.show();
    }

    /**
     * Launches rating message dialog for partner evaluation
     */
    public void showRatingDialog(boolean exitAfter, boolean newAfter) {
        // ratingShown is set before anything else so that no second dialog opens.
        ratingShown = true;
        View parent = View.inflate(getApplicationContext(), R.layout.rating, null);
        AlertDialog dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                .setView(parent).create();
        ratingBar = parent.findViewById(R.id.ID_RATING);
        ratingProgress = parent.findViewById(R.id.ID_PRGS);
        dialog.setTitle(getResources().getString(R.string.str_your_partner));
        dialog.setCancelable(false);
        ratingBar.setRating(0);
        ratingBar.setBackgroundColor(Color.DKGRAY);

        // A failed ad shows the rating bar at once; a loaded ad becomes visible, and the rating
        // bar follows after adDelayMillis.
        adView.setAdListener(new AdListener() {
            private void hideProgress() {
                ratingProgress.setVisibility(View.GONE);
                ratingBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                hideProgress();
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                new Handler().postDelayed(() -> hideProgress(), connection.adDelayMillis);
            }

            @Override
            public void onAdOpened() {
            }
        });

        // When the ad location string contains "d", the rating bar stays hidden behind a spinner
        // until the ad listener or waitAndShowRating reveals it. Otherwise the spinner is hidden
        // at once and the rating bar stays visible.
        if (connection.adLocation.contains("d")) {
            ratingBar.setVisibility(View.GONE);
            ratingProgress.setVisibility(View.VISIBLE);
            RelativeLayout layout = parent.findViewById(R.id.ad_layout);
            // A view may have only one parent, so the shared ad view is detached from the previous
            // dialog before being added; adding it while attached throws IllegalStateException.
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            layout.addView(adView);
            adView.setVisibility(View.VISIBLE);
            adView.loadAd(new AdRequest.Builder().build());
            // Kept hidden while loading; onAdLoaded makes it visible again.
            adView.setVisibility(View.GONE);
            new Thread(() -> waitAndShowRating()).start();
        } else {
            ratingProgress.setVisibility(View.GONE);
        }
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.str_confirm), (d, w) -> {
            // placeholder, will be overridden at dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener
            // but show anyway this button on dialog
        });
        dialog.show();
        // getButton returns null until the dialog is shown, hence this order. Replacing the
        // listener also stops the automatic dismissal that setButton listeners cause, which lets
        // onRatingSubmit keep the dialog open while no star is chosen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(v -> onRatingSubmit(dialog, exitAfter, newAfter, v));
    }

    /**
     * Shows the not-available toast on the UI thread.
     */
    public void showNotAvailable() {
        // Safe to call from any thread only in the sense that the toast is always posted to the UI
        // thread.
        runOnUiThread(() -> showNotAvailableToast());
    }

    /**
     * Makes HTTP request for reporting partner as bad users
     */
    public void reportPartnerBad() {
        // Called from onRatingSubmit on the UI thread, where the progress dialog can be shown;
        // without a partner id nothing is sent.
        Log.w("TalkActivity", "REPORT BAD");
        if (partnerId != null && !partnerId.equals("")) {
            processingDialog = ProgressDialog.show(this, "Processing...", "Please hold on...", true);
            processingDialog.show();
            new Thread(() -> {
                sendReport();
                processingHandler.sendEmptyMessage(0);
            }).start();
        }
    }

    /**
     * Sends bitmap image file to the server.
     */
    public boolean sendImage(Bitmap bitmap) {
        // Compresses the bitmap to JPEG at quality 30 and recycles it, so the caller must not use
        // it afterwards. It writes the header line sender "#7#8#9#" partner "#4#5#6#" byte count,
        // waits for the server's "OK", then writes the raw bytes straight to the socket stream.
        if (connection.socket == null) {
            return false;
        }
        try {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 30, bs);
            byte[] imageBytes = bs.toByteArray();
            bitmap.recycle();
            connection.printWriter.println(connection.nickname + "#7#8#9#" + connection.partnerNickname + "#4#5#6#" + imageBytes.length);
            // If the writer reports an error, the method returns before waiting, and no image
            // bytes are written.
            if (connection.printWriter.checkError()) {
                ackReceived = false;
                return true;
            }
            // Polls every 100 ms for readerThread to set the flag on an "OK" line; there is no
            // time limit.
            while (!ackReceived) {
                Thread.sleep(100);
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(imageBytes));
            DataOutputStream out = new DataOutputStream(connection.socket.getOutputStream());
            byte data[] = new byte[1024];
            // Copies in 1024-byte chunks: a 2500-byte JPEG goes out as 1024, 1024 and 452 bytes.
            // The header was already flushed by println, so it precedes the data on the stream.
            for (int r = 0; (r = in.read(data)) >= 0; ) {
                out.write(data, 0, r);
                out.flush();
            }
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
            ackReceived = false;
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            ackReceived = false;
            return false;
        }
        // Reset on every exit path, so the next upload waits for a fresh "OK" and text sending
        // resumes.
        ackReceived = false;
        return true;
    }

    /**
     * Shows a confirmation dialog for exiting the chat window.
     */
    public void confirmExit() {
        // Confirming runs onCloseConfirmed; the dialog cannot be dismissed by the back key or by
        // tapping outside.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        alertDialog
                .setTitle(getResources().getString(R.string.msg_notice))
                .setMessage(getResources().getString(R.string.str_close_chat))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.str_confirm),
                        (d, w) -> onCloseConfirmed(d, w))
                .setNegativeButton(getResources().getString(R.string.str_cancel), (d, w) -> d.dismiss()).show();
    }

    /**
     * Any result other than OK is ignored. Both image paths pick a power-of-two sample size,
     * decode in RGB_565 with dithering, rotate by the EXIF tag and hand the bitmap to
     * ImageUploadTask.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK) {
            return;
        }
        Bitmap bitmap;
        BitmapFactory.Options options = new BitmapFactory.Options();

        switch (requestCode) {
            case 0: // Camera
                // With no data intent the camera wrote to the EXTRA_OUTPUT file, which is decoded
                // here; otherwise only the small "data" thumbnail from the extras is used.
                if (data == null) {
                    options.inSampleSize = 1;
                    // Doubles the sample size until half of each scaled side is below 1001: a
                    // 4000x3000 photo gives 2000 >= 1001 at size 1, then 1000 and 750 at size 2,
                    // so it is decoded at 2000x1500.
                    while ((getImageWidth(photoDir + "/" + photoName + ".jpg") / options.inSampleSize / 2 >= 1001)
                            || (getImageHeight(photoDir + "/" + photoName + ".jpg") / options.inSampleSize / 2 >= 1001)) {
                        options.inSampleSize = options.inSampleSize * 2;
                    }
                    // RGB_565 uses 2 bytes per pixel instead of 4, halving the memory of the
                    // decoded bitmap.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    options.inDither = true;
                    bitmap = BitmapFactory.decodeFile(photoDir + "/" + photoName + ".jpg", options);
                    int orientation = getExifRotation(photoDir + "/" + photoName + ".jpg");
                    // Only a nonzero angle rotates; rotateBitmap then returns a new bitmap, so
                    // recycling the old one cannot free the bitmap being uploaded.
                    if (orientation > 0) {
                        Bitmap tmp = bitmap;
                        bitmap = rotateBitmap(bitmap, orientation);
                        tmp.recycle();
                    }
                } else {
                    Bundle bun = data.getExtras();
                    bitmap = null;
                    if (bun != null) {
                        bitmap = bun.getParcelable("data");
                    }
                }
                if (bitmap != null) {
                    new ImageUploadTask().execute(bitmap);
                }
                // The camera file is deleted once its pixels are in memory; the upload uses the
                // decoded bitmap, not the file.
                File check = new File(photoDir + "/" + photoName + ".jpg");
                if (check.exists()) {
                    check.delete();
                }
                break;
            case 1: // Gallery
                if (data != null) {
                    // A URI whose path cannot be resolved, giving null or "", uploads nothing.
                    String path = UriPathResolver.getPath(this, data.getData());
                    if (path != null && path.length() > 0) {
                        options.inSampleSize = 1;
                        while ((getImageWidth(path) / options.inSampleSize / 2 >= 1001) ||
                                (getImageHeight(path) / options.inSampleSize / 2 >= 1001)) {
                            options.inSampleSize = options.inSampleSize * 2;
                        }
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        options.inDither = true;
                        bitmap = BitmapFactory.decodeFile(path, options);
                        int orientation = getExifRotation(path);
                        if (orientation > 0) {
                            Bitmap tmp = bitmap;
                            bitmap = rotateBitmap(bitmap, orientation);
                            tmp.recycle();
                        }
                        if (bitmap != null) {
                            new ImageUploadTask().execute(bitmap);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Finds the views, takes the shared settings, reads the device id, wires the input controls
     * and sets up ads, then shows the loading dialog and starts connectToServer on a background
     * thread; loadingHandler takes over from there.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.room);
        messageList = findViewById(R.id.list);
        myRating = findViewById(R.id.ID_RATING_ME);
        partnerRating = findViewById(R.id.ID_RATING_YOU);

        locale = getResources().getConfiguration().locale.toString();
        connection = AppState.getInstance().getSettings();
        // The settings object outlives this activity through AppState, so a partner left over from
        // an earlier session is cleared.
        connection.partnerNickname = "";
        inForeground = true;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        topic = getIntent().getStringExtra("TOPIC");

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored DUID is this device's id, sent in ADD and in the block and report forms; an
        // empty value finishes the activity.
        myId = preferences.getString("DUID", "");
        if (myId != null && myId.equals("")) {
            finish();
        }

        final EditText editText = findViewById(R.id.EditText01);
        Button send = findViewById(R.id.Button01);
        ImageView attach = findViewById(R.id.Button02);
        ImageView menu = findViewById(R.id.Button03);

        editText.setOnKeyListener((v, keyCode, event) -> onEnterKey(editText, v, keyCode, event));
        send.setOnClickListener(v -> onSendClick(editText, v));
        attach.setOnClickListener(v -> onAttachClick(v));
        menu.setOnClickListener(v -> onMenuClick(v));

        // ad controller
        adHelper.activity = this;
        AdManager.adamClientId = "";
        AdManager.reserved = "";
        AdManager.admobUnitId = "ca-app-pub-0000000000000000/0000000000";
        adHelper.container = findViewById(R.id.ad_layout);
        AdManager.gender = connection.sex;
        Location location = new Location("network");
        location.setLatitude(connection.latitude);
        location.setLongitude(connection.longitude);
        adHelper.initAds();
        adView = new AdView(this);
        adView.setAdUnitId(AdManager.admobUnitId);
        adView.setAdSize(AdSize.MEDIUM_RECTANGLE);

        // Dismissed by loadingHandler once connectToServer has finished, whether it succeeded or
        // not.
        loadingDialog = ProgressDialog.show(this, "", "Loading", true);
        loadingDialog.show();
        new Thread(() -> connectToServer()).start();
    }

    /**
     * shutdown lets commands already queued on commandSender run but refuses new ones.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        adHelper.destroy();
        commandSender.shutdown();
    }

    /**
     * A first Back press with a partner asks for confirmation and consumes the key; without a
     * partner the socket is closed and the activity finishes. A press with a repeat count above 1
     * is swallowed.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (event.getRepeatCount() == 0) {
                    if (!connection.partnerNickname.equals("")) {
                        confirmExit();
                        return false;
                    } else {
                        closeSocket();
                        finish();
                        return super.onKeyUp(keyCode, event);
                    }
                }
                if (event.getRepeatCount() > 1) {
                    return false;
                }
                break;
            default:
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * The socket is closed only when the activity is finishing, so moving to the background keeps
     * the chat connected and readerThread running.
     */
    @Override
    protected void onPause() {
        inForeground = false;
        adHelper.stopAll();
        if (isFinishing() && connection.socket != null) {
            try {
                connection.socket.shutdownInput();
                connection.socket.shutdownOutput();
                connection.socket.close();
                connection.socket = null;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        super.onPause();
    }

    /**
     * The loop stops at the first denied permission and shows an explanation; the chooser opens
     * only when the index reached the end, which also happens for an empty result array.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int i = 0;
        while (i < grantResults.length) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(TalkActivity.this);
                builder.setTitle(getResources().getString(R.string.str_permission_refused));
                builder.setCancelable(false);
                builder.setMessage(getResources().getString(R.string.str_camera_permissions));
                builder.setPositiveButton(android.R.string.ok,
                        ((dialog, w) -> dialog.dismiss()));
                AlertDialog dialog = builder.create();
                dialog.show();
                break;
            }
            i++;
        }
        if (i >= grantResults.length) {
            showImageChooser();
        }
    }

    /**
     * Clears any pending notifications, such as the match notice with id 2001, copies the current
     * ad settings into AdManager's static fields, and shows the ad for location "l".
     */
    @Override
    public void onResume() {
        super.onResume();
        inForeground = true;
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        if (connection.adOrder != null && !connection.adOrder.equals("")) {
            AdManager.adOrder = connection.adOrder;
        } else {
            AdManager.adOrder = "";
        }
        AdManager.adLocation = connection.adLocation;
        AdManager.locale = locale;
        adHelper.showAdAt("l");
    }

    @Override
    protected void onStop() {
        super.onStop();
        inForeground = false;
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();

    }

    /**
     * Shared by the block and report threads; it dismisses whichever progress dialog
     * processingDialog points to last.
     */
    final Handler processingHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (processingDialog.isShowing()) {
                try {
                    processingDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return true;
        }
    });

    /**
     * readerThread posts code 0 here after an END line on a rated match, so the dialog is built on
     * the main thread.
     */
    public Handler ratingHandler = new Handler(message -> {
        return handleRatingMessage(message);
    });

    /**
     * Handler that hides the progress bar and shows the rating bar in the rating dialog.
     */
    private final Handler showRatingHandler = new Handler(new Handler.Callback() {
        // Posted by waitAndShowRating after the ad wait; it acts on the latest dialog's views.
        @Override
        public boolean handleMessage(Message msg) {
            ratingProgress.setVisibility(View.GONE);
            ratingBar.setVisibility(View.VISIBLE);
            return true;
        }
    });

    /**
     * Worker thread that listens for socket event from server (controller)
     */
    private final Thread readerThread = new Thread() {
        // Reads until end of stream. The first matching branch wins, so a text line (both markers
        // and a non-empty body) takes priority over the image and system markers. DEVICE and
        // PARTNER payloads start after their 11- and 12-character prefixes, and a RATING line such
        // as "RATING##0##4##1##3##2##Y" gives own rating 4, partner rating 3 and agreement true.
        @Override
        public void run() {
            try {
                String filteredTag = null;
                while ((lastMessage = connection.reader.readLine()) != null) {
                    if (lastMessage.contains("#1#2#3#") && lastMessage.contains("#4#5#6#") &&
                            !lastMessage.substring(lastMessage.indexOf("#4#5#6#") + 7).equals("")) {
                        // text in chat log
                        filteredTag = lastMessage;
                    } else if (lastMessage.contains("#2#2#2#") && lastMessage.contains("#4#5#6#")) {
                        // image in chat log
                        filteredTag = lastMessage;
                    } else if (lastMessage.contains("#9#9#9#")) {
                        // Drops the first 7 characters, which is the marker itself when the line
                        // starts with it: "#9#9#9#hello" is shown as "hello".
                        filteredTag = lastMessage.substring(7);
                    } else if (lastMessage.contains("DEVICE##0##")) {
                        // get join name from server
                        connection.nickname = lastMessage.substring(11);
                    } else if (lastMessage.contains("PARTNER##0##")) {
                        // get partner id when connected to a client
                        partnerId = lastMessage.substring(12);
                    } else if (lastMessage.contains("RATING##0##")) {
                        Pattern pattern = Pattern.compile("^RATING##0##(.*?)##1##(.*?)##2##(.*?)$");
                        Matcher matcher = pattern.matcher(lastMessage);
                        if (matcher.matches()) {
                            setRatings(matcher.group(1), matcher.group(2));
                            partnerAgreed = matcher.group(3).equals("Y");
                        }
                    } else if (lastMessage.contains("END##0##")) {
                        // After END, later START lines are ignored until resetConnection sets
                        // ready again; the rating dialog is requested only if a partner was set
                        // and the rating conditions hold.
                        ready = false;
                        if (!connection.partnerNickname.equals("")) {
                            if (connection.versionCode < 20)
                                showMessage(getResources().getString(R.string.str_disconnected));
                            connection.partnerNickname = "";
                            if (connection.ratingEnabled && matched && partnerAgreed) {
                                ratingHandler.sendEmptyMessage(0);
                            }
                        }
                    } else if (lastMessage.contains("START##0##") && lastMessage.contains("##1##")) {
                        // For "START##0##x##1##y", whichever name equals this device's nickname
                        // makes the other one the partner. If neither matches, "REQ##0##" is
                        // written straight to the socket; on versions below 20, the 24th retry
                        // instead shows a notice and resets the count.
                        if (ready && (connection.partnerNickname == null || connection.partnerNickname.equals(""))) {
                            int idx0 = lastMessage.indexOf("##0##");
                            int idx1 = lastMessage.indexOf("##1##");
                            String usr0 = lastMessage.substring(idx0 + 5, idx1);
                            String usr1 = lastMessage.substring(idx1 + 5);
                            if (usr0.equals(connection.nickname)) {
                                connection.partnerNickname = usr1;
                            } else if (usr1.equals(connection.nickname)) {
                                connection.partnerNickname = usr0;
                            }
                            if (!connection.partnerNickname.equals("")) {
                                // successfully connect to a client
                                if (connection.versionCode < 20)
                                    showMessage(getResources().getString(R.string.str_connected));
                                matched = true;
                                retryCount = 0;
                                if (!inForeground) {
                                    showNotification(context, R.drawable.icon, 2001, R.string.app_name, R.string.str_connected, false);
                                }
                            } else {
                                // update server on request retry in case of missing partner nickname
                                if (connection.versionCode < 20) {
                                    if (retryCount >= 24) {
                                        showMessage(getResources().getString(R.string.str_count_exceed));
                                        retryCount = 0;
                                        continue;
                                    } else {
                                        connection.printWriter.println("REQ##0##");
                                        retryCount++;
                                    }
                                } else {
                                    connection.printWriter.println("REQ##0##");
                                    retryCount++;
                                }
                            }
                        }
                    } else if (lastMessage.equals("OK")) {
                        ackReceived = true;
                    }
                    // Only the text, image and "#9#9#9#" branches set filteredTag; it is shown and
                    // cleared here so a line is never shown twice.
                    if (filteredTag != null) {
                        showMessage(filteredTag);
                        filteredTag = null;
                    }
                }
                // readLine returns null when the server closes the stream, which is reported as
                // code 0; a SocketException is reported as code 1.
                disconnectHandler.sendEmptyMessage(0);
            } catch (SocketException e) {
                disconnectHandler.sendEmptyMessage(1);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    // The line that failed is skipped and reading goes on.
                    run();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    };

    /**
     * Handler that shows an error when the reader thread loses the connection
     */
    private final Handler disconnectHandler = new Handler(new Handler.Callback() {
        // Silent while the user is closing the chat. Code 0 shows the error only if the socket is
        // still set, since closeSocket and onPause null it; code 1 always shows it.
        @Override
        public boolean handleMessage(Message msg) {
            if (!closing) {
                switch (msg.what) {
                    case 0:
                        if (connection.socket != null) {
                            showError(1, 3);
                        }
                        break;
                    case 1:
                        showError(1, 3);
                        break;
                }
            }
            return true;
        }
    });
}
