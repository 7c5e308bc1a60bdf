/*
 * STAND-IN for the timesheet server, which can't be had here. The real server takes the MIDlet's
 * packets, puts the timesheet together and emails it; this one puts it together on loopback and
 * prints the email it would send instead of sending it.
 *
 * Run from the project root after `mvn -B -q compile` (it reads bookings with BookingEntry):
 *   java -cp target/classes stubs/TimeSheetServer.java [port]     (port 8080 by default)
 */

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import app.model.BookingEntry;

public class TimeSheetServer {

  /** the parts received so far of each packet sent in several, by session id */
  private static final Map<String, ByteArrayOutputStream> parts = new HashMap<>();
  private static int sessions;

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
    HttpServer server = HttpServer.create(
        new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/timeSheet/TimeSheet", TimeSheetServer::handle);
    server.start();
    System.out.println("TimeSheet stand-in on http://127.0.0.1:" + port + "/timeSheet/TimeSheet");
  }

  /**
   * Each body is a short service code, then a slice of the packet: code 1 is a whole packet,
   * negative codes a part of one, -1000 the last part.
   */
  private static synchronized void handle(HttpExchange exchange) throws IOException {
    DataInputStream body = new DataInputStream(exchange.getRequestBody());
    short code = body.readShort();
    byte[] slice = body.readAllBytes();
    String reply;
    if (code >= 0) {
      reply = code == 1 ? readTimeSheet(slice) : "Unknown service " + code;
    } else {
      String session = exchange.getRequestHeaders().getFirst("X-SessionId");
      if (session == null) {
        session = "session-" + (++sessions);
        parts.put(session, new ByteArrayOutputStream());
      }
      exchange.getResponseHeaders().set("X-SessionId", session);
      ByteArrayOutputStream packet = parts.get(session);
      if (packet == null) {
        reply = "Unknown session " + session;
      } else {
        packet.write(slice);
        reply = "MORE";
        if (code == -1000) {
          parts.remove(session);
          reply = readTimeSheet(packet.toByteArray());
        }
      }
    }
    ByteArrayOutputStream answer = new ByteArrayOutputStream();
    new DataOutputStream(answer).writeUTF(reply);
    exchange.getResponseHeaders().set("Content-Type", "data/binary");
    exchange.sendResponseHeaders(200, answer.size());
    exchange.getResponseBody().write(answer.toByteArray());
    exchange.close();
  }

  /**
   * Reads a packet in the order the MIDlet writes it and prints the email; "OK" when it reads
   * through to its end, another message when it does not.
   */
  private static String readTimeSheet(byte[] packet) {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet));
    StringBuilder mail = new StringBuilder();
    try {
      if (!in.readUTF().equals("TimeSheet")) {
        return "Not a timesheet";
      }
      boolean demo = in.readBoolean();
      String locale = in.readUTF();
      TimeZone zone = TimeZone.getTimeZone(in.readUTF());
      boolean carbonCopy = in.readBoolean();
      String smtpHost = in.readUTF();
      mail.append("From: ").append(in.readUTF()).append('\n');
      mail.append("To: ").append(in.readUTF()).append('\n');
      if (carbonCopy) {
        mail.append("CC: ").append(in.readUTF()).append('\n');
      }
      mail.append("SMTP host: ").append(smtpHost).append('\n');
      mail.append("Subject: TimeSheet").append(demo ? " (demo)" : "").append(", locale ")
          .append(locale).append('\n');
      String[] headings = {"Time", "Expenses"};
      for (String heading : headings) {
        int count = in.readInt();
        mail.append(heading).append(": ").append(count).append('\n');
        for (int i = 0; i < count; i++) {
          BookingEntry entry = new BookingEntry();
          entry.read(in);
          mail.append("  ").append(Instant.ofEpochMilli(entry.timestamp).atZone(zone.toZoneId())
              .toLocalDate()).append(' ').append(entry.projectName).append('-')
              .append(entry.taskName).append(' ').append(entry.typeName).append(' ');
          if (entry.kind == 1) {
            mail.append(String.format("%d.%02d", entry.major, entry.minor));
          } else {
            mail.append(BookingEntry.formatTime(entry.major, entry.minor));
          }
          mail.append('\n');
        }
      }
      if (in.available() > 0) {
        return "Packet has " + in.available() + " bytes past its end";
      }
    } catch (Exception ex) {
      return "Packet incomplete: " + ex;
    }
    System.out.print(mail.append('\n'));
    System.out.flush();
    return "OK";
  }
}
