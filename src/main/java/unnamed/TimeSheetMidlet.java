package unnamed;

import timesheet.ui.TimeSheetController;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Entry point.
 */
public final class TimeSheetMidlet extends MIDlet implements
        CommandListener {

    /** Controller which redirects all direction. */
    private TimeSheetController controller =
            new TimeSheetController(this, Display.getDisplay(this));


    /**
     * Pause application - makes nothing.
     * Application hasn't resources that must be stopped.
     */
    protected void pauseApp() {}


    /**
     * Called when the application is destroyed - makes nothing.
     *
     * @param unconditional not used
     */
    protected void destroyApp(final boolean unconditional) {}


    /**
     * Start the application.
     */
    protected void startApp() {
        try {
            // Only the exception text is kept in the rethrow; the original stack trace is lost.
            controller.showRegisteredScreen(TimeSheetController.GRAPHIC_TITLE);
        } catch (Exception e) {
            // the emulator or phone reports a start that fails and ends the MIDlet
            throw new RuntimeException(e.toString());
        }
    }


    /**
     * Delegate all command to controller except exit.
     * Exit is refused while the store is still processing data.
     *
     * @param cmd command
     * @param dsp displayable
     */
    public void commandAction(final Command cmd, final Displayable dsp) {
        if (cmd.getCommandType() == Command.EXIT) {
            // Exit is refused while the store is saving or loading, because notifyDestroyed would
            // end the MIDlet in the middle of that work; the user returns to the main screen
            // instead.
            if (controller.store.saving || controller.store.loading) {
                controller.showMessage("Busy",
                                       "Processing data try later",
                                       controller.getScreen(TimeSheetController.MAIN_TITLE));
            } else {
                // The controller is released first, while the MIDlet is still active.
                controller.destroy();
                this.destroyApp(false);
                // After notifyDestroyed the platform does not call destroyApp itself, so it is
                // called explicitly just above.
                this.notifyDestroyed();
            }
        } else {
            controller.commandAction(cmd, dsp);
        }
    }

}
