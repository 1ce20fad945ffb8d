/*
 * Covers two ways a run ends. In the first, BatchRunner runs on its own thread with two
 * WaitingScript entries, and standard input is replaced by a pipe so the test can type "stop 1"
 * once both scripts have started. Two new reports are then expected: one for the stopped script
 * and one that ended normally. In the second, an exception escapes a client's thread; the test
 * finds the "Finalize report" button in the Debugger window through the AWT frames, checks that no
 * report exists yet, clicks the button and reads the report it writes.
 */
package com.torridor.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torridor.TestSupport;
import com.torridor.base.selenium.SeleniumClient;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class LifeCycleTest {

    /** A test script: makes its client, then waits for the time its "wait" property gives, holding its reporter's lock. */
    public static class WaitingScript extends SeleniumClient {
        /**
         * Counted down by each script once its client is built; the batch test sets it to 2 and
         * waits on it so that "stop 1" is typed only after both scripts are running.
         */
        static CountDownLatch latchStarted;

        public WaitingScript(String[] args) throws Exception {
            super(args);
        }

        public static void main(String[] args) throws Exception {
            WaitingScript objTest = new WaitingScript(args);
            latchStarted.countDown();
            synchronized (objTest.objReporter) {
                // The sleep length comes from the "wait" property of the script's arguments:
                // 120000 for the first batch entry and 8000 for the second.
                Thread.sleep(Long.parseLong(objTest.objProgramArguments.getProperty("wait")));
            }
        }
    }

    @Test
    public void BatchRunnerRunsTestScriptsAndStopsTheOneTyped() throws Exception {
        // Kept so the finally block can restore it; otherwise later code in the same JVM would
        // read from the pipe.
        InputStream objStandardInput = System.in;
        PipedOutputStream objTyped = new PipedOutputStream();
        // Replaced before the runner thread starts, so anything BatchRunner reads from standard
        // input comes from this pipe.
        System.setIn(new PipedInputStream(objTyped));
        WaitingScript.latchStarted = new CountDownLatch(2);
        Set<File> setBefore = TestSupport.Reports();
        Thread objRunner = new Thread(() -> {
            try {
                // Arguments come in pairs of class name and ';'-separated properties. The first
                // script would sleep 120 seconds, longer than the 60-second join below, so only
                // the stop lets the runner end in time.
                BatchRunner.main(new String[]{WaitingScript.class.getName(), "browser=chrome+headless;wait=120000",
                        WaitingScript.class.getName(), "browser=chrome+headless;wait=8000"});
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        try {
            objRunner.start();
            assertTrue(WaitingScript.latchStarted.await(60, TimeUnit.SECONDS));
            objTyped.write("stop 1\n".getBytes());
            objTyped.flush();
            // Waits for two reports that were not in the set taken before the run.
            List<String> listReports = TestSupport.WaitForReports(setBefore, 2);
            objRunner.join(60000);
            assertTrue("BatchRunner ends when every test has ended", !objRunner.isAlive());
            // The order of the two reports is not assumed: the one mentioning BatchRunner is taken
            // as the stopped script's report.
            String strStopped = listReports.get(0).contains("BatchRunner") ? listReports.get(0) : listReports.get(1);
            String strEnded = listReports.get(0).contains("BatchRunner") ? listReports.get(1) : listReports.get(0);
            TestSupport.AssertHas(strStopped, "FAILED: User aborted the test by clicking on the BatchRunner, stop option");
            TestSupport.AssertHas(strEnded, "Failed checks 0", "Final page");
        } finally {
            // Restored even when an assertion fails, so a failure here cannot leave the pipe in
            // place for other tests.
            System.setIn(objStandardInput);
        }
    }

    /**
     * Depth-first search of an AWT component tree for a JButton whose text equals strText exactly;
     * returns null when there is none.
     */
    private static JButton FindButton(Container objContainer, String strText) {
        for (Component objComponent : objContainer.getComponents()) {
            if (objComponent instanceof JButton && ((JButton) objComponent).getText().equals(strText))
                return (JButton) objComponent;
            if (objComponent instanceof Container && FindButton((Container) objComponent, strText) != null)
                return FindButton((Container) objComponent, strText);
        }
        return null;
    }

    @Test
    public void AnUncaughtErrorIsReportedAndTheDebuggerFinalizesTheReport() throws Exception {
        Set<File> setBefore = TestSupport.Reports();
        // The client is built, then an exception is thrown that nothing catches, which is what
        // should open the Debugger window.
        new Thread(() -> {
            try {
                new SeleniumClient("chrome+headless");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            throw new IllegalStateException("Broken test step");
        }).start();

        JButton objButton = null;
        // Polls once a second, up to 60 times, for a visible frame with the Debugger title, and
        // stops as soon as the button is found.
        for (int nTry = 0; nTry < 60 && objButton == null; nTry++) {
            Thread.sleep(1000);
            for (Frame objFrame : Frame.getFrames())
                if (objFrame.isVisible() && objFrame.getTitle().equals("Debugger - SeleniumClient"))
                    objButton = FindButton(objFrame, "Finalize report");
        }
        assertTrue("the Debugger window opens", objButton != null);
        // Compares the report set with the one taken before the run, so a report written before
        // the click fails the test.
        assertEquals("no report before the button is pressed", setBefore, TestSupport.Reports());
        JButton objPressed = objButton;
        // The click runs on the Swing event thread, and invokeAndWait blocks until it has been
        // handled.
        SwingUtilities.invokeAndWait(objPressed::doClick);

        String strText = TestSupport.WaitForReports(setBefore, 1).get(0);
        TestSupport.AssertHas(strText, "FAILED: UNEXPECTED ERROR was detected by the generic exception handler", "Broken test step");
    }
}
