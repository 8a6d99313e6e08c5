import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DroptrisConnectionTest {
	
	private ServerSocket server;
	private BufferedReader peerIn;
	private PrintWriter peerOut;
	
	@Before
	public void openServer() throws Exception{
		server = new ServerSocket(0);
		DroptrisConnection.defaultHost = "localhost";
		DroptrisConnection.defaultPort = server.getLocalPort();
		DroptrisConnection.timeoutMillis = 2000;
		DroptrisConnection.bufferSize = 100;
	}
	
	@After
	public void closeServer() throws Exception{
		server.close();
	}
	
	// Creates the connection and accepts it as the server's side
	private DroptrisConnection connect(boolean cheatMode) throws Exception{
		DroptrisConnection connection = new DroptrisConnection("abc", cheatMode);
		Socket peer = server.accept();
		peer.setSoTimeout(2000);
		peerIn = new BufferedReader(new InputStreamReader(peer.getInputStream()));
		peerOut = new PrintWriter(peer.getOutputStream(), true);
		return connection;
	}
	
	@Test
	public void startSendsRequestWithLevel() throws Exception{
		connect(false);
		assertEquals("{\"uniid\":\"abc\", \"level\": 1}", peerIn.readLine());
		connect(true);
		assertEquals("{\"uniid\":\"abc\", \"level\": 2}", peerIn.readLine());
	}
	
	@Test
	public void readLineReturnsMessageInPiecesOrNull() throws Exception{
		DroptrisConnection.timeoutMillis = 300;
		DroptrisConnection.bufferSize = 4;
		DroptrisConnection connection = connect(false);
		peerOut.println("abcdef");
		assertEquals("abcd", connection.readLine());
		assertEquals("ef\n", connection.readLine());
		assertNull(connection.readLine());
	}
	
	@Test
	public void sendActionAndScore() throws Exception{
		DroptrisConnection connection = connect(false);
		peerIn.readLine();
		connection.sendAction("left");
		assertEquals("left", peerIn.readLine());
		peerOut.println("{\"score\": 7}");
		assertEquals("{\"score\": 7}\n", connection.readScoreData());
		assertEquals("{\"parameter\": \"score\"}", peerIn.readLine());
	}
}
