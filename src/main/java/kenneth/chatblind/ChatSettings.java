/*
 * Plain holder of mutable public fields for the chat server endpoint, the user's and partner's
 * profile choices, the open socket with its reader and writers, ad timing values and a location.
 */
package kenneth.chatblind;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.PrintWriter;
import java.net.Socket;

public class ChatSettings {

	public String serverHost = "203.0.113.10";
	public int serverPort = 8888;
	public String nickname, partnerNickname, sex, partnerSex, partnerAgeMin, partnerLocales, language, partnerAgeMax, age;
	public boolean ratingEnabled;
	public Socket socket;
	public BufferedWriter writer;
	public BufferedReader reader;
	public PrintWriter printWriter;
	public int adWaitMillis = 5000;
	public int adDelayMillis = 200;
	public int versionCode = 0;
	public String adOrder = "dm", adLocation = "l";
	public double latitude = 0f, longitude = 0f;
}
