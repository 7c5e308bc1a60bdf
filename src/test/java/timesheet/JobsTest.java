/*
 * Runs each job of the app end to end by driving the MIDlet under MicroEmulator through the Phone
 * helper, which presses commands, fills forms and waits for screens and alerts. Each test starts
 * its own MIDlet and checks the exact text of lists, form items and alerts. Most tests use
 * in-memory record stores. The restart test points user.home at a fresh temporary path and uses
 * file stores, so the data must survive an exit.
 */
package timesheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Calendar;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

import timesheet.ui.GraphicCanvas;

/**
 * One short test for each job of JOBS.md but Send, through the MIDlet in MicroEmulator.
 */
public class JobsTest {

  /**
   * Builds the day/month form that the summaries start with. The month is zero-based in Calendar,
   * so on 5 March this gives "5/3".
   */
  private static String today() {
    Calendar now = Calendar.getInstance();
    return now.get(Calendar.DAY_OF_MONTH) + "/" + (now.get(Calendar.MONTH) + 1);
  }

  /**
   * The splash must ignore Main while loading is true, and must move on once it is false.
   */
  @Test
  public void startShowsSplashThenMainOnceLoaded() throws Exception {
    Phone phone = Phone.boot();
    assertTrue(phone.display.getCurrent() instanceof GraphicCanvas);
    while (phone.controller.store.loading) {
      Thread.sleep(20);
    }
    // Forcing the flag back on after the real load makes the wait alert certain instead of
    // depending on timing.
    phone.controller.store.loading = true;
    phone.press("Graphic", "Main", Command.OK);
    assertEquals("Please Wait loading data", phone.alert());
    phone.controller.store.loading = false;
    phone.press("Graphic", "Main", Command.OK);
    phone.screen("Main");
    assertEquals("Projects, Expense Summary, Time Summary, Email, Locale", phone.items("Main"));
  }

  /**
   * addProject fills the description field with the name plus " work", which the summary's second
   * item shows.
   */
  @Test
  public void projectsAddSummaryDelete() throws Exception {
    Phone phone = Phone.start();
    phone.open("Main", "Projects");
    phone.screen("Projects");
    phone.addProject("Alpha");
    phone.addProject("Beta");
    assertEquals("Alpha, Beta", phone.items("Projects"));
    phone.choose("Projects", "Alpha", "Summary", Command.SCREEN);
    phone.screen("Project Summary");
    assertEquals("Alpha", phone.text("Project Summary", 0));
    assertEquals("Alpha work", phone.text("Project Summary", 1));
    phone.press("Projects", "Add", Command.SCREEN);
    // An empty title must be refused with an alert, and nothing is added to the list.
    phone.submit("Add Project", "", "none");
    assertEquals("Invalid title", phone.alert());
    // Deleting the first project leaves only the second, showing the list and store shrink
    // together.
    phone.choose("Projects", "Alpha", "Delete", Command.SCREEN);
    assertEquals("Beta", phone.items("Projects"));
  }

  /**
   * Tasks belong to the project opened from Projects, and the Tasks screen's title names that
   * project.
   */
  @Test
  public void tasksAddSummaryDeletePerProject() throws Exception {
    Phone phone = Phone.start();
    phone.addProject("Alpha");
    phone.addProject("Beta");
    phone.addTask("Alpha", "Design");
    assertEquals("Alpha tasks", phone.screen("Tasks").getTitle());
    phone.addTask("Alpha", "Build");
    phone.press("Tasks", "Add", Command.SCREEN);
    phone.submit("Add Task", "", "none");
    assertEquals("Invalid title", phone.alert());
    phone.choose("Tasks", "Build", "OK", Command.OK);
    phone.screen("Task Summary");
    assertEquals("Build", phone.text("Task Summary", 0));
    assertEquals("Build work", phone.text("Task Summary", 1));
    phone.choose("Tasks", "Design", "Delete", Command.SCREEN);
    assertEquals("Build", phone.items("Tasks"));
    // Opening the other project must show its own, empty task list, not Alpha's.
    phone.choose("Projects", "Beta", "OK", Command.OK);
    assertEquals("Beta tasks", phone.screen("Tasks").getTitle());
    assertEquals("", phone.items("Tasks"));
  }

  /**
   * The day total adds each booking on the same day: 2:30 + 0:45 = 3:15.
   */
  @Test
  public void bookTime() throws Exception {
    Phone phone = Phone.start();
    phone.openTask("Alpha", "Design");
    assertEquals("2:30 assigned to task Design on project Alpha. Total 2:30 booked for day.",
        phone.bookTime("2", "30"));
    // An empty hours field counts as 0 hours.
    assertEquals("0:45 assigned to task Design on project Alpha. Total 3:15 booked for day.",
        phone.bookTime("", "45"));
  }

  @Test
  public void expenseTypesAddDelete() throws Exception {
    Phone phone = Phone.start();
    phone.openTask("Alpha", "Design");
    phone.press("Task Summary", "Expenses", Command.SCREEN);
    phone.screen("Expenses");
    // The empty third name is rejected, so only two types are added.
    for (String type : new String[] {"Taxi", "Hotel", ""}) {
      phone.press("Expenses", "Add", Command.SCREEN);
      phone.submit("Expense Type", type);
    }
    assertEquals("Invalid title", phone.alert());
    assertEquals("Taxi, Hotel", phone.items("Expenses"));
    phone.choose("Expenses", "Taxi", "Delete", Command.SCREEN);
    assertEquals("Hotel", phone.items("Expenses"));
  }

  /**
   * The second field holds hundredths, so "5" means 0.05. The second message's total is 12.50 +
   * 3.05 = 15.55.
   */
  @Test
  public void bookExpense() throws Exception {
    Phone phone = Phone.start();
    phone.openTask("Alpha", "Design");
    assertEquals("Expense of \u00a312.50 for Taxi assigned to task Design on project Alpha."
        + " Total \u00a312.50 booked for day.", phone.bookExpense("Taxi", "12", "50"));
    assertEquals("Expense of \u00a33.05 for Taxi assigned to task Design on project Alpha."
        + " Total \u00a315.55 booked for day.", phone.bookExpense("Taxi", "3", "5"));
  }

  /**
   * Alpha gets 2:30 and Beta 1:15, so the summary total is 3:45 with one line per project.
   */
  @Test
  public void timeSummaryDetailsAndByDay() throws Exception {
    Phone phone = Phone.start();
    phone.openTask("Alpha", "Design");
    phone.bookTime("2", "30");
    phone.openTask("Beta", "Test");
    phone.bookTime("1", "15");
    phone.open("Main", "Time Summary");
    String summary = phone.text("Time Summary", 0);
    assertTrue(summary, summary.startsWith("Since " + today() + "\n3:45 booked.\nBy Project\n"));
    assertTrue(summary, summary.contains("'Alpha' 2:30\n"));
    assertTrue(summary, summary.contains("'Beta' 1:15\n"));
    phone.press("Time Summary", "Details", Command.SCREEN);
    // Details lists each booking as project plus duration, in the order booked.
    assertEquals("Alpha 2:30, Beta 1:15", phone.items("TimeSheet"));
    phone.choose("TimeSheet", "Beta 1:15", "OK", Command.OK);
    phone.screen("Time Details");
    assertTrue(phone.text("Time Details", 0).startsWith("1:15 booked on Beta-Test on "));
    // After Alpha's entry is deleted, only Beta's 1:15 counts for today.
    phone.choose("TimeSheet", "Alpha 2:30", "Delete", Command.SCREEN);
    assertEquals("Beta 1:15", phone.items("TimeSheet"));
    phone.press("Time Summary", "Time by Day", Command.SCREEN);
    assertEquals("1:15", phone.text("Time by Day", 1));
    // Previous shows yesterday, which has no bookings, and Next returns to today.
    phone.press("Time by Day", "Previous", Command.SCREEN);
    assertEquals("0:00", phone.text("Time by Day", 1));
    phone.press("Time by Day", "Next", Command.SCREEN);
    assertEquals("1:15", phone.text("Time by Day", 1));
  }

  /**
   * Totals: 12.50 + 80.00 + 7.75 = 100.25. By project, Alpha 92.50 and Beta 7.75. By type, Taxi
   * 12.50 + 7.75 = 20.25 and Hotel 80.00.
   */
  @Test
  public void expenseSummaryDetailsAndByDay() throws Exception {
    Phone phone = Phone.start();
    phone.openTask("Alpha", "Design");
    phone.bookExpense("Taxi", "12", "50");
    phone.bookExpense("Hotel", "80", "0");
    phone.openTask("Beta", "Test");
    phone.bookExpense("Taxi", "7", "75");
    phone.open("Main", "Expense Summary");
    String summary = phone.text("Expense Summary", 0);
    assertTrue(summary, summary.startsWith("Since " + today() + "\n\u00a3100.25 charged.\n"));
    assertTrue(summary, summary.contains("By Project:\n"));
    assertTrue(summary, summary.contains("'Alpha' \u00a392.50\n"));
    assertTrue(summary, summary.contains("'Beta' \u00a37.75\n"));
    assertTrue(summary, summary.contains("By Expense:\n"));
    assertTrue(summary, summary.contains("'Taxi' \u00a320.25\n"));
    assertTrue(summary, summary.contains("'Hotel' \u00a380.00\n"));
    phone.press("Expense Summary", "Details", Command.SCREEN);
    assertEquals("Alpha \u00a312.50, Alpha \u00a380.00, Beta \u00a37.75", phone.items("Your Expenses"));
    phone.choose("Your Expenses", "Beta \u00a37.75", "OK", Command.OK);
    phone.screen("Expense Details");
    String details = phone.text("Expense Details", 0);
    assertTrue(details, details.startsWith("\u00a37.75 booked on Beta-Test on "));
    assertTrue(details, details.endsWith(" for Taxi."));
    // After the Hotel expense is deleted, today's total is 12.50 + 7.75 = 20.25, and the next day
    // has none.
    phone.choose("Your Expenses", "Alpha \u00a380.00", "Delete", Command.SCREEN);
    assertEquals("Alpha \u00a312.50, Beta \u00a37.75", phone.items("Your Expenses"));
    phone.press("Expense Summary", "Day Expenses", Command.SCREEN);
    assertEquals("\u00a320.25", phone.text("Day Expenses", 1));
    phone.press("Day Expenses", "Next", Command.SCREEN);
    assertEquals("\u00a30.00", phone.text("Day Expenses", 1));
  }

  /**
   * A new settings store shows "?" as the default host.
   */
  @Test
  public void emailSetupIsSavedAndShownAgain() throws Exception {
    Phone phone = Phone.start();
    phone.open("Main", "Email");
    assertEquals("?", phone.text("Email", 1));
    phone.submit("Email", "smtp.example.com", "me@example.com", "boss@example.com", "");
    phone.screen("Main");
    // Saving the form returns to Main and leaves no screen registered under "Email", so reopening
    // it must read the values back from the store.
    assertNull(phone.get("Email"));
    phone.open("Main", "Email");
    assertEquals("smtp.example.com", phone.text("Email", 1));
    assertEquals("me@example.com", phone.text("Email", 2));
    assertEquals("boss@example.com", phone.text("Email", 3));
    assertEquals("", phone.text("Email", 4));
  }

  /**
   * The de/DE locale switches the currency to the euro sign in the message, the amount field's
   * label and the details list.
   */
  @Test
  public void localeIsSavedAndPicksTheCurrency() throws Exception {
    Phone phone = Phone.start();
    phone.locale("de", "DE");
    phone.open("Main", "Locale");
    assertEquals("de", phone.text("Locale", 0));
    assertEquals("DE", phone.text("Locale", 1));
    phone.openTask("Alpha", "Design");
    assertTrue(phone.bookExpense("Taxi", "12", "50").startsWith("Expense of \u20ac12.50 for Taxi"));
    assertEquals("\u20ac ", ((javax.microedition.lcdui.Form) phone.get("Expense")).get(2).getLabel());
    phone.press("Expense Summary", "Details", Command.SCREEN);
    assertEquals("Alpha \u20ac12.50", phone.items("Your Expenses"));
  }

  /**
   * Item 1 of About reports a rate and the memory the platform reports.
   */
  @Test
  public void aboutShowsTextAndMemory() throws Exception {
    Phone phone = Phone.start();
    phone.press("Main", "About", Command.SCREEN);
    phone.screen("About");
    assertTrue(phone.text("About", 0).contains("book time on tasks for specific projects"));
    assertTrue(phone.text("About", 1).startsWith("Rate = "));
    assertTrue(phone.text("About", 1).contains("reported memory "));
  }

  /**
   * Exit must wait with an alert while saving is true. Once it is false, the emulator's current
   * MIDlet must no longer be this one.
   */
  @Test
  public void exitWaitsForTheStoreThenEnds() throws Exception {
    Phone phone = Phone.start();
    phone.controller.store.saving = true;
    phone.midlet.commandAction(new Command("Exit", Command.EXIT, 5), phone.get("Main"));
    assertEquals("Processing data try later", phone.alert());
    phone.controller.store.saving = false;
    phone.midlet.commandAction(new Command("Exit", Command.EXIT, 5), phone.get("Main"));
    assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
  }

  @Test
  public void dataIsKeptAcrossARestart() throws Exception {
    // The temp file is deleted so only its unused path is kept. Pointing user.home there gives the
    // file-based stores a fresh place.
    File home = File.createTempFile("timesheet", "home");
    home.delete();
    System.setProperty("user.home", home.getPath());
    Phone phone = Phone.start("--rms", "file");
    phone.openTask("Alpha", "Design");
    phone.bookTime("1", "0");
    phone.bookExpense("Taxi", "5", "0");
    // en/US is saved before exit, so after the restart the expense label must show "$".
    phone.locale("en", "US");
    phone.midlet.commandAction(new Command("Exit", Command.EXIT, 5), phone.get("Main"));

    // A second MIDlet on the same path must read back the project, task, expense type, booking and
    // expense.
    phone = Phone.start("--rms", "file");
    assertEquals("Alpha", phone.items("Projects"));
    phone.choose("Projects", "Alpha", "OK", Command.OK);
    assertEquals("Design", phone.items("Tasks"));
    assertEquals("Taxi", phone.items("Expenses"));
    assertEquals("Alpha 1:00", phone.items("TimeSheet"));
    assertEquals("Alpha $5.00", phone.items("Your Expenses"));
  }
}
