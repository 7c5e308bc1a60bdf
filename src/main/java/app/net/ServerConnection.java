package app.net;

/**
 * PacketSender sends password as X-SessionId and replaces it with any session id the server
 * returns.
 */
public class ServerConnection {
	public String url;
	public String user;
	public String password;
}
