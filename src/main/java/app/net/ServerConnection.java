package app.net;

/**
 * PacketSender sends sessionId as X-SessionId and replaces it with any session id the server
 * returns.
 */
public class ServerConnection {
	public String url;
	public String user;
	public String sessionId;
}
