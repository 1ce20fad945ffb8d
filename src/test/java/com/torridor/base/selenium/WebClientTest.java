/*
 * Drives SeleniumClient against the test pages served at TestSupport.PagesUrl and checks both the
 * page results and the report text. Most tests go through OnPage, which opens one page in a
 * headless Chrome session, runs the script and returns the report. AssertFails checks failures
 * that are expected inside a script. The tests cover logged navigation, a remote session through a
 * locally started chromedriver, locators, filters and chained lookups, typing and mouse actions,
 * the drop-down, check-box and table helpers, waits, alerts, windows and frames, browser geometry
 * and Angular locators.
 */
package com.torridor.base.selenium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torridor.TestSupport;
import com.torridor.common.Utility;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;

public class WebClientTest {

    interface WebScript {
        void Run(SeleniumClient objClient) throws Exception;
    }

    // A headless client on its own thread opens the page and runs the script; returns the report
    private static String OnPage(String strPage, WebScript objScript) throws Exception {
        return TestSupport.RunAndReadReport(() -> {
            SeleniumClient objClient = new SeleniumClient("chrome+headless");
            objClient.Navigate(TestSupport.PagesUrl() + strPage);
            objScript.Run(objClient);
        });
    }

    /**
     * Passes only if the script throws an Exception whose message contains strMessagePart. If the
     * script completes, fail throws an AssertionError, which is not an Exception, so it escapes
     * the catch and the test fails.
     */
    private static void AssertFails(String strMessagePart, TestSupport.Script objScript) {
        try {
            objScript.Run();
            fail("expected to fail with " + strMessagePart);
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains(strMessagePart));
        }
    }

    @Test
    public void NavigationIsLoggedWithASnapshot() throws Exception {
        String strUrl = TestSupport.PagesUrl() + "child.html";
        String strText = OnPage("child.html", objClient -> assertEquals(strUrl, objClient.GetCurrentURL()));
        TestSupport.AssertHas(strText, "Browser navigation to url: " + strUrl);
        // The report ends with "IMAGES=<n>", and navigation must have added at least one image.
        assertFalse(strText, strText.endsWith("IMAGES=0"));
    }

    @Test
    public void ARemoteSessionRunsOnTheGridHost() throws Exception {
        int nPort = Utility.GetNextFreePort();
        // chromedriver runs as a stand-alone remote host on a free port with a /wd/hub base path.
        Process objGrid = new ProcessBuilder(Utility.GetResourcePath("/drivers/chromedriver.exe"), "--port=" + nPort, "--url-base=/wd/hub").inheritIO().start();
        try {
            // A fixed one-second pause gives the driver time to listen; it is not polled.
            Thread.sleep(1000);
            String strText = TestSupport.RunAndReadReport(() -> {
                // The second argument, host:port, makes this a remote session, which the report
                // names as "Remote Server".
                SeleniumClient objClient = new SeleniumClient("chrome+headless", "127.0.0.1:" + nPort);
                objClient.Navigate(TestSupport.PagesUrl() + "child.html");
                assertEquals("Child page", objClient.ElementByID("childtext").getText());
            });
            TestSupport.AssertHas(strText, "Remote Server 127.0.0.1:" + nPort, "Browser navigation to url");
        } finally {
            // The report is written before the browser closes: its browser goes with the host
            objGrid.descendants().forEach(ProcessHandle::destroy);
            objGrid.destroy();
            objGrid.waitFor(10, TimeUnit.SECONDS);
        }
    }

    @Test
    public void ElementsAreFoundFilteredChainedAndActedOn() throws Exception {
        String strText = OnPage("form.html", objClient -> {
            // Locator strings are "kind=value", and id, xpath and css are accepted; "label" is
            // rejected, as the AssertFails below expects.
            assertEquals("fullname", objClient.ElementByLocator("id=name").getAttribute("name"));
            assertEquals("Go", objClient.ElementByLocator("xpath=//button[@id='go']").getText());
            assertEquals("Hover me", objClient.ElementByLocator("css=#hover").getText());
            AssertFails("Incorrect object identification string", () -> objClient.ElementByLocator("label=Go"));
            // Each lookup searches inside the previous match: the items under "list", of which
            // ElementFilter(1), the second, reads "Two".
            assertEquals("Two", objClient.ElementByID("list").ElementByClassName("item").ElementFilter(1).getText());
            assertEquals("Three", objClient.ElementByTagName("ul").ElementByTagName("li").ElementFilter("Th.*").getText());
            assertEquals(3, objClient.ElementByCssSelector("li.item").ufxGetMatchingElementsCount());
            assertTrue(objClient.ElementByLinkText("Open child").getAttribute("href").endsWith("child.html"));
            assertEquals("child", objClient.ElementByPartialLinkText("Open").getAttribute("id"));
            // Only three items match, so index 5 fails with the identification error.
            AssertFails("Element identification issue", () -> objClient.ElementByClassName("item").ElementFilter(5).getText());

            SeleniumClient.CustomElement objName = objClient.ElementByName("fullname");
            objName.sendKeys("Ada");
            // A second sendKeys replaces the value instead of appending to it: the value is
            // "Alan", not "AdaAlan".
            objName.sendKeys("Alan");
            assertEquals("Alan", objName.getAttribute("value"));
            objName.ufxTypeText("Grace", 10);
            assertEquals("Grace", objName.getAttribute("value"));
            objName.clear();
            objName.ufxSetAttribute("value", "Set by script");
            assertEquals("Set by script", objName.getAttribute("value"));

            objClient.ElementByXpath("//button").click();
            objClient.ElementByID("hover").ufxMouseOver();
            objClient.ElementByID("hover").ufxDoubleClick();
            objClient.ElementByID("hover").ufxRightClick();
            // The page appends each event to "log" in order: the button click, then the hover
            // element's over, double and right events.
            assertEquals("click;over;double;right;", objClient.ElementByID("log").getText());
        });
        // Step texts combine the action, the element's name or id and its element type.
        TestSupport.AssertHas(strText, "Change value name (text element)", "Click go (button element)");
    }

    @Test
    public void DropDownCheckBoxAndTableHelpers() throws Exception {
        OnPage("form.html", objClient -> {
            SeleniumClient.CustomElement.CustomSelect objSize = objClient.ElementByID("size").AsDropDown;
            objSize.SelectItemByText("Medium");
            assertEquals("Medium", objSize.GetSelectedItemText());
            objSize.SelectItemByValue("l");
            assertEquals("l", objSize.GetSelectedItemValue());
            objSize.SelectItemByIndex(0);
            assertTrue(objSize.IsItemSelected("Small") && !objSize.IsItemSelected("Large"));
            // With true the text is treated as a pattern, so "L.*" matches "Large".
            assertTrue(objSize.IsItemExist("Large") && !objSize.IsItemExist("Huge") && objSize.IsItemExist("L.*", true));

            SeleniumClient.CustomElement.CustomCheckBox objGift = objClient.ElementByID("gift").AsCheckBox;
            // Check does not toggle: calling it twice leaves the box checked, and UnCheck behaves
            // the same way.
            objGift.Check();
            objGift.Check();
            assertTrue(objGift.IsChecked());
            objGift.UnCheck();
            objGift.UnCheck();
            assertFalse(objGift.IsChecked());

            SeleniumClient.CustomElement.CustomTable objGrid = objClient.ElementByID("grid").AsTable;
            // Rows and columns count from 1: with 3 rows, cell (3,2) reads "Wilmslow", while row 4
            // is invalid.
            assertEquals(3, objGrid.GetRowCount());
            assertEquals(2, objGrid.GetColumnCount(1));
            assertEquals("Wilmslow", objGrid.GetCellValue(3, 2));
            AssertFails("Invalid Row No : 4", () -> objGrid.GetCellValue(4, 1));
        });
    }

    @Test
    public void WaitsFollowElementsThatThePageAddsRemovesAndHides() throws Exception {
        OnPage("waits.html", objClient -> {
            // The steps follow the page's timing, so their order matters: "hidden" is visible at
            // first, "late" has not appeared within 1000 but does appear later, "gone" is removed,
            // and "hidden" is then hidden.
            assertTrue(objClient.ElementByID("hidden").ufxIsVisible());
            assertFalse(objClient.ElementByID("late").ufxIsExists(1000));
            assertTrue(objClient.ElementByID("late").ufxIsExists());
            assertTrue(objClient.ElementByID("gone").ufxIsNotExists());
            assertFalse(objClient.ElementByID("hidden").ufxIsVisible());
            assertFalse(objClient.ElementByID("late").ufxIsNotExists(1000));
        });
    }

    @Test
    public void AlertsAreReadAcceptedAndDismissed() throws Exception {
        OnPage("child.html", objClient -> {
            // With no alert open, Accept returns false rather than throwing.
            assertFalse(objClient.Alert.Accept());
            // The alert opens 200 ms later, so IsDisplayed must wait for it to appear.
            objClient.ExecuteJavaScript("setTimeout(function () { alert('Hello') }, 200)");
            assertTrue(objClient.Alert.IsDisplayed());
            assertEquals("Hello", objClient.Alert.GetMessage());
            assertTrue(objClient.Alert.Accept());
            objClient.ExecuteJavaScript("setTimeout(function () { window.answer = confirm('Sure?') }, 200)");
            assertTrue(objClient.Alert.IsDisplayed());
            assertTrue(objClient.Alert.Dismiss());
            // Dismissing the confirm makes it return false, which the page stored in
            // window.answer.
            assertEquals(Boolean.FALSE, objClient.ExecuteJavaScript("return window.answer"));
        });
    }

    @Test
    public void ChildWindowsAndFramesAreSwitchedToAndBack() throws Exception {
        String strChildUrl = TestSupport.PagesUrl() + "child.html";
        String strText = OnPage("form.html", objClient -> {
            objClient.ElementByID("child").click();
            // A fixed pause gives the child window time to open before the switch.
            Thread.sleep(1000);
            objClient.Window.SwitchToChild();
            assertEquals("Child", objClient.ExecuteJavaScript("return document.title"));
            objClient.Window.CloseChild();
            assertEquals("Form", objClient.ExecuteJavaScript("return document.title"));

            objClient.ElementByID("frame").SwitchToFrame();
            assertEquals("Child page", objClient.ElementByID("childtext").getText());
            // Back in the top-level document, "go" can be found again.
            objClient.ReturnFromActiveFrames();
            assertEquals("Go", objClient.ElementByID("go").getText());
            objClient.ElementByID("go").click();
            objClient.Navigate(strChildUrl);
        });
        TestSupport.AssertHas(strText, "Click go (button element)", "Browser navigation to url: " + strChildUrl);
    }

    @Test
    public void TheBrowserIsScriptedResizedMovedAndMaximized() throws Exception {
        OnPage("form.html", objClient -> {
            assertEquals("Form", objClient.ExecuteJavaScript("return document.title"));
            // Extra arguments reach the script as arguments[0] and so on.
            assertEquals("Form!", objClient.ExecuteJavaScript("return document.title + arguments[0]", "!"));
            objClient.ResizeBrowser(new Dimension(800, 600));
            assertEquals(new Dimension(800, 600), objClient.objWebDriver.manage().window().getSize());
            objClient.MoveBrowser(new Point(10, 20));
            assertEquals(new Point(10, 20), objClient.objWebDriver.manage().window().getPosition());
            objClient.MaximizeBrowser();
            long nClientWidth = (Long) objClient.ExecuteJavaScript("return document.documentElement.clientWidth");
            long nClientHeight = (Long) objClient.ExecuteJavaScript("return document.documentElement.clientHeight");
            objClient.ResizeBrowserToMatchClientSize();
            // Expected size after matching the client size: half the maximized client width plus
            // 1, and half the height plus 65; for example, a 1920x1000 client area gives 961x565.
            assertEquals(new Dimension(1 + (int) nClientWidth / 2, 65 + (int) nClientHeight / 2), objClient.objWebDriver.manage().window().getSize());
        });
    }

    @Test
    public void AngularLocatorsFindModelsBindingsAndRepeaters() throws Exception {
        OnPage("angular.html", objClient -> {
            objClient.Angular.ElementByModel("user.name").sendKeys("Ada");
            // Typing into the model updates the bound text to "Hello Ada".
            assertEquals("Hello Ada", objClient.Angular.ElementByBinding("user.name").getText());
            assertEquals(3, objClient.Angular.ElementByRepeater("item in items").ufxGetMatchingElementsCount());
            // With an index, the repeater lookup picks that row, counting from 0, so 1 gives the
            // second row, "Alan".
            assertEquals("Alan", objClient.Angular.ElementByRepeater("item in items", 1).getText());
            // A model with no matching element gives a count of 0 rather than an error.
            assertEquals(0, objClient.Angular.ElementByModel("user.none").ufxGetMatchingElementsCount());
            assertTrue(objClient.Angular.ElementByModel("user.none").ufxIsNotExists());
        });
    }
}
