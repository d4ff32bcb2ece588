/*
 * Builds a shareable content URI for a file through FileProvider, using the application's package
 * name followed by ".provider" as the authority.
 */
package kenneth.chatblind;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class GetUri4Camera extends FileProvider {
    public static Uri getUri(Context context, File file) {
        return FileProvider.getUriForFile(context,
                context.getApplicationContext().getPackageName() + ".provider",
                file);
    }
}
