// A plain stand-in for the Droptris game server, not the real server: it plays a short game of a few
// turns with each client, one after another. Run: java stubs/DroptrisServer.java [port]
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DroptrisServer {
	
	public static String[] blocks = {"I", "O", "T", "S", "Z"};
	public static String scoreRequest = "{\"parameter\": \"score\"}";
	
	public static void main(String[] args) throws IOException{
		ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 13131);
		while (true){
			try (Socket client = server.accept()){
				play(client);
			} catch (IOException ex){
				System.out.println("client lost: " + ex.getMessage());
			}
		}
	}
	
	// Sends a block each turn, takes each other line as that turn's move and answers the score request
	public static void play(Socket client) throws IOException{
		BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
		PrintWriter out = new PrintWriter(client.getOutputStream(), true);
		String start = in.readLine();
		System.out.println("uniid " + find("\"uniid\":\"([^\"]*)\"", start) + ", level " + find("\"level\": *(\\d+)", start));
		int turn = 0, score = 0;
		out.println("{\"block\": \"" + blocks[0] + "\"}");
		String line;
		while ((line = in.readLine()) != null){
			if (line.equals(scoreRequest)){
				out.println("{\"score\": " + score + "}");
				continue;
			}
			System.out.println("move: " + line);
			if (!line.isEmpty())
				score++;
			if (++turn < blocks.length)
				out.println("{\"block\": \"" + blocks[turn] + "\"}");
		}
	}
	
	public static String find(String regex, String text){
		Matcher matcher = Pattern.compile(regex).matcher(text == null ? "" : text);
		return matcher.find() ? matcher.group(1) : null;
	}
}
