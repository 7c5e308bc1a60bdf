/*
 * Drives the timesheet MIDlet's screens. It builds a fixed set of LCDUI screens up front, creates
 * the rarer forms on demand, and keeps all of them in a hashtable keyed by title. UI commands
 * arrive in commandAction, wait in a single pending slot, and are handled on a worker thread that
 * the constructor starts; handleCommand picks a branch by which registered screen raised the
 * command. Handlers read and change the projects, tasks, expense types and booked entries held by
 * DataStore, refill the lists from it, and carry the selected project, task and expense type
 * between screens as indices. Sending packs the email settings, locale and every booked entry into
 * one byte stream, pushes it to the server in fixed-size packets, and clears the entries only when
 * the reply is OK.
 */
package timesheet.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import unnamed.TimeSheetMidlet;
import app.model.BookingEntry;
import app.net.ServerConnection;
import app.net.PacketSender;
import app.base.Project;
import app.base.ExpenseType;
import app.base.Task;

/**
 * Implements both the LCDUI listener and the worker body: commandAction only records work and run
 * performs it. The controller object itself is the monitor that both of them lock, wait on and
 * notify.
 */
public class TimeSheetController implements javax.microedition.lcdui.CommandListener,
  java.lang.Runnable {
  // constants for fixed string values
  public final static String PROJECTS_TITLE = "Projects";
  /**
   * Titles are also the keys of the screens hashtable. For the main list they are the item strings
   * matched against the selection too, so each title must stay unique and identical across both
   * uses.
   */
  public final static String ADD_PROJECT_TITLE = "Add Project";
  public final static String TASKS_TITLE = "Tasks";
  public final static String TASK_TITLE = "Task";
  public final static String ADD_TASK_TITLE = "Add Task";
  public final static String MAIN_TITLE = "Main";
  public final static String EXPENSES_TITLE = "Expenses";
  public final static String EXPENSE_TITLE = "Expense";
  public final static String EXPENSE_TYPE_TITLE = "Expense Type";
  public final static String YOUR_EXPENSES_TITLE = "Your Expenses";
  public final static String TIMESHEET_TITLE = "TimeSheet";
  public final static String EMAIL_TITLE = "Email";
  public final static String PROGRESS_TITLE = "Progress";
  /**
   * handleCommand compares these labels with getLabel() to choose a branch, so renaming one
   * changes dispatch as well as display. TIME_LABEL is also stored as the typeName of every time
   * entry.
   */
  public final static String OK_LABEL = "OK";
  public final static String BACK_LABEL = "Back";
  public final static String SAVE_LABEL = "Save";
  public final static String ADD_LABEL = "Add";
  public final static String DELETE_LABEL = "Delete";
  public final static String EXIT_LABEL = "Exit";
  public final static String SUMMARY_LABEL = "Summary";
  public final static String PROJECT_SUMMARY_TITLE = "Project Summary";
  public final static String TASK_SUMMARY_TITLE = "Task Summary";
  public final static String TIME_DETAILS_TITLE = "Time Details";
  public final static String EXPENSE_DETAILS_TITLE = "Expense Details";
  public final static String TIME_SUMMARY_TITLE = "Time Summary";
  public final static String EXPENSE_SUMMARY_TITLE = "Expense Summary";
  public final static String SEND_LABEL = "Send";
  public final static String GRAPHIC_TITLE = "Graphic";
  public final static String ABOUT_TITLE = "About";
  public final static String DAY_EXPENSES_TITLE = "Day Expenses";
  public final static String TIME_BY_DAY_TITLE = "Time by Day";
  public final static String LOCALE_TITLE = "Locale";
  public final static String PREVIOUS_LABEL = "Previous";
  public final static String NEXT_LABEL = "Next";
  public final static String DETAILS_LABEL = "Details";
public final static String TIME_LABEL = "Time";
  public final static String SEND_NOW_TITLE = "Send Now?";
// record storage
  public DataStore store;
  /**
   * maximum packet size in bytes
   */
  private int maxPacketSize = 1024;
  /**
   * display
   */
  private Display display;
  /**
   * hashtable of screens
   */
  private Hashtable screens;
  /**
   * flag set when shutting down
   */
  private boolean stopped = false;
  /**
   * Assigned in the constructor after loadCurrency has run. The on-demand forms register it as
   * their command listener, and destroy sets it to null.
   */
  private TimeSheetMidlet midlet;
  /**
   * server connection
   */
  private ServerConnection connection;
  // worker thread state, "NONE" or "COMMAND"
  private String state;
  /**
   * command and screen waiting to be handled by the worker thread
   */
  private Command pendingCommand;
  /**
   * Holds one command at a time. A second commandAction that arrives before the worker has taken
   * the first replaces it. run reads and clears both fields while holding this object's lock.
   */
  private Displayable pendingDisplayable;
  /**
   * currently selected project and task
   */
  private int selectedProjectIndex;
  /**
   * These are plain indices, not object references. They index store.projects, the project's
   * vector from tasksFor, and store.expenseTypes. They are -1 when the list had no selection, and
   * they keep their values across screens so later forms can look the items up again.
   */
  private int selectedTaskIndex;
  /**
   * currently selected expense type
   */
  private int selectedExpenseTypeIndex;
  /**
   * free memory at start, used to estimate memory per screen
   */
  private long initialFreeMemory;
  /**
   * average memory as a screen is added
   */
  private int averageScreenMemory;
  /**
   * currency symbol EURO outside English locales, POUND for UK and Ireland,
   * DOLLAR for other English locales
   */
  private String EURO_SYMBOL = "\u20ac";
  /**
   * The three symbols are ordinary instance fields. loadCurrency copies one of them into
   * currencySymbol, which holds the pound sign until a stored locale has been read.
   */
  private String POUND_SYMBOL = "\u00a3";
  private String DOLLAR_SYMBOL = "$";
  // once set to DOLLAR or POUND or EURO, this is the currency to use
  private String currencySymbol = POUND_SYMBOL;
  /**
   * state of demo:true is demo,false is purchased
   */
  private boolean demoMode = true;

  /**
   * Order matters here. The free-memory baseline is taken first. The store is opened before
   * loadCurrency and createScreens read from it. currencySymbol is set before the expense form
   * builds its amount label from it.
   */
  public TimeSheetController(TimeSheetMidlet midlet, Display display) {
    // Collecting garbage first makes freeMemory a baseline without leftover garbage, so
    // createScreens can attribute the later drop to the screens it builds.
    Runtime.getRuntime().gc();
    initialFreeMemory = Runtime.getRuntime().freeMemory();
    this.connection = new ServerConnection();
    // Default server endpoint, used unless the application descriptor supplies another one.
    this.connection.url = "http://203.0.113.10:8080/timeSheet/TimeSheet";
    // the descriptor's TimeSheet-URL, when set, points the MIDlet at another server
    if (midlet.getAppProperty("TimeSheet-URL") != null) {
      this.connection.url = midlet.getAppProperty("TimeSheet-URL");
    }
    this.store = new DataStore(this);
    this.store.open();
    this.loadCurrency();
    this.midlet = midlet;
    this.display = display;
    this.screens = new Hashtable();
    // The MIDlet, not this controller, is passed as the command listener for the permanent
    // screens.
    this.createScreens(midlet);
    Thread t = new Thread(this);
    // state must be non-null before the thread starts, because run compares it with equals.
    this.state = "NONE";
    // The store is told LOAD before the worker runs. Leaving the splash screen later depends on
    // store.loading.
    this.store.notifyState("LOAD");
    // worker thread handles UI commands
    t.start();

  }

  /**
   * load currency symbol from the stored locale
   */
  private void loadCurrency() {
    // Any failure, such as an unreadable record, goes to the catch. The symbol set earlier is
    // kept, and BookingEntry.currency is left unchanged as well.
    try {
      // record 5 is the language, record 6 the country
      String language = new String(this.store.readRecord(5));
      // The stored bytes become strings using the platform default encoding.
      String country = new String(this.store.readRecord(6));
      // Example: en with US gives the dollar, en with GB or IE gives the pound, and en with
      // IE_EURO gives the euro because the EURO suffix is tested first. Any other language, such
      // as de, gives the euro whatever the country.
      if (language.equals("en")) {
        // use symbols for English
        if (country.endsWith("EURO")) {
          this.currencySymbol = EURO_SYMBOL;
        } else if (country.startsWith("GB")) {
          // uk
          this.currencySymbol = this.POUND_SYMBOL;
        } else if (country.startsWith("IE")) {
          // Ireland
          this.currencySymbol = this.POUND_SYMBOL;
        } else {
          // default to $
          this.currencySymbol = this.DOLLAR_SYMBOL;
        }
      } else {
        // use euro otherwise
        this.currencySymbol = this.EURO_SYMBOL;
      }
      // Copied to BookingEntry so that class has the same symbol. This line runs only when both
      // records were read without an exception.
      BookingEntry.currency = this.currencySymbol;

    } catch (Exception ex) {
      // bad data at the moment, leave default
    }
  }

  /**
   * create the permanent screens and estimate the memory used per screen
   *
   * @param listener CommandListener
   */
  private void createScreens(javax.microedition.lcdui.CommandListener listener) {
    // Counts the screens included in the memory average. The Send Now form is registered without
    // incrementing it, so the final tally is 12.
    int screenCount = 0;
    // These Command objects are shared by several screens. handleCommand tells them apart by the
    // displayable that raised them, not by the command instance.
    Command okCommand = new Command(OK_LABEL, Command.OK, 1);
    Command backCommand = new Command(BACK_LABEL, Command.BACK, 2);
    Command addCommand = new Command(ADD_LABEL, Command.SCREEN, 3);
    Command deleteCommand = new Command(DELETE_LABEL, Command.SCREEN, 4);
    Command exitCommand = new Command(EXIT_LABEL, Command.EXIT, 5);

    Command summaryCommand = new Command(SUMMARY_LABEL, Command.SCREEN, 5);
    Command detailsCommand = new Command(DETAILS_LABEL, Command.SCREEN, 1);
    Form form = null;
    List list = null;
    DateField dateField = null;
    StringItem stringItem = null;

    screenCount++;
    // The splash canvas gets the display's colour capability and the demo flag. Its only command
    // leads to the main list.
    Displayable graphic = new GraphicCanvas(this.display.isColor(), this.demoMode);
    graphic.addCommand(new Command(MAIN_TITLE, Command.OK, 1));
    graphic.setCommandListener(listener);
    this.registerScreen(GRAPHIC_TITLE, graphic);

    screenCount++;
    // IMPLICIT list: choosing an item fires a select command, and handleCommand acts on the
    // selected item's string rather than on a label.
    list = new List(MAIN_TITLE, List.IMPLICIT);
    list.append(PROJECTS_TITLE, null);
    list.append(EXPENSE_SUMMARY_TITLE, null);
    list.append(TIME_SUMMARY_TITLE, null);
    list.append(EMAIL_TITLE, null);
    list.append(LOCALE_TITLE, null);
    list.addCommand(new Command(SEND_LABEL, Command.SCREEN, 2));
    list.addCommand(new Command(ABOUT_TITLE, Command.SCREEN, 3));
    list.addCommand(okCommand);
    list.addCommand(exitCommand);
    list.setCommandListener(listener);
    this.registerScreen(MAIN_TITLE, list);
    // Confirmation step before sending. Here OK runs sendTimeSheets and BACK returns to the main
    // list.
    form = new Form(SEND_NOW_TITLE);
    form.append(new StringItem("Send TimeSheet Now. ", "Are you sure?"));
    form.setCommandListener(listener);
    form.addCommand(okCommand);
    form.addCommand(backCommand);
    this.registerScreen(SEND_NOW_TITLE, form);
    screenCount++;
    // The progress form has no commands. showProgress and showScreen reuse its single StringItem
    // for status and error text.
    form = new Form(PROGRESS_TITLE);
    stringItem = new StringItem("Status: ", "Remote Operation");
    form.append(stringItem);
    form.setCommandListener(listener);
    this.registerScreen(PROGRESS_TITLE, form);
    screenCount++;
    list = new List(PROJECTS_TITLE, List.IMPLICIT);
    list.addCommand(addCommand);
    list.addCommand(deleteCommand);

    list.addCommand(okCommand);
    list.addCommand(backCommand);
    list.addCommand(summaryCommand);
    list.setCommandListener(listener);
    this.registerScreen(PROJECTS_TITLE, list);
    screenCount++;
    list = new List(TASKS_TITLE, List.IMPLICIT);
    list.addCommand(addCommand);
    list.addCommand(deleteCommand);

    list.addCommand(okCommand);
    list.addCommand(backCommand);
    list.setCommandListener(listener);
    this.registerScreen(TASKS_TITLE, list);
    screenCount++;
    // handleCommand reads items by position: 0 is the task caption, 1 the date, 2 the hours and 3
    // the minutes.
    form = new Form(TASK_TITLE);
    // set label before and text after number fields when booking to
    // give additional clarity
    stringItem = new StringItem("Dynamic: ", "Dynamic");
    form.append(stringItem);
    dateField = new DateField("For Day ", DateField.DATE);
    dateField.setDate(new java.util.Date());
    form.append(dateField);
    // NUMERIC with size 2 limits each value to two digits, so hours and minutes can each reach 99
    // before addTimeEntry checks the daily total.
    form.append(new TextField("No Hours ", "", 2, TextField.NUMERIC));
    form.append(new TextField("No Mins ", "", 2, TextField.NUMERIC));

    form.addCommand(backCommand);
    form.addCommand(okCommand);
    form.setCommandListener(listener);
    this.registerScreen(TASK_TITLE, form);
    screenCount++;
    list = new List(EXPENSES_TITLE, List.IMPLICIT);
    list.addCommand(addCommand);
    list.addCommand(deleteCommand);
    list.addCommand(backCommand);
    list.addCommand(okCommand);
    list.setCommandListener(listener);
    this.registerScreen(EXPENSES_TITLE, list);
    screenCount++;
    list = new List(YOUR_EXPENSES_TITLE, List.IMPLICIT);
    list.addCommand(deleteCommand);
    list.addCommand(backCommand);
    list.addCommand(okCommand);
    list.setCommandListener(listener);
    this.registerScreen(YOUR_EXPENSES_TITLE, list);
    screenCount++;
    // Item 0 is overwritten with freshly built summary text every time this form is shown.
    form = new Form(EXPENSE_SUMMARY_TITLE);
    stringItem = new StringItem("Total ", "Dynamic");
    form.append(stringItem);
    form.addCommand(new Command(DAY_EXPENSES_TITLE, Command.SCREEN, 3));
    form.addCommand(backCommand);
    form.addCommand(detailsCommand);
    form.setCommandListener(listener);
    this.registerScreen(EXPENSE_SUMMARY_TITLE, form);

    screenCount++;
    list = new List(TIMESHEET_TITLE, List.IMPLICIT);
    list.addCommand(deleteCommand);
    list.addCommand(backCommand);
    list.addCommand(okCommand);
    list.setCommandListener(listener);
    this.registerScreen(TIMESHEET_TITLE, list);

    screenCount++;
    form = new Form(TIME_SUMMARY_TITLE);
    stringItem = new StringItem("Total ", "Dynamic");
    form.append(stringItem);
    form.addCommand(new Command(TIME_BY_DAY_TITLE, Command.SCREEN, 3));
    form.addCommand(backCommand);
    form.addCommand(detailsCommand);
    form.setCommandListener(listener);
    this.registerScreen(TIME_SUMMARY_TITLE, form);

    screenCount++;
    // handleCommand reads items by position: 0 is the caption, 1 the date, 2 the whole currency
    // units and 3 the hundredths.
    form = new Form(EXPENSE_TITLE);
    form.append(new StringItem("Dynamic ", "Dynamic"));
    dateField = new DateField("On Day ", DateField.DATE);
    dateField.setDate(new java.util.Date());
    form.append(dateField);
    // The currency label is taken from the symbol current at creation. handleCommand resets it
    // before each use, so a later locale change still shows.
    form.append(new TextField(this.currencySymbol + " ", "",
      5, TextField.NUMERIC));
    form.append(new TextField("and ", "", 2, TextField.NUMERIC));
    form.addCommand(backCommand);
    form.addCommand(okCommand);
    form.setCommandListener(listener);
    this.registerScreen(EXPENSE_TITLE, form);

    // The locals are dropped before collecting so the temporaries are not counted as screen
    // memory.
    form = null;
    list = null;
    dateField = null;
    stringItem = null;
    Runtime.getRuntime().gc();
    long lastCreationMemory = Runtime.getRuntime().freeMemory();
    // Example: free memory falling from 600000 to 540000 bytes gives (600000 - 540000) / 12 = 5000
    // bytes per screen. The figure is only displayed on the About screen.
    this.averageScreenMemory = (int) ((this.initialFreeMemory -
      lastCreationMemory) / screenCount);

  }

  /**
   * create the time by day screen on demand
   *
   * @return Form
   */
  private Form createTimeByDayForm() {
    // The date field at index 0 and the total at index 1 are read by position in handleCommand.
    // The form starts on today's date.
    Form form = new Form(TIME_BY_DAY_TITLE);
    DateField dateField = new DateField("For Day ", DateField.DATE);
    dateField.setDate(new Date());
    form.append(dateField);
    form.append(new StringItem("Total ", "Dynamic"));
    form.addCommand(new Command(PREVIOUS_LABEL, Command.SCREEN, 4));
    form.addCommand(new Command(NEXT_LABEL, Command.SCREEN, 3));
    form.addCommand(new Command(BACK_LABEL, Command.BACK, 2));
    form.addCommand(new Command(OK_LABEL, Command.OK, 1));
    // The MIDlet is registered as listener, as createScreens does for the permanent screens.
    // Registering the form under its title lets handleCommand match it by identity.
    form.setCommandListener(this.midlet);
    this.registerScreen(TIME_BY_DAY_TITLE, form);
    return form;
  }

  /**
   * create the expenses by day screen on demand
   *
   * @return Form
   */
  private Form createDayExpensesForm() {
    // Same layout as the time-by-day form, so the Previous/Next handling reads index 0 and index 1
    // in the same way.
    Form form = new Form(DAY_EXPENSES_TITLE);
    DateField dateField = new DateField("For Day ", DateField.DATE);
    dateField.setDate(new Date());
    form.append(dateField);
    form.append(new StringItem("Total ", "Dynamic"));
    form.addCommand(new Command(PREVIOUS_LABEL, Command.SCREEN, 4));
    form.addCommand(new Command(NEXT_LABEL, Command.SCREEN, 3));
    form.addCommand(new Command(BACK_LABEL, Command.BACK, 2));
    form.addCommand(new Command(OK_LABEL, Command.OK, 1));
    form.setCommandListener(this.midlet);
    this.registerScreen(DAY_EXPENSES_TITLE, form);
    return form;
  }

  /**
   * create the project summary screen on demand
   *
   * @return Form
   */
  private Form createProjectSummaryForm() {
    // Both items are overwritten with the chosen project's name and summary before the form is
    // shown.
    Form form = new Form(PROJECT_SUMMARY_TITLE);
    form.append(new StringItem("Project: ", "Dynamic"));
    form.append(new StringItem("Summary: ", "Dynamic"));
    form.addCommand(new Command(BACK_LABEL, Command.BACK, 2));
    form.setCommandListener(this.midlet);
    this.registerScreen(PROJECT_SUMMARY_TITLE, form);
    return form;
  }

  /**
   * create the task summary screen on demand
   *
   * @return Form
   */
  private Form createTaskSummaryForm() {
    // The Expenses command leads to the expense type list and the Time command to the booking
    // form. BACK removes this form from the table so it is rebuilt next time.
    Form form = new Form(TASK_SUMMARY_TITLE);
    form.append(new StringItem("Task: ", "Dynamic"));
    form.append(new StringItem("Summary: ", "Dynamic"));
    form.addCommand(new Command(BACK_LABEL, Command.BACK, 3));
    form.addCommand(new Command(EXPENSES_TITLE, Command.SCREEN, 1));
    form.addCommand(new Command(TIME_LABEL, Command.SCREEN, 2));
    form.setCommandListener(this.midlet);
    this.registerScreen(TASK_SUMMARY_TITLE, form);
    return form;
  }

  /**
   * create the expense details screen on demand
   *
   * @return Form
   */
  private Form createExpenseDetailsForm() {
    // Built lazily and removed from the table when left, so each visit creates it again.
    Form form = new Form(EXPENSE_DETAILS_TITLE);
    form.append(new StringItem("Details: ", "Dynamic"));
    form.addCommand(new Command(BACK_LABEL, Command.BACK, 2));
    form.setCommandListener(this.midlet);
    this.registerScreen(EXPENSE_DETAILS_TITLE, form);
    return form;
  }

  /**
   * create the time details screen on demand
   *
   * @return Form
   */
  private Form createTimeDetailsForm() {
    // Built lazily and removed from the table when left, so each visit creates it again.
    Form form = new Form(TIME_DETAILS_TITLE);
    form.append(new StringItem("Details: ", "Dynamic"));
    form.addCommand(new Command(BACK_LABEL, Command.BACK, 2));
    form.setCommandListener(this.midlet);
    this.registerScreen(TIME_DETAILS_TITLE, form);
    return form;
  }

  /**
   * create the add expense type screen on demand
   *
   * @return Form
   */
  private Form createExpenseTypeForm() {
    // The text field sits at index 1, after the caption; handleCommand clears it before showing
    // and reads it on OK.
    Form form = new Form(EXPENSE_TYPE_TITLE);
    form.append(new StringItem("", "Add new type of expense"));
    form.append(new TextField("Expense Type ", "", 15, TextField.ANY));
    form.addCommand(new Command(BACK_LABEL, Command.BACK, 2));
    form.addCommand(new Command(OK_LABEL, Command.OK, 1));
    form.setCommandListener(this.midlet);
    this.registerScreen(EXPENSE_TYPE_TITLE, form);
    return form;
  }

  /**
   * create the locale screen on demand, filled from the stored locale
   *
   * @return Form
   */
  private Form createLocaleForm() {
    // The defaults apply only when reading record 5 or 6 throws. A stored value that is empty is
    // shown as it is.
    String language = "en";
    String country = "GB";
    try {
      language = new String(this.store.readRecord(5));
      country = new String(this.store.readRecord(6));
    } catch (Exception ex) {
      // keep defaults
    }
    Form form = new Form(LOCALE_TITLE);
    form.append(new TextField("Language ", language, 2, TextField.ANY));
    // Country allows 7 characters, which is enough for a value such as IE_EURO that loadCurrency
    // checks for.
    form.append(new TextField("Country ", country, 7, TextField.ANY));
    form.addCommand(new Command(BACK_LABEL, Command.BACK, 2));
    form.addCommand(new Command(OK_LABEL, Command.OK, 1));
    form.setCommandListener(this.midlet);
    this.registerScreen(LOCALE_TITLE, form);
    return form;
  }

  /**
   * create the add task screen on demand
   *
   * @return Form
   */
  private Form createAddTaskForm() {
    // The name is limited to 15 characters and the summary to 100. handleCommand rejects an empty
    // name.
    Form form = new Form(ADD_TASK_TITLE);
    form.append(new TextField("Task Name ", "", 15, TextField.ANY));
    form.append(new TextField("Summary ", "", 100, TextField.ANY));
    form.addCommand(new Command(BACK_LABEL, Command.BACK, 2));
    form.addCommand(new Command(OK_LABEL, Command.OK, 1));
    form.setCommandListener(this.midlet);
    this.registerScreen(ADD_TASK_TITLE, form);
    return form;
  }

  /**
   * create the add project screen on demand
   *
   * @return Form
   */
  private Form createAddProjectForm() {
    // The name is limited to 15 characters and the summary to 100. handleCommand rejects an empty
    // name.
    Form form = new Form(ADD_PROJECT_TITLE);
    form.append(new TextField("Project Name ", "", 15, TextField.ANY));
    form.append(new TextField("Summary ", "", 100, TextField.ANY));
    form.addCommand(new Command(BACK_LABEL, Command.BACK, 2));
    form.addCommand(new Command(OK_LABEL, Command.OK, 1));
    form.setCommandListener(this.midlet);
    this.registerScreen(ADD_PROJECT_TITLE, form);
    return form;
  }

  /**
   * create the about screen on demand
   *
   * @return Form
   */
  private Form createAboutForm() {
    // Item 1 is the memory line, which is rewritten with current figures each time About is
    // chosen.
    Form form = new Form(ABOUT_TITLE);
    form.append(new StringItem("TimeSheet ", "By Northbrook Software.\nThis application can be used to book time on tasks for specific projects, in addition expenses can also be attributed to projects. Once time and expenses completed, press send and all details will be emailed to you or a select recipient.\nPlease check our web site (www.northbrook.example) for full details and more applications."));
    form.append(new StringItem("Memory ",
      "Dynamic."));
    form.setCommandListener(this.midlet);
    form.addCommand(new Command(BACK_LABEL, Command.BACK, 2));
    this.registerScreen(ABOUT_TITLE, form);
    return form;
  }

  /**
   * create the email setup screen on demand, filled from the store
   *
   * @return Form
   */
  private Form createEmailForm() {
    // Item 0 is a caption, so the four settings sit at indices 1 to 4, where the save handler
    // reads them. If any record read throws, the partly built form is discarded and replaced by an
    // error form.
    Form form = new Form(EMAIL_TITLE);
    try {
      form.append(new StringItem("Setup ", "Please enter email configuration."));
      form.append(new TextField("SMTP Host ",
        new String(this.store.readRecord(1)), 40, TextField.URL));
      form.append(new TextField("Your email ",
        new String(this.store.readRecord(2)), 40, TextField.EMAILADDR));
      form.append(new TextField("To email ",
        new String(this.store.readRecord(3)), 40, TextField.EMAILADDR));
      form.append(new TextField("CC email ",
        new String(this.store.readRecord(4)), 40, TextField.EMAILADDR));
      // OK is added only on the success path. The error form therefore offers only Back, and its
      // save branch cannot be reached.
      form.addCommand(new Command(OK_LABEL, Command.OK, 1));
    } catch (Exception ex) {
      form = new Form(EMAIL_TITLE);
      form.append(new StringItem("Error ",
        "Unable to load email configuration [" + ex.getMessage() + "]"));
    }
    form.addCommand(new Command(BACK_LABEL, Command.BACK, 2));
    form.setCommandListener(this.midlet);
    this.registerScreen(EMAIL_TITLE, form);
    return form;
  }

  /**
   * handle a command on the worker thread
   *
   * @param command Command
   * @param displayable Displayable
   */
  private void handleCommand(Command command, Displayable displayable) {
    // Runs on the worker thread. The displayable is compared by identity with each registered
    // screen in turn; a form removed from the table makes getScreen return null and no longer
    // matches. Any exception a branch does not catch reaches the outer catch, which returns to the
    // main list.
    Runtime.getRuntime().gc();
    String label = command.getLabel();
    try {
      if (displayable == this.getScreen(MAIN_TITLE)) {
        List list = (List) displayable;
        // The main list always holds five items, so an index is always present. SEND and ABOUT are
        // chosen by label first; every other command is chosen by the selected string.
        String selected = list.getString(list.getSelectedIndex());
        if (label.equals(SEND_LABEL)) {
          try {
            // checkEmailSettings throws with a message for the user when the demo send is used up
            // or a required address is unset. That message is shown instead of the Send Now form.
            this.checkEmailSettings();
            this.showScreen(this.getScreen(SEND_NOW_TITLE));
          } catch (Exception ex) {
            this.showMessage("Unable to Send", ex.getMessage(),
              this.getScreen(MAIN_TITLE));
          }
        } else if (label.equals(ABOUT_TITLE)) {
          Runtime.getRuntime().gc();
          // Collecting first means the figures reflect only live objects.
          long freeMemory = Runtime.getRuntime().freeMemory();
          long totalMemory = Runtime.getRuntime().totalMemory();
          Form form = (Form) this.getScreen(ABOUT_TITLE);
          if (form == null) {
            this.showProgress("Loading About Data");
            form = this.createAboutForm();
          }
          ((StringItem) form.get(1)).setText("Rate = " +
            this.averageScreenMemory + "\nInitial " + this.initialFreeMemory +
            "b\nnow " + freeMemory + "b\nused " +
            (this.initialFreeMemory - freeMemory) + "b\nreported memory " +
            totalMemory + "b.");
          this.showScreen(form);
        } else if (selected.equals(EXPENSE_SUMMARY_TITLE)) {
          Form form = (Form) this.getScreen(EXPENSE_SUMMARY_TITLE);
          ((StringItem) form.get(0)).setText(this.buildExpenseSummaryText());
          this.showScreen(form);
        } else if (selected.equals(TIME_SUMMARY_TITLE)) {
          Form form = (Form) this.getScreen(TIME_SUMMARY_TITLE);
          ((StringItem) form.get(0)).setText(this.buildTimeSummaryText());
          this.showScreen(form);
        } else if (selected.equals(LOCALE_TITLE)) {
          Form form = (Form) this.getScreen(LOCALE_TITLE);
          if (form == null) {
            this.showProgress("Loading Locale");
            form = this.createLocaleForm();
          }
          this.showScreen(form);
        } else {
          // Covers Projects and Email. The Projects list is shown as it was last filled. The Email
          // form is built only when it is not already registered.
          Displayable screen = this.getScreen(selected);
          if (selected.equals(EMAIL_TITLE) && screen == null) {
            this.showProgress("Loading Email Configuration");
            screen = this.createEmailForm();
          }
          this.showScreen(screen);
        }
      } else if (displayable == this.getScreen(SEND_NOW_TITLE)) {
        // Any command other than BACK, which here is OK, runs the whole send on this worker
        // thread, showing progress text as it goes.
        if (command.getCommandType() == Command.BACK) {
          this.showScreen(this.getScreen(MAIN_TITLE));
        } else {
          try {
            this.sendTimeSheets();
          } catch (Exception ex) {
            this.showMessage("Error", ex.getMessage(),
              this.getScreen(MAIN_TITLE));
          }
        }
      } else if (displayable == this.getScreen(ABOUT_TITLE)) {
        this.showScreen(this.getScreen(MAIN_TITLE));
      } else if (displayable == this.getScreen(LOCALE_TITLE)) {
        if (command.getCommandType() == Command.OK) {
          this.showProgress("Saving Locale");
          Form form = (Form) displayable;
          TextField languageField = (TextField) form.get(0);
          // Records 5 and 6 are written before loadCurrency rereads them, so the new symbol
          // applies to later expense forms and summaries.
          this.store.writeRecord(5, languageField.getString().getBytes());
          TextField countryField = (TextField) form.get(1);
          this.store.writeRecord(6, countryField.getString().getBytes());
          this.showProgress("Preparing Currency");
          this.loadCurrency();
        }
        this.showScreen(this.getScreen(MAIN_TITLE));
        // Removed after use so the next visit rereads the stored locale.
        this.screens.remove(LOCALE_TITLE);
      } else if (displayable == this.getScreen(GRAPHIC_TITLE)) {
        // While the store is still loading, the splash stays current and a message is shown over
        // it.
        if (this.store.loading) {
          this.showMessage("Loading", "Please Wait loading data",
            this.getScreen(GRAPHIC_TITLE));
          return;
        }
        this.showScreen(this.getScreen(MAIN_TITLE));
        // The splash is dropped after first use, so GRAPHIC_TITLE matches no later command.
        this.screens.remove(GRAPHIC_TITLE);
      } else if (displayable == this.getScreen(YOUR_EXPENSES_TITLE)) {
        // This list mirrors store.expenses in order, because fillExpenseList appends every element
        // in vector order, so the selected index addresses the same entry.
        int selectedIndex = ((List) displayable).getSelectedIndex();
        if (command.getCommandType() == Command.BACK) {
          Form form = (Form) this.getScreen(EXPENSE_SUMMARY_TITLE);
          ((StringItem) form.get(0)).setText(this.buildExpenseSummaryText());
          this.showScreen(form);
        } else if (selectedIndex > -1) {
          // The entry is fetched before the label check so that the details branch can use it.
          BookingEntry entry = (BookingEntry) this.store.expenses.elementAt(selectedIndex);
          if (label.equals(DELETE_LABEL)) {
            this.store.deleteExpense(selectedIndex);
            // Rebuilt from the store so list positions match the vector again after the delete.
            this.fillExpenseList();
          } else {
            Form form = (Form) this.getScreen(EXPENSE_DETAILS_TITLE);
            if (form == null) {
              this.showProgress("Loading Expenses Data");
              form = this.createExpenseDetailsForm();
            }
            ((StringItem) form.get(0)).setText(
              BookingEntry.formatAmount(-1, entry.major, entry.minor) +
              " booked on " + entry.projectName + "-" + entry.taskName +
              " on " + ExpenseType.formatDate(entry.timestamp) + " for " +
              entry.typeName + ".");
            this.showScreen(form);
          }
        } else {
          this.showMessage("None Selected", "No booked expense available",
            displayable);
        }
      } else if (displayable == this.getScreen(EXPENSE_DETAILS_TITLE)) {
        this.showScreen(this.getScreen(YOUR_EXPENSES_TITLE));
        // Removed after returning so the next details view is created again.
        this.screens.remove(EXPENSE_DETAILS_TITLE);
      } else if (displayable == this.getScreen(EXPENSE_SUMMARY_TITLE)) {
        if (command.getCommandType() == Command.BACK) {
          this.showScreen(this.getScreen(MAIN_TITLE));
        } else if (label.equals(DAY_EXPENSES_TITLE)) {
          Form form = (Form) this.getScreen(DAY_EXPENSES_TITLE);
          if (form == null) {
            form = this.createDayExpensesForm();
          }
          DateField dateField = (DateField) form.get(0);
          ((StringItem) form.get(1)).setText(this.sumExpenseForDay(dateField.getDate()));
          this.showScreen(form);
        } else {
          this.showScreen(this.getScreen(YOUR_EXPENSES_TITLE));
        }
      } else if (displayable == this.getScreen(DAY_EXPENSES_TITLE)) {
        // OK, Previous and Next each recompute the total for the date currently in the field; OK
        // covers a date the user typed in.
        Form form = (Form) displayable;
        DateField dateField = (DateField) form.get(0);
        StringItem totalItem = (StringItem) form.get(1);
        if (command.getCommandType() == Command.OK) {
          totalItem.setText(this.sumExpenseForDay(dateField.getDate()));
          this.showScreen(form);
        } else if (label.equals(PREVIOUS_LABEL)) {
          // getDate returns a Date that is shifted by one day and set back, so the field displays
          // the new day before the total is recomputed.
          Date date = dateField.getDate();
          // one day in milliseconds
          date.setTime(date.getTime() - 86400000L);
          dateField.setDate(date);
          totalItem.setText(this.sumExpenseForDay(date));
          this.showScreen(form);
        } else if (label.equals(NEXT_LABEL)) {
          Date date = dateField.getDate();
          date.setTime(date.getTime() + 86400000L);
          dateField.setDate(date);
          totalItem.setText(this.sumExpenseForDay(date));
          this.showScreen(form);
        } else {
          // Any other command, here BACK, returns to the summary and drops this form so it starts
          // on today next time.
          this.showScreen(this.getScreen(EXPENSE_SUMMARY_TITLE));
          this.screens.remove(DAY_EXPENSES_TITLE);
        }
      } else if (displayable == this.getScreen(TIMESHEET_TITLE)) {
        // This list mirrors store.timeEntries in order through fillTimeList, so the selected index
        // addresses the same entry.
        int selectedIndex = ((List) displayable).getSelectedIndex();
        if (command.getCommandType() == Command.BACK) {
          Form form = (Form) this.getScreen(TIME_SUMMARY_TITLE);
          ((StringItem) form.get(0)).setText(this.buildTimeSummaryText());
          this.showScreen(form);
        } else if (selectedIndex > -1) {
          BookingEntry entry = (BookingEntry) this.store.timeEntries.elementAt(selectedIndex);
          if (label.equals(DELETE_LABEL)) {
            this.store.deleteTimeEntry(selectedIndex);
            this.fillTimeList();
          } else {
            Form form = (Form) this.getScreen(TIME_DETAILS_TITLE);
            if (form == null) {
              this.showProgress("Loading Time Data");
              form = this.createTimeDetailsForm();
            }
            ((StringItem) form.get(0)).setText(
              BookingEntry.formatTime(entry.major, entry.minor) +
              " booked on " + entry.projectName + "-" + entry.taskName +
              " on " + ExpenseType.formatDate(entry.timestamp) + ".");
            this.showScreen(form);
          }
        } else {
          this.showMessage("None Selected", "No booked time available",
            displayable);
        }
      } else if (displayable == this.getScreen(TIME_DETAILS_TITLE)) {
        this.showScreen(this.getScreen(TIMESHEET_TITLE));
        // Removed after returning so the next details view is created again.
        this.screens.remove(TIME_DETAILS_TITLE);
      } else if (displayable == this.getScreen(TIME_SUMMARY_TITLE)) {
        if (command.getCommandType() == Command.BACK) {
          this.showScreen(this.getScreen(MAIN_TITLE));
        } else if (label.equals(TIME_BY_DAY_TITLE)) {
          // Built on first use without a progress screen, then filled for the date already in its
          // field.
          Form form = (Form) this.getScreen(TIME_BY_DAY_TITLE);
          if (form == null) {
            form = this.createTimeByDayForm();
          }
          DateField dateField = (DateField) form.get(0);
          ((StringItem) form.get(1)).setText(this.sumTimeForDay(dateField.getDate()));
          this.showScreen(form);
        } else {
          this.showScreen(this.getScreen(TIMESHEET_TITLE));
        }
      } else if (displayable == this.getScreen(TIME_BY_DAY_TITLE)) {
        // Same OK, Previous and Next handling as the day-expenses form, but totalling minutes
        // instead of hundredths.
        Form form = (Form) displayable;
        DateField dateField = (DateField) form.get(0);
        StringItem totalItem = (StringItem) form.get(1);
        if (command.getCommandType() == Command.OK) {
          totalItem.setText(this.sumTimeForDay(dateField.getDate()));
          this.showScreen(form);
        } else if (label.equals(PREVIOUS_LABEL)) {
          Date date = dateField.getDate();
          date.setTime(date.getTime() - 86400000L);
          dateField.setDate(date);
          totalItem.setText(this.sumTimeForDay(date));
          this.showScreen(form);
        } else if (label.equals(NEXT_LABEL)) {
          Date date = dateField.getDate();
          date.setTime(date.getTime() + 86400000L);
          dateField.setDate(date);
          totalItem.setText(this.sumTimeForDay(date));
          this.showScreen(form);
        } else {
          this.showScreen(this.getScreen(TIME_SUMMARY_TITLE));
          this.screens.remove(TIME_BY_DAY_TITLE);
        }
      } else if (displayable == this.getScreen(PROJECTS_TITLE)) {
        // The index is stored for every command, so BACK or Add on an empty list leaves it at -1
        // for later handlers.
        int selectedIndex = ((List) displayable).getSelectedIndex();
        this.selectedProjectIndex = selectedIndex;
        if (command.getCommandType() == Command.BACK) {
          this.showScreen(this.getScreen(MAIN_TITLE));
        } else if (label.equals(ADD_LABEL)) {
          Form form = (Form) this.getScreen(ADD_PROJECT_TITLE);
          if (form == null) {
            this.showProgress("Loading Project Data");
            form = this.createAddProjectForm();
          }
          this.showScreen(form);
        } else if (selectedIndex > -1) {
          // The project is fetched up front for the delete, summary and task branches.
          Project project = (Project) this.store.projects.elementAt(selectedIndex);
          if (label.equals(DELETE_LABEL)) {
            try {
              // deleteProject may throw. Its message is then shown and the display returns to
              // Projects.
              this.store.deleteProject(selectedIndex);
              this.fillProjectList();
              this.showScreen(this.getScreen(PROJECTS_TITLE));
            } catch (Exception ex) {
              this.showMessage("Error", ex.getMessage(),
                this.getScreen(PROJECTS_TITLE));
            }
          } else if (label.equals(SUMMARY_LABEL)) {
            Form form = (Form) this.getScreen(PROJECT_SUMMARY_TITLE);
            if (form == null) {
              this.showProgress("Loading Summary Data");
              form = this.createProjectSummaryForm();
            }
            ((StringItem) form.get(0)).setText(project.name);
            ((StringItem) form.get(1)).setText(project.summary);
            this.showScreen(form);
          } else {
            Displayable screen = this.getScreen(TASKS_TITLE);
            // The task list is retitled for the project, then refilled through tasksFor using
            // selectedProjectIndex, which was set just above.
            screen.setTitle(project.name + " tasks");
            this.fillTaskList();
            this.showScreen(screen);
          }
        } else {
          this.showMessage("None Selected", "No project available",
            displayable);
        }
      } else if (displayable == this.getScreen(ADD_PROJECT_TITLE)) {
        if (command.getCommandType() == Command.BACK) {
          this.showScreen(this.getScreen(PROJECTS_TITLE));
        } else {
          // Name and summary are taken straight from the fields. An empty name throws Invalid
          // title, which the inner catch shows.
          Project project = new Project();
          Form form = (Form) this.getScreen(ADD_PROJECT_TITLE);
          project.name = ((TextField) form.get(0)).getString();
          project.summary = ((TextField) form.get(1)).getString();
          this.showProgress("Adding project " + project.name);
          try {
            if (project.name == null || project.name.equals("")) {
              throw new Exception("Invalid title");
            }
            this.store.addProject(project);
            this.fillProjectList();
            this.showScreen(this.getScreen(PROJECTS_TITLE));
          } catch (Exception ex) {
            this.showMessage("Error", ex.getMessage(),
              this.getScreen(PROJECTS_TITLE));
          }
        }
        // Removed on both paths so the next Add starts with empty fields.
        this.screens.remove(ADD_PROJECT_TITLE);
      } else if (displayable == this.getScreen(PROJECT_SUMMARY_TITLE)) {
        this.showScreen(this.getScreen(PROJECTS_TITLE));
        this.screens.remove(PROJECT_SUMMARY_TITLE);
      } else if (displayable == this.getScreen(TASKS_TITLE)) {
        int selectedIndex = ((List) displayable).getSelectedIndex();
        // Stored for every command, including BACK and Add, as with the project index.
        this.selectedTaskIndex = selectedIndex;
        if (command.getCommandType() == Command.BACK) {
          this.showScreen(this.getScreen(PROJECTS_TITLE));
        } else if (label.equals(ADD_LABEL)) {
          Form form = (Form) this.getScreen(ADD_TASK_TITLE);
          if (form == null) {
            this.showProgress("Loading Task Data");
            form = this.createAddTaskForm();
          }
          this.showScreen(form);
        } else if (selectedIndex > -1) {
          // Tasks are indexed within the vector of the currently selected project.
          Task task = (Task) this.store.tasksFor(this.selectedProjectIndex).elementAt(selectedIndex);
          if (label.equals(DELETE_LABEL)) {
            this.store.deleteTask(selectedIndex, this.selectedProjectIndex);
            this.fillTaskList();
            this.showScreen(this.getScreen(TASKS_TITLE));
          } else {
            Form form = (Form) this.getScreen(TASK_SUMMARY_TITLE);
            if (form == null) {
              this.showProgress("Loading Summary Data");
              form = this.createTaskSummaryForm();
            }
            ((StringItem) form.get(0)).setText(task.name);
            ((StringItem) form.get(1)).setText(task.summary);
            this.showScreen(form);
          }
        } else {
          this.showMessage("None Selected", "No task available", displayable);
        }
      } else if (displayable == this.getScreen(TASK_SUMMARY_TITLE)) {
        if (command.getCommandType() == Command.BACK) {
          this.showScreen(this.getScreen(TASKS_TITLE));
          this.screens.remove(TASK_SUMMARY_TITLE);
        } else if (label.equals(EXPENSES_TITLE)) {
          this.showScreen(this.getScreen(EXPENSES_TITLE));
        } else {
          // The Time command reuses the permanent booking form. Its caption is relabelled for the
          // current project and task and both number fields are emptied, while the date keeps its
          // last value.
          Project project = (Project) this.store.projects.elementAt(this.selectedProjectIndex);
          Task task = (Task) this.store.tasksFor(this.selectedProjectIndex).elementAt(this.selectedTaskIndex);
          Form form = (Form) this.getScreen(TASK_TITLE);
          StringItem taskItem = (StringItem) form.get(0);
          taskItem.setLabel("Time for " + project.name + " ");
          taskItem.setText(task.name);
          ((TextField) form.get(2)).setString("");
          ((TextField) form.get(3)).setString("");
          this.showScreen(form);
        }
      } else if (displayable == this.getScreen(ADD_TASK_TITLE)) {
        if (command.getCommandType() == Command.BACK) {
          this.showScreen(this.getScreen(TASKS_TITLE));
        } else {
          Task task = new Task();
          Form form = (Form) this.getScreen(ADD_TASK_TITLE);
          task.name = ((TextField) form.get(0)).getString();
          task.summary = ((TextField) form.get(1)).getString();
          this.showProgress("Adding task " + task.name);
          try {
            if (task.name == null || task.name.equals("")) {
              throw new Exception("Invalid title");
            }
            this.store.addTask(task, this.selectedProjectIndex);
            this.fillTaskList();
            this.showScreen(this.getScreen(TASKS_TITLE));
          } catch (Exception ex) {
            this.showMessage("Error", ex.getMessage(),
              this.getScreen(TASKS_TITLE));
          }
        }
        this.screens.remove(ADD_TASK_TITLE);
      } else if (displayable == this.getScreen(TASK_TITLE)) {
        if (command.getCommandType() == Command.BACK) {
          this.showScreen(this.getScreen(TASK_SUMMARY_TITLE));
        } else {
          // Project and task are looked up again from the saved indices, not read from the summary
          // form.
          Project project = (Project) this.store.projects.elementAt(this.selectedProjectIndex);
          Task task = (Task) this.store.tasksFor(this.selectedProjectIndex).elementAt(this.selectedTaskIndex);
          Form form = (Form) this.getScreen(TASK_TITLE);
          DateField dateField = (DateField) form.get(1);
          String hoursText = ((TextField) form.get(2)).getString();
          String minutesText = ((TextField) form.get(3)).getString();
          try {
            BookingEntry entry = this.addTimeEntry(project, task,
              dateField.getDate(), hoursText, minutesText);
            StringBuffer buffer = new StringBuffer();
            buffer.append(BookingEntry.formatTime(entry.major, entry.minor));
            buffer.append(" assigned to task ");
            buffer.append(task.name);
            buffer.append(" on project ");
            buffer.append(project.name);
            buffer.append(". Total ");
            // The day total is computed from the booked timestamp after the entry was stored, so
            // it includes this booking. Example: 1:30 already booked plus 0:45 gives 135 minutes,
            // passed on as 2 hours and 15 minutes.
            buffer.append(this.sumTimeForDay(new Date(entry.timestamp)));
            buffer.append(" booked for day.");
            // Success returns to the task summary. Failure returns to the booking form with the
            // typed values still in place.
            this.showMessage("Success", buffer.toString(),
              this.getScreen(TASK_SUMMARY_TITLE));
          } catch (Exception ex) {
            this.showMessage("Failed", ex.getMessage(),
              this.getScreen(TASK_TITLE));
          }
        }
      } else if (displayable == this.getScreen(EXPENSES_TITLE)) {
        int selectedIndex = ((List) displayable).getSelectedIndex();
        // Stored for every command, so the booking form later uses the type chosen here.
        this.selectedExpenseTypeIndex = selectedIndex;
        if (command.getCommandType() == Command.BACK) {
          this.showScreen(this.getScreen(TASK_SUMMARY_TITLE));
        } else if (label.equals(ADD_LABEL)) {
          // The text field is cleared every time, even when an earlier form is still registered.
          Form form = (Form) this.getScreen(EXPENSE_TYPE_TITLE);
          if (form == null) {
            this.showProgress("Loading Expense Data");
            form = this.createExpenseTypeForm();
          }
          ((TextField) form.get(1)).setString("");
          this.showScreen(form);
        } else if (selectedIndex > -1) {
          ExpenseType expenseType = (ExpenseType) this.store.expenseTypes.elementAt(selectedIndex);
          if (label.equals(DELETE_LABEL)) {
            this.store.deleteExpenseType(selectedIndex);
            this.fillExpenseTypeList();
            this.showScreen(this.getScreen(EXPENSES_TITLE));
          } else {
            Project project = (Project) this.store.projects.elementAt(this.selectedProjectIndex);
            Task task = (Task) this.store.tasksFor(this.selectedProjectIndex).elementAt(this.selectedTaskIndex);
            Form form = (Form) this.getScreen(EXPENSE_TITLE);
            StringItem typeItem = (StringItem) form.get(0);
            // The expense form is shared, so its caption, currency label and both amount fields
            // are reset for the chosen type, project and task.
            typeItem.setLabel(expenseType.name + " for ");
            typeItem.setText(project.name + "/" + task.name);
            TextField amountField = (TextField) form.get(2);
            // Relabelled here because the label was set when the form was built, and the locale
            // may have changed since then.
            amountField.setLabel(this.currencySymbol + " ");
            amountField.setString("");
            ((TextField) form.get(3)).setString("");
            this.showScreen(form);
          }
        } else {
          this.showMessage("None Selected", "No expense available",
            displayable);
        }
      } else if (displayable == this.getScreen(EXPENSE_TITLE)) {
        if (command.getCommandType() == Command.BACK) {
          this.showScreen(this.getScreen(EXPENSES_TITLE));
        } else {
          Project project = (Project) this.store.projects.elementAt(this.selectedProjectIndex);
          Task task = (Task) this.store.tasksFor(this.selectedProjectIndex).elementAt(this.selectedTaskIndex);
          // selectedExpenseTypeIndex comes from the selection in the type list that led to this
          // form.
          ExpenseType expenseType = (ExpenseType) this.store.expenseTypes.elementAt(this.selectedExpenseTypeIndex);
          Form form = (Form) this.getScreen(EXPENSE_TITLE);
          DateField dateField = (DateField) form.get(1);
          String majorText = ((TextField) form.get(2)).getString();
          String minorText = ((TextField) form.get(3)).getString();
          try {
            BookingEntry entry = this.addExpenseEntry(project, task,
              dateField.getDate(), expenseType.name, majorText, minorText);
            StringBuffer buffer = new StringBuffer();
            buffer.append("Expense of ");
            buffer.append(BookingEntry.formatAmount(-1, entry.major, entry.minor));
            buffer.append(" for ");
            buffer.append(expenseType.name);
            buffer.append(" assigned to task ");
            buffer.append(task.name);
            buffer.append(" on project ");
            buffer.append(project.name);
            buffer.append(". Total ");
            // Summed for the date in the field after the entry was stored, so the total includes
            // this booking.
            buffer.append(this.sumExpenseForDay(dateField.getDate()));
            buffer.append(" booked for day.");
            this.showMessage("Success", buffer.toString(),
              this.getScreen(EXPENSES_TITLE));
          } catch (Exception ex) {
            this.showMessage("Failed", ex.getMessage(),
              this.getScreen(EXPENSE_TITLE));
          }
        }
      } else if (displayable == this.getScreen(EXPENSE_TYPE_TITLE)) {
        if (command.getCommandType() == Command.BACK) {
          this.showScreen(this.getScreen(EXPENSES_TITLE));
        } else {
          // Index 1 is the text field; index 0 is the caption.
          TextField typeField = (TextField) ((Form) this.getScreen(EXPENSE_TYPE_TITLE)).get(1);
          ExpenseType expenseType = new ExpenseType();
          expenseType.name = typeField.getString();
          this.showProgress("Adding expense type " + expenseType.name);
          try {
            if (expenseType.name == null || expenseType.name.equals("")) {
              throw new Exception("Invalid title");
            }
            this.store.addExpenseType(expenseType);
            this.fillExpenseTypeList();
            this.showScreen(this.getScreen(EXPENSES_TITLE));
          } catch (Exception ex) {
            this.showMessage("Error", ex.getMessage(),
              this.getScreen(EXPENSES_TITLE));
          }
        }
        // Removed on both paths so the next Add builds a fresh form.
        this.screens.remove(EXPENSE_TYPE_TITLE);
      } else if (displayable == this.getScreen(EMAIL_TITLE)) {
        if (command.getCommandType() == Command.BACK) {
          this.showScreen(this.getScreen(MAIN_TITLE));
        } else {
          this.showProgress("Saving Email Configuration");
          Form form = (Form) this.getScreen(EMAIL_TITLE);
          // Fields 1 to 4 are written to records 1 to 4 in turn. checkEmailSettings and
          // sendTimeSheets read them back from the same records.
          TextField smtpHostField = (TextField) form.get(1);
          this.store.writeRecord(1, smtpHostField.getString().getBytes());
          TextField senderField = (TextField) form.get(2);
          this.store.writeRecord(2, senderField.getString().getBytes());
          TextField recipientField = (TextField) form.get(3);
          this.store.writeRecord(3, recipientField.getString().getBytes());
          TextField carbonCopyField = (TextField) form.get(4);
          this.store.writeRecord(4, carbonCopyField.getString().getBytes());
          this.showScreen(this.getScreen(MAIN_TITLE));
        }
        // Removed on both paths so the next visit reloads the stored values.
        this.screens.remove(EMAIL_TITLE);
      }
    } catch (Exception ex) {
      // The trace goes to the console, and the user gets the message with a return to the main
      // list.
      ex.printStackTrace();
      this.showMessage("Error", "Operation Failed " + ex.getMessage(),
        this.getScreen(MAIN_TITLE));
    }
  }

  /**
   * add screen to display hashtable
   *
   * @param name String
   * @param screen Displayable
   */
  public void registerScreen(String name, Displayable screen) {
    // Registering a second screen under the same name replaces the first, so identity checks in
    // handleCommand then match only the newer screen.
    this.screens.put(name, screen);
  }

  /**
   * return the named screen
   *
   * @param name String
   * @return Displayable
   */
  public Displayable getScreen(String name) {
    // Returns null for a name that was never registered or has since been removed; showScreen
    // turns that null into an error message on the progress form.
    return (Displayable) this.screens.get(name);
  }

  /**
   * display screen registered by name if exists else return false
   *
   * @param name String
   * @throws Exception FormatException
   * @return boolean
   */
  public boolean showRegisteredScreen(String name) throws Exception {
    // Unlike getScreen followed by showScreen, an unknown name shows nothing and returns false
    // instead of the error screen.
    Object obj = this.screens.get(name);
    if (obj != null) {
      this.showScreen( (Displayable) obj);
      return true;
    } else {
      return false;
    }
  }

  /**
   * progress screen has constant value and only one has to be created it will get reused
   * whenever displayable is accessed
   */
  public void showProgress(String message) throws Exception {
    // Called directly through setCurrent, not queued, so the status text is set at once before the
    // slower work that follows on the worker thread.
    Form progressForm = (Form) this.getScreen(PROGRESS_TITLE);
    StringItem stringItem = (StringItem) progressForm.get(0);
    stringItem.setText(message);
    this.display.setCurrent(progressForm);
  }

  /**
   * getter for display
   *
   * @return Display
   */
  private Display getDisplay() {
    return this.display;
  }

  /**
   * show screen, or an error on the progress screen if there is none
   *
   * @param screen Displayable
   */
  public void showScreen(Displayable screen) {
    // A null screen, such as one removed from the table, shows Application Error on the progress
    // form instead.
    if (screen == null) {
      Form progressForm = (Form) this.getScreen(PROGRESS_TITLE);
      StringItem stringItem = (StringItem) progressForm.get(0);
      stringItem.setText("Application Error");
      screen = progressForm;
    }
    this.display.setCurrent(screen);
  }

  /**
   * show alert screen
   *
   * @param alert Alert
   * @param next Displayable
   */
  public void showAlert(Alert alert, Displayable next) {
    // Shows the alert, and the display moves to next once the alert is dismissed.
    this.display.setCurrent(alert, next);
  }

  /**
   * show alert screen
   *
   * @param title String
   * @param message String
   * @param next Displayable
   */
  public void showMessage(String title, String message, Displayable next) {
    // Three-second timeout, after which the display moves on to next.
    Alert alert = new Alert(title, message, null, AlertType.INFO);
    alert.setTimeout(3000);
    // MicroEmulator shows an alert at once but queues a plain setCurrent, so the alert is queued
    // too: else a progress screen shown just before it would replace it.
    this.display.callSerially(new Runnable() {
      public void run() {
        display.setCurrent(alert, next);
      }
    });
  }

  /**
   * commandAction for events received via UI
   *
   * @param command Command
   * @param displayable Displayable
   */
  public void commandAction(Command command, Displayable displayable) {
    // store the command for the worker thread
    synchronized (this) {
      // Runs on the UI thread and returns once the command is stored. It must first take the lock,
      // which run holds for all of handleCommand, so a command raised during a long step such as
      // sending is stored only after that step ends.
      this.pendingCommand = command;
      this.pendingDisplayable = displayable;
      this.state = "COMMAND";
      try {
        this.notify();
      } catch (Exception ex) {

      }
    }
  }

  /**
   * Rebuilds the four lists that do not depend on a selection. The task list is left out because
   * fillTaskList needs selectedProjectIndex.
   */
  public void refreshAllLists() {
    this.fillProjectList();
    this.fillTimeList();
    this.fillExpenseList();
    this.fillExpenseTypeList();
  }

  /**
   * load project list with all values from store
   */
  private void fillProjectList() {
    java.util.Enumeration enumeration = null;
    // List position i matches element i of store.projects, which the project handlers rely on when
    // they look up by selected index.
    List projectList = (List) this.getScreen(PROJECTS_TITLE);
    // remove all elements before re-adding
    this.clearList(projectList);
    enumeration = this.store.projects.elements();
    while (enumeration.hasMoreElements()) {
      projectList.append( ( (Project) enumeration.nextElement()).getLabel(), null);
    }

  }

  /**
   * load task list with all values from store
   */
  private void fillTaskList() {
    java.util.Enumeration enumeration = null;
    List taskList = (List) this.getScreen(TASKS_TITLE);
    // remove all elements before re-adding
    this.clearList(taskList);
    // Reads the tasks of selectedProjectIndex, so that index must be set before this is called.
    enumeration = this.store.tasksFor(this.selectedProjectIndex).elements();
    while (enumeration.hasMoreElements()) {
      taskList.append( ( (Task) enumeration.nextElement()).getLabel(), null);
    }

  }

  /**
   * load timesheet list with all values from store
   */
  private void fillTimeList() {
    java.util.Enumeration enumeration = null;
    List timeSheetList = (List) this.getScreen(TIMESHEET_TITLE);
    // remove all elements before re-adding
    this.clearList(timeSheetList);
    enumeration = this.store.timeEntries.elements();
    BookingEntry timeEntry = null;
    while (enumeration.hasMoreElements()) {
      timeEntry = (BookingEntry) enumeration.nextElement();
      timeSheetList.append(timeEntry.getLabel(), null);
    }

  }

  /**
   * build the time summary since the last send, as a grand total and
   * a total per project
   *
   * @return String
   * @throws Exception FormatException
   */
  private String buildTimeSummaryText() throws Exception {
    // one total per project
    java.util.Hashtable projectTotal = null;
    StringBuffer text = null;
    // record 8 is the last send date
    long lastSendDate = this.store.readLong(8);
    java.util.Date lastSendTimestamp = new java.util.Date(lastSendDate);
    java.util.Calendar sessionCalendar = java.util.Calendar.getInstance();
    sessionCalendar.setTime(lastSendTimestamp);
    // Example: a last-send time on 5 March gives the header Since 5/3, because Calendar.MONTH
    // counts from zero and 1 is added.
    int lastSendDayOfMonth = sessionCalendar.get(Calendar.DAY_OF_MONTH);
    int lastSendMonth = sessionCalendar.get(Calendar.MONTH);
    projectTotal = new java.util.Hashtable();
    // grand total across all projects
    MinuteTotal grandTotal = new MinuteTotal("Total");
    MinuteTotal minuteTotal = null;
    BookingEntry entry = null;
    text = new StringBuffer();
    text.append("Since ");
    text.append(lastSendDayOfMonth);
    text.append("/");
    text.append(lastSendMonth + 1);
    text.append("\n");
    // deal with time for this work period
    java.util.Enumeration enumeration = this.store.timeEntries.elements();
    entry = null;
    minuteTotal = null;
    String categoryLabel = null;
    // Every stored entry is summed without a date filter. Entries are cleared after each
    // successful send, so they cover the period since then.
    while (enumeration.hasMoreElements()) {
      entry = (BookingEntry) enumeration.nextElement();
      minuteTotal = (MinuteTotal) projectTotal.get(entry.projectName);
      if (minuteTotal == null) {
        minuteTotal = new MinuteTotal(entry.projectName);
        projectTotal.put(entry.projectName, minuteTotal);
      }
      // Time is accumulated in minutes as hours times 60 plus minutes. Example: 1h30 and 0h45 on
      // one project give 90 + 45 = 135, printed as 135 / 60 = 2 hours and 135 % 60 = 15 minutes.
      minuteTotal.add(entry.major * 60);
      minuteTotal.add(entry.minor);
      // also add entries to grand total
      grandTotal.add(entry.major * 60);
      grandTotal.add(entry.minor);
    }
    text.append(BookingEntry.formatTime( (short) (grandTotal.total() / 60),
      (short) (grandTotal.total() % 60)));
    text.append(" booked.\nBy Project\n");
    // Hashtable keys come back in no fixed order, so the project lines are not sorted.
    java.util.Enumeration totalEnumeration = projectTotal.keys();
    while (totalEnumeration.hasMoreElements()) {
      categoryLabel = (String) totalEnumeration.nextElement();
      minuteTotal = (MinuteTotal) projectTotal.get(categoryLabel);
      text.append("'");
      text.append(categoryLabel);
      text.append("' ");
      text.append(BookingEntry.formatTime( (short) (minuteTotal.total() / 60),
        (short) (minuteTotal.total() % 60)));
      text.append("\n");
    }
    String summaryText = text.toString();
    text = null;
    enumeration = null;
    projectTotal = null;
    entry = null;
    minuteTotal = null;
    sessionCalendar = null;
    lastSendTimestamp = null;
    return summaryText;

  }

  /**
   * show total time for the day
   *
   * @param dayDate Date
   * @return String formatted HH:MM
   */
  private String sumTimeForDay(java.util.Date dayDate) {
    // An entry counts when its day of month and month equal those of dayDate; the year is not part
    // of the comparison.
    int minutes = 0;
    java.util.Enumeration enumeration = null;
    java.util.Calendar calendar = java.util.Calendar.getInstance();
    BookingEntry entry = null;
    java.util.Date currentDate = null;
    calendar.setTime(dayDate);
    int dayDateOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
    int monthOfYear = calendar.get(Calendar.MONTH);
    int entryDay = 0;
    int entryMonth = 0;
    // loop through time entries and find those that match the requested day
    enumeration = this.store.timeEntries.elements();
    entry = null;
    // One Date and one Calendar are reused for all entries. The calendar is reset per entry only
    // after the requested day and month were copied to locals.
    currentDate = new java.util.Date();
    while (enumeration.hasMoreElements()) {
      entry = (BookingEntry) enumeration.nextElement();
      currentDate.setTime(entry.timestamp);
      // convert entry time back to calendar days
      calendar.setTime(currentDate);
      entryDay = calendar.get(Calendar.DAY_OF_MONTH);
      entryMonth = calendar.get(Calendar.MONTH);
      if (dayDateOfMonth == entryDay && entryMonth == monthOfYear) {
        minutes += (entry.major * 60) + entry.minor;
      }
    }
    String total = BookingEntry.formatTime( (short) (minutes / 60),
      (short) (minutes % 60));
    calendar = null;
    enumeration = null;
    entry = null;
    currentDate = null;
    return total;

  }

  /**
   * show total expenses for the day
   *
   * @param dayDate Date
   * @return String formatted currency amount
   */
  private String sumExpenseForDay(java.util.Date dayDate) {
    // Amounts are summed in hundredths. Example: 3.50 and 1.75 give 350 + 175 = 525, split into
    // 525 / 100 = 5 and 525 % 100 = 25 for formatAmount.
    int hundredths = 0;
    java.util.Enumeration enumeration = null;
    java.util.Calendar calendar = java.util.Calendar.getInstance();
    BookingEntry entry = null;
    java.util.Date currentDate = null;
    calendar.setTime(dayDate);
    int dayDateOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
    int monthOfYear = calendar.get(Calendar.MONTH);
    int entryDay = 0;
    int entryMonth = 0;
    // loop through expense entries and find those that match the requested day
    enumeration = this.store.expenses.elements();
    entry = null;
    currentDate = new java.util.Date();
    while (enumeration.hasMoreElements()) {
      entry = (BookingEntry) enumeration.nextElement();
      currentDate.setTime(entry.timestamp);
      // convert entry time back to calendar days
      calendar.setTime(currentDate);
      entryDay = calendar.get(Calendar.DAY_OF_MONTH);
      entryMonth = calendar.get(Calendar.MONTH);
      if (dayDateOfMonth == entryDay && entryMonth == monthOfYear) {
        hundredths += (entry.major * 100) + entry.minor;
      }
    }
    String amount = BookingEntry.formatAmount( -1,
      (short) (hundredths / 100),
      (short) (hundredths % 100));
    calendar = null;
    enumeration = null;
    entry = null;
    currentDate = null;
    return amount;

  }

  /**
   * load expenses list with all values from store
   */
  private void fillExpenseList() {
    java.util.Enumeration enumeration = null;
    List expenseList = (List) this.getScreen(YOUR_EXPENSES_TITLE);
    // remove all elements before re-adding
    this.clearList(expenseList);
    enumeration = this.store.expenses.elements();
    BookingEntry expenseEntry = null;
    while (enumeration.hasMoreElements()) {
      expenseEntry = (BookingEntry) enumeration.nextElement();
      expenseList.append(expenseEntry.getLabel(), null);
    }

  }

  /**
   * build the expenses summary since the last send based
   * on the projects and then building the types/categories list
   *
   * @return String
   * @throws Exception FormatException
   */
  private String buildExpenseSummaryText() throws Exception {
    // one total per project
    java.util.Hashtable projectTotal = null;
    StringBuffer text = null;
    // record 8 is the last send date
    long lastSendDate = this.store.readLong(8);
    java.util.Date lastSendTimestamp = new java.util.Date(lastSendDate);
    java.util.Calendar sessionCalendar = java.util.Calendar.getInstance();
    sessionCalendar.setTime(lastSendTimestamp);
    int lastSendDayOfMonth = sessionCalendar.get(Calendar.DAY_OF_MONTH);
    int lastSendMonth = sessionCalendar.get(Calendar.MONTH);

    // by type of expense as well as by project
    projectTotal = new java.util.Hashtable();
    // Each expense is added to three totals: its project, its expense type and the grand total.
    // MinuteTotal serves here as an integer accumulator of hundredths, not minutes.
    java.util.Hashtable typeTotal = new java.util.Hashtable();
    // grand total across all projects and types
    MinuteTotal grandTotal = new MinuteTotal("Total");
    MinuteTotal minuteTotal = null;
    BookingEntry entry = null;
    text = new StringBuffer();
    text.append("Since ");
    text.append(lastSendDayOfMonth);
    text.append("/");
    text.append(lastSendMonth + 1);
    text.append("\n");
    // deal with expenses for this work period
    java.util.Enumeration enumeration = this.store.expenses.elements();
    entry = null;
    minuteTotal = null;
    String categoryLabel = null;
    while (enumeration.hasMoreElements()) {
      entry = (BookingEntry) enumeration.nextElement();
      minuteTotal = (MinuteTotal) projectTotal.get(entry.projectName);
      if (minuteTotal == null) {
        minuteTotal = new MinuteTotal(entry.projectName);
        projectTotal.put(entry.projectName, minuteTotal);
      }
      minuteTotal.add(entry.major * 100);
      minuteTotal.add(entry.minor);

      // expenses by type in addition to by project
      minuteTotal = (MinuteTotal) typeTotal.get(entry.typeName);
      if (minuteTotal == null) {
        minuteTotal = new MinuteTotal(entry.typeName);
        typeTotal.put(entry.typeName, minuteTotal);
      }
      minuteTotal.add(entry.major * 100);
      minuteTotal.add(entry.minor);

      // also add entries to grand total
      grandTotal.add(entry.major * 100);
      grandTotal.add(entry.minor);
    }
    text.append(BookingEntry.formatAmount( -1,
      (short) (grandTotal.total() / 100),
      (short) (grandTotal.total() % 100)));
    text.append(" charged.\nBy Project:\n");
    java.util.Enumeration totalEnumeration = projectTotal.keys();
    while (totalEnumeration.hasMoreElements()) {
      categoryLabel = (String) totalEnumeration.nextElement();
      minuteTotal = (MinuteTotal) projectTotal.get(categoryLabel);
      text.append("'");
      text.append(categoryLabel);
      text.append("' ");
      text.append(BookingEntry.formatAmount( -1,
        (short) (minuteTotal.total() / 100),
        (short) (minuteTotal.total() % 100)));
      text.append("\n");
    }
    text.append("By Expense:\n");
    // The key enumeration is reused for the type totals; these lines also come out in no fixed
    // order.
    totalEnumeration = typeTotal.keys();
    while (totalEnumeration.hasMoreElements()) {
      categoryLabel = (String) totalEnumeration.nextElement();
      minuteTotal = (MinuteTotal) typeTotal.get(categoryLabel);
      text.append("'");
      text.append(categoryLabel);
      text.append("' ");
      text.append(BookingEntry.formatAmount( -1,
        (short) (minuteTotal.total() / 100),
        (short) (minuteTotal.total() % 100)));
      text.append("\n");
    }

    String summaryText = text.toString();
    text = null;
    enumeration = null;
    projectTotal = null;
    typeTotal = null;
    entry = null;
    minuteTotal = null;
    sessionCalendar = null;
    lastSendTimestamp = null;
    return summaryText;

  }

  /**
   * load expense type list with all values from store
   */
  private void fillExpenseTypeList() {
    java.util.Enumeration enumeration = null;
    // The EXPENSES list shows expense types, whose order must match store.expenseTypes for the
    // index lookups in handleCommand.
    List expenseTypeList = (List) this.getScreen(EXPENSES_TITLE);
    // remove all elements before re-adding
    this.clearList(expenseTypeList);
    enumeration = this.store.expenseTypes.elements();
    while (enumeration.hasMoreElements()) {
      expenseTypeList.append( ( (ExpenseType) enumeration.nextElement()).name, null);
    }

  }

  /**
   * book time to a task
   *
   * @param project Project
   * @param task Task
   * @param bookingDate Date
   * @param majorText hours
   * @param minorText minutes
   */
  private BookingEntry addTimeEntry(Project project,
    Task task, java.util.Date bookingDate,
    String majorText, String minorText) throws Exception {
    // Empty fields count as 0, so hours alone or minutes alone may be given. Non-numeric text or a
    // value outside the short range gives Invalid Time.
    showProgress("Assigning time to " + task.name);
    short major = 0;
    short minor = 0;
    if (majorText == null || majorText.equals(""))
      majorText = "0";
    if (minorText == null || minorText.equals(""))
      minorText = "0";
    try {
      major = Short.parseShort(majorText);
      minor = Short.parseShort(minorText);
    } catch (Exception e) {
      throw new Exception("Invalid Time");
    }

    // The checks run in order: negatives, then zero, then the daily cap. Example: 23 and 90 give
    // 1380 + 90 = 1470, which exceeds 1440 and is rejected; 24 and 0 give exactly 1440 and are
    // accepted.
    if (major < 0 | minor < 0)
      throw new Exception("Positive values only for time");
    else if (major == 0 && minor == 0)
      throw new Exception("Zero duration");
    else if (major * 60 + minor > 1440)
      throw new Exception("More than 24 hours per day invalid");
    else {
      BookingEntry timeEntry = new BookingEntry();
      timeEntry.timestamp = bookingDate.getTime();
      timeEntry.recordId = -1;
      // kind 0 is time
      timeEntry.kind = 0;
      timeEntry.projectName = project.name;
      timeEntry.taskName = task.name;
      timeEntry.typeName = TIME_LABEL;
      timeEntry.major = major;
      timeEntry.minor = minor;
      // The list is refilled after the entry is stored, so TIMESHEET positions match
      // store.timeEntries.
      this.store.addTimeEntry(timeEntry);
      this.fillTimeList();
      return timeEntry;
    }

  }

  /**
   * store an expense with time stamp
   *
   * @param project Project
   * @param task Task
   * @param bookingDate Date
   * @param expenseType String
   * @param majorText whole currency units
   * @param minorText hundredths
   */
  private BookingEntry addExpenseEntry(Project project, Task task, java.util.Date bookingDate, String expenseType,
    String majorText, String minorText) throws Exception {
    // Empty fields count as 0. A whole amount above 32767, which the five-digit field allows,
    // fails parseShort and gives Invalid amount.
    showProgress("Assigning expense to " + task.name);
    short major = 0;
    short minor = 0;
    if (majorText == null || majorText.equals(""))
      majorText = "0";
    if (minorText == null || minorText.equals(""))
      minorText = "0";
    try {
      major = Short.parseShort(majorText);
      minor = Short.parseShort(minorText);
    } catch (Exception e) {
      throw new Exception("Invalid amount");
    }

    // Only negatives and an all-zero amount are rejected; unlike time, there is no upper cap here.
    if (major < 0 | minor < 0)
      throw new Exception("Positive values only for amount");
    else if (major == 0 && minor == 0)
      throw new Exception("Zero amount");
    else {
      BookingEntry expenseEntry = new BookingEntry();
      expenseEntry.timestamp = bookingDate.getTime();
      // kind 1 is expense
      expenseEntry.kind = 1;
      expenseEntry.recordId = -1;
      expenseEntry.projectName = project.name;
      expenseEntry.taskName = task.name;
      expenseEntry.typeName = expenseType;
      expenseEntry.major = major;
      expenseEntry.minor = minor;
      this.store.addExpenseEntry(expenseEntry);
      this.fillExpenseList();
      return expenseEntry;
    }

  }

  /**
   * if this is demo version then make sure we have not sent, then check
   * that the email setup is complete
   */
  private void checkEmailSettings() throws Exception {
    // record 7 is the demo use flag
    if (this.demoMode) {
      // A stored 0 means the single demo send has been used. sendTimeSheets writes that 0 after a
      // successful demo send.
      if (this.store.readLong(7) == 0) {
        throw new Exception("Demonstration complete, please purchase.");
      }

    }
    String smtpHost = null;
    String sender = null;

    String recipient = null;
    String carbonCopy = null;

    showProgress("Getting email configuration");
    smtpHost = new String(this.store.readRecord(1));
    sender = new String(this.store.readRecord(2));
    recipient = new String(this.store.readRecord(3));
    carbonCopy = new String(this.store.readRecord(4));
    // Both ? and an empty string count as unset. The CC address is optional and is not checked.
    if (smtpHost.equals("?") || smtpHost.equals("")) {
      throw new Exception("Please set smtpHost in email setup.");
    } else if (sender.equals("?") || sender.equals("")) {
      throw new Exception("Please set your email address in email setup.");
    } else if (recipient.equals("?") || recipient.equals("")) {
      throw new Exception(
        "Please set recipients email address in email setup.");
    }
    smtpHost = null;
    sender = null;

    recipient = null;
    carbonCopy = null;
    return;
  }

  /**
   * send time and expenses to server
   */
  private void sendTimeSheets() throws Exception {
    // Runs on the worker thread after the Send Now confirmation. It reads the settings afresh from
    // records 1 to 6 rather than reusing values from checkEmailSettings.
    String smtpHost = null;
    String sender = null;
    String recipient = null;
    String carbonCopy = null;
    String language = null;
    String country = null;
    String locale = null;

    showProgress("Getting email configuration");
    smtpHost = new String(this.store.readRecord(1));
    sender = new String(this.store.readRecord(2));
    recipient = new String(this.store.readRecord(3));
    carbonCopy = new String(this.store.readRecord(4));
    showProgress("Getting locale and timeZone");
    // CC counts as present unless it is ? or empty. Its flag is written ahead of the addresses, so
    // the stream shows whether a fourth address follows.
    boolean sendCarbonCopy = !carbonCopy.equals("?") &&
      !carbonCopy.equals("");

    language = new String(this.store.readRecord(5));
    country = new String(this.store.readRecord(6));
    // Example: en and GB give en_GB.
    locale = language + "_" + country;
    String timeZoneID = java.util.TimeZone.getDefault().getID();
    if (timeZoneID == null || timeZoneID.equals("")) {
      // default to UTC
      timeZoneID = "UTC";
    }

    showProgress("Packaging message");
    ByteArrayInputStream stringStream = null;
    ByteArrayOutputStream memoryStream = new ByteArrayOutputStream();
    DataOutputStream outputStream = new DataOutputStream(memoryStream);
      // Layout: tag string, demo flag, locale, time zone, CC flag, host, sender, recipient,
      // optional CC, then a count and the bytes of each time entry, then a count and the bytes of
      // each expense. writeUTF prefixes each string with a two-byte length.
      outputStream.writeUTF("TimeSheet") ;
      outputStream.writeBoolean(demoMode);
      outputStream.writeUTF(locale);
      outputStream.writeUTF(timeZoneID);
      outputStream.writeBoolean(sendCarbonCopy);
      outputStream.writeUTF(smtpHost);
      outputStream.writeUTF(sender);
      outputStream.writeUTF(recipient);
      if (sendCarbonCopy) {
        // only include if necessary
        outputStream.writeUTF(carbonCopy);
      }
      locale = null;
      timeZoneID = null;
      smtpHost = null;
      sender = null;
      recipient = null;
      carbonCopy = null;
      showProgress("Preparing timesheets");
      int timeEntryCount = this.store.timeEntries.size();
      outputStream.writeInt(timeEntryCount);
      // loop through and write all items
       for (int i = 0; i < timeEntryCount; i++) {
         BookingEntry entry = (BookingEntry)this.store.timeEntries.elementAt(i);
         byte[] serialData = entry.toBytes();
         // No length is written between entries here; any framing comes from the layout toBytes
         // produces.
         outputStream.write(serialData);
       }
      showProgress("Preparing expenses");
      int expenseCount = this.store.expenses.size();
      outputStream.writeInt(expenseCount);
        for (int i = 0; i < expenseCount; i++) {
          BookingEntry entry = (BookingEntry)this.store.expenses.elementAt(i);
          byte[] serialData = entry.toBytes();
          outputStream.write(serialData);
        }
        outputStream.close();
        byte[] data = memoryStream.toByteArray();
        memoryStream = null;
        outputStream = null;

        // clean up memory
        Runtime.getRuntime().gc();
        showProgress("Sending " + data.length + " bytes");
        // Request code 1 goes to sendInChunks, which returns the last reply, or null when a packet
        // got none.
        data = this.sendInChunks(this.connection, (short) 1,
                                 data, this.maxPacketSize);
        showProgress("Waiting for reply");
        String message = "";
        if (data != null) {
          stringStream = new ByteArrayInputStream(data);
          DataInputStream inputStream = new DataInputStream(stringStream);
          // The reply starts with a UTF string. Only OK counts as success; anything else is shown
          // as the server's message.
          message = inputStream.readUTF();
          stringStream = null;
          inputStream = null;
          data = null;
          this.showProgress("Processing response");
          if (message.equals("OK")) {
            // The success alert is queued first. The entries are cleared only on this path, so a
            // failed send keeps every entry for another attempt.
            this.showMessage("Success", "TimeSheets and Expenses sent",
                             this.getScreen(MAIN_TITLE));

            // only reset details on success
            this.store.clearTimeEntries();
            // Both vectors are cleared and both lists rebuilt so list positions stay aligned. Then
            // record 8 receives the send time, which both summaries show as their start date.
            this.store.clearExpenses();
            fillExpenseList();
            fillTimeList();
            // when sent store date
            this.store.writeLong(8, new java.util.Date().getTime());
            // In demo mode, writing 0 to record 7 makes checkEmailSettings refuse every later
            // send.
            if (this.demoMode) {
              this.store.writeLong(7, 0L);
            }
          } else {
            this.showMessage("Failed",
                             "Server Message [" + message +
                             "]", this.getScreen(MAIN_TITLE));
          }
        }else{
          // A null reply from sendInChunks is reported as no connection to the server.
          this.showMessage("Failed",
                           "Unable to connect to Server",
                           this.getScreen(MAIN_TITLE));
        }

  }


  /**
   * send all data in chunks. We send the instruction then
   * follow that up with sending the data in chunks if we can't
   * send as one big chunk
   *
   * @param data byte[]
   * @param segmentSize int
   * @return byte[] reply, or null when a packet got no reply
   */
  private byte[] sendInChunks(ServerConnection connection, short requestCode,
                              byte[] data, int segmentSize) throws Exception {
    // Saved so that the connection url is restored however the exchange ends.
    String savedURL = connection.url;
    byte[] result = null;
    try {
      PacketSender sender = new PacketSender();

      // Example with segmentSize 1024, which leaves 1022 payload bytes per packet: 800 bytes go in
      // one send with the request code. 2044 bytes make 2 full packets, the second sent with
      // -1000. 2500 bytes make 2 full packets with -1 and a last packet of 456 bytes with -1000.
      int packets = 0;
      // send in chunks if larger data, two bytes of each segment are reserved
      if (data.length > segmentSize - 2) {
        // Chunked packets carry the negated request code and the final one carries -1000, so the
        // code differs between single and chunked sends.
        short serviceCode = (short) -requestCode;
        // send packet incrementally
        packets = data.length / (segmentSize - 2);
        boolean lastPartialPacket = (data.length % (segmentSize - 2)) !=
          0;
        int offset = 0;
        int size = segmentSize - 2;
        for (int i = 0; i < packets; i++) {
          // special code for last record
          if (i == packets - 1 && lastPartialPacket == false) {
            serviceCode = (short) -1000;
          }
          this.showProgress("Sending packet " + (i + 1) + " of " + (packets + 1));
          result = sender.send(connection.url, connection, serviceCode,
                               data, offset, size);
          // A null reply to any full packet stops the transfer and returns null at once.
          if (result == null) {
            return null;
          }
          offset += size;
        }
        // deal with last non full packet
        int lastSize = data.length % (segmentSize - 2);
        if (lastPartialPacket) {
          this.showProgress("Sending last packet");
          // The reply to this last packet is returned as it is, so a null here also reaches the
          // caller as null.
          result = sender.send(connection.url,
                               connection, (short) -1000,
                               data, offset, lastSize);
        }

      } // single send operation
      else {
        result = sender.send(connection.url, connection, requestCode,
                             data, 0, data.length);
      }
    } finally {
      // restore to saved copy just in case
      connection.url = savedURL;
      // sessionId is cleared after every call, so a later send does not carry this exchange's
      // session.
      connection.sessionId = null;

    }
    return result;

  }

  /**
   * clear list by removing all elements
   */
  private void clearList(List list) {
    // Deleting index 0 size times empties the list, because each delete shifts the remaining items
    // down.
    int size = list.size();
    for (int i = 0; i < size; i++) {
      list.delete(0);
    }

  }

  /**
   * main loop for thread
   */
  public void run() {
    /**
     * wait for UI event to say that stop is required
     */
    while (!this.stopped) {
      // The worker sleeps only while no command is pending and no stop is asked. Both are checked
      // under the lock that commandAction and destroy hold to notify, so no notify is lost.
      synchronized (this) {
        // Waits only when no command is pending and no stop has been asked for. Both are checked
        // under the same lock that commandAction and destroy hold when they notify.
        if (this.state.equals("NONE") && !this.stopped) {
          try {
            this.wait();
          } catch (Exception ex) {
            // ignore
          }
        }
      }
      if (this.state.equals("COMMAND")) {
        // Any Throwable escaping the handler is swallowed so the worker keeps looping.
        try {
          synchronized (this) {
            // state is reset before handling, so a command stored after this handler finishes is
            // seen on the next pass without waiting.
            this.state = "NONE";
            // Handling runs with the lock held, so commandAction blocks until it finishes and
            // cannot replace pendingCommand while it is in use.
            this.handleCommand(this.pendingCommand, this.pendingDisplayable);
            this.pendingCommand = null;
            this.pendingDisplayable = null;
          }
        } catch (Throwable t) {
        }
      }
    }
  }

  /**
   * called from UI to cleanup this object
   */
  public void destroy() {
    // The store is told DESTROY before the worker is stopped.
    if (this.store != null) {
      this.store.notifyState("DESTROY");
    }

    // stopped is set before the notify, and run checks it under the lock before waiting, so a
    // waiting worker wakes and leaves its loop.
    this.stopped = true;
    synchronized (this) {
      try {
        this.notify();
      } catch (Exception ex) {
        // ignore
      }
    }
    // let garbage collector take care of this
    this.display = null;
    this.screens = null;
    this.midlet = null;
  }

}
