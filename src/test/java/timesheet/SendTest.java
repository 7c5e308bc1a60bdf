/*
 * Drives the TimeSheet MIDlet end to end through Phone and checks the email text printed by a
 * timesheet server process on a free loopback port. startServer must run before any test: it
 * launches that process, gathers its output into printed on a background thread, and writes a
 * descriptor whose TimeSheet-URL names the port. Every test starts its Phone from that descriptor.
 * waitForPrinted polls because the server prints on its own schedule.
 */
package timesheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.Calendar;

import javax.microedition.lcdui.Command;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Send, against the timesheet server stand-in started on a free loopback port, with a descriptor
 * that points the MIDlet at it.
 */
public class SendTest {
  private static Process server;
  private static final StringBuffer printed = new StringBuffer();
  private static String jad;

  @BeforeClass
  public static void startServer() throws Exception {
    // Port 0 makes the system pick a free port, and closing the socket releases it for the server
    // process to bind.
    ServerSocket socket = new ServerSocket(0);
    int port = socket.getLocalPort();
    socket.close();
    // Runs the server source file with the current JVM, with target/classes on the class path
    // because it reads bookings with BookingEntry. Merging stderr into stdout means any server
    // error also lands in printed.
    server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        "target/classes", "stubs/TimeSheetServer.java", "" + port).redirectErrorStream(true).start();
    final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
    // The first output line is the startup banner, printed only after the server has started.
    // Blocking on it here keeps tests from sending before the port is bound.
    printed.append(out.readLine());
    // Drains the rest of the output until the process ends. StringBuffer is synchronized, so
    // waitForPrinted can read while this thread appends.
    new Thread() {
      public void run() {
        try {
          for (String line; (line = out.readLine()) != null;) {
            printed.append(line).append('\n');
          }
        } catch (Exception ex) {
          // server ended
        }
      }
    }.start();
    File file = File.createTempFile("TimeSheet", ".jad");
    FileWriter writer = new FileWriter(file);
    writer.write("MIDlet-Name: TimeSheet\nMIDlet-Vendor: Acme Software\nMIDlet-Version: 1.0\n"
        + "MIDlet-1: TimeSheet,,unnamed.TimeSheetMidlet\n"
        + "TimeSheet-URL: http://127.0.0.1:" + port + "/timeSheet/TimeSheet\n");
    writer.close();
    jad = file.getPath();
  }

  @AfterClass
  public static void stopServer() {
    server.destroy();
  }

  private static Phone withEmail() throws Exception {
    Phone phone = Phone.start("--propertiesjad", jad);
    phone.open("Main", "Email");
    phone.submit("Email", "smtp.example.com", "me@example.com", "boss@example.com", "cc@example.com");
    phone.screen("Main");
    return phone;
  }

  private static String send(Phone phone) throws Exception {
    phone.press("Main", "Send", Command.SCREEN);
    // The Send Now? confirmation appears only when sending is allowed. Otherwise the current
    // screen is an alert, and its text is returned as the refusal.
    String refused = phone.display.getCurrent() == phone.get("Send Now?") ? null : phone.alert();
    if (refused != null) {
      return refused;
    }
    phone.press("Send Now?", "OK", Command.OK);
    return phone.alert();
  }

  private static void waitForPrinted(String text) throws Exception {
    // Waits at most 200 × 20 ms, about 4 seconds. The assertion then fails with the whole output
    // as its message.
    for (int i = 0; i < 200 && printed.indexOf(text) < 0; i++) {
      Thread.sleep(20);
    }
    assertTrue(printed.toString(), printed.indexOf(text) >= 0);
  }

  @Test
  public void sendDeliversTheTimesheetAndStartsANewPeriod() throws Exception {
    Phone phone = withEmail();
    phone.openTask("Alpha", "Design");
    phone.bookTime("2", "30");
    phone.bookExpense("Taxi", "12", "50");
    // Writes 0 as the long at store position 8, which the summary then shows as a start of 1/1.
    // After sending, it shows today's date instead.
    phone.controller.store.writeLong(8, 0L);
    phone.open("Main", "Time Summary");
    assertTrue(phone.text("Time Summary", 0).startsWith("Since 1/1\n2:30 booked."));

    assertEquals("TimeSheets and Expenses sent", send(phone));
    waitForPrinted("Expenses: 1\n");
    assertTrue(printed.toString(), printed.indexOf("From: me@example.com\nTo: boss@example.com\n"
        + "CC: cc@example.com\nSMTP host: smtp.example.com\n") >= 0);
    assertTrue(printed.toString(), printed.indexOf(" Alpha-Design Time 2:30\n") >= 0);
    assertTrue(printed.toString(), printed.indexOf(" Alpha-Design Taxi 12.50\n") >= 0);
    Calendar now = Calendar.getInstance();
    phone.open("Main", "Time Summary");
    assertTrue(phone.text("Time Summary", 0).startsWith("Since " + now.get(Calendar.DAY_OF_MONTH)
        + "/" + (now.get(Calendar.MONTH) + 1) + "\n0:00 booked."));
    assertEquals("", phone.items("TimeSheet"));
    assertEquals("", phone.items("Your Expenses"));
  }

  @Test
  public void aLargeTimesheetGoesInSeveralPacketsAndArrivesWhole() throws Exception {
    Phone phone = withEmail();
    phone.openTask("ProjectNumber01", "TaskNumber00001");
    // Twenty bookings of 1 to 20 minutes make the packet large enough to go in parts. The server
    // prints only after the final part, so finding the last entry and the count of 20 shows the
    // packet was reassembled whole.
    for (int i = 1; i <= 20; i++) {
      phone.bookTime("0", "" + i);
    }
    assertEquals("TimeSheets and Expenses sent", send(phone));
    waitForPrinted("ProjectNumber01-TaskNumber00001 Time 0:20\nExpenses: 0\n");
    assertTrue(printed.indexOf("Time: 20\n") >= 0);
  }

  @Test
  public void theDemoRefusesASecondSend() throws Exception {
    Phone phone = withEmail();
    assertEquals("TimeSheets and Expenses sent", send(phone));
    // The demonstration build allows only one send, so a second one gets the purchase alert.
    assertEquals("Demonstration complete, please purchase.", send(phone));
  }

  @Test
  public void sendAsksForEmailSetupFirst() throws Exception {
    Phone phone = Phone.start("--propertiesjad", jad);
    // Without email setup, Send shows the smtpHost alert instead of the confirmation.
    assertEquals("Please set smtpHost in email setup.", send(phone));
  }
}
