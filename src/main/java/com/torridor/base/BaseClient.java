package com.torridor.base;

import com.torridor.common.FileOp;
import com.torridor.common.Utility;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.FileReader;
import java.net.URL;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Common base for test clients. The thread that constructs it is treated as the test thread. A
 * monitor thread watches that test thread and finalizes the report when it ends or is stopped.
 */
public abstract class BaseClient {
    protected String strExtendedClientName;
    protected String strBusinessClientName;

    public Debugger objDebugger;
    protected CustomReporter objReporter = null;
    private ClientSystemTray objSystemTray = null;
    private Thread objThread = null;
    protected boolean boolExceptionDetected = false;     // set by the generic exception handler

    // Reports go to the test-report dir under the working directory
    private String strReportDirectory = System.getProperty("user.dir") + "\\test-report";
    private String strReportName = Utility.GetUniqueTestNameIdentifier();
    private String strReportFileName = "TestReport_" + strReportName + ".pdf";

    public static boolean GLOBAL_boolSettingReportsEnabled = true;
    public static boolean GLOBAL_boolSystemTrayEnabled = true;
    public static boolean GLOBAL_boolDebuggerEnabled = true;

    private boolean boolExceptionalSystemInterrupt = false;         // set when the user clicks the system tray stop icon

    protected Properties objProgramArguments = new Properties();

    public abstract void Finalize(boolean boolFinalizeReport);

    public abstract String TakeSnapShot();

    protected BaseClient() {
        objThread = Thread.currentThread();

        // An exception that escapes the test thread marks boolExceptionDetected, so that Finalize
        // launches the debugger. It is also logged as a failed validation with a screenshot.
        objThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable exception) {
                boolExceptionDetected = true;
                String strExceptionCause = ExceptionUtils.getRootCauseMessage(exception);
                String strExceptionStackTrace = Utility.GetStackTrace(exception);
                String strExceptionLog = "UNEXPECTED ERROR[FONT:Italic] was detected by the generic exception handler\r\n" + strExceptionCause + "\r\n" + strExceptionStackTrace;
                BaseClient.this.ValidateTest(false, strExceptionLog, true);
                System.err.println(strExceptionLog);
            }
        });

        //=====================================================================================================
        //Set the extended class name
        //eg: WebClient
        Class classClient = getClass();
        // Walks up to the class that directly extends BaseClient. Example: MyTest extends
        // WebClient extends BaseClient gives WebClient here and MyTest below. For a direct
        // subclass, both names are the same.
        while (!classClient.getSuperclass().getSimpleName().equals("BaseClient")) {
            classClient = classClient.getSuperclass();
        }

        strExtendedClientName = classClient.getSimpleName();      // WebClient
        strBusinessClientName = getClass().getSimpleName();       // not an abstract class, rather the client, extended from WebClient

        // The global switches are read once, at construction; changing them later does not affect
        // clients that already exist.
        if (GLOBAL_boolSystemTrayEnabled)
            objSystemTray = new ClientSystemTray();

        if (GLOBAL_boolDebuggerEnabled)
            objDebugger = new Debugger(this);

        if (GLOBAL_boolSettingReportsEnabled) {
            Utility.CreateFolder(strReportDirectory, false);
            objReporter = new CustomReporter(strReportName, strReportDirectory + "\\" + strReportFileName);
            objReporter.boolDeletePNGs = true;
            objReporter.nImageScalePercentage = 50;
        }

        // Monitor thread: waits until the test thread ends or is stopped, then finalizes the report
        new Thread(new Runnable() {
            @Override
            public void run() {
                String strThreadStatus = "RUNNABLE";
                do {
                    try {
                        Thread.sleep(1000);
                        // Key format example: the test thread with id 12 is looked up as
                        // "THREAD_ID12_INTERRUPTED_STATUS". Any non-null value counts as a stop.
                        if (BatchRunner.mapThreadsMonitor.get("THREAD_ID" + objThread.getId() + "_INTERRUPTED_STATUS") != null)
                            strThreadStatus = "SILENT_STOP";
                        else if (boolExceptionalSystemInterrupt)  // boolean field of the class
                            strThreadStatus = "INTERRUPTED";
                        else
                            strThreadStatus = objThread.getState().toString();
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                } while (!strThreadStatus.equals("TERMINATED") && !strThreadStatus.equals("INTERRUPTED") && !strThreadStatus.equals("SILENT_STOP"));

                try {
                    if (objSystemTray != null)
                        objSystemTray.ShowStopIcon();

                    // Replaced before the thread is suspended and stopped, so the ThreadDeath
                    // raised by stop() is not logged as a test failure.
                    objThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                        @Override
                        public void uncaughtException(Thread t, Throwable e) {
                            System.out.println("SystemTray disabled the generic exception handler");
                        }
                    });

                    // Keeps the test thread from driving the client while Finalize writes the
                    // report. It is stopped, not suspended, so that the locks it holds (the
                    // console, the reporter) are released before Finalize needs them.
                    objThread.stop();   // deprecated
                    objThread.join();

                    try {
                        // Exceptions from Finalize are caught here, so the tray icon is still
                        // removed afterwards.
                        Finalize(strThreadStatus);
                    } catch (Exception e) {
                        System.out.println("Exception caught in thread - SystemTrayMonitor()");
                        e.printStackTrace();
                    }

                    if (objSystemTray != null)
                        objSystemTray.RemoveTrayIcon();
                } catch (Exception e) {
                    System.out.println("WARNING: There is an exception thrown while stopping a thread - SystemTrayMonitor()");
                }
            }
        }).start();
    }

    /**
     * Properties come from <ExtendedClientName>.default, first as a resource, then from the
     * working directory. Any command-line argument discards those defaults and skips both the
     * template check and the mandatory-property check.
     */
    protected BaseClient(String[] args, String... varArgSanityCheck) {
        //Initialising BaseClient
        this();

        loadConfiguration:
        {
            try {
                // Loads generic program properties for a client (WebClient or other supported, e.g.: WebClient.default);
                // command line arguments replace them if specified.
                //Set the local path for default property file
                String strPathDefaultProjectConfigFile = Utility.GetResourcePath("/" + strExtendedClientName + ".default");
                if (!strPathDefaultProjectConfigFile.isEmpty()) {   // "" if not found
                    try (FileReader objReader = new FileReader(strPathDefaultProjectConfigFile)) {
                        objProgramArguments.load(objReader);
                    }
                } else if (Utility.IsFileOrFolderExist(strExtendedClientName + ".default")) {
                    strPathDefaultProjectConfigFile = Utility.GetResourcePath(strExtendedClientName + ".default");
                    try (FileReader objReader = new FileReader(strPathDefaultProjectConfigFile)) {
                        objProgramArguments.load(objReader);
                    }
                }

                if (args.length > 0) {
                    //Set Command line arguments
                    objProgramArguments.clear();

                    // Only args[0] is parsed, as name=value pairs separated by ',', ';' or line
                    // breaks. Example: "browser=chrome;url=x" sets browser and url. Parsing stops
                    // at the first index with no name or no value.
                    String strParameterSource = args[0];
                    int nIndexMatchArg = 1;
                    do {
                        //  ([^,;\r\n]+)    =   for any char, except ',', ';' or new line characters, with one or more occurrences
                        //  Group 1 is the property name, group 2 is its value, nIndexMatchArg selects the pair
                        String strPropertyName = Utility.RegExpExtract(strParameterSource, "([^,;\r\n]+)=([^,;\r\n]+)", 1, nIndexMatchArg);
                        String strPropertyValue = Utility.RegExpExtract(strParameterSource, "([^,;\r\n]+)=([^,;\r\n]+)", 2, nIndexMatchArg);

                        // stop processing when either no property name was found or when no value was found for the found property name
                        if (strPropertyName.isEmpty() || strPropertyValue.isEmpty())
                            break;

                        objProgramArguments.setProperty(strPropertyName, strPropertyValue);

                        // continue searching for next pairs
                        nIndexMatchArg++;
                    } while (true);

                    break loadConfiguration;
                }

                //Set default template
                String strPathDefaultTemplateConfigFile = Utility.GetResourcePath("/template/" + strExtendedClientName + ".default.template");
                if (!strPathDefaultTemplateConfigFile.isEmpty()) {
                    Properties objPropertiesClientTemplate = new Properties();
                    try (FileReader objReader = new FileReader(strPathDefaultTemplateConfigFile)) {
                        objPropertiesClientTemplate.load(objReader);
                    }
                    //  the following verifies there were no unexpected properties specified
                    objProgramArguments.forEach((strPropertyName, strPropertyValue) -> {
                        if (!objPropertiesClientTemplate.containsKey(strPropertyName))
                            throw new RuntimeException("Exception in BaseClient(String[] args) - Unexpected property specified: " + strPropertyName);
                    });
                }

                // now verify that all mandatory properties were set
                for (String strPropertyName : varArgSanityCheck)
                    if (!objProgramArguments.containsKey(strPropertyName)) {
                        // create the project property file if it is missing
                        if (strPathDefaultProjectConfigFile.isEmpty()) {
                            if (!strPathDefaultTemplateConfigFile.isEmpty()) {  //i.e. a template was found
                                Utility.CopyFile(strPathDefaultTemplateConfigFile, strExtendedClientName + ".default");  //copy to the project
                                strPathDefaultProjectConfigFile = Utility.GetResourcePath(strExtendedClientName + ".default");
                                String strContent = FileOp.getContents(strPathDefaultProjectConfigFile);
                                // Comments out every line except the first. Example: "a=1\r\nb=2"
                                // becomes "a=1\r\n# b=2".
                                FileOp.setContents(strPathDefaultProjectConfigFile, strContent.replace("\r\n", "\r\n# "));
                            } else {    // no template
                                FileOp.appendContents(strExtendedClientName + ".default", "#" + strPropertyName + "=specify  #also remove hash in the front to uncomment/activate");
                                strPathDefaultProjectConfigFile = Utility.GetResourcePath(strExtendedClientName + ".default");
                            }
                        }

                        String strDetails = "Specify required properties in batchrunner or in the property file : " + strPathDefaultProjectConfigFile;
                        throw new RuntimeException("Exception in BaseClient(String[] args) - Expected property is missing: " + strPropertyName + "\r\n" + strDetails);
                    }

            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException("Exception in BaseClient(String[] args)", e);
            }
        }
    }

    // Called by the monitor thread with the final state of the test thread.
    public void Finalize(String strFinalStatus) throws Exception {
        System.out.println("Finalize(...) called with " + strFinalStatus + " string parameter. Case of any exception detected=" + boolExceptionDetected);
        // TERMINATED without an exception snapshots the page and finalizes the report. TERMINATED
        // after an exception, INTERRUPTED and WAITING all launch the debugger when the client was
        // made with it enabled, and finalize otherwise. SILENT_STOP always finalizes without the
        // debugger.
        switch (strFinalStatus) {
            case "TERMINATED":
                if (!boolExceptionDetected) {
                    // When the debugger is already launched, nothing is done here.
                    if (objDebugger == null || (objDebugger != null && !objDebugger.boolIsLaunched)) {
                        Log("Final page", "Snapshot of final page", TakeSnapShot());
                        Finalize(true);
                    }
                } else {  //  boolExceptionDetected - in case of any exceptions the Debugger should be run
                    if (objDebugger != null) {
                        objDebugger.Launch();
                    } else {
                        // capture (final) page screenshot and finalize
                        Log("Final page", "Snapshot of final page", TakeSnapShot());
                        Finalize(true);
                    }
                }
                break;

            case "INTERRUPTED":
                System.err.println("User aborted the test by clicking on the system tray, stop button");
                ValidateTest(false, "User aborted the test by clicking on the system tray, stop button[FONT:Italic]", true);
                if (objDebugger != null) {
                    objDebugger.Launch();
                } else {
                    Finalize(true);
                }
                break;

            case "WAITING":
                System.err.println("User aborted the test by clicking on the system tray, stop button");
                ValidateTest(false, "User aborted the test by clicking on the system tray, stop button[FONT:Italic]", true);
                if (objDebugger != null) {
                    objDebugger.Launch();
                } else {
                    Finalize(true);
                }
                break;

            case "SILENT_STOP":
                System.err.println("User aborted the test by clicking on the BatchRunner, stop option");
                ValidateTest(false, "User aborted the test by clicking on the BatchRunner, stop option[FONT:Italic]", true);
                Finalize(true);
                break;

            case "FINALIZED_BY_DEBUGGER":
                Finalize(true);
                break;

            // Any other thread state is treated as a user-requested finalize, with a snapshot.
            default:    // Thread.State.RUNNABLE, NEW, TIMED_WAITING and other unpredicted states
                Log("Finalized (" + strFinalStatus + ")", "User finalized the report. Snapshot of final page", TakeSnapShot());
                Finalize(true);
                break;
        }
    }

    public void LogText(String sLogItem) {
        if (objReporter != null)
            objReporter.Log(sLogItem);
    }

    public void Log(String sStepDesc) {
        String sPathIMG = TakeSnapShot();
        Log(sStepDesc, sStepDesc, sPathIMG);
    }

    public void Log(String sStepName, String sStepDesc) {
        String sPathIMG = TakeSnapShot();
        Log(sStepName, sStepDesc, sPathIMG);
    }

    // The base log action after a test step is executed
    public void Log(String sStepName, String sStepDesc, String sPathToImageOrNULL) {
        if (objReporter != null) {
            objReporter.Log(sStepName + "[FONT:BOLD]", sStepDesc, sPathToImageOrNULL);
        }
    }

    // Test validation (Actual vs. Expected)
    public void ValidateTest(String strActual, String strExpected) {
        if (objReporter != null)
            objReporter.ValidateTest(strActual, strExpected);
    }

    public void ValidateTest(boolean boolStatus, String strLogDescription) {
        ValidateTest(boolStatus, strLogDescription, false);
    }

    public void ValidateTest(boolean boolStatus, String strLogDescription, boolean boolCaptureScreenShot) {
        // A screenshot is taken only when requested; otherwise null is passed as the image.
        if (objReporter != null)
            objReporter.ValidateTest(boolStatus, strLogDescription + "[FONT:BOLD]", boolCaptureScreenShot ? TakeSnapShot() : null);
    }

    // =====================================================================================================================================
    // System Tray
    // =====================================================================================================================================
    private class ClientSystemTray {
        private SystemTray tray = null;
        private TrayIcon trayIcon = null;

        /**
         * Returns early when the tray is unsupported, leaving tray and trayIcon null; ShowStopIcon
         * and RemoveTrayIcon both allow for that.
         */
        public ClientSystemTray() {
            //check the SystemTray support
            if (!SystemTray.isSupported()) {
                System.out.println("SystemTray is not supported");
                return;
            }

            URL imageURL = ClientSystemTray.class.getResource("/images/Tray_Running.gif");
            Image imgIcon = new ImageIcon(imageURL, "tray icon").getImage();
            tray = SystemTray.getSystemTray();
            trayIcon = new TrayIcon(imgIcon);

            try {
                trayIcon.setImageAutoSize(true);
                tray.add(trayIcon);      // An AWTException will occur if adding icon fails.

                trayIcon.addMouseListener(new MouseListener() {
                    @Override
                    public void mouseClicked(MouseEvent event) {
                        if (SwingUtilities.isLeftMouseButton(event)) {
                            try {
                                ShowStopIcon();

                                // Only sets the flag; the monitor thread acts on it at its next
                                // one-second poll.
                                boolExceptionalSystemInterrupt = true;   // registers a stop by the user; picked up by the monitor thread
                            } catch (Exception e) {
                                System.out.println("WARNING: There is an exception thrown while stopping a thread");
                            }
                        }
                    }

                    @Override
                    public void mousePressed(MouseEvent event) {
                    }

                    @Override
                    public void mouseReleased(MouseEvent event) {
                    }

                    @Override
                    public void mouseEntered(MouseEvent event) {
                    }

                    @Override
                    public void mouseExited(MouseEvent event) {
                    }
                });
            } catch (AWTException e) {
                e.printStackTrace();
            }
        }

        public void ShowStopIcon() {
            if (trayIcon == null)
                return;

            try {
                URL imageURL = ClientSystemTray.class.getResource("/images/Tray_Exiting.gif");
                Image imgIcon = new ImageIcon(imageURL, "tray icon").getImage();
                trayIcon.setImage(imgIcon);
            } catch (Exception e) {
                System.out.println("WARNING: There is an exception thrown while stopping System Tray");
            }
        }

        public void RemoveTrayIcon() {
            if (tray != null)
                tray.remove(trayIcon);
        }
    }
}
