/*
 * Lazily creates one shared AppState holding a single ChatSettings, so callers all read and write
 * the same settings object.
 */
package kenneth.chatblind;

public class AppState {

    static AppState instance;
    ChatSettings settings = new ChatSettings();

    static AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }

    ChatSettings getSettings() {
        return settings;
    }
}
