/** Real pixels for the photo jobs: Robolectric's native graphics. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package kenneth.chatblind;

import org.robolectric.annotation.GraphicsMode;
