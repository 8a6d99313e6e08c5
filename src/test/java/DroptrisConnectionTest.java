/*
 * Tests DroptrisConnection against a local ServerSocket that plays the game server's side. Each
 * test points the connection's static settings at that socket, opens a connection, accepts it on
 * the server side, and then checks the exact lines each side reads and writes.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DroptrisConnectionTest {
	
	private ServerSocket server;
	private BufferedReader peerIn;
	private PrintWriter peerOut;
	
	@Before
	public void openServer() throws Exception{
		// Port 0 lets the system pick a free port, which is then passed to the connection's
		// default port.
		server = new ServerSocket(0);
		DroptrisConnection.defaultHost = "localhost";
		DroptrisConnection.defaultPort = server.getLocalPort();
		// These settings are static, so they are reset before every test because some tests change
		// them.
		DroptrisConnection.timeoutMillis = 2000;
		DroptrisConnection.bufferSize = 100;
	}
	
	@After
	public void closeServer() throws Exception{
		server.close();
	}
	
	// Accepts the client as the server's side
	private void accept() throws Exception{
		Socket peer = server.accept();
		peer.setSoTimeout(2000);
		peerIn = new BufferedReader(new InputStreamReader(peer.getInputStream()));
		peerOut = new PrintWriter(peer.getOutputStream(), true);
	}
	
	private DroptrisConnection connect(boolean cheatMode) throws Exception{
		// The client connects first; the server's backlog holds the connection, so the later
		// accept() returns at once on this single thread.
		DroptrisConnection connection = new DroptrisConnection("abc", cheatMode);
		accept();
		return connection;
	}
	
	@Test
	public void startSendsRequestWithLevel() throws Exception{
		connect(false);
		assertEquals("{\"uniid\":\"abc\", \"level\": 1}", peerIn.readLine());
		// Cheat mode changes the requested level from 1 to 2; this second connect replaces peerIn
		// with the new peer's reader.
		connect(true);
		assertEquals("{\"uniid\":\"abc\", \"level\": 2}", peerIn.readLine());
	}
	
	@Test
	public void readLineReturnsMessageInPiecesOrNull() throws Exception{
		DroptrisConnection.timeoutMillis = 300;
		// With a 4-character buffer, "abcdef\n" comes back as "abcd" and then "ef\n". Null means
		// nothing arrived within 300 ms, or that the peer has closed.
		DroptrisConnection.bufferSize = 4;
		DroptrisConnection connection = connect(false);
		peerOut.println("abcdef");
		assertEquals("abcd", connection.readLine());
		assertEquals("ef\n", connection.readLine());
		assertNull(connection.readLine());
		peerOut.close();
		assertNull(connection.readLine());
	}
	
	@Test
	public void sendActionAndScore() throws Exception{
		DroptrisConnection connection = connect(false);
		// Skips the start request so the next read sees the action.
		peerIn.readLine();
		connection.sendAction("left");
		assertEquals("left", peerIn.readLine());
		peerOut.println("{\"score\": 7}");
		assertEquals("{\"score\": 7}\n", connection.readScoreData());
		assertEquals("{\"parameter\": \"score\"}", peerIn.readLine());
	}
	
	@Test
	public void mainPlaysOneGameFromConsole() throws Exception{
		DroptrisConnection.timeoutMillis = 300;
		List<String> received = new ArrayList<>();
		// The peer runs on its own thread because main() blocks until the game ends.
		Thread peer = new Thread(() -> {
			try {
				accept();
				received.add(peerIn.readLine());
				peerOut.println("{\"block\": \"I\"}");
				received.add(peerIn.readLine());
				received.add(peerIn.readLine());
				peerOut.println("{\"score\": 1}");
			} catch (Exception ex){
				received.add(ex.toString());
			}
		});
		peer.start();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream("left\n".getBytes()));
		PrintStream console = System.out;
		System.setOut(new PrintStream(output, true));
		try {
			DroptrisConnection.main(new String[] {"abc"});
		} finally {
			System.setOut(console);
		}
		peer.join();
		assertEquals("[{\"uniid\":\"abc\", \"level\": 1}, left, {\"parameter\": \"score\"}]", received.toString());
		// main() echoes every server message to the console, one per line.
		assertEquals("{\"block\": \"I\"}\n{\"score\": 1}\n", output.toString());
	}
}
