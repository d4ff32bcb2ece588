/*
 * Robolectric tests for Talk, the start screen, and the screens it opens. They cover the terms
 * agreement through ViewTerms and the saving and restoring of the user's choices. They also cover
 * the help page, age checks and the no-network notice at Start, the encrypted session token, and
 * what the permission results do. Each test clears the AppState singleton and sets ANDROID_ID to
 * "device-1", which is the value later stored as DUID.
 */
package kenneth.chatblind;

import static kenneth.chatblind.TestSupport.latestDialogMessage;
import static kenneth.chatblind.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import app.ranking.RankingTask;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TalkTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Clearing the singleton makes each Talk read its settings fresh from preferences.
        AppState.instance = null;
        Context context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // DUID is taken from this ANDROID_ID, so the tests expect "device-1".
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    private Talk startTalk() {
        return Robolectric.buildActivity(Talk.class).setup().get();
    }

    private Talk startAgreedTalk() {
        // With TERMS already true, Talk doesn't open the terms screen.
        prefs.edit().putBoolean("TERMS", true).apply();
        return startTalk();
    }

    @Test
    public void termsAgreeStoresTermsAndDuid() {
        Talk talk = startTalk();
        // Without TERMS stored, Talk's first step is to ask for ViewTerms for a result.
        ShadowActivity.IntentForResult terms = shadowOf(talk).getNextStartedActivityForResult();
        assertEquals(ViewTerms.class.getName(), terms.intent.getComponent().getClassName());

        ViewTerms viewTerms = Robolectric.buildActivity(ViewTerms.class, terms.intent).setup().get();
        viewTerms.findViewById(R.id.agree).performClick();
        assertTrue(viewTerms.isFinishing());
        assertTrue(prefs.getBoolean("TERMS", false));
        // DUID is written only once the agree result reaches Talk.
        shadowOf(talk).receiveResult(terms.intent, shadowOf(viewTerms).getResultCode(), null);
        assertEquals("device-1", prefs.getString("DUID", ""));
        assertFalse(talk.isFinishing());

        // Earlier started activities are cleared so that only what a second Talk starts is
        // checked; with the terms agreed, it starts nothing.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        assertNull(shadowOf(startTalk()).getNextStartedActivity());
    }

    @Test
    public void termsDisagreeClosesTheApp() {
        Talk talk = startTalk();
        ShadowActivity.IntentForResult terms = shadowOf(talk).getNextStartedActivityForResult();
        ViewTerms viewTerms = Robolectric.buildActivity(ViewTerms.class, terms.intent).setup().get();
        viewTerms.findViewById(R.id.disagree).performClick();
        shadowOf(talk).receiveResult(terms.intent, shadowOf(viewTerms).getResultCode(), null);
        assertTrue(talk.isFinishing());
        // Disagreeing finishes Talk without storing any DUID.
        assertEquals("", prefs.getString("DUID", ""));
    }

    @Test
    public void choicesAreSavedAndRestored() {
        Talk talk = startAgreedTalk();
        talk.findViewById(R.id.radio_woman).performClick();
        talk.findViewById(R.id.radio_partner_man).performClick();

        talk.findViewById(R.id.ID_AGE).performClick();
        // Item 1 of the age list sets the age button to "32".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("32", ((TextView) talk.findViewById(R.id.ID_AGE)).getText().toString());

        talk.findViewById(R.id.ID_LOCALE).performClick();
        AlertDialog languages = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] offered = shadowOf(languages).getItems();
        // Nine languages are offered.
        assertEquals(9, offered.length); // English, the device's own language, is left out
        // Picking six is refused: the dialog stays open behind the too-many notice, and nothing is
        // saved.
        for (int i = 0; i < 6; i++) shadowOf(languages).clickOnItem(i);
        languages.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(languages.isShowing());
        assertEquals(talk.getString(R.string.str_too_many_languages), latestDialogMessage());
        assertEquals("", prefs.getString("PLOCALE", ""));

        // Clicking item 5 again unchecks it. That leaves five languages, which are accepted and
        // saved as a comma-separated list.
        shadowOf(languages).clickOnItem(5);
        languages.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(languages.isShowing());
        assertEquals("ko,ja,zh,es,fr", prefs.getString("PLOCALE", ""));

        // With the singleton cleared again, the second Talk must restore every choice from
        // preferences.
        AppState.instance = null;
        Talk again = startTalk();
        assertTrue(((RadioButton) again.findViewById(R.id.radio_woman)).isChecked());
        assertTrue(((RadioButton) again.findViewById(R.id.radio_partner_man)).isChecked());
        // The age picked from the list earlier also fills the my_age field.
        assertEquals("32", ((EditText) again.findViewById(R.id.my_age)).getText().toString());
        assertEquals("ko,ja,zh,es,fr", AppState.getInstance().getSettings().partnerLocales);
    }

    @Test
    public void helpLoadsTheGuideWithVersionAndLanguage() {
        Talk talk = startAgreedTalk();
        talk.findViewById(R.id.ID_HELP).performClick();
        Intent help = shadowOf(talk).getNextStartedActivity();
        ViewHelp viewHelp = Robolectric.buildActivity(ViewHelp.class, help).setup().get();
        // The guide URL carries the app version as v=0 and the device language as lc=en.
        assertEquals("https://api.chat.example/rtalkblind_guide.php?v=0&lc=en",
                shadowOf(viewHelp.webView).getLastLoadedUrl());
    }

    @Test
    public void startRejectsAnOutOfRangeAge() {
        Talk talk = startAgreedTalk();
        ((EditText) talk.findViewById(R.id.age_min)).setText("17");
        talk.findViewById(R.id.Button01).performClick();
        assertEquals(talk.getString(R.string.str_invalid_age), ShadowToast.getTextOfLatestToast());
        assertEquals("18", prefs.getString("PAGEMIN", "18"));

        ShadowToast.reset();
        ((EditText) talk.findViewById(R.id.age_min)).setText("18");
        ((EditText) talk.findViewById(R.id.my_age)).setText("123456789012"); // past an int
        talk.findViewById(R.id.Button01).performClick();
        assertEquals(talk.getString(R.string.str_invalid_age), ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs.getString("AGE", ""));
    }

    @Test
    public void startWithoutNetworkShowsItsNotice() {
        Talk talk = startAgreedTalk();
        // A null active network means Start finds no connection.
        shadowOf((ConnectivityManager) talk.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ((EditText) talk.findViewById(R.id.my_age)).setText("40");
        talk.findViewById(R.id.Button01).performClick();
        // The age is saved before the network check, so it is stored even though the notice
        // follows.
        assertEquals("40", prefs.getString("AGE", ""));
        waitFor("the no-network notice", () -> talk.getString(R.string.str_check_internet).equals(latestDialogMessage()));
        assertNull(shadowOf(talk).getNextStartedActivity());
    }

    @Test
    public void sessionTokenIsTheJapanTimeEncryptedAndHexEncoded() throws Exception {
        // The expected plaintext is the literal prefix plus Japan time to the minute. The times
        // taken before and after allow for a minute boundary passing during the call.
        SimpleDateFormat minute = new SimpleDateFormat("'udhv'yyyyMMddHHmm", Locale.US);
        minute.setTimeZone(TimeZone.getTimeZone("Japan"));
        String before = minute.format(new Date());
        String token = startAgreedTalk().createSessionToken();
        String after = minute.format(new Date());

        // Worked size: 4 + 12 = 16 ASCII bytes fill one AES block. PKCS5 padding adds a second
        // whole block, so 32 bytes give 64 hex characters.
        assertEquals(64, token.length());
        byte[] encrypted = new byte[32];
        // Each pair of hex digits is parsed back into one byte.
        for (int i = 0; i < 32; i++) encrypted[i] = (byte) Integer.parseInt(token.substring(2 * i, 2 * i + 2), 16);
        RankingTask keys = new RankingTask();
        keys.initKeys();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key and IV come from RankingTask.initKeys, the same ones the token is made with.
        cipher.init(Cipher.DECRYPT_MODE, keys.key, keys.iv);
        String plain = new String(cipher.doFinal(encrypted), StandardCharsets.US_ASCII);
        assertTrue(plain, plain.equals(before) || plain.equals(after));
    }

    @Test
    public void refusedPermissionNoticeClosesTheScreen() {
        Talk talk = startAgreedTalk();
        // Request code 3 with one permission denied shows the both-permissions notice. Talk stays
        // open until the notice is confirmed.
        talk.onRequestPermissionsResult(3, new String[]{"a", "b"},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(talk.getString(R.string.str_both_permissions), latestDialogMessage());
        assertFalse(talk.isFinishing());
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(talk.isFinishing());
    }

    @Test
    public void grantedPermissionLoadsTheDuid() {
        Talk talk = startAgreedTalk();
        prefs.edit().remove("DUID").apply();
        // A granted result for request code 2 reloads DUID from ANDROID_ID, leaves Talk open and
        // sets no result.
        talk.onRequestPermissionsResult(2, new String[]{"a"}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("device-1", prefs.getString("DUID", ""));
        assertFalse(talk.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(talk).getResultCode());
    }
}
