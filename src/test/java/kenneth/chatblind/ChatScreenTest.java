package kenneth.chatblind;

import static kenneth.chatblind.TestSupport.latestDialogMessage;
import static kenneth.chatblind.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {

    @Before
    public void setUp() {
        AppState.instance = null;
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("TERMS", true).putString("DUID", "device-1").apply();
    }

    @Test
    public void noChatServerShowsTheErrorWhoseOkReturnsServerRequest() throws Exception {
        ChatSettings settings = AppState.getInstance().getSettings();
        settings.serverHost = "127.0.0.1";
        try (ServerSocket closed = new ServerSocket(0)) {
            settings.serverPort = closed.getLocalPort();
        }
        TalkActivity chat = Robolectric.buildActivity(TalkActivity.class).setup().get();
        assertNotNull(chat.messageList);

        waitFor("the connect error", () -> chat.getString(R.string.str_connect_error).equals(latestDialogMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(chat.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chat).getResultCode());
        assertTrue(shadowOf(chat).getResultIntent().getBooleanExtra("SVR_RQST", false));
    }
}
