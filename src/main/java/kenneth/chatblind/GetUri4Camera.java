package kenneth.chatblind;

import android.content.Context;
import android.net.Uri;

import b.e.d.b_2;

import java.io.File;

public class GetUri4Camera extends b_2 {
    public static Uri getUri(Context context, File file) {
        // The authority is always the application's package name plus ".provider", whichever
        // context is passed in.
        return b_2.e(context,
                context.getApplicationContext().getPackageName() + ".provider",
                file);
    }
}
