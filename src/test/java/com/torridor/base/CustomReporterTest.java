/*
 * Runs one headless Chrome session that logs steps and makes two passing and two failing checks,
 * then reads the report it produced. The test checks the summary fields, the step and check texts
 * and counts, and that inline formatting tags are removed from the report. It also checks the
 * image count and that the screenshot file used for a logged step no longer exists after the run.
 */
package com.torridor.base;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torridor.TestSupport;
import com.torridor.base.selenium.SeleniumClient;

import java.io.File;

import org.junit.Test;

public class CustomReporterTest {

    @Test
    public void TheReportHoldsTheSummaryStepsValidationsAndCounts() throws Exception {
        // A one-element array lets the lambda hand the snapshot path out to the file check after
        // the run, since a lambda may only capture effectively final locals.
        String[] arrShot = new String[1];
        String strText = TestSupport.RunAndReadReport(() -> {
            SeleniumClient objClient = new SeleniumClient("chrome+headless");
            objClient.Navigate(TestSupport.PagesUrl() + "form.html");
            arrShot[0] = objClient.TakeSnapShot();
            // The description carries [COLOR:RED][FONT:Italic] tags; the report must show the text
            // without them, as the regex check after the run asserts.
            objClient.Log("Filled the form", "The form was filled[COLOR:RED][FONT:Italic]", arrShot[0]);
            // The third argument is a text where a screenshot path would go, yet the step must
            // still appear in the report.
            objClient.Log("No picture", "A step whose capture failed", "(No fun with) ScreenShot Capture Error");
            // Equal actual and expected strings pass and differing ones fail; with the boolean
            // checks this gives the asserted "Passed checks 2" and "Failed checks 2".
            objClient.ValidateTest("same", "same");
            objClient.ValidateTest("actual text", "expected text");
            objClient.ValidateTest(true, "A passing check");
            objClient.ValidateTest(false, "A failing check[color:green]", true);
        });
        TestSupport.AssertHas(strText, "Browser CHROME", "Features Enabled Headless execution", "Passed checks 2", "Failed checks 2",
                "Filled the form", "The form was filled", "A step whose capture failed", "PASSED: Actual value matches the expected value: same",
                "FAILED: Expected: expected text", "Actual: actual text", "PASSED: A passing check", "FAILED: A failing check",
                "SummaryReportFields=Browser :CHROME");
        // (?s) lets .* cross line breaks, so a leftover tag anywhere in the report fails the test,
        // in either case of "color".
        assertFalse(strText, strText.matches("(?s).*\\[(FONT|COLOR|color):.*"));
        // navigation, the step, the failed check and the final page carry a screenshot
        assertTrue(strText, strText.endsWith("IMAGES=4"));
        assertFalse("the embedded screenshot is deleted", new File(arrShot[0]).exists());
    }
}
