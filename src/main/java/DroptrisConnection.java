import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

public class DroptrisConnection {
	
	// Socket connection variables
	private String host;
	private int port;
	private PrintWriter writer;
	private BufferedReader reader;
	private InputStreamReader inputReader;
	private Socket socket;
	
	// Default connection variables
	public static String defaultHost = "game-server.example";
	public static int defaultPort = 13131;
	
	// Ready flag compared against the waiting flag when collecting the response
	public static Boolean ready = new Boolean(true);
	
	// Connection timeout in milliseconds
	public static int timeoutMillis = 5*1000;
	
	public static int bufferSize = 100;
	
	// Modes: one = normal mode, two = 'cheat' mode
	public static int modeOne = 1;
	public static int modeTwo = 2;
	
	// Strings for use in the JSON connection
	public static String uniIdPrefix, levelSeparator, jsonClose;
	static {
		uniIdPrefix = "{\"uniid\":\"";
		levelSeparator = "\", \"level\": ";
		jsonClose = "}";
	}
	public static boolean waiting = false;	
	
	/**
	 * Opens the socket and sends the start request at once, so a game starts as soon as this
	 * constructor returns. For example, uniId "abc" in cheat mode sends {"uniid":"abc", "level":
	 * 2}.
	 */
	public DroptrisConnection (String uniId, boolean cheatMode) throws IOException {
		host = defaultHost;
		port = defaultPort;
		socket = new Socket(host, port); 	

		// Set before any read, so every read through this socket waits at most timeoutMillis (5000
		// ms) before throwing SocketTimeoutException.
		setTimeout(timeoutMillis, socket);
		
		// Output writer used for sending commands to the server
		writer = new PrintWriter(getOutput(socket), true);

		// Buffered input reader used in receiving commands from the server
		inputReader = new InputStreamReader(getInput(socket));
		reader = new BufferedReader(inputReader);
		
		// Normal or cheat mode
		int mode;
		if (cheatMode)
			mode = modeTwo;
		else
			mode = modeOne;		
		
		// Communicate to the server, which begins a game
		String initialGameParameters = uniIdPrefix + uniId + levelSeparator + mode + jsonClose;
		printLine(initialGameParameters, writer);
	}
	
	// Returns the next response from the server, or null if the read timed out or the server closed
	// the connection
	public String readLine() throws IOException{
		// Ready unboxes to true, so while waiting stays false the flags differ and the loop makes
		// exactly one read attempt.
		boolean received = false;
		String input = null;
		while (!received){
			try {
				// Stop after this attempt when the ready and waiting flags differ
				if (ready != waiting)
					received = true;

				// On timeout the result stays null, and that is what the caller gets when this was
				// the last attempt.
				input = readResponse();
			} catch (SocketTimeoutException ex){
				input = null;
			}
		}
		return input;		
	}
	
	// Built JSON request string for getting the players score
	public static String scoreRequest = "{\"parameter\": \"score\"}";	
	
	public String readScoreData() throws IOException{
		// Send special score ask command
		printLine(scoreRequest, writer);
		
		// The score reply is read like any other response, with the same size limit and timeout.
		return readLine();
	}
	
	public void sendAction(String action){
		printLine(action, writer);
	}
	
	// Closes the socket, and with it its streams
	public void close() throws IOException{
		socket.close();
	}
	
	// Plays one game from the console: java DroptrisConnection <uniId> [cheat]
	public static void main(String[] args) throws IOException{
		if (args.length == 0){
			System.out.println("Usage: java -Ddroptris.host=<host> DroptrisConnection <uniId> [cheat]");
			return;
		}
		defaultHost = System.getProperty("droptris.host", defaultHost);
		DroptrisConnection connection = new DroptrisConnection(args[0], args.length > 1 && args[1].equals("cheat"));
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		String message, move;
		
		// Each message is answered with one typed move, until the server goes quiet or the input ends
		while ((message = connection.readLine()) != null){
			System.out.print(message);
			if ((move = console.readLine()) == null)
				break;
			connection.sendAction(move);
		}
		System.out.print(connection.readScoreData());
		connection.close();
	}
	
	private String readResponse() throws IOException{
		return readResponse(bufferSize);
	}
	
	/**
	 * Reads go straight to inputReader, not through reader. At most limit characters come back per
	 * call, so a longer response is split across calls, and any line breaks stay in the text.
	 */
	private String readResponse(int limit) throws IOException{
		char[] cbuf = new char[limit];
		int read = readChars(cbuf, 0, limit, inputReader);
		
		// At end of stream, when the server has closed the connection, read is -1 and null comes back
		if (read < 0)
			return null;
		
		// Only the characters actually read are kept, so the unfilled tail of the buffer is
		// dropped.
		return new String(copyRange(cbuf, 0, read));
	}
	
	public static void setTimeout(int timeout, Socket socket) throws IOException{
		socket.setSoTimeout(timeout);
	}
	
	public static OutputStream getOutput(Socket socket) throws IOException{
		return socket.getOutputStream();
	}
	
	public static InputStream getInput(Socket socket) throws IOException{
		return socket.getInputStream();
	}

	public static StringBuilder append(String text, StringBuilder builder){
		return builder.append(text);
	}
	
	public static StringBuilder appendInt(int number, StringBuilder builder){
		return builder.append(number);
	}
	
	public static String toText(StringBuilder builder){
		return builder.toString();
	}
	
	public static void printLine(String string, PrintWriter writer){
		writer.println(string);
	}
	
	public static int readChars(char[] arr, int start, int limit, InputStreamReader reader) throws IOException{
		return reader.read(arr, start, limit);
	}
	
	public static char[] copyRange(char[] arr, int start, int end){
		return Arrays.copyOfRange(arr, start, end);
	}
	
}
