/*
 * Tests the rules underneath the jobs through the same Phone helper: the checks and messages for
 * time and amounts, and the currency for each locale. It also covers how day totals split by date
 * and how tasks stay with their project across a delete and a restart. The last test turns each
 * stored record kind into bytes and back without the emulator.
 */
package timesheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import app.base.ExpenseType;
import app.base.Persistable;
import app.base.Project;
import app.base.Task;
import app.model.BookingEntry;

/**
 * The rules the jobs rest on: the checks on time and amounts, the currency for each kind of
 * locale, the day totals, the stored byte layouts, and a project's tasks.
 */
public class RulesTest {

  /**
   * Checks each time rejection message. 23:61 is 1441 minutes, one more than a day, and is
   * refused, while 24:00 is exactly a day and accepted.
   */
  @Test
  public void timeIsCheckedWithItsMessages() throws Exception {
    Phone phone = Phone.start();
    phone.openTask("Alpha", "Design");
    assertEquals("Invalid Time", phone.bookTime("-", "0"));
    assertEquals("Positive values only for time", phone.bookTime("-1", "0"));
    assertEquals("Positive values only for time", phone.bookTime("1", "-5"));
    assertEquals("Zero duration", phone.bookTime("0", ""));
    assertEquals("More than 24 hours per day invalid", phone.bookTime("23", "61"));
    assertTrue(phone.bookTime("24", "0").startsWith("24:00 assigned"));
  }

  /**
   * Both fields empty or "00" give a zero amount, while a single hundredth is the smallest amount
   * accepted.
   */
  @Test
  public void amountIsCheckedWithItsMessages() throws Exception {
    Phone phone = Phone.start();
    phone.openTask("Alpha", "Design");
    assertEquals("Invalid amount", phone.bookExpense("Taxi", "-", "0"));
    assertEquals("Positive values only for amount", phone.bookExpense("Taxi", "5", "-1"));
    assertEquals("Zero amount", phone.bookExpense("Taxi", "", "00"));
    assertTrue(phone.bookExpense("Taxi", "0", "1").startsWith("Expense of \u00a30.01 for"));
  }

  /**
   * IE_EURO and a non-English language both give the euro, while plain en/IE and en/GB give the
   * pound. The amount field's label follows each change too.
   */
  @Test
  public void localePicksTheCurrency() throws Exception {
    Phone phone = Phone.start();
    phone.openTask("Alpha", "Design");
    String[][] cases = {{"en", "US", "$"}, {"en", "IE", "\u00a3"}, {"en", "IE_EURO", "\u20ac"},
        {"fr", "GB", "\u20ac"}, {"en", "GB", "\u00a3"}};
    for (String[] locale : cases) {
      phone.locale(locale[0], locale[1]);
      String booked = phone.bookExpense("Taxi", "1", "0");
      assertTrue(booked, booked.startsWith("Expense of " + locale[2] + "1.00 for Taxi"));
      assertEquals(locale[2] + " ", ((Form) phone.get("Expense")).get(2).getLabel());
    }
  }

  /**
   * Item 1 of the Task form is its date. Setting it one day (86400000 ms) back books 3:00 on
   * yesterday, so today's total counts only the 1:30.
   */
  @Test
  public void dayTotalsCountOnlyTheirDay() throws Exception {
    Phone phone = Phone.start();
    phone.openTask("Alpha", "Design");
    phone.press("Task Summary", "Time", Command.SCREEN);
    ((DateField) ((Form) phone.get("Task")).get(1))
        .setDate(new Date(System.currentTimeMillis() - 86400000L));
    phone.submit("Task", "3", "0");
    assertTrue(phone.alert().endsWith("Total 3:00 booked for day."));
    phone.press("Task Summary", "Time", Command.SCREEN);
    ((DateField) ((Form) phone.get("Task")).get(1)).setDate(new Date());
    assertTrue(phone.bookTime("1", "30").endsWith("Total 1:30 booked for day."));
    phone.open("Main", "Time Summary");
    // The summary total spans both days: 3:00 + 1:30 = 4:30.
    assertTrue(phone.text("Time Summary", 0).contains("\n4:30 booked."));
    phone.press("Time Summary", "Time by Day", Command.SCREEN);
    assertEquals("1:30", phone.text("Time by Day", 1));
    phone.press("Time by Day", "Previous", Command.SCREEN);
    assertEquals("3:00", phone.text("Time by Day", 1));
  }

  /**
   * File stores are used, so a restart must regroup each task under its project by projectId.
   */
  @Test
  public void deletingAProjectTakesOnlyItsTasks() throws Exception {
    File home = File.createTempFile("timesheet", "home");
    home.delete();
    System.setProperty("user.home", home.getPath());
    Phone phone = Phone.start("--rms", "file");
    phone.addProject("Alpha");
    phone.addProject("Beta");
    phone.addTask("Alpha", "Design");
    phone.addTask("Beta", "Test");
    // Only Alpha's task goes with it, and Beta's list, now at index 0, still takes a new task.
    phone.choose("Projects", "Alpha", "Delete", Command.SCREEN);
    phone.addTask("Beta", "Ship");
    assertEquals("Test, Ship", phone.items("Tasks"));
    // A project added after a delete must get its own empty task list rather than a shifted one.
    phone.addProject("Gamma");
    phone.choose("Projects", "Gamma", "OK", Command.OK);
    assertEquals("", phone.items("Tasks"));
    phone.midlet.commandAction(new Command("Exit", Command.EXIT, 5), phone.get("Main"));

    phone = Phone.start("--rms", "file");
    assertEquals("Beta, Gamma", phone.items("Projects"));
    phone.choose("Projects", "Beta", "OK", Command.OK);
    assertEquals("Test, Ship", phone.items("Tasks"));
    phone.choose("Projects", "Gamma", "OK", Command.OK);
    assertEquals("", phone.items("Tasks"));
  }

  /**
   * ISO-8859-1 maps each byte to one char, so equal strings mean equal byte arrays.
   */
  private static Persistable roundTrip(Persistable record, Persistable copy) throws Exception {
    copy.fromBytes(record.toBytes());
    assertEquals(new String(record.toBytes(), "ISO-8859-1"), new String(copy.toBytes(), "ISO-8859-1"));
    return copy;
  }

  @Test
  public void eachRecordKindRoundTrips() throws Exception {
    // The accented character checks that text survives the byte layout.
    ExpenseType type = new ExpenseType();
    type.recordId = 3;
    type.timestamp = 1234567890123L;
    type.name = "Taxi";
    type.summary = "cabs \u00e9";
    assertEquals("cabs \u00e9", ((ExpenseType) roundTrip(type, new ExpenseType())).summary);
    Project project = new Project();
    project.name = "Alpha";
    assertEquals("Alpha", roundTrip(project, new Project()).getLabel());
    Task task = new Task();
    task.name = "Design";
    task.projectId = 7;
    task.flags = 2;
    task.label = "x";
    Task taskCopy = (Task) roundTrip(task, new Task());
    assertEquals(7, taskCopy.projectId);
    assertEquals("x", taskCopy.label);
    BookingEntry entry = new BookingEntry();
    entry.recordId = 4;
    entry.kind = 1;
    entry.timestamp = 99L;
    entry.projectName = "Alpha";
    entry.taskName = "Design";
    entry.typeName = "Taxi";
    entry.major = 12;
    entry.minor = 5;
    BookingEntry entryCopy = (BookingEntry) roundTrip(entry, new BookingEntry());
    assertEquals(12, entryCopy.major);
    // Kind 1 labels the amounts as currency with two-digit hundredths, so minor 5 shows as 12.05.
    assertEquals("Alpha " + BookingEntry.currency + "12.05", entryCopy.getLabel());
    entryCopy.kind = 0;
    // Kind 0 labels the same numbers as hours and minutes, 12:05.
    assertEquals("Alpha 12:05", entryCopy.getLabel());
  }
}
