/*
 * Runs the screen where the user sets their own sex and age, the partner's sex and age range, and
 * partner languages. Each choice is saved to default shared preferences, and a chat session can
 * then be started. Saving checks the ages, then startSession shows a progress dialog and runs
 * fetchAdConfig on a new thread. That call posts the profile to a server and parses the XML reply
 * into fields here and into the shared ChatSettings. The thread then messages messageHandler,
 * which on the main thread reads loadState, server, port and minVersion and either shows one
 * notice or opens TalkActivity, sometimes after an interstitial ad.
 */
package kenneth.chatblind;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import app.ranking.RankingTask;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Talk extends Activity {
    SharedPreferences prefs;
    private String language;

    /**
     * Comes from the AppState singleton rather than being owned by this activity; onCreate fills
     * it from preferences, and the server reply adds host, port and ad settings.
     */
    private ChatSettings config;

    private ProgressDialog progressDialog;
    private InterstitialAd interstitialAd;

    private String duid;
    /**
     * serverAddress and port are cleared by startSession and set only by parseResponse, so an
     * empty value when messageHandler runs means the reply lacked that tag or the fetch failed.
     */
    private String serverAddress = "";
    private String port = "";
    private String workingMessage = "";
    /**
     * Regenerated for every session and sent as the s form field.
     */
    private String sessionToken = "";
    private String adUrl = "";
    private String extraText = "";
    private String extraCode = "";
    /**
     * Cleared when the reply's bad or invalid tag holds Y.
     */
    private boolean valid = true;

    private final boolean debugMode = false;
    private final boolean testMode = false;

    /**
     * Written by the loading thread and read by messageHandler; fetchAdConfig resets it to 0
     * before each request.
     */
    private int loadState = 0; // 0=OK, 1=no internet, 2=try later, 3=working message
    /**
     * From the reply's last tag; when it is larger than config.versionCode, the user is told to
     * update instead of chatting.
     */
    private int minVersion = 0;
    private Intent chatIntent;

    /**
     * Stamped in the Japan time zone when a request returns 200, and set back to null when the
     * chat screen returns RESULT_OK with SVR_RQST true.
     */
    GregorianCalendar loadTime = null;

    /** Save the chosen age and persist it. */
    public void saveAge(CharSequence[] entries, CharSequence[] entryValues, int item) {
        // entryValues, not entries, supplies the saved value; the ID_AGE label and the AGE
        // preference are both updated from it.
        config.age = (String) entryValues[item];
        TextView textView = findViewById(R.id.ID_AGE);
        textView.setText(config.age);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("AGE", config.age);
        edit.apply();
    }

    void onPermissionsGranted() {
    }

    /**
     * Keeps the identifier stored under DUID; only when that is empty does it read ANDROID_ID and
     * cache it, so later calls reuse the stored value.
     */
    void loadOrCreateDuid() {
        duid = prefs.getString("DUID", "");
        if (duid.equals("")) {
            duid = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            prefs.edit().putString("DUID", duid).apply();
        }
        Log.e("UUID", duid);
    }

    private void onAgeChosen(CharSequence[] entries, CharSequence[] entryValues, DialogInterface dlg, int item) {
        saveAge(entries, entryValues, item);
        // The age is saved before the dialog closes, so a single tap both saves and dismisses.
        dlg.dismiss();
    }

    private void onLocaleConfirmed(ArrayList<String> localeCodes, boolean[] checked, AlertDialog dialog, View v) {
        // Checked boxes are counted first so nothing is written when the limit is exceeded; up to
        // five are accepted.
        int count = 0;
        for (int x = 0; x < localeCodes.size(); x++) {
            if (checked[x]) count++;
        }

        if (count <= 5) {
            // Rebuilds the list from scratch in dialog order, comma-separated with no trailing
            // comma; for example, codes x and z checked with y unchecked give "x,z".
            config.partnerLocales = "";
            for (int x = 0; x < localeCodes.size(); x++) {
                if (checked[x]) {
                    if (config.partnerLocales.length() > 0)
                        config.partnerLocales += ",";
                    config.partnerLocales += localeCodes.get(x);
                }
            }

            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("PLOCALE", config.partnerLocales);
            edit.apply();

            dialog.dismiss();
        } else {
            // The dialog stays open so the user can uncheck some boxes.
            showTooManyLanguages();
        }
    }

    /**
     * Runs on the worker thread started by startSession; the empty message is sent only after
     * fetchAdConfig returns, so messageHandler reads the fields after they have been written.
     */
    private void startLoading() {
        fetchAdConfig();
        messageHandler.sendEmptyMessage(0);
    }

    private void openHelp(View v) {
        Intent activity = new Intent(this, ViewHelp.class);
        // config.versionCode holds the installed version code only once fetchAdConfig has run.
        activity.putExtra("VERSION", config.versionCode);
        startActivity(activity);
    }

    private void onSaveClicked(EditText myAgeInput, EditText ptAgeMinInput, EditText ptAgeMaxInput, View v) {
        // A second limit on the stored language list: more than 15 characters, commas included,
        // blocks the session before any age is read.
        if (config.partnerLocales != null && config.partnerLocales.length() > 15) {
            showTooManyLanguages();
            return;
        }

        config.age = myAgeInput.getText().toString();
        config.partnerAgeMin = ptAgeMinInput.getText().toString();
        config.partnerAgeMax = ptAgeMaxInput.getText().toString();

        // Short-circuit evaluation rejects empty fields before any parse. Accepted: own age 18 to
        // 99, partner minimum at least 18, partner maximum at most 99, and minimum not above
        // maximum. For example, a partner range of 20 to 19 is rejected, and so is a number too
        // long to parse.
        try {
            if (config.age.equals("") || config.partnerAgeMin.equals("") || config.partnerAgeMax.equals("")
                    || Integer.parseInt(config.age) < 18 || Integer.parseInt(config.age) > 99
                    || Integer.parseInt(config.partnerAgeMin) < 18 || Integer.parseInt(config.partnerAgeMax) > 99
                    || Integer.parseInt(config.partnerAgeMin) > Integer.parseInt(config.partnerAgeMax)) {
                showInvalidAge();
                return;
            }
        } catch (NumberFormatException e) {
            showInvalidAge();
            return;
        }

        // Stores the raw field text that passed the checks above.
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("AGE", myAgeInput.getText().toString());
        edit.putString("PAGEMIN", ptAgeMinInput.getText().toString());
        edit.putString("PAGEMAX", ptAgeMaxInput.getText().toString());
        edit.apply();
        // A new session starts only after every check passes and the values are saved.
        startSession();
    }

    private void onMaleSelected(View v) {
        // Own sex is stored as M or F; onCreate checks the female button for any stored value
        // other than M.
        config.sex = "M";
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("SEX", config.sex);
        edit.apply();
    }

    private void onFemaleSelected(View v) {
        config.sex = "F";
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("SEX", config.sex);
        edit.apply();
    }

    private void onPartnerMaleSelected(View v) {
        // Partner sex uses M, F or A; onCreate treats any value other than M or F as A.
        config.partnerSex = "M";
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("PSEX", config.partnerSex);
        edit.apply();
    }

    private void onPartnerAnySelected(View v) {
        config.partnerSex = "A";
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("PSEX", config.partnerSex);
        edit.apply();
    }

    private void onPartnerFemaleSelected(View v) {
        config.partnerSex = "F";
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("PSEX", config.partnerSex);
        edit.apply();
    }

    private void onAgeClicked(View v) {
        showAgeDialog();
    }

    private void onLocaleClicked(View v) {
        showLocaleDialog();
    }

    private void finishAfterStorageDenied(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
    }

    private void finishAfterCameraDenied(DialogInterface dialog, int which) {
        finish();
    }

    private void finishAfterPhoneDenied(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Linear search using equals; returns -1 when the token is absent, which setSingleChoiceItems
     * takes to mean no row is preselected.
     */
    public int indexOfValue(CharSequence[] values, String token) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(token))
                return i;
        }
        return -1;
    }

    private void showAgeDialog() {
        // Labels and saved values are separate arrays kept at the same indexes, so row i shows
        // items[i] and saves entryValues[i].
        final CharSequence[] items = new CharSequence[]{"31", "32"};
        final CharSequence[] entryValues = new CharSequence[]{"31", "32"};
        int defaultIndex = indexOfValue(entryValues, config.age);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("나이 선택");
        builder.setSingleChoiceItems(items, defaultIndex, (dialog, item) -> onAgeChosen(items, entryValues, dialog, item));
        builder.setNegativeButton("취소", (dialog, which) -> dialog.dismiss());

        builder.show();
    }

    private void showLocaleDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(getResources().getString(R.string.str_select_locale));

        // items and vals are filled together, so index i names the same language in both and in
        // selectedItems; filtering shifts these indexes away from the resource arrays.
        ArrayList<String> items = new ArrayList<>();
        ArrayList<String> vals = new ArrayList<>();
        String[] itemslist = getResources().getStringArray(R.array.select_locale);
        String[] valslist = getResources().getStringArray(R.array.locale_val);
        // The user's own language is not offered as a partner language
        for (int i = 0; i < valslist.length; i++) {
            if (!language.equals(valslist[i])) {
                items.add(itemslist[i]);
                vals.add(valslist[i]);
            }
        }
        boolean[] selectedItems = new boolean[items.size()];

        for (int i = 0; i < items.size(); i++)
            selectedItems[i] = config.partnerLocales.contains(vals.get(i));

        // This listener only records ticks in selectedItems; nothing is saved until the confirm
        // button's replacement handler runs.
        builder.setMultiChoiceItems(items.toArray(new CharSequence[items.size()]), selectedItems, (dialog, which, isChecked) -> selectedItems[which] = isChecked);
        builder.setPositiveButton(getResources().getString(R.string.str_confirm), (dialog, which) -> {});
        builder.setNegativeButton(getResources().getString(R.string.str_cancel), (dialog, which) -> dialog.dismiss());

        final AlertDialog dialog = builder.create();
        // The button is fetched after show() because an AlertDialog creates its buttons when it is
        // first shown.
        dialog.show();

        // Replaces the default handler so the dialog stays open when too many languages are chosen
        Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setOnClickListener(v -> onLocaleConfirmed(vals, selectedItems, dialog, v));
    }

    void startSession() {
        // Ignores repeat taps while a load is running; the dialog stays non-null and showing until
        // messageHandler or onStop dismisses it.
        if (progressDialog == null || !progressDialog.isShowing()) {
            // Clearing these first means a failed or incomplete reply leaves them empty, so
            // messageHandler shows try-later instead of reusing the previous session's server.
            port = "";
            serverAddress = "";
            // The token is made on the main thread before the worker starts, and fetchAdConfig
            // sends it.
            sessionToken = createSessionToken();
            progressDialog = ProgressDialog.show(this, "", "Loading", true);
            new Thread(() -> startLoading()).start();
        }
    }

    public void fetchAdConfig() {
        StringBuffer data = new StringBuffer();

        try {
            // Refreshes config.versionCode from the installed package; on failure the previous
            // value stays and is still sent.
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            config.versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Form body of key=value pairs, each ending in '&', so the body has a trailing '&'.
        // plocale is read back from preferences, which onLocaleConfirmed keeps equal to
        // config.partnerLocales.
        data.append("me").append("=").append(duid).append("&");
        data.append("v").append("=").append(config.versionCode).append("&");
        data.append("lc").append("=").append(getResources().getConfiguration().locale.toString()).append("&");
        data.append("plocale").append("=").append(prefs.getString("PLOCALE", "")).append("&");
        data.append("s").append("=").append(sessionToken).append("&");

        try {
            XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
            xmlFactoryObject.setNamespaceAware(true);

            XmlPullParser parser = xmlFactoryObject.newPullParser();
            InputStream iStream = null;
            // Reset before the request so a 3 from an earlier working tag does not carry over;
            // parseResponse may set it again.
            loadState = 0;
            if (isNetworkAvailable()) {
                URL url = new URL("https://api.chat.example/rchat_ad_blind.php");
                // Redirects are followed by hand, at most five times
                for (int redirect = 0; redirect < 5; redirect++) {
                    try {
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setDefaultUseCaches(false);
                        conn.setDoInput(true);
                        conn.setDoOutput(true);
                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("content-type", "application/x-www-form-urlencoded");
                        conn.setConnectTimeout(10000);
                        conn.setReadTimeout(15000);
                        // Automatic redirects are off so the loop sees each 301 or 302 itself and
                        // can refuse a non-https target.
                        conn.setInstanceFollowRedirects(false);
                        // The body is sent again on every attempt, encoded as EUC-KR, and the
                        // writer is closed before the response code is read.
                        PrintWriter wr = new PrintWriter(new OutputStreamWriter(conn.getOutputStream(), "EUC-KR"));
                        wr.write(data.toString());
                        wr.flush();
                        wr.close();

                        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            iStream = conn.getInputStream(); // 결과데이터를 읽기위한 InputStream 객체 생성
                            // Records when the latest successful reply arrived.
                            loadTime = new GregorianCalendar(TimeZone.getTimeZone("Japan"));
                            break;
                        } else if (conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM || conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
                            // Location replaces the URL. A non-https target breaks out with no
                            // stream, which ends as loadState 2. A 302 to an https address loops
                            // again, for at most five requests in all.
                            url = new URL(conn.getHeaderField("Location"));
                            conn.disconnect();
                            if (!"https".equalsIgnoreCase(url.getProtocol()))
                                break;
                            continue;
                        }

                        // Any other status ends the loop without a stream.
                        conn.disconnect();
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failure in any attempt, including an unusable Location value, ends the
                        // whole fetch as try-later.
                        loadState = 2;
                        return;
                    }
                }
                // Reached after five redirects, after a refused redirect, or after a status that
                // is neither 200 nor a redirect.
                if (iStream == null) {
                    loadState = 2;
                    return;
                }

                // The reply is parsed as UTF-8 even though the request body was sent as EUC-KR.
                parser.setInput(iStream, "utf-8");

                // Parse errors are caught inside parseResponse, so loadState keeps its value (0,
                // or 3 if a working tag was read) and the stream is still closed.
                parseResponse(parser);
                iStream.close();
            } else {
                // No connected active network, so no request is made.
                loadState = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Errors from parser setup or from closing the stream also map to try-later.
            loadState = 2;
        }
    }

    /**
     * Called once the terms are accepted, either at startup or from the result of request 1.
     */
    void loadDuid() {
        loadOrCreateDuid();
    }

    public void showCheckInternet() {
        showMessage(getResources().getString(R.string.str_check_internet));
    }

    boolean isNetworkAvailable() {
        // Returns false when the service is missing, no network is active, or the lookup throws;
        // only a connected active network gives true.
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (manager == null) return false;
        boolean isAvailable = false;
        try {
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            isAvailable = networkInfo != null && networkInfo.isConnected();
        }
        catch (Exception exc) {
        }
        return isAvailable;
    }

    public void showInvalidAge() {
        Toast.makeText(this, getResources().getString(R.string.str_invalid_age), Toast.LENGTH_LONG).show();
    }

    /**
     * Runs on the main thread from messageHandler. Integer.parseInt throws on a non-numeric port,
     * and that exception is caught there, so no chat starts.
     */
    void startChat() {
        chatIntent = new Intent(this, TalkActivity.class);
        config.serverHost = serverAddress;
        config.serverPort = Integer.parseInt(port);
        // An interstitial is shown only when adloc contains i1 and an ad is loaded. In that case
        // the chat opens once the ad is closed, and a fresh ad is requested. Otherwise the chat
        // opens at once; request code 0 routes its result to onActivityResult.
        if (config.adLocation.contains("i1") && interstitialAd.isLoaded()) {
            interstitialAd.show();
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    interstitialAd.loadAd(new AdRequest.Builder().build());
                    startActivityForResult(chatIntent, 0);
                }
            });
        } else
            startActivityForResult(chatIntent, 0);
    }

    public void showMessage(String msg) {
        // Each notice is a dialog with one confirm button that only dismisses it.
        new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.msg_notice)).
                setMessage(msg).setNeutralButton(getResources().getString(R.string.str_confirm), (dialogInterface, i) -> dialogInterface.dismiss()).show();
    }

    /**
     * Walks the pull parser to the end of the document and copies the text of each recognised
     * start tag into this activity or config; other tags are skipped. nextText moves to the
     * matching end tag, so the next() call continues after it. A non-numeric last, waitad or
     * delayad value, or any parser error, stops the walk there and keeps the values read so far.
     */
    void parseResponse(XmlPullParser parser) {
        int eventType;
        String name;
        SharedPreferences.Editor edit = prefs.edit();
        try {
            eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        name = parser.getName();
                        switch (name) {
                            case "port":
                                port = parser.nextText();
                                break;
                            case "server":
                                serverAddress = parser.nextText();
                                break;
                            case "bad":
                                // bad and invalid both write valid; whichever appears later in the
                                // reply decides it.
                                valid = !parser.nextText().equals("Y");
                                break;
                            case "invalid":
                                valid = !parser.nextText().equals("Y");
                                break;
                            case "last":
                                minVersion = Integer.parseInt(parser.nextText());
                                break;
                            case "working":
                                workingMessage = parser.nextText();
                                loadState = 3; // messageHandler will show from workingMessage
                                break;
                            case "ad":
                                adUrl = parser.nextText();
                                break;
                            case "ad2":
                                config.adOrder = parser.nextText();
                                break;
                            case "adloc":
                                config.adLocation = parser.nextText();
                                break;
                            case "waitad":
                                config.adWaitMillis = Integer.parseInt(parser.nextText());
                                break;
                            case "delayad":
                                config.adDelayMillis = Integer.parseInt(parser.nextText());
                                break;
                            case "rating":
                                // Only an exact Y enables rating; any other text disables it.
                                config.ratingEnabled = parser.nextText().equals("Y");
                                break;
                        }

                        break;
                    case XmlPullParser.END_TAG:
                        parser.getName();
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Builds a fixed four-character prefix followed by the current Japan time as twelve digits
     * (year, month, day, hour, minute). It encrypts this with AES/CBC/PKCS5Padding, using the key
     * and iv fields that RankingTask sets in initKeys, and hex-encodes the result with
     * RankingTask.bytesToHex. The 16-byte plain text fills one block exactly, so padding adds a
     * full block and the ciphertext is 32 bytes. Any cipher failure returns an empty string, which
     * is still sent as s.
     */
    public String createSessionToken() {
        GregorianCalendar timestamp = new GregorianCalendar(TimeZone.getTimeZone("Japan"));
        StringBuilder message = new StringBuilder("udhv");
        message.append(String.format(Locale.US, "%04d", timestamp.get(GregorianCalendar.YEAR)));
        // Calendar months count from 0, hence the + 1, so the fourth month gives 04; Locale.US
        // keeps the digits ASCII.
        message.append(String.format(Locale.US, "%02d", timestamp.get(GregorianCalendar.MONTH) + 1));
        message.append(String.format(Locale.US, "%02d", timestamp.get(GregorianCalendar.DAY_OF_MONTH)));
        message.append(String.format(Locale.US, "%02d", timestamp.get(GregorianCalendar.HOUR_OF_DAY)));
        message.append(String.format(Locale.US, "%02d", timestamp.get(GregorianCalendar.MINUTE)));
        byte[] encryptedBytes;
        RankingTask encryptHelper = new RankingTask();
        encryptHelper.initKeys();
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, encryptHelper.key, encryptHelper.iv);
            encryptedBytes = c.doFinal(message.toString().getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return RankingTask.bytesToHex(encryptedBytes);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 0 is the chat screen: RESULT_OK with SVR_RQST true clears loadTime. Request 1 is
        // the terms screen: any result other than RESULT_OK closes this activity, otherwise the
        // device identifier is loaded.
        switch (requestCode) {
            case 0:
                if ((resultCode == RESULT_OK) && data.getExtras().getBoolean("SVR_RQST")) {
                    loadTime = null;
                }

                break;
            case 1:
                if (resultCode != RESULT_OK)
                    finish();
                else
                    loadDuid();

                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // The shared settings are overwritten below from preferences, so stored choices replace
        // whatever the object already held.
        config = AppState.getInstance().getSettings();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Keeps only the first two characters of the locale string; showLocaleDialog compares
        // against this to hide the user's own language.
        language = getResources().getConfiguration().locale.toString().substring(0, 2);

        // Until TERMS is true, the terms screen opens first and the identifier is loaded only
        // after it returns RESULT_OK; the setup below still runs in the meantime.
        if (!prefs.getBoolean("TERMS", false)) {
            Intent activity = new Intent(this, ViewTerms.class);
            startActivityForResult(activity, 1);
        } else
            loadDuid();

        // First-run defaults: male, age 31, any partner sex, partner ages 18 to 99, no partner
        // languages.
        config.sex = prefs.getString("SEX", "M");
        config.age = prefs.getString("AGE", "31");
        config.partnerSex = prefs.getString("PSEX", "A");
        config.partnerAgeMin = prefs.getString("PAGEMIN", "18");
        config.partnerAgeMax = prefs.getString("PAGEMAX", "99");
        config.partnerLocales = prefs.getString("PLOCALE", "");

        RadioButton radioMale = findViewById(R.id.radio_man);
        RadioButton radioFemale = findViewById(R.id.radio_woman);

        TextView myAge = findViewById(R.id.ID_AGE);

        RadioButton radioPartnerMale = findViewById(R.id.radio_partner_man);
        RadioButton radioPartnerFemale = findViewById(R.id.radio_partner_woman);
        RadioButton radioPartnerAny = findViewById(R.id.radio_partner_any);

        EditText myAgePlain = findViewById(R.id.my_age);
        EditText ptnrAgeMin = findViewById(R.id.age_min);
        EditText ptnrAgeMax = findViewById(R.id.age_max);
        ImageView locale = findViewById(R.id.ID_LOCALE);
        ImageView help = findViewById(R.id.ID_HELP);

        myAgePlain.setText(config.age);
        ptnrAgeMin.setText(config.partnerAgeMin);
        ptnrAgeMax.setText(config.partnerAgeMax);

        if (config.sex.equals("M"))
            radioMale.setChecked(true);
        else
            radioFemale.setChecked(true);
        if (config.partnerSex.equals("M"))
            radioPartnerMale.setChecked(true);
        else if (config.partnerSex.equals("F"))
            radioPartnerFemale.setChecked(true);
        else
            radioPartnerAny.setChecked(true);
        myAge.setText(config.age);

        // Each age field switches to numeric input whenever its focus changes, whether it gains or
        // loses focus.
        myAgePlain.setOnFocusChangeListener((v, hasFocus) -> myAgePlain.setInputType(InputType.TYPE_CLASS_NUMBER));

        ptnrAgeMin.setOnFocusChangeListener((v, hasFocus) -> ptnrAgeMin.setInputType(InputType.TYPE_CLASS_NUMBER));

        ptnrAgeMax.setOnFocusChangeListener((v, hasFocus) -> ptnrAgeMax.setInputType(InputType.TYPE_CLASS_NUMBER));

        radioMale.setOnClickListener(v -> onMaleSelected(v));
        radioFemale.setOnClickListener(v -> onFemaleSelected(v));
        radioPartnerMale.setOnClickListener(v -> onPartnerMaleSelected(v));
        radioPartnerAny.setOnClickListener(v -> onPartnerAnySelected(v));
        radioPartnerFemale.setOnClickListener(v -> onPartnerFemaleSelected(v));
        myAge.setOnClickListener(v -> onAgeClicked(v));
        locale.setOnClickListener(v -> onLocaleClicked(v));
        help.setOnClickListener(v -> openHelp(v));
        // The interstitial is requested at startup so it may already be loaded when startChat
        // checks isLoaded.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        interstitialAd.loadAd(new AdRequest.Builder().build());

        final Button connectBtn = findViewById(R.id.Button01);
        // The button checks and saves the three age fields, then starts a session.
        connectBtn.setOnClickListener(v -> onSaveClicked(myAgePlain, ptnrAgeMin, ptnrAgeMax, v));

        // Written only while the stored value is 0. config.versionCode here is whatever the shared
        // settings already hold, because fetchAdConfig has not run yet on this screen.
        if (prefs.getInt("CONF_NEW", 0) == 0) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt("CONF_NEW", config.versionCode);
            edit.apply();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int codeIndex;
        // Codes 1 and 2 look only at the first result; code 3 needs every result granted. Any
        // refusal shows a dialog that cannot be cancelled, and its OK button closes the activity.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onPermissionsGranted();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getResources().getString(R.string.str_permission_refused)).setCancelable(false).setMessage(getResources().getString(R.string.str_both_permissions))
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> finishAfterCameraDenied(dialog, which));
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
                break;
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadOrCreateDuid();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getResources().getString(R.string.str_permission_refused)).setCancelable(false).setMessage(getResources().getString(R.string.str_both_permissions))
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> finishAfterPhoneDenied(dialog, which));
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
                break;
            case 3: {
                codeIndex = 0;
                // Stops at the first refused permission and shows the dialog; codeIndex then stays
                // below the length, so the grant branch is skipped. For example, granted then
                // refused leaves codeIndex at 1 and shows only the dialog. With an empty array the
                // loop never runs and codeIndex 0 equals length 0, so it counts as granted.
                while (codeIndex < grantResults.length) {
                    if (grantResults[codeIndex] != PackageManager.PERMISSION_GRANTED) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(getResources().getString(R.string.str_permission_refused)).setCancelable(false).setMessage(getResources().getString(R.string.str_both_permissions))
                                .setPositiveButton(android.R.string.ok, (dialog, which) -> finishAfterStorageDenied(dialog, which));
                        AlertDialog dialog = builder.create();
                        dialog.show();
                        break;
                    }
                    codeIndex++;
                }
                if (codeIndex >= grantResults.length) {
                    onPermissionsGranted();
                    loadOrCreateDuid();
                }
            }
                break;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing the dialog here also makes messageHandler ignore a load that finishes after the
        // screen stops.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public void showTryLater() {
        showMessage(getResources().getString(R.string.str_try_later));
    }

    public void showTooManyLanguages() {
        showMessage(getResources().getString(R.string.str_too_many_languages));
    }

    public void showUpdateNeeded() {
        showMessage(getResources().getString(R.string.str_update));
    }

    public void showWorkingMessage() {
        showMessage(workingMessage);
    }

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * even though startLoading sends from the worker thread.
     */
    private final Handler messageHandler = new Handler(new Handler.Callback() {
        /**
         * Shows the outcome of startLoading() once it has finished.
         */
        @Override
        public boolean handleMessage(Message msg) {
            // Acts only while the loading dialog is still showing, so a result arriving after
            // onStop is dropped.
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    // Checks in priority order: no network; then missing server or port, or a
                    // failed request; then a working message; then a version that is too old;
                    // otherwise the chat. A working message shows only when server and port were
                    // also in the reply. Example: server and port present, loadState 0, minVersion
                    // 12, versionCode 10 gives the update notice.
                    if (loadState == 1)
                        showCheckInternet();
                    else if (serverAddress.equals("") || port.equals("") || loadState == 2)
                        showTryLater();
                    else if (loadState == 3)
                        showWorkingMessage();
                    else if (minVersion > config.versionCode)
                        showUpdateNeeded();
                    else
                        startChat();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The dialog closes after the branch runs, even when that branch threw.
                progressDialog.dismiss();
                progressDialog = null;
            }
            return true;
        }
    });

}
