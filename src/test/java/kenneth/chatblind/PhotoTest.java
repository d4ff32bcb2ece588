package kenneth.chatblind;

import static kenneth.chatblind.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {

    @Test
    public void fullViewWithoutImageServerShowsErrorAndCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewImage.class)
                .putExtra("FILE", "none.jpg").putExtra("SERVER", "127.0.0.1:1").putExtra("PORT", "8888");
        ViewImage view = Robolectric.buildActivity(ViewImage.class, intent).setup().get();
        waitFor("the full view to close", view::isFinishing);
        assertEquals(view.getString(R.string.str_connect_error), ShadowToast.getTextOfLatestToast());
    }
}
