package app.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class PacketSender {

	public PacketSender() {
	}

	/**
	 * Posts serviceId followed by dlen bytes of data from offset. Returns the body only for HTTP
	 * 200 with type data/binary. Returns null if no response code is obtained, and otherwise
	 * throws.
	 */
	public byte[] send(String url, ServerConnection authentication,
			short serviceId, byte[] data, int offset, int dlen) throws Exception {

		// Content-length includes the two serviceId bytes, so a dlen of 10 is sent as 12.
		dlen += 2;

		HttpConnection connection = null;
		DataInputStream in = null;
		DataOutputStream out = null;

		try {

			connection = (HttpConnection) Connector.open(url,
					Connector.READ_WRITE);

			if (connection != null) {

				connection.setRequestMethod(HttpConnection.POST);

				// Specifies the platform and its version, and the version of
				// MIDP and
				// CLDC
				connection.setRequestProperty("User-Agent",
						"Profile/MIDP-1.0 Configuration/CLDC-1.0");

				// send the session id, if one was issued
				if (authentication.sessionId != null) {
					connection.setRequestProperty("X-SessionId",
							authentication.sessionId);
				}

				// Specify the length of the content, and the type.
				connection.setRequestProperty("Content-length",
						Integer.toString(dlen));
				connection.setRequestProperty("Content-type", "data/binary");

				// write output
				out = connection.openDataOutputStream();
				out.writeShort(serviceId);
				// Subtracts those two bytes again so only the payload slice is written.
				out.write(data, offset, dlen - 2);

				int responseCode;
				try {
					responseCode = connection.getResponseCode();
				} catch (Exception ex) {
					return null;
				}

				String errorMessage = "Bad Response code [" + responseCode + "] from ["+url+"]";

				if (responseCode == HttpConnection.HTTP_OK) {

					// read input
					in = connection.openDataInputStream();

					// response type and length
					String type = connection.getType();
					int length = (int) connection.getLength();

					// A returned session id is carried on the next request.
					String sessionId = connection.getHeaderField("X-SessionId");
					if (sessionId != null) {
						authentication.sessionId = sessionId;
					}

					int bytesRead = 0;
					errorMessage = "length = -1";
					if (length != -1) {
						byte[] result = new byte[length];
						// A read may return fewer bytes than asked, so this loops until the buffer
						// is full, and fails if the stream ends first.
						while (bytesRead != length) {
							int count = in.read(result, bytesRead, length
									- bytesRead);
							if (count == -1) {
								throw new Exception("Reply ended after " + bytesRead
										+ " of " + length + " bytes");
							}
							bytesRead += count;
						}
						if ("data/binary".equals(type)) {
							return result;
						}
						// A body that is not binary becomes the exception message.
						errorMessage = new String(result);
					}

				}

				throw new Exception(errorMessage);
			}

		} finally {

			if (out != null) {
				out.close();
				out = null;
			}
			if (in != null) {
				in.close();
				in = null;
			}
			if (connection != null) {
				connection.close();
				connection = null;
			}
		}

		return null;
	}
}
