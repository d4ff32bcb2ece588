/*
 * Shared setup for the chat tests. Before each test, setUp puts every steering field of the shared
 * StandInServer back to its default and clears the AppState singleton. It also stores agreed terms
 * and a fresh DUID so Talk skips its terms screen. openChat then goes from Talk through Start to a
 * TalkActivity that is waiting for a partner. The helpers press buttons and dialog items and then
 * idle the main looper so posted work runs. tearDown drops all server connections and drains the
 * looper before the next test.
 */
package kenneth.chatblind;

import static kenneth.chatblind.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/** Starts the stand-in and opens the chat screen from Talk, as a user does. */
public abstract class ChatTestBase {
    StandInServer standIn;
    String appId;
    Talk talk;
    ShadowActivity.IntentForResult chatRequest;
    ActivityController<TalkActivity> controller;
    TalkActivity chat;

    @Before
    public void setUp() throws Exception {
        // The server is shared across tests, so every field any test changes must be reset here.
        standIn = StandInServer.shared();
        standIn.busy = false;
        standIn.working = "";
        standIn.last = 0;
        standIn.rating = "Y";
        standIn.adloc = "";
        // A null singleton makes AppState reload settings from the preferences written below.
        AppState.instance = null;
        // A nanoTime-based id keeps blocks and ranks stored under earlier tests' ids from
        // affecting this one.
        appId = "app-" + System.nanoTime();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("TERMS", true).putString("DUID", appId).apply();
    }

    @After
    public void tearDown() throws Exception {
        // Closing connections, waiting 200 ms and then idling lets the app's socket threads notice
        // the close and their posted callbacks run before the next test.
        standIn.closeConnections();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void clickStart() {
        talk.findViewById(R.id.Button01).performClick();
    }

    /** Starts Talk, taps Start and opens the chat screen that it asks for, up to the waiting line. */
    void openChat() {
        talk = Robolectric.buildActivity(Talk.class).setup().get();
        clickStart();
        // chatRequest is assigned inside the condition so the started request is kept once it
        // appears.
        waitFor("the chat screen", () -> (chatRequest = shadowOf(talk).getNextStartedActivityForResult()) != null);
        controller = Robolectric.buildActivity(TalkActivity.class, chatRequest.intent).setup();
        chat = controller.get();
        waitFor("the waiting line", () -> shows(R.string.str_waiting));
    }

    Partner joinPartner() throws Exception {
        // A partner aged 25 who accepts ages 18 to 99 and is expected to be paired at once.
        Partner partner = new Partner("partner-" + System.nanoTime(), standIn.chatPort).add(18);
        partner.expect("START##0##");
        waitFor("connected", () -> shows(R.string.str_connected));
        return partner;
    }

    boolean shows(int text) {
        return chat.messages.contains(chat.getString(text));
    }

    String nick() {
        return AppState.getInstance().getSettings().nickname;
    }

    void chooseAction(int item) {
        chat.findViewById(R.id.Button03).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // Idling runs whatever the item click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void confirmLatestDialog() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
