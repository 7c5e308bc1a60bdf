/*
 * Keeps the app's lists in six MIDP record stores and mirrors each list in memory. open() creates
 * the stores and fills a new settings store. notifyState("LOAD") then starts run() on its own
 * thread, which reads every store, groups the tasks under their projects and hands the lists to
 * the controller. The add and delete helpers change the store and the matching Vector together, so
 * list index and record order stay in step. The public loading and saving flags are read elsewhere
 * while work is running.
 */
package timesheet.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

import app.base.ExpenseType;
import app.base.Persistable;
import app.base.Project;
import app.base.Task;
import app.model.BookingEntry;

/**
 * Keeps the projects, tasks, expense types, bookings and settings in MIDP record stores, with a
 * Vector of each list in the order the items were added.
 */
public class DataStore implements java.lang.Runnable {
  /**
   * true while the lists are being loaded, and while a change is being written
   */
  public boolean loading = false;
  public boolean saving = false;
  public Vector projects = new Vector();
  public Vector expenseTypes = new Vector();
  public Vector timeEntries = new Vector();
  public Vector expenses = new Vector();
  /**
   * one Vector of tasks for each project, at the project's index
   */
  private Vector tasks = new Vector();
  /**
   * Receives refreshAllLists() once run() has filled every list.
   */
  private TimeSheetController controller;
  /**
   * setting N is record N: 1 SMTP host, 2 your email, 3 to email, 4 CC, 5 language,
   * 6 country, 7 demo send flag, 8 last send date
   */
  private RecordStore settingStore;
  private RecordStore projectStore;
  private RecordStore taskStore;
  private RecordStore expenseTypeStore;
  private RecordStore timeStore;
  private RecordStore expenseStore;

  public DataStore(TimeSheetController controller) {
    this.controller = controller;
  }

  /**
   * open the stores, writing the default settings into a new settings store
   */
  public void open() {
    try {
      this.settingStore = RecordStore.openRecordStore("settings", true);
      this.projectStore = RecordStore.openRecordStore("projects", true);
      this.taskStore = RecordStore.openRecordStore("tasks", true);
      this.expenseTypeStore = RecordStore.openRecordStore("expenseTypes", true);
      this.timeStore = RecordStore.openRecordStore("timeEntries", true);
      this.expenseStore = RecordStore.openRecordStore("expenses", true);
      // Only an empty store gets defaults, so saved settings survive each later open().
      if (this.settingStore.getNumRecords() == 0) {
        String[] defaults = {"?", "?", "?", "?", "en", "GB", "", ""};
        for (int i = 0; i < defaults.length; i++) {
          // A new store hands out ids 1, 2, 3 … in add order, which is why setting N ends up as
          // record N.
          this.settingStore.addRecord(defaults[i].getBytes(), 0, defaults[i].length());
        }
        // the one demo send is still unused, and the period starts today
        this.writeLong(7, 1L);
        this.writeLong(8, System.currentTimeMillis());
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * "LOAD" loads every list on a thread of its own, "DESTROY" closes the stores
   */
  public void notifyState(String state) {
    // The flag is set before the thread starts, so a caller polling loading right after this call
    // cannot see false before run() has begun.
    if (state.equals("LOAD")) {
      this.loading = true;
      new Thread(this).start();
    } else if (state.equals("DESTROY")) {
      RecordStore[] stores = {this.settingStore, this.projectStore, this.taskStore,
        this.expenseTypeStore, this.timeStore, this.expenseStore};
      // Each store is closed in its own try, so one failing close does not leave the others open.
      for (int i = 0; i < stores.length; i++) {
        try {
          stores[i].closeRecordStore();
        } catch (Exception ex) {
          // already closed
        }
      }
    }
  }

  /**
   * load all lists, then hand them to the screens
   */
  public void run() {
    try {
      this.projects = this.load(this.projectStore, Project.class);
      // A fresh Vector holds one empty task list per loaded project, at the same index as that
      // project.
      this.tasks = new Vector();
      for (int i = 0; i < this.projects.size(); i++) {
        this.tasks.addElement(new Vector());
      }
      Vector allTasks = this.load(this.taskStore, Task.class);
      for (int i = 0; i < allTasks.size(); i++) {
        Task task = (Task) allTasks.elementAt(i);
        // A task goes under each project whose record id equals its projectId, and a task that
        // matches no project is left out of every list.
        for (int j = 0; j < this.projects.size(); j++) {
          if (((Project) this.projects.elementAt(j)).recordId == task.projectId) {
            this.tasksFor(j).addElement(task);
          }
        }
      }
      this.expenseTypes = this.load(this.expenseTypeStore, ExpenseType.class);
      this.timeEntries = this.load(this.timeStore, BookingEntry.class);
      this.expenses = this.load(this.expenseStore, BookingEntry.class);
      this.controller.refreshAllLists();
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      this.loading = false;
    }
  }

  /**
   * read every record of a store in the order it was added
   */
  private Vector load(RecordStore store, Class type) throws Exception {
    Vector items = new Vector();
    // Record ids run from 1 up to one below getNextRecordID(), so ascending ids give the order of
    // adding.
    for (int id = 1; id < store.getNextRecordID(); id++) {
      byte[] record;
      try {
        record = store.getRecord(id);
      } catch (InvalidRecordIDException ex) {
        // deleted
        continue;
      }
      // Class.newInstance needs an accessible no-argument constructor on each type passed in.
      Persistable item = (Persistable) type.newInstance();
      item.fromBytes(record);
      // The id comes from the store after fromBytes, so the item carries the record id it was read
      // from.
      item.setRecordId(id);
      items.addElement(item);
    }
    return items;
  }

  public byte[] readRecord(int setting) throws Exception {
    byte[] data = this.settingStore.getRecord(setting);
    // an empty record comes back as null
    return data == null ? new byte[0] : data;
  }

  public void writeRecord(int setting, byte[] data) throws Exception {
    this.saving = true;
    try {
      this.settingStore.setRecord(setting, data, 0, data.length);
    } finally {
      this.saving = false;
    }
  }

  public long readLong(int setting) throws Exception {
    // Reads the first 8 bytes as a big-endian long, so the record must be at least 8 bytes long,
    // as every record written by writeLong is.
    return new DataInputStream(new ByteArrayInputStream(this.readRecord(setting))).readLong();
  }

  public void writeLong(int setting, long value) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    new DataOutputStream(bytes).writeLong(value);
    // The 8 bytes replace the whole record through writeRecord, so saving is raised during the
    // write.
    this.writeRecord(setting, bytes.toByteArray());
  }

  public Vector tasksFor(int projectIndex) {
    // projectIndex is an index into projects, not a record id.
    return (Vector) this.tasks.elementAt(projectIndex);
  }

  public void addProject(Project project) throws Exception {
    this.add(this.projectStore, this.projects, project);
    // Keeps tasks parallel to projects, so the new project at the last index gets an empty task
    // list there.
    this.tasks.addElement(new Vector());
  }

  /**
   * delete the project and its tasks
   */
  public void deleteProject(int index) throws Exception {
    Vector projectTasks = this.tasksFor(index);
    // Each pass deletes the first task, so the loop ends when the list is empty.
    while (projectTasks.size() > 0) {
      this.delete(this.taskStore, projectTasks, 0);
    }
    this.delete(this.projectStore, this.projects, index);
    // Dropping this Vector after the project shifts later task lists down with their projects and
    // keeps the two lists aligned.
    this.tasks.removeElementAt(index);
  }

  /**
   * the task keeps its project's record id in projectId
   */
  public void addTask(Task task, int projectIndex) throws Exception {
    // run() uses this record id to put the task back under its project after a restart.
    task.projectId = ((Project) this.projects.elementAt(projectIndex)).recordId;
    this.add(this.taskStore, this.tasksFor(projectIndex), task);
  }

  public void deleteTask(int taskIndex, int projectIndex) throws Exception {
    this.delete(this.taskStore, this.tasksFor(projectIndex), taskIndex);
  }

  public void addExpenseType(ExpenseType expenseType) throws Exception {
    this.add(this.expenseTypeStore, this.expenseTypes, expenseType);
  }

  public void deleteExpenseType(int index) throws Exception {
    this.delete(this.expenseTypeStore, this.expenseTypes, index);
  }

  public void addTimeEntry(BookingEntry entry) throws Exception {
    this.add(this.timeStore, this.timeEntries, entry);
  }

  public void deleteTimeEntry(int index) throws Exception {
    this.delete(this.timeStore, this.timeEntries, index);
  }

  public void addExpenseEntry(BookingEntry entry) throws Exception {
    this.add(this.expenseStore, this.expenses, entry);
  }

  public void deleteExpense(int index) throws Exception {
    this.delete(this.expenseStore, this.expenses, index);
  }

  public void clearTimeEntries() throws Exception {
    // Each pass removes index 0 from both the store and the Vector until none are left.
    while (this.timeEntries.size() > 0) {
      this.delete(this.timeStore, this.timeEntries, 0);
    }
  }

  public void clearExpenses() throws Exception {
    while (this.expenses.size() > 0) {
      this.delete(this.expenseStore, this.expenses, 0);
    }
  }

  private void add(RecordStore store, Vector items, Persistable item) throws Exception {
    this.saving = true;
    try {
      byte[] record = item.toBytes();
      // addRecord returns the new id. The item keeps it for later deletes and is appended, so the
      // Vector order matches the id order that load() reads back.
      item.setRecordId(store.addRecord(record, 0, record.length));
      items.addElement(item);
    } finally {
      this.saving = false;
    }
  }

  private void delete(RecordStore store, Vector items, int index) throws Exception {
    this.saving = true;
    try {
      Object item = items.elementAt(index);
      int recordId = item instanceof BookingEntry ? ((BookingEntry) item).recordId
        : ((ExpenseType) item).recordId;
      // The record goes first. If deleteRecord throws, the item stays in the Vector and the two
      // still agree.
      store.deleteRecord(recordId);
      items.removeElementAt(index);
    } finally {
      this.saving = false;
    }
  }
}
