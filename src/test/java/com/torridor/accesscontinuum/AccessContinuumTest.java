/*
 * Checks that a client with accessibility testing enabled sets up its engine files, scans each
 * newly loaded page once and reports each violation, and that a direct AccessContinuum call works
 * as well. The src folder under the working directory is deleted first, so the test starts without
 * continuum.properties and AccessEngine.pro.js. Each run goes through
 * TestSupport.RunAndReadReport, which starts the script on its own thread and returns the text of
 * the PDF report it produces.
 */
package com.torridor.accesscontinuum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torridor.TestSupport;
import com.torridor.base.selenium.SeleniumClient;
import com.torridor.genericclient.GenericClient;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class AccessContinuumTest {

    private static String ScanPage(String strPage) throws Exception {
        return TestSupport.RunAndReadReport(() -> {
            SeleniumClient objClient = new SeleniumClient("chrome+headless+ada");
            objClient.Navigate(TestSupport.PagesUrl() + strPage);
            // Two lookups on the same page; since the violations message is later counted exactly
            // once, a repeated lookup must not trigger another scan.
            objClient.ElementByID("ok").getText();
            objClient.ElementByID("ok").getText();
        });
    }

    @Test
    public void EachNewPageIsScannedOnceAndItsViolationsReported() throws Exception {
        FileUtils.deleteDirectory(new File("src"));
        File fileProperties = new File("src/main/resources/continuum.properties");

        String strText = ScanPage("a11y-violations.html");
        assertTrue(new File("src/test/resources/AccessEngine.pro.js").isFile());
        // Splitting with limit -1 keeps trailing pieces, so one occurrence gives two pieces and a
        // count of 1.
        assertEquals(strText, 1, strText.split("Accessibility Violations Found !, Number of violations detected : 2", -1).length - 1);
        TestSupport.AssertHas(strText, "Features Enabled Headless execution, ADA Testing", "Reason for Violation : Image without alt text",
                "Element Path (CSS Selector): #logo", "Reason for Violation : Form field without a label", "Element Path (CSS Selector): #search");

        // Appends a marker so the next scan can show that an existing properties file is kept and
        // not rewritten.
        Files.write(fileProperties.toPath(), "# kept\n".getBytes(), StandardOpenOption.APPEND);
        strText = ScanPage("a11y-clean.html");
        TestSupport.AssertHas(strText, "PASSED: No Accessiblity violations found on current page");
        assertTrue("an existing file is left alone", new String(Files.readAllBytes(fileProperties.toPath())).contains("# kept"));

        strText = TestSupport.RunAndReadReport(() -> {
            SeleniumClient objClient = new SeleniumClient("chrome+headless");
            objClient.Navigate(TestSupport.PagesUrl() + "a11y-violations.html");
            // This client has no "ada" property; the scan is started directly, and the call must
            // return true on the page with two violations.
            assertTrue(new AccessContinuum(new GenericClient("SELENIUM", objClient)).TestAccessibility());
        });
        TestSupport.AssertHas(strText, "Accessibility Violations Found !, Number of violations detected : 2", "Element Path (CSS Selector): #logo");
    }
}
