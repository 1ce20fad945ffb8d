/*
 * Drives AppiumClient against a local Appium server that node starts from a launcher script, with
 * capabilities that point to a fake Android app. The server is started once for the class on a
 * free port, polled on /status until it answers, and destroyed after the last test. Most tests go
 * through OnDevice, which sets AppiumAutoServerStart=NO so the session uses this shared server;
 * two tests instead ask the client to start a server itself. The tests cover connecting or failing
 * to connect, native lookups with translated xpath, switching between native and web-view
 * contexts, gestures and device controls, the copied video and an accessibility scan.
 */
package com.torridor.base.appium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torridor.TestSupport;
import com.torridor.accesscontinuum.AccessContinuum;
import com.torridor.common.Utility;
import com.torridor.genericclient.GenericClient;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;

/** AppiumClient against Appium with the fake Android device of stubs/appium. */
public class AppiumClientTest {
    /**
     * Shared by every test: set in StartServer and ended in StopServer.
     */
    private static Process objServer;
    private static String strServerUrl;

    interface MobileScript {
        void Run(AppiumClient objClient) throws Exception;
    }

    /**
     * Builds the single argument the client reads: ';'-separated key=value pairs, with
     * AppiumCapability.<name> entries for the capabilities. strExtra is appended after a trailing
     * ';', so callers pass extra pairs without a leading separator.
     */
    private static String[] Arguments(String strServer, String strExtra) {
        return new String[]{"AppiumServerUrl=" + strServer + ";AppiumCapability.platformName=Android;AppiumCapability.automationName=FakeAndroid;"
                + "AppiumCapability.app=" + Utility.GetResourcePath("/appium/fake-app.xml") + ";AppiumCapability.deviceName=emulator-5554;"
                + "AppiumCapability.platformVersion=9;AppiumCapability.browserName=FakeBrowser;" + strExtra};
    }

    // A native-app session on the server the test started; the script runs on the client's own thread
    private static String OnDevice(String strExtra, MobileScript objScript) throws Exception {
        return TestSupport.RunAndReadReport(() -> {
            // appPackage=com.torridor.demo is the prefix that the id translation tested below adds
            // to resource ids.
            AppiumClient objClient = new AppiumClient(Arguments(strServerUrl, "AppiumAutoServerStart=NO;AppiumCapability.appPackage=com.torridor.demo;" + strExtra));
            // sLastError is the assertion message, so a failed connection shows its reason.
            assertTrue(objClient.sLastError, objClient.bConnectionSuccess);
            objScript.Run(objClient);
        });
    }

    @BeforeClass
    public static void StartServer() throws Exception {
        int nPort = Utility.GetNextFreePort();
        objServer = new ProcessBuilder("node", Utility.GetResourcePath("/appium/appium-launcher.js"), "--port", String.valueOf(nPort),
                "--address", "127.0.0.1", "--log-level", "warn").inheritIO().start();
        strServerUrl = "http://127.0.0.1:" + nPort + "/wd/hub";
        // Up to 120 tries 500 ms apart, about a minute; any exception while opening /status counts
        // as "not ready yet".
        for (int nTry = 0; nTry < 120; nTry++) {
            try {
                new URL(strServerUrl + "/status").openStream().close();
                return;
            } catch (Exception e) {
                Thread.sleep(500);
            }
        }
        throw new AssertionError("Appium did not start");
    }

    @AfterClass
    public static void StopServer() throws Exception {
        objServer.destroy();
        // Waits at most 10 seconds for the process to exit, so a stuck server cannot hang the
        // build.
        objServer.waitFor(10, TimeUnit.SECONDS);
    }

    @Test
    public void ASessionStartsItsOwnServerOrReportsAFailedConnection() throws Exception {
        String strText = TestSupport.RunAndReadReport(() -> {
            // The URL has neither the shared server's port nor its /wd/hub path, and
            // AppiumAutoServerStart=YES asks the client to start a server itself.
            AppiumClient objClient = new AppiumClient(Arguments("http://127.0.0.1", "AppiumAutoServerStart=YES"));
            assertTrue(objClient.sLastError, objClient.bConnectionSuccess);
        });
        // These values come from the platformVersion=9 and browserName=FakeBrowser capabilities
        // that Arguments sets.
        TestSupport.AssertHas(strText, "OS Version 9", "Browser FakeBrowser");

        // A port that was free a moment ago, so nothing listens there and the connection is
        // expected to be refused.
        int nUnusedPort = Utility.GetNextFreePort();
        TestSupport.RunAndReadReport(() -> {
            AppiumClient objClient = new AppiumClient(Arguments("http://127.0.0.1:" + nUnusedPort + "/wd/hub", "AppiumAutoServerStart=NO"));
            assertFalse(objClient.bConnectionSuccess);
            assertTrue(objClient.sLastError, objClient.sLastError.startsWith("Connection refused"));
        });
    }

    @Test
    public void NativeElementsAreFoundThroughTranslatedXpathAndActedOn() throws Exception {
        String strText = OnDevice("", objClient -> {
            assertEquals("//*[@resource-id='com.torridor.demo:id/name']", objClient.ConvertToAppiumXpath("//*[@id='name']"));
            objClient.ElementByLocator("xpath=//*[@id='name']").sendKeys("Ada");
            assertEquals("Ada", objClient.ElementByID("name").getText());
            objClient.ElementByLocator("xpath=//MockInputField[@id='city']").ufxTypeText("Leeds", 10);
            // ElementFilter(1) picks the second match, here the MockInputField whose id is city
            // and which now holds "Leeds".
            assertEquals("Leeds", objClient.ElementByClassName("MockInputField").ElementFilter(1).getText());
            // A text filter keeps the match whose text fits the pattern "Lee.*", and the call is
            // expected to return the value it set.
            assertEquals("city", objClient.ElementByClassName("MockInputField").ElementFilter("Lee.*").ufxSetAttributeValue("label", "city"));
            objClient.ElementByID("save").click();
            // The fake device counts clicks in a "clicks" attribute; one click gives "1".
            assertEquals("1", objClient.ElementByID("save").getAttribute("clicks"));
            assertTrue(objClient.ElementByID("save").ufxIsExists() && !objClient.ElementByID("missing").ufxIsExists(1000));
            // Under the list, the second control with children, and not under the app, the first
            assertTrue(objClient.ElementByXpath("//*[@width][*]").ElementFilter(1).ElementByID("item").ufxIsExists(1000)
                    && !objClient.ElementByXpath("//*[@width][*]").ElementFilter(1).ElementByID("save").ufxIsExists(1000)
                    && !objClient.ElementByXpath("//*[@width][*]").ElementFilter(1).Element(By.id("save")).ufxIsExists(1000));
            // After the switch, the same ID lookup searches the web view's page, where "greeting"
            // is visible and "folded" is not.
            objClient.SetWebViewContext();
            assertTrue(objClient.ElementByID("greeting").ufxIsVisible() && !objClient.ElementByID("folded").ufxIsVisible());
        });
        // The click above is logged as a step, so its text must appear in the report.
        TestSupport.AssertHas(strText, "Going to Click");
    }

    @Test
    public void ContextsSwitchBetweenNativeAndWebView() throws Exception {
        String strFormUrl = TestSupport.PagesUrl() + "form.html";
        // A one-element array carries the report name out of the lambda, so the file check can run
        // after the session ends.
        String[] arrReportFileName = {null};
        OnDevice("", objClient -> {
            arrReportFileName[0] = objClient.GetReportFileName();
            assertTrue(objClient.IsWebViewExist() && objClient.WaitForWebView(3000, 500));
            assertEquals("WEBVIEW_1", objClient.SetWebViewContext());
            assertTrue(objClient.ElementByID("greeting").ufxIsExists(1000));
            assertEquals("NATIVE_APP", objClient.SetNativeAppContext());
            assertTrue(objClient.IsNativeContext());
            // Trace: web view, then native, then "previous". The call returns NATIVE_APP, the
            // context just left, and the current context is WEBVIEW_1 again.
            assertEquals("NATIVE_APP", objClient.SetPreviousContext());
            assertEquals("WEBVIEW_1", objClient.GetCurrentContext());

            // A page in the web view: its drop-down, and a child window opened by a link
            objClient.Navigate(strFormUrl);
            assertEquals("Form", objClient.GetNativeClient().getTitle());
            AppiumClient.CustomElement.CustomSelect objSize = objClient.ElementByID("size").AsDropDown;
            objSize.SelectItemByText("Medium");
            assertEquals("Medium", objSize.GetSelectedItemText());
            objSize.SelectItemByValue("l");
            assertEquals("l", objSize.GetSelectedItemValue());
            objSize.SelectItemByIndex(0);
            assertTrue(objSize.IsItemSelected("Small") && !objSize.IsItemSelected("Large"));
            assertTrue(objSize.IsItemExist("Large") && !objSize.IsItemExist("Huge"));
            assertEquals("name", objClient.ElementByName("fullname").getAttribute("id"));
            assertEquals("child", objClient.ElementByPartialLinkText("Open").getAttribute("id"));
            objClient.ElementByLinkText("Open child").click();
            // After the link opens a child window, the client switches to it; closing it returns
            // to the form, whose URL is checked.
            objClient.Window.SwitchToChild();
            assertEquals("Child", objClient.GetNativeClient().getTitle());
            objClient.Window.CloseChild();
            assertEquals(strFormUrl, objClient.GetNativeClient().getCurrentUrl());
        });
        // The report file must exist under test-report with the name read during the session.
        assertTrue(arrReportFileName[0], new File("test-report", arrReportFileName[0]).isFile());
    }

    @Test
    public void GesturesAndDeviceControls() throws Exception {
        // The extra capability is appended after the defaults that OnDevice sets.
        OnDevice("AppiumCapability.unicodeKeyboard=false", objClient -> {
            assertEquals(new Dimension(400, 800), objClient.GetDeviceDimension());
            // The point 250,130 lies on the fake screen's "share" control; with 2 as the last
            // argument, that control records two clicks.
            assertTrue(objClient.clickCoordinates(250, 130, 2));
            assertEquals("2", objClient.ElementByID("share").getAttribute("clicks"));
            assertTrue(objClient.Swipe(50, 80, 50, 20, 100) && objClient.SwipeOnCoordinates(200, 600, 200, 200, 100));
            objClient.ElementByID("save").longClick();
            assertTrue(objClient.ElementByID("save").ufxSwipeWhileNotFound("UP", 200, 100, 100, 3, true));
            assertEquals("2", objClient.ElementByID("save").getAttribute("clicks"));
            objClient.NativeBackButton();
            objClient.ActiveApp();
            objClient.ElementByID("name").sendKeys("Ada");
            assertTrue("the keyboard shown after typing is closed", objClient.CloseKeyboard());
            assertFalse("a hidden keyboard is left alone", objClient.CloseKeyboard());
        });
    }

    @Test
    public void AVideoOfTheRunIsCopiedAfterFinalize() throws Exception {
        File objVideoFolder = new File("video-test-report");
        // Folder names that existed before the run, so the run's new folder can be told apart from
        // older ones.
        Set<String> setBefore = new HashSet<String>(Arrays.asList(objVideoFolder.exists() ? objVideoFolder.list() : new String[0]));
        // The lambda only builds a client; videotestReport=YES asks for a video of the run.
        TestSupport.RunAndReadReport(() -> new AppiumClient(Arguments("http://127.0.0.1", "AppiumAutoServerStart=YES;videotestReport=YES")));
        File[] arrClips = null;
        // Polls once a second, up to 30 times, until a clip is found. Only folders missing from
        // the earlier set are searched, and the last such folder listed decides the result.
        for (int nTry = 0; nTry < 30 && (arrClips == null || arrClips.length == 0); nTry++) {
            Thread.sleep(1000);
            for (File objRun : objVideoFolder.exists() ? objVideoFolder.listFiles() : new File[0])
                if (!setBefore.contains(objRun.getName()))
                    arrClips = objRun.listFiles((dir, name) -> name.matches("Videoreport.*_0\\.mp4"));
        }
        assertTrue("the clip is under video-test-report/<id>/", arrClips != null && arrClips.length == 1);
    }

    @Test
    public void AccessibilityIsScannedFromTheMobileClient() throws Exception {
        // The Appium client is wrapped in a GenericClient under "APPIUM", and AccessContinuum
        // scans the current screen through it.
        String strText = OnDevice("", objClient -> assertTrue(new AccessContinuum(new GenericClient("APPIUM", objClient)).TestAccessibility()));
        // The fake app has one violation: the share image has no content description.
        TestSupport.AssertHas(strText, "Accessibility Violations Found !, Number of violations detected : 1",
                "Reason for Violation : Image without a content description", "com.torridor.demo:id/share");
    }
}
