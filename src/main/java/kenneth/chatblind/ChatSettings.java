package kenneth.chatblind;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.PrintWriter;
import java.net.Socket;

public class ChatSettings {

	public String serverHost = "203.0.113.10";
	public int serverPort = 8888;
	public String nickname, channel, userName, password, token, version, language, session, roomName;
	public boolean connected;
	public Socket socket;
	public BufferedWriter writer;
	public BufferedReader reader;
	public PrintWriter printWriter;
	public int timeoutMillis = 5000;
	public int retryLimit = 200;
	public int index = 0;
	public String prefixCode = "dm", suffixCode = "l";
	public double latitude = 0f, longitude = 0f;
}
