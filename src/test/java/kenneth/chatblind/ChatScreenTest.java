/*
 * Robolectric tests that drive the chat screen end to end. Each test opens TalkActivity through
 * Talk with the ChatTestBase helpers. Partner objects then play the other side over sockets to the
 * shared StandInServer. The server's fields (busy, working, last, rating, adloc) decide which
 * notices and dialogs the app shows. Socket traffic arrives on other threads, so the tests poll
 * with waitFor rather than asserting at once. The lines checked are START##0##, END##0## and
 * RATING##0## control lines, plus text lines of the form sender#1#2#3#receiver#4#5#6#text.
 */
package kenneth.chatblind;

import static kenneth.chatblind.TestSupport.latestDialogMessage;
import static kenneth.chatblind.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest extends ChatTestBase {

    @Test
    public void startOpensTheChatOnTheConfiguredServer() {
        openChat();
        // Start must have asked for TalkActivity, with settings pointing at loopback and at
        // standIn.chatPort, and Talk must have recorded a loadTime.
        assertEquals(TalkActivity.class.getName(), chatRequest.intent.getComponent().getClassName());
        ChatSettings settings = AppState.getInstance().getSettings();
        assertEquals("127.0.0.1", settings.serverHost);
        assertEquals(standIn.chatPort, settings.serverPort);
        assertNotNull(talk.loadTime);
    }

    @Test
    public void startShowsTheConfigServersNotices() {
        // Talk is built directly rather than through openChat, because none of these notices may
        // lead to the chat screen.
        talk = Robolectric.buildActivity(Talk.class).setup().get();
        // Each condition is cleared before the next is set, so each click meets exactly one of
        // them: busy gives try-later, a non-empty working gives that text, and last = 2 gives the
        // update notice.
        standIn.busy = true;
        clickStart();
        waitFor("try later", () -> talk.getString(R.string.str_try_later).equals(latestDialogMessage()));
        standIn.busy = false;
        standIn.working = "Down for maintenance";
        clickStart();
        waitFor("the working message", () -> "Down for maintenance".equals(latestDialogMessage()));
        standIn.working = "";
        standIn.last = 2;
        clickStart();
        waitFor("update needed", () -> talk.getString(R.string.str_update).equals(latestDialogMessage()));
        // None of the three notices started any activity.
        assertNull(shadowOf(talk).getNextStartedActivity());
    }

    @Test
    public void matchingPartnerConnectsAndAnUnsuitableOneIsNot() throws Exception {
        openChat();
        // The chat screen is paused before a partner joins; the single notification counted at the
        // end is what this state produces.
        controller.pause();
        // This partner accepts only ages 40 to 99, and within 700 ms it gets no START.
        Partner tooOld = new Partner("old-" + System.nanoTime(), standIn.chatPort).add(40);
        assertNull(tooOld.next("START", 700));
        joinPartner();
        // Even after a suitable partner has been paired, the too-old one still gets no START.
        assertNull(tooOld.next("START", 300));
        NotificationManager notifications = (NotificationManager) chat.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void textGoesToThePartnerAndThePartnersTextShows() throws Exception {
        openChat();
        EditText input = chat.findViewById(R.id.EditText01);
        input.setText("hi");
        chat.findViewById(R.id.Button01).performClick();
        // Text sent before any partner has joined only raises the not-available toast.
        assertEquals(chat.getString(R.string.str_misc_notavail), ShadowToast.getTextOfLatestToast());

        Partner partner = joinPartner();
        // The expected line shows the cleanup: "hi #there\nyou" becomes "hi there you", with the
        // '#' dropped and the newline turned into a space, so the text can't collide with the
        // #-separated fields.
        input.setText("hi #there\nyou");
        chat.findViewById(R.id.Button01).performClick();
        String sent = partner.expect(nick() + "#1#2#3#");
        assertEquals(nick() + "#1#2#3#" + partner.name + "#4#5#6#hi there you", sent);
        // The sent line is echoed into the app's own message list, and the input box is emptied.
        waitFor("the echo", () -> chat.messages.contains(sent) && input.getText().length() == 0);

        // An incoming line has the partner as sender and the app's nickname as receiver.
        String received = partner.name + "#1#2#3#" + nick() + "#4#5#6#hello";
        partner.out.println(received);
        waitFor("the partner's text", () -> chat.messages.contains(received));
    }

    @Test
    public void newStartsAgainAndReportBlocksThePartner() throws Exception {
        // With rating "N", New goes straight to END. Compare the test below, where the default "Y"
        // puts a rating dialog in front.
        standIn.rating = "N";
        openChat();
        Partner partner = joinPartner();
        // Item 0 of the action menu is New: the app ends the chat and the re-added partner is
        // paired again.
        chooseAction(0);
        partner.expect("END##0##");
        partner.add(18).expect("START##0##");
        waitFor("connected again", () -> shows(R.string.str_connected));

        // Item 1 reports the partner. After confirmation, the server holds a block from this appId
        // against the partner's id.
        chooseAction(1);
        confirmLatestDialog();
        waitFor("the block", () -> standIn.blocked(appId, partner.id));
        waitFor("the blocked toast", () -> "Your partner's blocked.".equals(ShadowToast.getTextOfLatestToast()));

        // Once blocked, the same partner ending and re-adding gets no START within a second.
        chooseAction(0);
        partner.expect("END##0##");
        partner.add(18);
        assertNull(partner.next("START", 1000));
    }

    @Test
    public void partnerLeavingOpensTheRatingAndTheRankIsRecorded() throws Exception {
        openChat();
        Partner partner = joinPartner();
        // Closing the partner's socket is what the app sees as the partner leaving.
        partner.socket.close();
        waitFor("the rating dialog", () -> shows(R.string.str_disconnected)
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ID_RATING) != null);
        AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
        ((RatingBar) rating.findViewById(R.id.ID_RATING)).setRating(4);
        rating.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // One rating of 4 gives an average rank of "4.0" on the server.
        waitFor("the rank", () -> standIn.averageRank(partner.id).equals("4.0"));

        // Reconnecting under the same id while another partner is present brings that id a RATING
        // line that carries the recorded 4.0 average.
        Partner again = new Partner(partner.id, standIn.chatPort).add(18);
        new Partner("other-" + System.nanoTime(), standIn.chatPort).add(18);
        assertEquals("RATING##0##4.0##1##0##2##Y", again.expect("RATING##0##"));
    }

    @Test
    public void newWithRatingOnAsksForARatingBehindTheAdThenStartsAgain() throws Exception {
        // adloc "d" makes the rating dialog hold one ad view in its ad_layout.
        standIn.adloc = "d";
        openChat();
        Partner partner = joinPartner();
        chooseAction(0);
        AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, ((ViewGroup) rating.findViewById(R.id.ad_layout)).getChildCount());
        rating.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With no stars chosen, the positive button keeps the dialog open.
        assertTrue(rating.isShowing()); // no rating chosen yet
        ((RatingBar) rating.findViewById(R.id.ID_RATING)).setRating(2);
        rating.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(rating.isShowing());
        waitFor("the rank", () -> standIn.averageRank(partner.id).equals("2.0"));
        // END reaches the partner only after the rating has been given.
        partner.expect("END##0##");
    }

    @Test
    public void backWithAPartnerAsksThenLeaves() throws Exception {
        standIn.rating = "N";
        openChat();
        Partner partner = joinPartner();
        // The back key while a partner is connected asks for confirmation before leaving.
        chat.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(chat.getString(R.string.str_close_chat), latestDialogMessage());
        confirmLatestDialog();
        assertTrue(chat.isFinishing());
        // Leaving also ends the chat on the socket.
        partner.expect("END##0##");
    }

    @Test
    public void serverGoingAwayReturnsServerRequestToTalk() {
        openChat();
        // When the server drops every connection, the app shows the server-gone error.
        standIn.closeConnections();
        waitFor("the server-gone error", () -> chat.getString(R.string.str_server_gone).equals(latestDialogMessage()));
        confirmLatestDialog();
        assertTrue(chat.isFinishing());
        // Handing the chat screen's result back to Talk clears loadTime.
        shadowOf(talk).receiveResult(chatRequest.intent, shadowOf(chat).getResultCode(), shadowOf(chat).getResultIntent());
        assertNull(talk.loadTime);
    }

    @Test
    public void noChatServerShowsTheErrorWhoseOkReturnsServerRequest() throws Exception {
        ChatSettings settings = AppState.getInstance().getSettings();
        settings.serverHost = "127.0.0.1";
        // The port of a ServerSocket that is closed at once was free a moment ago, so the chat
        // screen's connect attempt is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            settings.serverPort = closed.getLocalPort();
        }
        // Built directly from Talk's saved settings, without Start and its config checks.
        chat = Robolectric.buildActivity(TalkActivity.class).setup().get();
        assertNotNull(chat.messageList);

        waitFor("the connect error", () -> chat.getString(R.string.str_connect_error).equals(latestDialogMessage()));
        confirmLatestDialog();
        assertTrue(chat.isFinishing());
        // Confirming the connect error returns RESULT_OK with SVR_RQST set, which asks Talk to
        // fetch the server again.
        assertEquals(Activity.RESULT_OK, shadowOf(chat).getResultCode());
        assertTrue(shadowOf(chat).getResultIntent().getBooleanExtra("SVR_RQST", false));
    }
}
