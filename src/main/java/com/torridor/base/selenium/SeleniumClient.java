/*
 * Wraps a Selenium WebDriver into a test client that starts a local or grid browser from a
 * descriptor string, logs each navigation, click and value change with a screenshot, and hands out
 * element wrappers that look up their element only when used. InitiateDriver parses the descriptor
 * once into a browser type, an optional mobile-emulation device and '+'-separated add-ins, which
 * shape the driver options. It then wraps the driver in an event-firing driver whose listener
 * feeds the reporter inherited from BaseClient. CustomElement stores only a locator and a search
 * root and re-finds its native element on every call, so the child finders and the table, checkbox
 * and drop-down helpers all go through GetNativeWebElement. Alerts, windows, frames and waits
 * share the client's single driver, its wait object and its window-handle stack, so InitiateDriver
 * must finish before any of them is used.
 */
package com.torridor.base.selenium;

import com.paulhammant.ngwebdriver.ByAngular;
import com.paulhammant.ngwebdriver.NgWebDriver;
import com.torridor.accesscontinuum.AccessContinuum;
import com.torridor.base.BaseClient;
import com.torridor.common.Utility;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.Platform;
import org.openqa.selenium.Point;
import org.openqa.selenium.Rectangle;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.edge.EdgeDriver;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.ie.InternetExplorerDriver;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.interactions.internal.Locatable;
import org.openqa.selenium.opera.OperaDriver;
import org.openqa.selenium.opera.OperaOptions;
import org.openqa.selenium.remote.Augmenter;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.safari.SafariDriver;
import org.openqa.selenium.support.events.EventFiringWebDriver;
import org.openqa.selenium.support.events.WebDriverEventListener;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.Select;
import org.openqa.selenium.support.ui.WebDriverWait;

	public class SeleniumClient extends BaseClient  {

		/**
		 * The event-firing wrapper once InitiateDriver finishes; every element lookup, navigation
		 * and Actions call goes through it, so the listener sees them. Finalize sets it to null.
		 */
		public WebDriver objWebDriver = null;
		
		/**
		 * Upper-cased browser name parsed from the descriptor, such as CHROME or IE; several
		 * methods branch on it by exact string comparison.
		 */
		public String strBrowserType = "";
		public String strHostNameOrIP = "";
		/**
		 * Device name taken from the part after the dot in the descriptor; empty when none is
		 * given, and only the Chrome branch uses it.
		 */
		public String strMobileEmulationType = "";
		public boolean boolBringElementToFocus = true;
		
		/**
		 * Default synchronisation timeout; ufxIsExists and ufxIsNotExists without arguments use
		 * it, and SetSynchWaitTime turns it into whole seconds for objSyncWait.
		 */
		private int nSynchWaitInMillis = 20000;
		/**
		 * Sleep step for the polling loops and polling interval of objSyncWait; a timeout is
		 * divided by it to get an attempt count.
		 */
		private int nSynchResponsivenessInMillis = 1000;
		private DesiredCapabilities objCapability = null; 		
		private WebDriverWait objSyncWait = null;
		/**
		 * The driver before event-firing wrapping (augmented when remote), used for screenshots
		 * and injected scripts so those calls raise no listener events.
		 */
		protected WebDriver objAugmentedDriver = null;
		/**
		 * Last locator text attempted, set by the listener's beforeFindBy and by
		 * GetNativeWebElement; GetElementDescription falls back to it when an element has no
		 * readable property.
		 */
		private String strRecentlyAttemptedIdentification = null;

		private Actions objAction = null;
		
		public CustomAlert Alert = new CustomAlert();
		public CustomWindow Window = new CustomWindow();
		
		public NgWebDriver objNgWebDriver = null;
	
		/**
		 * Angular finders anchored on the document root element, created at the end of
		 * InitiateDriver.
		 */
		public CustomElement.CustomAngular Angular = null;
		
		/**
		 * Once any Angular finder is used, GetNativeWebElement waits for pending Angular requests
		 * before each lookup; this class only ever assigns true, so the wait stays on for the
		 * client's lifetime.
		 */
		protected boolean bAngularAppAutoSynch = false;

		/**
		 * Upper-cased descriptor with the browser name and '.device' removed, leaving the
		 * '+'-joined add-in list.
		 */
		private String strBrowserAddins;
		
		/**
		 * URL last checked for accessibility; starts at the blank-page value so the first real
		 * page differs from it and gets tested.
		 */
		private String sActivePageUrl = "data:,";
		/**
		 * Created only with the ADA add-in; GetNativeWebElement calls it each time the page URL
		 * changes.
		 */
		private AccessContinuum objContinuum = null; 
		private boolean bADAEnabled = false;
		private boolean bSilentMode = false;
		private boolean bFlashEnabled = false;
		
		/**
		 * Starts a local browser; the descriptor may carry a device and add-ins, such as
		 * CHROME.<device>+HEADLESS.
		 */
		public SeleniumClient(String sBrowserType) throws Exception {
			InitiateDriver(sBrowserType, null);
		}

		/**
		 * A host other than empty or localhost makes the run remote on a grid; see InitiateDriver
		 * for how the URL is formed.
		 */
		public SeleniumClient(String sBrowserType , String sHostNameOrIP) throws Exception {
			InitiateDriver(sBrowserType, sHostNameOrIP);
		}
		
		/**
		 * Reads the browser descriptor and the host from the program arguments parsed by
		 * BaseClient, under the keys browser and machine.
		 */
		public SeleniumClient (String args[]) throws Exception {
			super(args, "browser" );
			
			// Following is the key line - Browser & Host
			InitiateDriver(objProgramArguments.getProperty("browser"), objProgramArguments.getProperty("machine"));
		}
		
		/**
		 * Parses the descriptor, builds driver options for the browser, starts the driver locally
		 * or on a grid, then wraps it for event logging and sets up waits, actions, reporting,
		 * Angular support and accessibility testing. The steps after the switch need objWebDriver
		 * set, and an unknown browser throws before reaching them. The two patterns target the
		 * leading letters and the text between the dot and the first plus, so for
		 * CHROME.<device>+HEADLESS+ADA they give CHROME and <device>.
		 */
		private void InitiateDriver(String sBrowserType, String sHostNameOrIP) throws Exception
		{ 
			// Stay 0 unless a headless add-in is present; they then hold the desktop size passed
			// to Chrome and Firefox as window-size.
			int iScreenWidthForHeadlessExecution = 0 , iScreenHeightForHeadlessExecution = 0;
			strBrowserType = Utility.RegExpExtract(sBrowserType, "[A-z]*").toUpperCase().trim();
			strMobileEmulationType = Utility.RegExpExtract(sBrowserType, ".*\\.([A-z,\\s,0-9]+)?(\\+.*)?", 1).trim();
			// Removing the type and '.device' from the upper-cased descriptor leaves only the
			// add-ins, e.g. CHROME.<device>+ADA becomes +ADA; the device is upper-cased here so
			// the replace finds it.
			strBrowserAddins = sBrowserType.toUpperCase().replace(strBrowserType, "").replace("." + strMobileEmulationType.toUpperCase(), "");
			URL objHostURL = null;
			
			// For Remotely configured run:
			// Consolidate given strHost to form URL to hit on. 
			if (sHostNameOrIP != null && !sHostNameOrIP.trim().equals("") && ! sHostNameOrIP.trim().toUpperCase().equals("LOCALHOST")) {
				//Split IP and Port parts of given value:
				String sHostIP = Utility.RegExpExtract(sHostNameOrIP,"(\\d+\\.\\d+\\.\\d+\\.\\d+)", 1);
				// Port is group 2 of IP:port with 2 to 5 digits; a host given as a name, without a
				// dotted IPv4 address, yields no IP.
				String sHostPort = Utility.RegExpExtract(sHostNameOrIP,"(\\d+\\.\\d+\\.\\d+\\.\\d+):(\\d{2,5})", 2);
				objHostURL = new URL("http://" + (sHostIP.isEmpty()?(sHostIP + "(invalid-ip-specified)"): sHostIP) + ":" + (sHostPort.isEmpty()?"4444":sHostPort) + "/wd/hub");
				System.out.println("Going to start remote run on the grid host URL : " + objHostURL.toString());
			}
			
			/** Browser add-ins **/ 
			String sAddinsUsedSummaryReportField = "";
			// Each '+'-separated token is matched exactly in upper case; unknown tokens and the
			// empty token before the first '+' match no case and are ignored, and a repeated token
			// only lists its feature twice in the report text.
			for(String strBrowserAddin: strBrowserAddins.split("\\+")){
				
				switch(strBrowserAddin)
				{
					case "HEADLESS":
					// HEADLESS and SILENT are synonyms.
					case "SILENT":
						// if silent-mode/headless execution is asked, set headless execution
							bSilentMode	= true;
							// Get the desktop dimensions for headless 
							Dimension objScreenSize =  Toolkit.getDefaultToolkit().getScreenSize();
							// The desktop size from AWT becomes the headless window size, so pages
							// lay out as on the local screen.
							iScreenWidthForHeadlessExecution = (int)objScreenSize.getWidth() ;
							iScreenHeightForHeadlessExecution = (int)objScreenSize.getHeight() ;
							
							// Builds a comma-separated list for the Features Enabled summary
							// entry.
							sAddinsUsedSummaryReportField += (sAddinsUsedSummaryReportField.isEmpty()? "Headless execution":", Headless execution");

						break;
						
					case "ADA":
						bADAEnabled = true;
						
						// Set add-in used field to report
						sAddinsUsedSummaryReportField += (sAddinsUsedSummaryReportField.isEmpty()? "ADA Testing":", ADA Testing");
						break;
						
					case "FLASH":
						bFlashEnabled = true;
						sAddinsUsedSummaryReportField += (sAddinsUsedSummaryReportField.isEmpty()? "Flash Addin" : ", Flash Addin");
						break;
				}
			}
			// Each branch sets both objWebDriver and objAugmentedDriver; remote drivers go through
			// the Augmenter so screenshot and script calls on objAugmentedDriver work.
			switch(strBrowserType)
			{
				case "SAFARI":
					// Safari gets no add-in or emulation options.
					if (objHostURL == null) {
						objWebDriver = new SafariDriver();
						objAugmentedDriver = objWebDriver;
					}
					else {
						objCapability = DesiredCapabilities.safari();
						objCapability.setPlatform(Platform.ANY);
						objWebDriver = new RemoteWebDriver(objHostURL, objCapability);
						objAugmentedDriver = new Augmenter().augment(objWebDriver);
					}
					break;
					
				case "CHROME":
					ChromeOptions objChromeOptions = new ChromeOptions();
					 
					// Headless Chrome also ignores certificate errors and disables the GPU.
					if (bSilentMode){
						objChromeOptions.addArguments("disable-gpu");
						objChromeOptions.addArguments("window-size=" + iScreenWidthForHeadlessExecution + "," + iScreenHeightForHeadlessExecution);
						objChromeOptions.addArguments("ignore-certificate-errors");
						objChromeOptions.setHeadless(true);
					}
					
					// Content-setting preferences allow the Flash plugin, and the window starts
					// maximised without info bars.
					if (bFlashEnabled){
						objChromeOptions.addArguments("--start-maximized");
						objChromeOptions.addArguments("disable-infobars");
						HashMap<String, Object> prefs = new HashMap<String, Object>();
						prefs.put("profile.default_content_setting_values.plugins", 1);
						prefs.put("profile.content_settings.plugin_whitelist.adobe-flash-player", 1);
						prefs.put("profile.content_settings.exceptions.plugins.*,*.per_resource.adobe-flash-player", 1);
						prefs.put("PluginsAllowedForUrls", "");
						objChromeOptions.setExperimentalOption("prefs", prefs);
					}
					
					// Chrome's mobileEmulation option receives the device name exactly as written
					// after the dot.
					if (!strMobileEmulationType.isEmpty()) {
						HashMap<String, String> mobileEmulation = new HashMap<String, String>();
						mobileEmulation.put("deviceName", strMobileEmulationType);
						objChromeOptions.setExperimentalOption("mobileEmulation", mobileEmulation);
					}
					
					// Local runs point the driver system property at the bundled executable before
					// constructing the driver.
					if (objHostURL == null) {
						// Set-up driver related environment settings and system variables
						String strPathToDriverExecutable = Utility.GetResourcePath("/drivers/chromedriver.exe");
						System.setProperty("webdriver.chrome.driver", strPathToDriverExecutable);
						objWebDriver = new ChromeDriver(objChromeOptions);
						objAugmentedDriver = objWebDriver;
					} else {
						objCapability = DesiredCapabilities.chrome();
						// Remote runs pass the same options under the goog:chromeOptions
						// capability key.
						objCapability.setCapability("goog:chromeOptions", objChromeOptions);
						objWebDriver = new RemoteWebDriver(objHostURL, objCapability);
						objAugmentedDriver = new Augmenter().augment(objWebDriver);
					}
					break;

				case "FIREFOX":

					FirefoxOptions objFFOptions = new FirefoxOptions();

					// Firefox gets the same headless arguments but no Flash or emulation settings.
					if (bSilentMode){
						objFFOptions.addArguments("window-size=" + iScreenWidthForHeadlessExecution + "," + iScreenHeightForHeadlessExecution);
						objFFOptions.addArguments("ignore-certificate-errors");
						objFFOptions.setHeadless(true);
					}

					if (objHostURL == null) {
						// Set-up driver related environment settings and system variables
						String strPathToDriverExecutable = Utility.GetResourcePath("/drivers/geckodriver.exe");
						System.setProperty("webdriver.gecko.driver", strPathToDriverExecutable);
						objWebDriver = new FirefoxDriver(objFFOptions);
						objAugmentedDriver = objWebDriver;
					} else {
						objCapability = DesiredCapabilities.firefox();
						objCapability.setCapability("moz:firefoxOptions", objFFOptions);
						objWebDriver = new RemoteWebDriver(objHostURL, objCapability);
						objAugmentedDriver = new Augmenter().augment(objWebDriver);
					}
					break;
					
				case "EDGE":
					// Before a local Edge start, waits up to about three seconds for an earlier
					// MicrosoftWebDriver.exe to exit, then kills it if still alive and pauses 500
					// ms, so no earlier driver process is running when the new one starts.
					if (objHostURL == null) {
						int iCount = 3;
						while (Utility.IsProcessAlive("MicrosoftWebDriver.exe") && iCount > 0)
						{
							iCount --;
							Thread.sleep(1000);
						}
						if (Utility.IsProcessAlive("MicrosoftWebDriver.exe"))
						{
							Utility.KillProcessByName("MicrosoftWebDriver.exe");
							Thread.sleep(500);
						}
							
						// Set-up driver related environment settings and system variables
						String strPathToDriverExecutable = Utility.GetResourcePath("/drivers/MicrosoftWebDriver.exe");
						System.setProperty("webdriver.edge.driver", strPathToDriverExecutable);
						objWebDriver = new EdgeDriver();
						objAugmentedDriver = objWebDriver;
					} else {
						objCapability = DesiredCapabilities.edge();
						objWebDriver = new RemoteWebDriver(objHostURL, objCapability);
						objAugmentedDriver = new Augmenter().augment(objWebDriver);
					}
					break;

				case "OPERA":
					// Opera options travel as an operaOptions capability on an empty capability
					// set; local runs locate the browser binary under the user's LOCALAPPDATA
					// folder.
					objCapability = new DesiredCapabilities();
					if (objHostURL == null) {
						String strPathToDriverExecutable;
						OperaOptions operaOptions = new OperaOptions();
						operaOptions.setBinary(System.getenv("LOCALAPPDATA")+"\\Programs\\Opera\\launcher.exe");
						objCapability.setCapability("operaOptions", operaOptions);
						strPathToDriverExecutable = Utility.GetResourcePath("/drivers/operadriver.exe");
						System.setProperty("webdriver.opera.driver", strPathToDriverExecutable);
						objWebDriver = new OperaDriver(objCapability);
						objAugmentedDriver = objWebDriver;
					} else {
						OperaOptions operaOptions = new OperaOptions();
						operaOptions.setBinary("<REMOTEMACHINE Path>\\launcher.exe");
						objCapability.setCapability("operaOptions", operaOptions);
						objWebDriver = new RemoteWebDriver(objHostURL, objCapability);
						objAugmentedDriver = new Augmenter().augment(objWebDriver);
					}
					break;

				 
				case "IE":
					// IE runs ignore protected-mode settings and require window focus, both
					// locally and on a grid.
					objCapability = DesiredCapabilities.internetExplorer();
					objCapability.setCapability("ignoreProtectedModeSettings", true); 
					objCapability.setCapability("requireWindowFocus", true);
					
					if (objHostURL == null) {
						// Set-up driver related environment settings and system variables
						String strPathToDriverExecutable = Utility.GetResourcePath("/drivers/IEDriverServer.exe");
						System.setProperty("webdriver.ie.driver", strPathToDriverExecutable);
						try {
							objWebDriver = new InternetExplorerDriver(objCapability);
						}
						catch (Exception ex)
						{
							throw ex;
						}
						objAugmentedDriver = objWebDriver;
					} else {
						try {
							objWebDriver = new RemoteWebDriver(objHostURL, objCapability);
						}
						catch (Exception ex) {
							throw ex;
						}
						objAugmentedDriver = new Augmenter().augment(objWebDriver);
					}
					break;
				
				// Any browser name outside these cases stops construction here.
				default:
					throw new Exception("Unimplemented Browser Type specified : " + strBrowserType);
			}

			// Registers the first window handle as the bottom of the window stack; CloseChild
			// returns when only one handle is left, so it never pops this one.
			Window.SetParentWindow(objWebDriver.getWindowHandle());
			
			// Neat as usual way to register your custom event listener 
			objWebDriver = new EventFiringWebDriver(objWebDriver).register(new CustomEventListener());
			
			// Initialize Wait object and Action object 
			// 1 - Initialize the wait variable with synch. wait time and polling interval
			SetSynchWaitTime(nSynchWaitInMillis);
			// 2 - Instantiate action object for advanced/Synthesized action support 
			objAction = new Actions(objWebDriver);
					
			// Reporting writes the browser (with the device when present), any add-ins and the
			// host string given by the caller into the summary.
			if (GLOBAL_boolSettingReportsEnabled){
				objReporter.AddToSummary("Browser", strMobileEmulationType.equals("")? strBrowserType : strBrowserType + "." + strMobileEmulationType );
				objReporter.AddToMetadata("SummaryReportFields", "Browser :" + (strMobileEmulationType.equals("")? strBrowserType : strBrowserType + "." + strMobileEmulationType ));
					
				if (!sAddinsUsedSummaryReportField.isEmpty()) {
					objReporter.AddToSummary("Features Enabled", sAddinsUsedSummaryReportField);
				}
				if (objHostURL != null) {
					objReporter.AddToSummary("Remote Server", sHostNameOrIP);
				}
			}
				
			// NgWebDriver runs its Angular waits through the wrapped driver's script executor.
			objNgWebDriver = new NgWebDriver((JavascriptExecutor) objWebDriver);
			Angular = new CustomElement(By.xpath("/*"), objWebDriver).Angular;
			
			// Only with the ADA add-in; otherwise objContinuum stays null and GetNativeWebElement
			// skips the URL check.
			if (bADAEnabled)
				objContinuum = new AccessContinuum(this);
		}
	

		/**
		 * Finalizes and drops the reporter first, then, when asked, closes the current window and
		 * quits the driver; the driver reference is cleared either way, so with false the browser
		 * stays open but this client can no longer drive it.
		 */
		@Override
		public void Finalize(boolean boolCloseBrowser) {
			
			if (objReporter != null) {
				objReporter.Finalize();
				objReporter = null;
			}

			if (objWebDriver != null) {
				if (boolCloseBrowser)
				{
					objWebDriver.close();
					objWebDriver.quit();
				}
				objWebDriver = null;
			}
		}
		
		/**
		 * Closes the browser by default.
		 */
		public void Finalize() throws Exception {
			this.Finalize(true);
		}

			
		/**
		 * Listener registered on the event-firing driver; it logs each navigation and each
		 * element's click or value change with a screenshot, and remembers every locator tried.
		 * Its callbacks run inside the driver's own calls, so each screenshot delays the action it
		 * reports.
		 */
		public class CustomEventListener implements WebDriverEventListener {
		     
		    // Navigation Events
		    public void beforeNavigateTo(String url, WebDriver driver) {}
		     
		    /**
		     * Screenshot of the whole page, without element highlight.
		     */
		    public void afterNavigateTo(String url, WebDriver driver) {
		    	Log("Browser nagivation", "Browser navigation to url: " + url,TakeSnapShot());
		    }
		     
		    public void beforeNavigateBack(WebDriver driver) {}
		     
		    public void afterNavigateBack(WebDriver driver) {}
		 
		    public void beforeNavigateForward(WebDriver driver) {}
		     
		    public void afterNavigateForward(WebDriver driver) {}
		 
		    public void beforeNavigateRefresh(WebDriver driver){}

		    public void afterNavigateRefresh(WebDriver driver){}
		     
		    // FindBy Events
		    public void beforeFindBy(By by, WebElement element, WebDriver driver){
		    	// Kept so GetElementDescription can name an element that has no readable property.
		    	strRecentlyAttemptedIdentification = by.toString();
		    }
		     
		    public void afterFindBy(By by, WebElement element, WebDriver driver){}

		    // ClickOn Events
		    public void beforeClickOn(WebElement element, WebDriver driver) {
		    	// The description and red-outlined snapshot are taken before the click, while the
		    	// element is still on the page.
		    	String strQualifiedName = GetElementDescription(element);
		    	Log("Click " + strQualifiedName, "Next step is to click on the webelement " + strQualifiedName,TakeSnapShot(element));
		    }
		     
		    public void afterClickOn(WebElement element, WebDriver driver) {}

		    // ValueChange Events
		    public void beforeChangeValueOf(WebElement element, WebDriver driver, CharSequence[] strValues) {
		    	// clear() on the event-firing driver reports a value change with null keys, so
		    	// clears are not logged here; only typing is.
		    	if (strValues != null) {
		    	String strQualifiedName = GetElementDescription(element);
		    	Log("Change value " + strQualifiedName, "Next step is to change value of the webelement " + strQualifiedName,TakeSnapShot(element));
				}
		    }
		 
		    
		    public void afterChangeValueOf(WebElement element, WebDriver driver, CharSequence[] strValues){}
		    
		    // JavaScript run Events
		    public void beforeScript(String script, WebDriver driver){}
		    public void afterScript(String script, WebDriver driver){}

		    // Got Text of the Element
		    public void beforeGetText(WebElement element, WebDriver driver){}
		    public void afterGetText(WebElement element, WebDriver driver, String text){}
		    
			public void onException(Throwable arg0, WebDriver arg1) { }
			public <X> void afterGetScreenshotAs(OutputType<X> arg0, X arg1) { }
			public <X> void beforeGetScreenshotAs(OutputType<X> arg0) { }
			public void afterAlertAccept(WebDriver arg0) { }
			public void afterAlertDismiss(WebDriver arg0) { }
			public void afterSwitchToWindow(String arg0, WebDriver arg1) { }
			public void beforeAlertAccept(WebDriver arg0) { }
			public void beforeAlertDismiss(WebDriver arg0) { }
			public void beforeSwitchToWindow(String arg0, WebDriver arg1) { }

		}

	// Supporting custom methods and properties 
	
	public void ReturnFromActiveFrames() {
		// to switchTo the default content 
		objWebDriver.switchTo().defaultContent(); 
	}

	
	/**
	 * Static helper that needs no client instance; the client's and the element's ElementByLocator
	 * both use it.
	 */
	public static class ByEx{

		// Custom Element identification method from a "LOCATORTYPE=value" string
		public static By genericLocator (String strDescriptiveProperty) throws Exception
		{
			try 
			{
				// Splits at the first '=' only, so the value may contain '='; e.g.
				// xpath=//a[@id='x'] gives XPATH and //a[@id='x']. The type is trimmed and
				// upper-cased, the value is used as given.
				String[] arrPartsLocator = strDescriptiveProperty.split("=", 2);
				String strLocatorName = arrPartsLocator[0].trim().toUpperCase(); 
				String strLocatorValue = arrPartsLocator[1];
				
				switch(strLocatorName)
				{
				// CSS and CSSSELECTOR are aliases.
				case "CSS":
				case "CSSSELECTOR":
					return By.cssSelector(strLocatorValue);
				case "PARTIALLINKTEXT":
					return By.partialLinkText(strLocatorValue);
				case "LINKTEXT":
					return By.linkText(strLocatorValue);
				case "ID":
					return By.id(strLocatorValue);
				case "XPATH":
					return By.xpath(strLocatorValue);
				case "CLASSNAME":
					return By.className(strLocatorValue);
				case "NAME":
					return By.name(strLocatorValue);
				case "TAGNAME":
					return By.tagName(strLocatorValue);
				}
			} catch (Exception ex)
			{
				// Build the good-enough and contextually correct error message
			}
			// Reached for an unknown type name and, through the catch, for a null string or one
			// without '=', whose missing second part throws inside the try.
			throw new Exception ("Incorrect object identification string - " + strDescriptiveProperty);
		}
	}
	
	/**
	 * Element handle that keeps a locator, a search root and optional filters, and resolves the
	 * live WebElement again on every call, so a page reload between calls does not leave it stale.
	 * It implements WebElement by forwarding to that resolved element, with sendKeys clearing
	 * first.
	 */
	public class CustomElement implements WebElement{
		
		//WebElement implicated by this Custom Element
		protected By objByIdentification = null;

		//Qualification to form part of identification
		private int nIndexIdentification = 0;
		/**
		 * Empty means no text filter; otherwise GetNativeWebElement returns the first match whose
		 * whole visible text matches this expression.
		 */
		private String strVisibleTextRegExpMatch = "";
		
		// if partial Webelement chaining is required, the leaf node webelement in the UI Map 
		protected SearchContext objWebElementActiveRoot = null;

		/**
		 * Drop-down, checkbox, table and Angular views of this same element; each resolves it
		 * through GetNativeWebElement when used.
		 */
		public CustomSelect AsDropDown = new CustomSelect();
		public CustomCheckBox AsCheckBox = new CustomCheckBox();
		public CustomTable AsTable = new CustomTable();
		public CustomAngular Angular = new CustomAngular(); 
		
		/**
		 * Sets the client-wide flag, not a per-element one, so one Angular finder turns on the
		 * Angular wait for all later lookups.
		 */
		private void AngularAppAutoSynch(boolean bSynchApp)
		{
			bAngularAppAutoSynch = bSynchApp;
		}
		
		/**
		 * Angular locator factories; each returns a child searched beneath this element as
		 * resolved at that moment, and switches on Angular auto-synchronisation.
		 */
		public class CustomAngular
		{
			public CustomElement ElementByModel(String sModel){
				AngularAppAutoSynch(true);
				return new CustomElement(ByAngular.model(sModel), GetNativeWebElement());
			}

			public CustomElement ElementByBinding(String sBinding){
				AngularAppAutoSynch(true);
				return new CustomElement(ByAngular.binding(sBinding), GetNativeWebElement());
			}

			public CustomElement ElementByExactBinding(String sExactBinding){
				AngularAppAutoSynch(true);
				return new CustomElement(ByAngular.exactBinding(sExactBinding), GetNativeWebElement());
			}

			public CustomElement ElementByButtonText(String sButtonText){
				AngularAppAutoSynch(true);
				return new CustomElement(ByAngular.buttonText(sButtonText), GetNativeWebElement());
			}

			public CustomElement ElementByPartialButtonText(String sPartialButtonText){
				AngularAppAutoSynch(true);
				return new CustomElement(ByAngular.partialButtonText(sPartialButtonText), GetNativeWebElement());
			}

			public CustomElement ElementByCssContainingText(String sCssSelector, String sSearchText){
				AngularAppAutoSynch(true);
				return new CustomElement(ByAngular.cssContainingText(sCssSelector, sSearchText), GetNativeWebElement());
			}

			public CustomElement ElementByOptions(String sOptions){
				AngularAppAutoSynch(true);
				return new CustomElement(ByAngular.options(sOptions), GetNativeWebElement());
			}

			public CustomElement ElementByRepeater(String sRepeater){
				AngularAppAutoSynch(true);
				return new CustomElement(ByAngular.repeater(sRepeater), GetNativeWebElement());
			}

			public CustomElement ElementByRepeater(String sRepeater, int iRow){
				AngularAppAutoSynch(true);
				return new CustomElement(ByAngular.repeater(sRepeater).row(iRow), GetNativeWebElement());
			}

			public CustomElement ElementByRepeater(String sRepeater, int iRow, String sColumn){
				AngularAppAutoSynch(true);
				return new CustomElement(ByAngular.repeater(sRepeater).row(iRow).column(sColumn), GetNativeWebElement());
			}

			public CustomElement ElementByExactRepeater(String sExactRepeater){
				AngularAppAutoSynch(true);
				return new CustomElement(ByAngular.exactRepeater(sExactRepeater), GetNativeWebElement());
			}

			public CustomElement ElementByExactRepeater(String sExactRepeater, int iRow){
				AngularAppAutoSynch(true);
				return new CustomElement(ByAngular.exactRepeater(sExactRepeater).row(iRow), GetNativeWebElement());
			}

			public CustomElement ElementByExactRepeater(String sExactRepeater, int iRow, String sColumn){
				AngularAppAutoSynch(true);
				return new CustomElement(ByAngular.exactRepeater(sExactRepeater).row(iRow).column(sColumn), GetNativeWebElement());
			} 
		}
		
		// Access to native functionality of webelement
		protected CustomElement(By objByIdentification, SearchContext objWebElementChained){
			// A null chain means the search starts from the whole page through the client's
			// current driver; otherwise from the given context, which child finders pass as an
			// already resolved WebElement.
			this.objByIdentification = objByIdentification;
			
			// Get the active page/frame's parent web element
			objWebElementActiveRoot = objWebElementChained == null?objWebDriver : objWebElementChained;
		}
		

		/**
		 * Table helpers; rows are direct tr children plus those in thead, tbody and tfoot,
		 * numbered from 1 in document order, so with one header row and three body rows, row 2 is
		 * the first body row.
		 */
		public class CustomTable
		{
			// Get row count of the table
			public int GetRowCount() {
				// XPath union returns each row once, in document order.
				return GetNativeWebElement().findElements(By.xpath("./tr|./thead/tr|./tbody/tr|./tfoot/tr")).size();
			
			}
			
			// Get column count in a row#
			public int GetColumnCount(int iRowNo) throws Exception {
				// The row number is checked against the live count first; e.g. with 4 rows, 0 or 5
				// throws with the valid range in the message.
				int iTotalRowCount = GetRowCount();
				if (iRowNo < 1 || iRowNo > iTotalRowCount ){
					throw new Exception ("GetColumnCount(iRowNo) -> Invalid Row No : " + iRowNo  + ", valid range [1 to " + iTotalRowCount + "]");
				}
				// Cells are the row's direct th and td children, and both kinds are counted.
				return GetNativeWebElement().findElement(By.xpath("(./tr|./thead/tr|./tbody/tr|./tfoot/tr)["+ iRowNo + "]")).findElements(By.xpath("./th|td")).size();
			}
			
			// Gets the web element object for the cell at nRow# & nColumn#
			public CustomElement GetCellElement(int iRow, int iColumn) throws Exception {
				// Validates the row, then the column, so an error names the first index out of
				// range; the cell comes back as a wrapper chained on the row element resolved now.
				int iTotalRowCount = GetRowCount();
				if (iRow < 1 || iRow > iTotalRowCount ){
					throw new Exception ("GetCellElement(int iRow, int iColumn) -> Invalid Row No : " + iRow  + ", valid range [1 to " + iTotalRowCount + "]");
				}
				int iTotalColumnCount = GetColumnCount(iRow);
				if (iColumn < 1 || iColumn > iTotalColumnCount ){
					throw new Exception ("GetCellElement(int iRow, int iColumn) -> Invalid Column No : " + iColumn  + ", valid range [1 to " + iTotalColumnCount + "]");
				}
				
				return new CustomElement(By.xpath("(./th|td)["+ iColumn + "]"), GetNativeWebElement().findElement(By.xpath("(./tr|./thead/tr|./tbody/tr|./tfoot/tr)["+ iRow + "]")));
			}
			
			// Gets the cell text for the cell at nRow# & nColumn#
			public String GetCellValue(int iRow, int iColumn) throws Exception {
				// The cell wrapper resolves again inside getText, so the text is current at the
				// time of the call.
				return GetCellElement(iRow, iColumn).getText();
			}
		}
		
		//  NOTE: -> valid for CheckBoxes Only
		public class CustomCheckBox
		{

			/**
			 * Clicks only when the box is unchecked, so repeated calls leave it checked; the log
			 * entry with a red-outlined snapshot comes first, then the element is scrolled into
			 * view and clicked, which the listener logs as well.
			 */
			public void Check() {
				WebElement objWebElement = GetNativeWebElement();
				
				boolean boolCurrentState = objWebElement.isSelected();
				String strQualifiedName = GetElementDescription(objWebElement);
				
				if (!boolCurrentState) {
					Log("Check the checkbox", "Next step is to Check the checkbox " + strQualifiedName ,TakeSnapShot(objWebElement));
					ufxFocus();
					objWebElement.click();
				}
			}
			
			/**
			 * Mirror of Check: clicks only when the box is currently selected.
			 */
			public void UnCheck() {
				WebElement objWebElement = GetNativeWebElement();
				
				boolean boolCurrentState = objWebElement.isSelected();
				String strQualifiedName = GetElementDescription(objWebElement);
				
				if (boolCurrentState) {
					Log("Uncheck the checkbox", "Next step is to Uncheck the checkbox " + strQualifiedName,TakeSnapShot(objWebElement));
					ufxFocus();
					objWebElement.click();
				}
			}
			
			public boolean IsChecked(){
				WebElement objWebElement = GetNativeWebElement();
				return objWebElement.isSelected();
			}
		}
		
		// NOTE: -> valid methods for drop down webelements only 
		public class CustomSelect
		{

			// get number of items in Select WebElement
			public int GetItemCount() { 
				        // Select wraps the resolved element; the library rejects elements that are
				        // not select tags.
				        Select objSelect =  new Select(GetNativeWebElement());
				        return objSelect.getOptions().size();
			}
			
			// get text of the first selected option 
			public String GetSelectedItemText() { 
						Select objSelect = new Select(GetNativeWebElement());
						// No options gives null, and so does a list with none selected; otherwise
						// the text of the first selected option.
						if (objSelect.getOptions().size() == 0)
							return null;
						
						for(WebElement objOption:objSelect.getOptions())
						{
							if(objOption.isSelected())
								return objOption.getText();
						}
						return null; 
			}
			
			// Get the value of the first selected option
			public String GetSelectedItemValue() {
				WebElement objOption;
				
				Select objSelect = new Select(GetNativeWebElement());
				if (objSelect.getOptions().size() == 0)
					return null;
				
				// Same scan as GetSelectedItemText, but returns the value attribute of the first
				// selected option.
				for (Iterator<WebElement> objListOptions = objSelect.getOptions().iterator(); objListOptions.hasNext(); ) {
					objOption = objListOptions.next();
					if(objOption.isSelected())
						return objOption.getAttribute("value");
				}
				return null;
			}
			
			/**
			 * Checks whether any option's text equals sItem or, with bRegExpMatch, matches it as a
			 * whole-string regular expression; e.g. Item.* matches Item 2 but Item does not. Text
			 * comes from outerText, trimmed, falling back to getText when that read fails,
			 * including when outerText is null and trim throws.
			 */
			public boolean IsItemExist(String sItem, boolean bRegExpMatch)
			{
				String strListItem;
				WebElement objOption;
				
				Select objSelect = new Select(GetNativeWebElement());

				for (Iterator<WebElement> objListOptions = objSelect.getOptions().iterator(); objListOptions.hasNext(); ) {
					objOption = objListOptions.next();
						strListItem = ""; 
						try
						{ strListItem = objOption.getAttribute("outerText").trim(); }
						catch (Exception e)
						{ strListItem = objOption.getText().trim();}

						if (bRegExpMatch)
						{
							if (strListItem.matches(sItem))
								return true;
						}
						else if(strListItem.contentEquals(sItem))
						{
							return true;
						}
					}
				return false;
			}
		
			public boolean IsItemExist(String sItem)
			{
				return IsItemExist(sItem, false);
			}
			
			/**
			 * Finds the first option whose text matches as in IsItemExist and returns its selected
			 * state; it also returns false when no option matches, so a missing item and an
			 * unselected one look alike.
			 */
			public boolean IsItemSelected(String sItem, boolean bRegExpMatch)
			{
				String strListItem;
				WebElement objOption;
				
				Select objSelect = new Select(GetNativeWebElement());
				
				
				for (Iterator<WebElement> objListOptions = objSelect.getOptions().iterator(); objListOptions.hasNext(); ) {
					objOption = objListOptions.next();
					strListItem = "";
					try
					{ strListItem = objOption.getAttribute("outerText").trim(); }
					catch (Exception e)
					{ strListItem = objOption.getText().trim();}
					
					if (bRegExpMatch)
					{
						if (strListItem.matches(sItem))
							return objOption.isSelected();
					}
					else if(strListItem.contentEquals(sItem))
					{
						return objOption.isSelected();
					}

				}
				return false;
			}
		
			public boolean IsItemSelected(String sItem)
			{
				return IsItemSelected(sItem, false);
			}
			
			// select option in drop down element by text
			public void SelectItemByText(String strItemTextToSelect) throws Exception {
				
				// Uses the library's visible-text matching, which throws when no option has that
				// text.
				Select objSelect =  new Select(GetNativeWebElement());
				objSelect.selectByVisibleText(strItemTextToSelect);
			}
			
			// select option in drop down element by value
			public void SelectItemByValue(String strItemValueToSelect) {
				// selectByValue throws when no option has that value.
				Select objSelect =  new Select(GetNativeWebElement());
				objSelect.selectByValue(strItemValueToSelect);
					
			}
			
			public void SelectItemByIndex(int intItemIndexToSelect) throws Exception {
				Select objSelect =  new Select(GetNativeWebElement());
				
				// Valid indexes run from 0 to the option count minus 1; e.g. with 3 options, index
				// 3 logs a red message expecting 0 to 2.
				if (intItemIndexToSelect >= objSelect.getOptions().size() || intItemIndexToSelect < 0)
				{
					Log("Unable to select item with given index " + intItemIndexToSelect + ". Expecting an index between 0 and " + (objSelect.getOptions().size() - 1) + "[COLOR:RED]" );
				}
				
				// Runs even after that message, so an out-of-range index still reaches Select,
				// which throws when no option has that index.
				objSelect.selectByIndex(intItemIndexToSelect);
			}
			
		}
		
		
		/**
		 * Child finders resolve this element now and search beneath it; the child keeps that
		 * resolved element as its root, so the parent is not found again when the child is used
		 * later.
		 */
		public CustomElement ElementByXpath(String xpathExpression) {
			return new CustomElement(By.xpath(xpathExpression), GetNativeWebElement());
		}
		public CustomElement ElementByID(String strID) {
			return new CustomElement(By.id(strID), GetNativeWebElement());
		}
		public CustomElement ElementByName(String strName) {
			return new CustomElement(By.name(strName), GetNativeWebElement());
		}
		public CustomElement ElementByCssSelector(String strCssSelector) {
			return new CustomElement(By.cssSelector(strCssSelector), GetNativeWebElement());
		}
		public CustomElement ElementByPartialLinkText(String strLinkTextPartialOrFull) {
			return new CustomElement(By.partialLinkText(strLinkTextPartialOrFull), GetNativeWebElement());
		}
		public CustomElement ElementByLinkText(String strLinkText) {
			return new CustomElement(By.linkText(strLinkText), GetNativeWebElement());
		}
		public CustomElement ElementByClassName(String strClassName) {
			return new CustomElement(By.className(strClassName), GetNativeWebElement());
		}
		public CustomElement ElementByTagName(String strTagName) {
			return new CustomElement(By.tagName(strTagName), GetNativeWebElement());
		}
		/**
		 * Uses the LOCATORTYPE=value syntax of ByEx.genericLocator and throws for strings it
		 * cannot parse.
		 */
		public CustomElement ElementByLocator(String strDescriptiveProperty) throws Exception {
			return new CustomElement(ByEx.genericLocator(strDescriptiveProperty), GetNativeWebElement());
		}

		// get child element of this element identified by the given locator
		public CustomElement Element(By byIdentifier) throws Exception {
			return new CustomElement(byIdentifier, GetNativeWebElement());
		}

		// Filters the identified elements by zero-based index or by visible text regular expression
		public CustomElement ElementFilter (int nIndexZeroBased) {
			// Changes and returns this same wrapper; 0 and negative values take the first match,
			// larger ones pick that position among all matches.
			nIndexIdentification = nIndexZeroBased;
			return this;
		}
		public CustomElement ElementFilter (String strVisibleTextRegExpMatch) {
			// Also changes this same wrapper; once set, the text filter takes precedence over any
			// index filter.
			this.strVisibleTextRegExpMatch = strVisibleTextRegExpMatch;
			return this;
		}

		// Resolves the native webelement, applying any index or text filter
		protected WebElement GetNativeWebElement (){
			
			// The accessibility check runs before each lookup but acts only when the page URL
			// differs from the last one tested, so a page is tested once each time the URL changes
			// to it.
			String sCurrentPageUrl = SeleniumClient.this.objWebDriver.getCurrentUrl(); 
			
			if (SeleniumClient.this.bADAEnabled && !sCurrentPageUrl.equalsIgnoreCase(sActivePageUrl)){
				System.out.println("*************Url changed*************" + sCurrentPageUrl);
				sActivePageUrl = sCurrentPageUrl;
				
				objContinuum.TestAccessibility();
			}
			
			
			// Collects the locator plus any filter for the error message and for
			// GetElementDescription.
			String strAttemptedIdentification = objByIdentification.toString();
			WebElement objWebElement;
			
			// implicit Angular application synchronization
			if (bAngularAppAutoSynch) WaitForAngularRequestsToFinish();
			try
			{
				if(strVisibleTextRegExpMatch.equals(""))
				{
					// Index 0 needs no list, since findElement already gives the first match.
					if(nIndexIdentification > 0)
					{
						strAttemptedIdentification += " (index filter=" + nIndexIdentification + ")";
						// An index past the end throws and is reported below with the index in the
						// message.
						return objWebElementActiveRoot.findElements(objByIdentification).get(nIndexIdentification);
					}
					return objWebElementActiveRoot.findElement(objByIdentification);
				}
				else
				{
					strAttemptedIdentification += " (text filter=" + strVisibleTextRegExpMatch + ")";
					
					// Pattern.matches tests the whole visible text; e.g. filter Save.* matches
					// Save draft, but filter Save does not match Save draft.
					for (Iterator<WebElement> iteratorWebElements = objWebElementActiveRoot.findElements(objByIdentification).iterator(); iteratorWebElements.hasNext();) {
						objWebElement = iteratorWebElements.next();
						if (Pattern.matches(strVisibleTextRegExpMatch, objWebElement.getText())) 
							return objWebElement;
					}
				}
			}
			catch(Exception e)
			{
				// Any lookup failure, including not found, becomes an unchecked exception naming
				// the attempted locator and filters, with the cause kept.
				strRecentlyAttemptedIdentification = strAttemptedIdentification;
				throw new RuntimeException ("Element identification issue - " + strRecentlyAttemptedIdentification, e);
			}
			strRecentlyAttemptedIdentification = strAttemptedIdentification;
			// Reached only when the text filter matched no element.
			throw new RuntimeException ("Element identification issue - " + strRecentlyAttemptedIdentification);
		}
		
		
		// ### Supporting methods for Custom element 

		public <X> X getScreenshotAs(OutputType<X> arg0) throws WebDriverException {
			return GetNativeWebElement().getScreenshotAs(arg0);
		}
		
		// Click; uses the ENTER key instead on IE browsers
		public void ufxClick(){
			// On IE, pressing ENTER on the element stands in for the click.
			WebElement objWebElement = GetNativeWebElement();
			
			if (SeleniumClient.this.strBrowserType.equals("IE"))
				objWebElement.sendKeys(Keys.ENTER);
			else
				objWebElement.click();
		}
		
			
		// TAB out from input field
		public void ufxTabOut(){
			WebElement objWebElement = GetNativeWebElement();
			objWebElement.sendKeys(Keys.TAB);
		}
		
		// type text in input field field on webpage
		public void ufxTypeText(String sTextVal, int iTypeDelay) throws InterruptedException{
			// Clicks, clears, then sends one key per character with iTypeDelay ms before each;
			// e.g. abc with 100 sleeps about 300 ms in all.
			WebElement objWebElement = GetNativeWebElement();
			objWebElement.click();
			objWebElement.clear();
			
			for(char c: sTextVal.toCharArray())
			{
				Thread.sleep(iTypeDelay);
				objWebElement.sendKeys(String.valueOf(c));
			}
		}
		
		// moves to element and performs mouse over 
		public void ufxMouseOver(){
			// Moves over the parent first, then over the element, in one built action, so the
			// pointer passes the parent before reaching the element.
			WebElement objElement = GetNativeWebElement();
			WebElement objParent = objElement.findElement(By.xpath("./.."));
			
		    objAction.moveToElement(objParent);

			objAction.moveToElement(objElement);
			objAction.build().perform(); 
		}
		
		/**
		 * Uses the client's shared Actions object on the wrapped driver.
		 */
		public void ufxDoubleClick(){		
			objAction.doubleClick(GetNativeWebElement()).build().perform();
		}
		
		
		public void ufxRightClick(){		
			objAction.contextClick(GetNativeWebElement()).build().perform();
		}
		
		/**
		 * Counts matches beneath the root, without filters and without waiting.
		 */
		public int ufxGetMatchingElementsCount(){
			try {
				return objWebElementActiveRoot.findElements(objByIdentification).size();
			} catch (NoSuchElementException ex) {
				return 0; // Angular locators throw where the others give an empty list
			}
		}
			
		public <T extends WebElement> T findElement(By arg0) {
			return GetNativeWebElement().findElement(arg0);
		}

		public <T extends WebElement> List<T> findElements(By arg0) {
			return GetNativeWebElement().findElements(arg0);
		}

		public String getAttribute(String sAttribute) {
			return GetNativeWebElement().getAttribute(sAttribute);
		}

		
		public String getCssValue(String sPropertyName) {
			return GetNativeWebElement().getCssValue(sPropertyName);
		}

		
		public Point getLocation() {
			return GetNativeWebElement().getLocation();
		}

		
		public Rectangle getRect() {
			return GetNativeWebElement().getRect();
		}

		
		public org.openqa.selenium.Dimension getSize() {
			return GetNativeWebElement().getSize();
		}

		
		public String getTagName() {
			return GetNativeWebElement().getTagName();
		}

		
		public String getText() {
			return GetNativeWebElement().getText();
		}

		
		public boolean isDisplayed() {
			return GetNativeWebElement().isDisplayed();
		}

		
		public boolean isEnabled() {
			return GetNativeWebElement().isEnabled();
		}

		
		public boolean isSelected() {
			return GetNativeWebElement().isSelected();
		}

		
		/**
		 * Unlike WebElement.sendKeys, clears the field first so the keys replace existing text.
		 */
		public void sendKeys(CharSequence... arg0) {
			WebElement objWebElement = GetNativeWebElement(); 
			objWebElement.clear();
			objWebElement.sendKeys(arg0);
		}
		
		public void clear() {
			GetNativeWebElement().clear();
		}

		public void click() {
			// The resolved element comes from the event-firing driver, so the listener logs the
			// click with a snapshot.
			WebElement objWebElement = GetNativeWebElement(); 
			objWebElement.click();
		}

		
		public void submit() {
			GetNativeWebElement().submit();
		}


		/**
		 * Polls every nSynchResponsivenessInMillis until a match appears, then checks once more;
		 * attempts = nTimeOut / step, and the loop sleeps at most attempts minus 1 times. E.g.
		 * 20000 ms gives 20 attempts and up to 19 one-second sleeps; 1000 ms or less gives no
		 * sleep, just the immediate checks.
		 */
		public boolean ufxIsExists(int nTimeOut) throws InterruptedException
		{
			try
			{	
				 
				int nAttemptsRemaining = nTimeOut / nSynchResponsivenessInMillis;
				while (objWebElementActiveRoot.findElements(objByIdentification).size() == 0 && (--nAttemptsRemaining) > 0)
				{ 
					Thread.sleep(nSynchResponsivenessInMillis);
				}
				
				if (objWebElementActiveRoot.findElements(objByIdentification).size() > 0)
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			catch (Exception ex)
			{
				// Fall back to an explicit wait on the driver
				try {
					// The fallback searches the whole page from the driver, not from this
					// element's root, and rounds the timeout down to whole seconds, e.g. 1500 ms
					// waits 1 s.
					WebDriverWait objSyncWait = new WebDriverWait(objWebDriver, nTimeOut / 1000);
					objSyncWait.ignoring(StaleElementReferenceException.class);
					List<WebElement> lstElements = objSyncWait.until(ExpectedConditions.presenceOfAllElementsLocatedBy(objByIdentification));
					if (lstElements.size() > 0){
					return true;
					}
					else
					return false;
				} catch (Exception e) {
					// A timeout here counts as not existing.
					return false;
				}
			}
		}
		public boolean ufxIsExists() throws InterruptedException
		{
			return ufxIsExists(nSynchWaitInMillis);
		}
		/**
		 * Same attempt arithmetic as ufxIsExists, waiting for the count to reach 0; Angular
		 * locators that throw count as 0.
		 */
		public boolean ufxIsNotExists(int nTimeOut) throws InterruptedException
		{
			int nAttemptsRemaining = nTimeOut / nSynchResponsivenessInMillis;
			while (ufxGetMatchingElementsCount() > 0 && (--nAttemptsRemaining) > 0 )
				Thread.sleep(nSynchResponsivenessInMillis);
			if (ufxGetMatchingElementsCount() == 0)
			{
				return true;
			}
			return false;
		}

		public boolean ufxIsNotExists() throws InterruptedException
		{
			return ufxIsNotExists(nSynchWaitInMillis);
		}
		
		/**
		 * Checks existence for up to one second, then treats only display:none as hidden; an
		 * element hidden by other means still counts as visible.
		 */
		public boolean ufxIsVisible() throws InterruptedException
		{
			if (ufxIsExists(1000))
			{
				return !(GetNativeWebElement().getCssValue("display").equalsIgnoreCase("none"));
			}
			return false;
		}

		/**
		 * Waits up to nTimeOut/1000 seconds for Selenium's own visibility condition, ignoring its
		 * timeout, then returns the result of the one-second display check.
		 */
		public boolean ufxIsVisible(int nTimeOut) throws InterruptedException
		{
			try 
			{
				WebDriverWait objSyncWait = new WebDriverWait(objWebDriver, nTimeOut / 1000);
				objSyncWait.ignoring(StaleElementReferenceException.class);
				objSyncWait.until(ExpectedConditions.visibilityOfElementLocated(objByIdentification));
			}catch (Exception e) {}
			return ufxIsVisible();
		}


		// Scrolls the element into view (aligned to the top if requested)
		// and moves the mouse over it, except on Safari and Firefox
		public void ufxFocus(boolean blockTopToVisibilityPattern)
		{
			WebElement objWebElement = GetNativeWebElement();
			
			JavascriptExecutor jse = (JavascriptExecutor) objWebDriver;
			// The boolean is inserted as JavaScript text, so true aligns the element with the top
			// of the view and false with the bottom; the Locatable coordinate query after it also
			// asks the driver to scroll the element into view.
			jse.executeScript("arguments[0].scrollIntoView(" + blockTopToVisibilityPattern +");", objWebElement);

			((Locatable)objWebElement).getCoordinates().inViewPort();
			
			// Other browsers also get the pointer moved onto the element.
			switch (strBrowserType)
			{
				case "SAFARI":
				case "FIREFOX":
					return;
			}
			objAction.moveToElement(objWebElement).perform();
		}
		
		/**
		 * Top alignment, as used by the checkbox helpers before clicking.
		 */
		public void ufxFocus() {
			ufxFocus(true);
		}
		
		
		/**
		 * Flashes a red border iLoopingCount times, iIntervel ms on and off each; the style read
		 * at the start of each pass is written back, so the original style survives. The defaults
		 * give 3 flashes, about 1.2 s. Failures are printed, not thrown.
		 */
		public void ufxHighlightElement(int iLoopingCount, int iIntervel)
		 {
				try 
				{
					WebElement objWebElement = GetNativeWebElement();	
					for (int i=1;i<=iLoopingCount;i++)
					{
						String strAttributeStyleOriginal = objWebElement.getAttribute("style");
						
						JavascriptExecutor js = (JavascriptExecutor) objAugmentedDriver;
						js.executeScript("arguments[0].style.border=arguments[1];", objWebElement, "2px solid red");
						
						Thread.sleep(iIntervel);
						
						//Revert the impact of highlight on element  on webelement
						js.executeScript("arguments[0].setAttribute('style', arguments[1]);", objWebElement, strAttributeStyleOriginal);
						Thread.sleep(iIntervel);
					}
				} catch (Exception e) {System.out.println("Exception while element highlight ");}
		 }
		 public void ufxHighlightElement() {
			 ufxHighlightElement (3,200);
		 }
		/**
		 * Only the exact names click() and value do anything; other attribute names are ignored.
		 * click() runs the DOM click through script, and value assigns the string through
		 * String(), bypassing typing, so no key or input events fire.
		 */
		public void ufxSetAttribute(String sAttribute, String sValue)
		{
			switch (sAttribute)
			{
				case "click()":
				{
					JavascriptExecutor js = (JavascriptExecutor) objWebDriver;
					js.executeScript("arguments[0]." + sAttribute + ";", GetNativeWebElement());
				}
				break;
				
				case "value":
				{
					JavascriptExecutor js = (JavascriptExecutor) objWebDriver;
					js.executeScript("arguments[0]." + sAttribute + "=String(arguments[1]);", GetNativeWebElement(), sValue);
				}
			}
		}

		
		/**
		 * Switches this client's driver into the frame held by this element; later lookups stay in
		 * that frame until ReturnFromActiveFrames.
		 */
		public void SwitchToFrame()
		{
			String sWindowHandle = objWebDriver.getWindowHandle();
			// Back to the top of the page first; the client keeps its own (event firing) driver,
			// and the frame switch then applies to all later lookups.
			objWebDriver.switchTo().window(sWindowHandle);
			objWebDriver.switchTo().frame(GetNativeWebElement());
		}
	}
	

	/**
	 * Client-level finders search the whole page, or the current frame, through the driver, and
	 * resolve only when used.
	 */
	public CustomElement ElementByXpath(String strXpathExpression) {
		return new CustomElement(By.xpath(strXpathExpression), null);
	}

	public CustomElement ElementByID(String strID) {
		return new CustomElement(By.id(strID), null);
	}

	public CustomElement ElementByName(String strName) {
		return new CustomElement(By.name(strName), null);
	}

	public CustomElement ElementByCssSelector(String strCssSelector) {
		return new CustomElement(By.cssSelector(strCssSelector), null);
	}

	public CustomElement ElementByPartialLinkText(String strLinkTextPartialOrFull) {
		return new CustomElement(By.partialLinkText(strLinkTextPartialOrFull), null);
	}

	public CustomElement ElementByLinkText(String strLinkText) {
		return new CustomElement(By.linkText(strLinkText), null);
	}

	public CustomElement ElementByClassName(String strClassName) {
		return new CustomElement(By.className(strClassName), null);
	}

	public CustomElement ElementByTagName(String strTagName) {
		return new CustomElement(By.tagName(strTagName), null);
	}

	/**
	 * Throws at once when the locator string cannot be parsed; element lookup still waits until
	 * use.
	 */
	public CustomElement ElementByLocator(String strDescriptiveProperty) throws Exception {
		return new CustomElement(ByEx.genericLocator(strDescriptiveProperty), null);
	}

	public CustomElement Element(By byIdentifier) throws Exception {
		return new CustomElement(byIdentifier, null);
	}
	
	/**
	 * Stores the timeout and rebuilds objSyncWait in whole seconds, at least 1: 20000 ms gives 20
	 * s, 2500 ms gives 2 s and 500 ms gives 1 s. Polling runs every nSynchResponsivenessInMillis.
	 * InitiateDriver calls it after wrapping, so the wait uses the event-firing driver.
	 */
	public void SetSynchWaitTime (int nSynchWaitInMillis) throws Exception
	{
		this.nSynchWaitInMillis = nSynchWaitInMillis;
		objSyncWait = null;
		objSyncWait = new WebDriverWait(objWebDriver, (this.nSynchWaitInMillis/1000) > 0 ? (this.nSynchWaitInMillis/1000) : 1);
		objSyncWait.pollingEvery(nSynchResponsivenessInMillis, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Errors are printed and swallowed, so a failed Angular wait does not stop the lookup that
	 * triggered it.
	 */
	public void WaitForAngularRequestsToFinish() {
		try {
			objNgWebDriver.waitForAngularRequestsToFinish();
		} catch (Exception e) {
			System.out.println("Error while waiting for Anguar requests " + e.getMessage());
		}
		
	}
	
	// Get Synch waiting time currently set for this driver 
	public int GetSynchWaitTimeInMillis () {
		return nSynchWaitInMillis;
	}
	
	/**
	 * Whole-page screenshot path, or an error text instead of an exception.
	 */
	@Override
	public String TakeSnapShot() {
		return TakeSnapShot(null);
	}
	
	// Takes a screenshot, highlighting the given element if any, and returns the image file path
	private String TakeSnapShot(WebElement objWebElement) {
		
		   // Outlines the element in red, captures a temporary file through the unwrapped driver,
		   // then writes the original style back, so the outline shows only in the image. Returns
		   // the file's absolute path, or a fixed error text on any failure, so a failed capture
		   // does not throw into the logging code.
		   File objTempFile = null;
		   try { 
			   String strAttributeStyleOriginal = "";
			   if( objWebElement != null)
			   {
				   strAttributeStyleOriginal = objWebElement.getAttribute("style");
				   JavascriptExecutor js = (JavascriptExecutor) objAugmentedDriver;
				   js.executeScript("arguments[0].style.border=arguments[1];", objWebElement, "2px solid red");			   
			   }
			   objTempFile = ((TakesScreenshot)objAugmentedDriver).getScreenshotAs(OutputType.FILE);
			   if( objWebElement != null)
			   {
			   	   //Revert the impact of highlight on element  on webelement
				   JavascriptExecutor js = (JavascriptExecutor) objAugmentedDriver;
				   js.executeScript("arguments[0].setAttribute('style', arguments[1]);", objWebElement, strAttributeStyleOriginal);		   
			   }
			   return objTempFile.getAbsolutePath();
		   } 
		   catch (Exception e) {
		   return "(No fun with) ScreenShot Capture Error" ;
		   }
	 }

	
	/**
	 * Builds a readable name from the first non-empty property in a type-specific order: buttons
	 * prefer value, text inputs id, elements without a type their visible text, and other types
	 * id. E.g. an input of type button with value Save gives Save (button element). Falls back to
	 * the last attempted locator, and returns WebElement when reading fails.
	 */
	private String GetElementDescription(WebElement objElement) {
		
		String strGenericType, strType, strProperty;
			
		try
		{
			strGenericType = "web"; 
			strType = objElement.getAttribute("type");
			// A missing or empty type counts as web.
			strType = strType != null? (!strType.isEmpty())?strType:strGenericType:strGenericType;
			final  HashMap<String, String[]> lstPropPreference = new HashMap<String, String[]>();
			lstPropPreference.put("button", new String[] {"value", "id", "name" ,"getText" , "alt"});
			lstPropPreference.put("text", new String[] {"id", "name", "value" , "getText" , "alt"});
			lstPropPreference.put("web", new String[] {"getText", "id", "name", "value" , "alt"});
			
			String[] arrDefaultPreference = new String[] {"id", "name", "value" , "getText" , "alt"};
			
			String[] arrPropertyAttempts = lstPropPreference.containsKey(strType)? lstPropPreference.get(strType) : arrDefaultPreference;
		
			// preparing based on preference - priority text representation for the web element
				for (String strPropertyAttempt : arrPropertyAttempts) {
					strProperty = strPropertyAttempt.equals("getText")?objElement.getText():objElement.getAttribute(strPropertyAttempt);
					 		  
					if (strProperty != null && !strProperty.isEmpty())
						 return strProperty + " (" + strType + " element)";
				 }
				 
			} catch (Exception ex) {
				return "WebElement";
			}
		return strRecentlyAttemptedIdentification;
	}
	
	/**
	 * Runs through the unwrapped driver and returns the script's result as converted by Selenium.
	 */
	public Object ExecuteJavaScript(String sScript)
	{
		JavascriptExecutor js = (JavascriptExecutor) objAugmentedDriver;
		return js.executeScript(sScript);
	}
	
	/**
	 * The string is passed to the script as arguments[0].
	 */
	public Object ExecuteJavaScript(String sScript, String sObject)
	{
		JavascriptExecutor js = (JavascriptExecutor) objAugmentedDriver;
		return js.executeScript(sScript, sObject);
	}
	/**
	 * Alert helpers; failures become false or an empty message instead of exceptions.
	 */
	public class CustomAlert {
		
		/**
		 * Waits up to the time set by SetSynchWaitTime for an alert, so a page without one costs
		 * the full wait before false.
		 */
		public boolean IsDisplayed() {
			try {
				objSyncWait.until(ExpectedConditions.alertIsPresent());
				return true;
			} catch (Exception err) {
				return false;
			}
		}
		
		public String GetMessage() {
			try {
				return objWebDriver.switchTo().alert().getText();
			} catch (Exception err) {
				return "";
			}
		}
		
		public boolean Accept() {
			try {
				objWebDriver.switchTo().alert().accept();
				return true;
			} catch (Exception err) {
				return false;
			}
		}
		public boolean Dismiss()
		{
			try {
				objWebDriver.switchTo().alert().dismiss();
				return true;
			} catch (Exception err) {
				return false;
			}
		}
		
	}
	
	/**
	 * Tracks window handles as a stack whose bottom is the first window; each switched-to window
	 * is pushed once, and closing a child pops back to the one below.
	 */
	public class CustomWindow {

		private Stack<String> stackWindowHandles = new Stack<String>();
		
		private void SetParentWindow(String sHwnd)
		{
	    	stackWindowHandles.push(sHwnd);
		}
		/**
		 * Switches to the first open handle not yet on the stack and does nothing when every open
		 * window is already known; with several new windows, the order of the driver's handle set
		 * decides which one.
		 */
		public void SwitchToChild() {

			ArrayList<String> arlistHwnds = new ArrayList<String>(objWebDriver.getWindowHandles());
			for (String shwnd : arlistHwnds) {
				if (!stackWindowHandles.contains(shwnd)) {
						SwitchWindow(shwnd);
						return;
					}
			}
		}
		
		/**
		 * Closes the active window only when it is the most recently pushed handle and more than
		 * one handle is on the stack; otherwise does nothing. After closing, it switches to the
		 * handle now on top.
		 */
		public void CloseChild() {

			// check if any child window has been opened from parent window
			if (stackWindowHandles.size() == 1 )
				return; // no child window open for close
			
			// Only close the active window when it is the top of the stack
	    	if (stackWindowHandles.peek().equalsIgnoreCase(objWebDriver.getWindowHandle()))
			{
	    		Utility.Output("Going to close active child window");
	    		objWebDriver.close();
	    		stackWindowHandles.pop();
	    		// passing parent window handler to webdriver for futher webdriver actions
	    		SwitchWindow(stackWindowHandles.peek());
			}
		}
				
		/**
		 * Switches the driver and pushes the handle if new; a failed switch propagates to the
		 * caller.
		 */
		private boolean SwitchWindow(String sHwnd) {
			try {
				objWebDriver.switchTo().window(sHwnd);
				Utility.Output("Switched to child browser Window");
				if (!stackWindowHandles.contains(sHwnd))
						stackWindowHandles.push(sHwnd);
				return true;
			} catch (Exception ex) {
				throw ex;
			}
		}
	}
	

	// Navigates the browser to provided URL
	public boolean Navigate(String sURL) throws Exception {

		// Loads the URL, then lets HandleCertError deal with an IE certificate page; returns true
		// or throws.
		objWebDriver.get(sURL);
		this.HandleCertError();// Use for IE only in case of cert error
		return true;
	}
	public void HandleCertError(){
		// Only on IE, a page whose title contains Certificate Error is bypassed by clicking its
		// overridelink through a javascript: URL.
		if(objWebDriver.getTitle().contains("Certificate Error")){
			if (strBrowserType.equals("IE")){
				objWebDriver.navigate().to("javascript:document.getElementById('overridelink').click()");
			}
		}
	}
	
	public String GetCurrentURL(){
		return objWebDriver.getCurrentUrl();
	}

	//Specific Custom Browser functions
	public void ResizeBrowser(org.openqa.selenium.Dimension objBrowserSize){
		// Opera is skipped for both resize and move.
		if (!strBrowserType.equals("OPERA"))
			objWebDriver.manage().window().setSize(objBrowserSize);
	}
	
	public void MaximizeBrowser(){
		objWebDriver.manage().window().maximize();
	}
	
	public void MoveBrowser(Point objBrowserLocation){
		if (!strBrowserType.equals("OPERA"))
			objWebDriver.manage().window().setPosition(objBrowserLocation);
	}
		
	public void ResizeBrowserToMatchClientSize () throws Exception {
		objWebDriver.manage().window().getSize();
		WebElement objHtml =  objWebDriver.findElement(By.tagName("html"));
		
		// Sets the window to half the page's client area plus a margin: width 1 + clientWidth/2,
		// height 65 + clientHeight/2, with the integer division done first; e.g. 1280 x 720 gives
		// 641 x 425.
		int nWidth = 1+ Integer.parseInt(objHtml.getAttribute("clientWidth") ) / 2  ;
		int nHeight = 65 + Integer.parseInt(objHtml.getAttribute("clientHeight")) /2;
		objWebDriver.manage().window().setSize(new org.openqa.selenium.Dimension( nWidth, nHeight));
    }

	private boolean IsAngularApp()
	{
		try
		{
			// The script's boolean is turned into text and parsed, giving true only when
			// window.angular is defined; script errors give false.
			return Boolean.valueOf(((JavascriptExecutor) objWebDriver).executeScript("return (window.angular !== undefined)").toString());
		} catch (Exception e) {
			System.out.println("Error while while determining whether application is angular or not " + e.getMessage());
			return false;
		}
	}
}
