package timesheet;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import timesheet.ui.TimeSheetController;
import unnamed.TimeSheetMidlet;

/**
 * Test helper: starts TimeSheetMidlet in MicroEmulator's Headless inside the test JVM (record
 * stores in memory unless told otherwise) and works its screens as a user does, firing commands
 * with the MIDlet as listener.
 */
public class Phone {
  public final TimeSheetMidlet midlet;
  public final TimeSheetController controller;
  public final Display display;
  private Displayable lastAlert;

  private Phone(TimeSheetMidlet midlet) throws Exception {
    this.midlet = midlet;
    // The controller is a private field and is read by reflection.
    Field field = TimeSheetMidlet.class.getDeclaredField("controller");
    field.setAccessible(true);
    this.controller = (TimeSheetController) field.get(midlet);
    this.display = Display.getDisplay(midlet);
  }

  /** starts the MIDlet and waits for its splash */
  public static Phone boot(String... options) throws Exception {
    String[] args = new String[options.length + 2];
    // --usesystemclassloader loads the MIDlet with the test's class loader, so the casts to
    // TimeSheetMidlet and TimeSheetController hold. Options go between this flag and the class
    // name, which must come last.
    args[0] = "--usesystemclassloader";
    System.arraycopy(options, 0, args, 1, options.length);
    args[args.length - 1] = "unnamed.TimeSheetMidlet";
    Headless.main(args);
    Phone phone = new Phone((TimeSheetMidlet) MIDletBridge.getCurrentMIDlet());
    phone.screen("Graphic");
    return phone;
  }

  /** starts the MIDlet and opens Main from the splash once the store has loaded */
  public static Phone start(String... options) throws Exception {
    Phone phone = boot(options);
    while (phone.controller.store.loading) {
      Thread.sleep(20);
    }
    phone.press("Graphic", "Main", Command.OK);
    phone.screen("Main");
    return phone;
  }

  /** the registered screen of that name, shown or not */
  public Displayable get(String name) {
    return controller.getScreen(name);
  }

  /** waits for the registered screen of that name to be shown */
  public Displayable screen(String name) throws Exception {
    // Polls every 20 ms and gives up after 400 tries, about 8 seconds.
    for (int i = 0; i < 400; i++) {
      Displayable screen = get(name);
      if (screen != null && display.getCurrent() == screen) {
        return screen;
      }
      Thread.sleep(20);
    }
    throw new AssertionError("not shown: " + name);
  }

  /** waits for a new alert and returns its text */
  public String alert() throws Exception {
    for (int i = 0; i < 400; i++) {
      Displayable current = display.getCurrent();
      // lastAlert keeps the same alert from being returned twice when the screen has not changed
      // yet.
      if (current instanceof Alert && current != lastAlert) {
        lastAlert = current;
        return ((Alert) current).getString();
      }
      Thread.sleep(20);
    }
    throw new AssertionError("no alert");
  }

  /**
   * fires a command on a registered screen as the emulator does, and waits until it is handled
   * and the screens it set are shown
   */
  public void press(String name, String label, int type) throws Exception {
    Field pending = TimeSheetController.class.getDeclaredField("pendingCommand");
    pending.setAccessible(true);
    midlet.commandAction(new Command(label, type, 1), get(name));
    // The command is done once the controller clears pendingCommand.
    for (int i = 0; pending.get(controller) != null; i++) {
      if (i == 400) {
        throw new AssertionError("command not handled: " + label);
      }
      Thread.sleep(20);
    }
    // Taking the controller's lock waits for the worker to leave its synchronized block.
    synchronized (controller) {
      // the worker has let go of the command
    }
    final CountDownLatch shown = new CountDownLatch(1);
    // callSerially runs after the display's queued work, so any setCurrent the command made has
    // been applied.
    display.callSerially(new Runnable() {
      public void run() {
        shown.countDown();
      }
    });
    shown.await();
  }

  /** selects an item of a list and fires label on it */
  public void choose(String name, String item, String label, int type) throws Exception {
    List list = (List) get(name);
    for (int i = 0; i < list.size(); i++) {
      if (list.getString(i).equals(item)) {
        list.setSelectedIndex(i, true);
        press(name, label, type);
        return;
      }
    }
    throw new AssertionError("no " + item + " in " + name);
  }

  /** selects an item of a list, as Return does */
  public void open(String name, String item) throws Exception {
    // The select command, with an empty label, as the list fires it on Return.
    choose(name, item, "", List.SELECT_COMMAND.getCommandType());
  }

  /** fills the text fields of a form in order and fires OK */
  public void submit(String name, String... values) throws Exception {
    Form form = (Form) get(name);
    int field = 0;
    for (int i = 0; i < form.size(); i++) {
      // Values go only to TextFields, in form order. Supplying fewer values than there are fields
      // throws.
      if (form.get(i) instanceof TextField) {
        ((TextField) form.get(i)).setString(values[field++]);
      }
    }
    press(name, "OK", Command.OK);
  }

  /** the items of a list */
  public String items(String name) {
    List list = (List) get(name);
    StringBuffer items = new StringBuffer();
    for (int i = 0; i < list.size(); i++) {
      items.append(i == 0 ? "" : ", ").append(list.getString(i));
    }
    return items.toString();
  }

  /** the text of a form's item */
  public String text(String name, int item) {
    Object shown = ((Form) get(name)).get(item);
    return shown instanceof StringItem ? ((StringItem) shown).getText()
        : ((TextField) shown).getString();
  }

  public void addProject(String project) throws Exception {
    press("Projects", "Add", Command.SCREEN);
    submit("Add Project", project, project + " work");
    screen("Projects");
  }

  /** opens the project's tasks, then adds the task */
  public void addTask(String project, String task) throws Exception {
    choose("Projects", project, "OK", Command.OK);
    press("Tasks", "Add", Command.SCREEN);
    submit("Add Task", task, task + " work");
    screen("Tasks");
  }

  /** adds the project and its task and opens the task's summary */
  public void openTask(String project, String task) throws Exception {
    // A substring test on the joined items, so a name contained in another project's name counts
    // as present.
    if (items("Projects").indexOf(project) < 0) {
      addProject(project);
    }
    addTask(project, task);
    choose("Tasks", task, "OK", Command.OK);
    screen("Task Summary");
  }

  /** books time from the task summary and returns the message */
  public String bookTime(String hours, String minutes) throws Exception {
    press("Task Summary", "Time", Command.SCREEN);
    submit("Task", hours, minutes);
    return alert();
  }

  /** books an expense of the type from the task summary and returns the message */
  public String bookExpense(String type, String units, String hundredths) throws Exception {
    press("Task Summary", "Expenses", Command.SCREEN);
    // The expense type is added only if missing, so repeated bookings reuse it.
    if (items("Expenses").indexOf(type) < 0) {
      press("Expenses", "Add", Command.SCREEN);
      submit("Expense Type", type);
    }
    choose("Expenses", type, "OK", Command.OK);
    submit("Expense", units, hundredths);
    return alert();
  }

  /** sets the locale from Main */
  public void locale(String language, String country) throws Exception {
    open("Main", "Locale");
    submit("Locale", language, country);
    screen("Main");
  }
}
