/*
 * Drives WiniumClient against the Notepad.xml resource application, both locally and through a
 * remote host started from a Java source file. The tests check lookups, typing, clicks and
 * filters, the report text, and that finalizing shuts things down. After a local run, the service
 * on port 9999 must stop answering; after a remote run, the host's session list must be empty. Get
 * reads a URL's whole body, and Answers reports whether that read succeeds.
 */
package com.torridor.base.winium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torridor.TestSupport;
import com.torridor.common.Utility;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class WiniumClientTest {
    private static final String strApp = "/winium/Notepad.xml";

    private static String Get(String strUrl) throws Exception {
        try (InputStream objIn = new URL(strUrl).openStream(); Scanner objScanner = new Scanner(objIn, "UTF-8")) {
            // The "\A" delimiter makes next() return the whole stream as one token. An empty body
            // throws NoSuchElementException, which Answers counts as no answer.
            return objScanner.useDelimiter("\\A").next();
        }
    }

    /**
     * Any exception, whether refused, timed out or empty, counts as not answering.
     */
    private static boolean Answers(String strUrl) {
        try {
            Get(strUrl);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void ALocalRunFindsAndDrivesControlsThenClosesTheApplication() throws Exception {
        String strText = TestSupport.RunAndReadReport(() -> {
            WiniumClient objClient = new WiniumClient(strApp);
            assertEquals("Hello", objClient.ElementByName("Text Editor").getText());
            // Typing appends to the existing "Hello", so after the submit the Edit control reads
            // "Hello world".
            objClient.ElementByID("15").sendKeys(" world");
            objClient.ElementByID("15").submit();
            assertEquals("Hello world", objClient.ElementByClassName("Edit").getText());
            assertEquals("Text Editor", objClient.ElementByXpath("//Edit").getAttribute("Name"));
            objClient.ElementByXpath("//Button[@Name='Save']").click();
            objClient.ElementByID("wrap").click();
            assertTrue(objClient.ElementByName("Word Wrap").isSelected());
            // ElementFilter(2) picks the third Button match, which is expected to read "Cancel".
            assertEquals("Cancel", objClient.ElementByClassName("Button").ElementFilter(2).getText());
            assertEquals("Cancel", objClient.ElementByClassName("Button").ElementFilter("Can.*").getText());
            assertEquals("Save", objClient.ElementByID("buttons").ElementByTagName("Button").getText());
            assertEquals("Cancel", objClient.ElementByID("buttons").ElementByLocator("name=Cancel").getText());
            // The first element that has children, searched for a Button inside it, gives "Save".
            assertEquals("Save", objClient.ElementByXpath("//*[*]").ElementFilter(1).ElementByClassName("Button").getText());
            assertTrue(objClient.ElementByID("save").ufxIsExists(1000));
            assertFalse(objClient.ElementByID("missing").ufxIsExists(1000));
            assertTrue(objClient.ElementByID("missing").ufxIsNotExists(1000));
        });
        TestSupport.AssertHas(strText, "Application under test " + strApp, "Change value Text Editor (win element)",
                "Click Save (win element)", "Click Word Wrap (win element)", "Final page");
        // The report must end with exactly four images.
        assertTrue(strText, strText.endsWith("IMAGES=4"));
        // Finalize writes the report first, then closes the application and stops the service
        for (int nTry = 0; nTry < 20 && Answers("http://127.0.0.1:9999/status"); nTry++)
            Thread.sleep(500);
        assertFalse("Finalize stops the Winium service", Answers("http://127.0.0.1:9999/status"));
    }

    @Test
    public void ARemoteRunUsesTheHostAndClosesItsApplication() throws Exception {
        int nPort = Utility.GetNextFreePort();
        // Started in the folder of the application, which only the host's working directory holds
        File objHostFile = new File(Utility.GetResourcePath("/winium/WiniumDesktopDriver.java"));
        // The "java" launcher runs the single source file directly, with the file's folder as the
        // working directory.
        Process objHost = new ProcessBuilder("java", objHostFile.getPath(), "--port=" + nPort).directory(objHostFile.getParentFile()).inheritIO().start();
        try {
            // Up to 60 polls, 500 ms apart, until the host answers on /status.
            for (int nTry = 0; nTry < 60 && !Answers("http://127.0.0.1:" + nPort + "/status"); nTry++)
                Thread.sleep(500);
            String strText = TestSupport.RunAndReadReport(() -> {
                // Only the file name is passed; the host resolves it in its own working directory.
                WiniumClient objClient = new WiniumClient("Notepad.xml", "localhost:" + nPort);
                assertEquals("Hello", objClient.ElementByID("15").getText());
            });
            TestSupport.AssertHas(strText, "Remote Server localhost:" + nPort, "Application under test Notepad.xml");
            // Finalize writes the report first, then closes the application
            String strSessions = "";
            // The Thread.sleep in the update clause runs after each read. An empty JSON array,
            // "value":[], means the host has no sessions left.
            for (int nTry = 0; nTry < 20 && !strSessions.contains("\"value\":[]"); nTry++, Thread.sleep(500))
                strSessions = Get("http://127.0.0.1:" + nPort + "/sessions");
            assertTrue(strSessions, strSessions.contains("\"value\":[]"));
        } finally {
            objHost.destroy();
            objHost.waitFor(10, TimeUnit.SECONDS);
        }
    }

    @Test
    public void TheApplicationPathIsReadFromTheArguments() throws Exception {
        String strText = TestSupport.RunAndReadReport(() -> new WiniumClient(new String[]{"application.path=" + strApp}));
        TestSupport.AssertHas(strText, "Application under test " + strApp);
    }
}
