/*
 * Checks where SeleniumClient takes its properties from: a ';'-separated first argument, or, with
 * no arguments, a SeleniumClient.default file in the working directory. It also checks that a
 * missing mandatory browser property fails the start, names the property in the error and writes a
 * placeholder line into that file. ConfiguredClient exposes the parsed properties,
 * StartAndReadProperties copies them out of the client's thread together with the browser's user
 * agent, and the file is deleted after each test so one test's file cannot feed the next.
 */
package com.torridor.base.selenium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torridor.TestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.After;
import org.junit.Test;

public class ConfigurationTest {
    /**
     * A relative path, so it names a file in the working directory that all these tests share.
     */
    private static final File fileDefault = new File("SeleniumClient.default");

    static class ConfiguredClient extends SeleniumClient {
        ConfiguredClient(String[] args) throws Exception {
            super(args);
        }

        /**
         * Gives the test read access to the properties the client parsed from its arguments.
         */
        Properties Arguments() {
            return objProgramArguments;
        }
    }

    @After
    public void DeleteDefaultFile() {
        fileDefault.delete();
    }

    private Properties StartAndReadProperties(String[] args) throws Exception {
        Properties objProperties = new Properties();
        TestSupport.RunAndReadReport(() -> {
            ConfiguredClient objClient = new ConfiguredClient(args);
            // Copied into a Properties object made outside the lambda, because the client only
            // exists inside the run.
            objProperties.putAll(objClient.Arguments());
            // The browser's user agent shows whether headless mode and device emulation took
            // effect.
            objProperties.setProperty("userAgent", (String) objClient.ExecuteJavaScript("return navigator.userAgent"));
        });
        return objProperties;
    }

    @Test
    public void PropertiesFromTheFirstArgumentStartAHeadlessSession() throws Exception {
        Properties objProperties = StartAndReadProperties(new String[]{"browser=chrome+headless;machine=localhost"});
        assertEquals("chrome+headless", objProperties.getProperty("browser"));
        assertEquals("localhost", objProperties.getProperty("machine"));
        assertTrue(objProperties.getProperty("userAgent"), objProperties.getProperty("userAgent").contains("Headless"));
    }

    @Test
    public void WithoutArgumentsTheDefaultFileSuppliesTheProperties() throws Exception {
        // In the default file each property sits on its own line, not ';'-separated. "chrome.Pixel
        // 7+headless" combines the browser, a .<device> part and +headless.
        Files.write(fileDefault.toPath(), "browser=chrome.Pixel 7+headless\nmachine=localhost\n".getBytes());
        Properties objProperties = StartAndReadProperties(new String[0]);
        assertEquals("chrome.Pixel 7+headless", objProperties.getProperty("browser"));
        assertEquals("localhost", objProperties.getProperty("machine"));
        assertTrue("the .<device> part emulates that device", objProperties.getProperty("userAgent").contains("Pixel 7"));
    }

    @Test
    public void AMissingMandatoryPropertyIsWrittenToTheDefaultFileAndNamed() throws Exception {
        Set<File> setBefore = TestSupport.Reports();
        // Runs the constructor on its own thread and returns what it threw; with no arguments and
        // no default file, it is expected to fail.
        Throwable objThrown = TestSupport.RunOnOwnThread(() -> new ConfiguredClient(new String[0]));
        // A report is still written for the failed start, and the test waits for it before
        // checking the file.
        TestSupport.WaitForReports(setBefore, 1);
        // The root cause is used because the thrown exception may wrap the one that names the
        // missing property.
        assertTrue(ExceptionUtils.getRootCauseMessage(objThrown), ExceptionUtils.getRootCauseMessage(objThrown).contains("Expected property is missing: browser"));
        assertTrue(new String(Files.readAllBytes(fileDefault.toPath())).contains("#browser=specify"));
    }
}
