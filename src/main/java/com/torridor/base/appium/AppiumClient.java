/*
 * Drives a mobile app or mobile browser through an Appium server for test scripts, and logs steps
 * to a report. The constructor turns program arguments into driver capabilities, optionally starts
 * a local server, and then connects an Android or iOS driver that the rest of the class shares
 * through one field. CustomElement wraps a locator and finds its element again on every call,
 * searching from the driver or from a parent element; the nested CustomSelect and CustomWindow
 * handle drop-downs and window handles. Gestures and keyboard handling switch to the native
 * context and afterwards return to the web view or the saved context, so most methods share the
 * current-context state.
 */
package com.torridor.base.appium;

import com.torridor.base.BaseClient;
import com.torridor.base.CustomReporter;
import com.torridor.common.Utility;
import com.torridor.zorder.VideoTestReport;

import io.appium.java_client.AppiumDriver;
import io.appium.java_client.MobileElement;
import io.appium.java_client.TouchAction;
import io.appium.java_client.android.AndroidDriver;
import io.appium.java_client.android.AndroidKeyCode;
import io.appium.java_client.ios.IOSDriver;
import io.appium.java_client.service.local.AppiumDriverLocalService;
import io.appium.java_client.service.local.AppiumServiceBuilder;
import io.appium.java_client.service.local.flags.GeneralServerFlag;
import io.appium.java_client.touch.LongPressOptions;
import io.appium.java_client.touch.TapOptions;
import io.appium.java_client.touch.WaitOptions;
import io.appium.java_client.touch.offset.ElementOption;
import io.appium.java_client.touch.offset.PointOption;

import java.io.IOException;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.NoSuchWindowException;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.Point;
import org.openqa.selenium.Rectangle;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.internal.Locatable;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.Select;
import org.openqa.selenium.support.ui.WebDriverWait;

public class AppiumClient extends BaseClient
{
	
	/**
	 * Sync wait in milliseconds, 20000 until SetSynchWaitTime replaces it; ufxIsExists() also uses
	 * it as its default timeout.
	 */
	private int nSynchWaitInMillis = 20000;
	/**
	 * Polling interval of the sync wait, and the divisor that turns an ufxIsExists timeout into a
	 * number of lookups.
	 */
	private int nSynchResponsivenessInMillis = 1000;
	private DesiredCapabilities objCapability = null;
	private AppiumDriver objDriver = null;
	private WebDriverWait objSyncWait = null;
	private Actions objAction = null;
	@SuppressWarnings("unused")
	private boolean bClearAppData = true;

	/**
	 * Built once per instance; GetReportFileName turns it into a name such as
	 * TestReport_<identifier>.pdf.
	 */
	private String strReportDetails = Utility.GetUniqueTestNameIdentifier();
	private String strReportFileName = ("TestReport_" + strReportDetails + ".pdf");
	
	
	/**
	 * The original name is the appPackage capability. The current one is what ConvertToAppiumXpath
	 * and ActiveApp use, and it can be replaced and later restored.
	 */
	private String sOriginalAppPackageName = null, sAppPackageName = null;
	/**
	 * True only when an appPackage capability was passed as a program argument; genericLocator
	 * reads it only to choose which log line to print.
	 */
	public boolean bNativeApp = false;
	public boolean bVideoCaptureTest=false;
	
	private CustomElement objElement = null;
	
	private String sPrevContext = "";
	private String strRecentlyAttemptedIdentification = null;
	
	/**
	 * When true, ufxIsExists moves to and scrolls to a found element, but only outside the native
	 * context.
	 */
	public boolean boolBringElementToFocus = true;
	public boolean bConnectionSuccess = false;
	public String sLastError = "";
	private boolean bWebViewOnNativeApp = false;
	private AppiumDriverLocalService AppiumService = null;
	private boolean bIsAppiumServiceStarted = false;
	public ArrayList<String> aVideoCapturedName = new ArrayList<String>();
	private String sServerIP;
	private String sServerPort;
	/**
	 * Set by InitiateDriver: false when the unicodeKeyboard capability reads true, and in that
	 * case CloseKeyboard does nothing.
	 */
	private boolean bSoftKeyboardEnabled = false;
	private boolean bAutoServerStart=true;
	private boolean bTakeSreenshot = true;
	/**
	 * Maximum number of rounds that SetWebViewContext tries before it gives up.
	 */
	private int iSetContextRetryCount = 10;
	private boolean bAppiumOnIOS = false;
	Utility objUtility = new Utility();
	VideoTestReport objvideoTestReport=new VideoTestReport();
	public CustomWindow Window =  new CustomWindow();
	/**
	 * Filled by the first call to GetDeviceDimension and reused after that.
	 */
	private Dimension dimDeviceWinSize = null;
	/**
	 * When true, SetNativeAppContext and SetWebViewContext switch context even if the driver is
	 * already in a context of that kind.
	 */
	private boolean bForceFullContextSwitch = false;
	

	public CustomReporter fnGetNativeReporter()
	{
		return objReporter;
	}

	
	public void ForcefullContextSwitch (boolean bSwitchForcefully) {
		bForceFullContextSwitch = bSwitchForcefully;
	}
	
	/**
	 * A null or empty name restores the package from the capabilities, so later XPath conversion
	 * and ActiveApp go back to the original app.
	 */
	public void SetAppPackageNameForLocatorValueTranslation (String sNewAppPackageName)
	{
		if (sNewAppPackageName != null && ! sNewAppPackageName.isEmpty())
		{
			sAppPackageName = sNewAppPackageName;
		}
		else
		{
			sAppPackageName = sOriginalAppPackageName;
		}
	}
	
	public void EnableScreenShot (boolean bEnable) {
		bTakeSreenshot = bEnable;
	}
	
	/**
	 * Starts a local server only when auto start is on. An empty port is replaced with a free one
	 * before building, and InitiateDriver then uses that port in its URL. Any exception is
	 * swallowed and leaves bIsAppiumServiceStarted false, so a failed start only shows up later
	 * when the driver tries to connect.
	 */
	public void StartAppiumServer () 
	{
		try 
		{
			if (bAutoServerStart) 
			{
				Utility.Output("Automatic Appium server start enabled...");
				AppiumServiceBuilder builder  = new AppiumServiceBuilder();
				if (! sServerPort.isEmpty()) 
				{
					builder = builder.usingPort(Integer.valueOf(sServerPort));
				} 
				else
				{
					sServerPort = String.valueOf(Utility.GetNextFreePort());
					builder = builder.usingPort(Integer.valueOf(sServerPort));
				}
				builder = builder.withIPAddress(sServerIP);
				// Server logging is limited to warnings.
				builder = builder.withArgument(GeneralServerFlag.LOG_LEVEL, "warn");
				Utility.Output("Going to build Appium server service, Server IP : " + sServerIP  + ", Port : " +  sServerPort);
				AppiumService = builder.build();
				Utility.Output("Going to Start Appium server service, Server IP : " + sServerIP  + ", Port : " +  sServerPort);
				AppiumService.start();
				Utility.Output("Appium Server is up and running...");
				bIsAppiumServiceStarted = true;
				// Video capture starts only after the server is running.
				if (bVideoCaptureTest) 
				{
					objvideoTestReport.CaptureTestExecutionVideo();
				}
			} 
			else 
			{
				Utility.Output("Going to use manually started Appium server...");
			}
		} 
		catch (Exception e) 
		{
			bIsAppiumServiceStarted = false; 
		}
	}
	
	/**
	 * Stops only a server that this class may have started; with manual start the external server
	 * is left alone.
	 */
	public void StopAppiumServer () 
	{
		if (bAutoServerStart) 
		{
			AppiumService.stop();
			bIsAppiumServiceStarted = false;
		}
	}
	
	/**
	 * Builds capabilities in three layers: fixed defaults, then every program argument whose key
	 * contains AppiumCapability. with that part stripped (for example
	 * AppiumCapability.newCommandTimeout=300 overrides the default 600 with the string "300"),
	 * then derived ones such as recreateChromeDriverSessions. The platformName capability must be
	 * present, because the iOS check reads it directly.
	 */
	public  AppiumClient (String[] args) throws Exception
	{
		super (args, "AppiumServerUrl", "AppiumAutoServerStart", "AppiumCapability.platformVersion");
		objCapability = new DesiredCapabilities();
		bConnectionSuccess = false;
		objCapability.setCapability("newCommandTimeout", 600);
		objCapability.setCapability("unicodeKeyboard", true);
		objCapability.setCapability("resetKeyboard", true);
		objCapability.setCapability("nativeWebScreenshot", true);
		String sValue = null;
		for(String key : objProgramArguments.stringPropertyNames())
		{
			sValue = objProgramArguments.getProperty(key);
			System.out.println(key + "=" + sValue);
			if (key.contains("AppiumCapability.")) 
			{
				objCapability.setCapability(Utility.RegExpExtract(key, "AppiumCapability\\.(.*)"), sValue);
			}
		}
		
		if (objProgramArguments.containsKey("CaptureScreenShot"))
		{
			String sScreenshotFlag = objProgramArguments.getProperty("CaptureScreenShot");
			// Only the value NO, in any case, turns screenshots off; any other value keeps the
			// default of on.
			if (sScreenshotFlag.equalsIgnoreCase("NO"))
			{
				bTakeSreenshot = false;
			}
			if (bTakeSreenshot) 
			{
				Utility.Output ("Screenshot capture enabled");
			} 
			else
			{
				Utility.Output ("Screenshot capture disabled");
			}
		}
		
		bNativeApp = objProgramArguments.containsKey("AppiumCapability.appPackage");
		

		sOriginalAppPackageName = (String)objCapability.getCapability("appPackage");
		sAppPackageName = sOriginalAppPackageName;

		// Chrome driver sessions are recreated only when testing a native app package.
		if (sOriginalAppPackageName != null) 
		{
			objCapability.setCapability("recreateChromeDriverSessions", true);
		}
		
		String strPathToDriverExecutable = Utility.GetResourcePath("/drivers/chromedriver.exe");

		// Matching is case-insensitive, so both ios and IOS select the iOS driver.
		if (((String)objCapability.getCapability("platformName")).equalsIgnoreCase("iOS"))
		{
			bAppiumOnIOS = true;
			System.out.println ("Appium on iOS");
		}
		else
		{
			System.out.println ("Appium on Android");
		}
		
		Utility.Output("chromedriver path : " + strPathToDriverExecutable );
		objCapability.setCapability("chromedriverExecutable", strPathToDriverExecutable);
		
		String sServerHostUrl = objProgramArguments.getProperty("AppiumServerUrl");
		// The dotted IP and the 2 to 5 digit port are pulled out of the AppiumServerUrl argument
		// by pattern. When no dotted address is found and the URL names localhost, the literal
		// localhost is used instead.
		sServerIP = Utility.RegExpExtract(sServerHostUrl, "(\\D*)?(\\d*\\.\\d*\\.\\d*\\.\\d*).*"); 
		sServerPort = Utility.RegExpExtract(sServerHostUrl, ".*:(\\d{2,5}).*");
		if (sServerIP.isEmpty() && sServerHostUrl.toLowerCase().contains("localhost")) 
		{
			sServerIP = "localhost";
		}
		
		if (objProgramArguments.containsKey("AppiumAutoServerStart")) 
		{
			if (objProgramArguments.getProperty("AppiumAutoServerStart").equalsIgnoreCase("NO")) {
				bAutoServerStart = false;
			}
		}

		if(objProgramArguments.containsKey("videotestReport"))
		{
			if (objProgramArguments.getProperty("videotestReport").equalsIgnoreCase("YES"))
			{
				bVideoCaptureTest=true;	
			}
		}

		// The server must be up before the driver connects, since the driver URL uses the port
		// chosen there. A failed connection does not throw here; check bConnectionSuccess and
		// sLastError. After a connection, the sync wait is set to 10 s, overriding the value
		// applied in InitiateDriver.
		StartAppiumServer();
		if (InitiateDriver())
			SetSynchWaitTime(10000);
	}
	
	/**
	 * Connects the driver and sets up everything that depends on it: the locator helper's client,
	 * the sync wait, the Actions object and the report summary. The driver must exist before
	 * SetSynchWaitTime, because the wait is bound to it. Any exception is turned into a false
	 * result, with its message kept in sLastError.
	 */
	public boolean InitiateDriver() throws Exception
	{
		try 
		{
			String sAppiumServerUrl = "http://" + sServerIP + ":" + sServerPort + "/wd/hub";
			Utility.Output ("Going to initiate Appium driver, Host  : " + sAppiumServerUrl);
			// On iOS the driver connects to a fixed local address and port instead of the URL
			// built above.
			if (bAppiumOnIOS) 
			{
				System.out.println("Going to use manual configuration");
				objDriver = new IOSDriver<>(new URL("http://127.0.0.1:4723/wd/hub"), objCapability);
			} 
			else {
				objDriver = new AndroidDriver<>(new URL(sAppiumServerUrl), objCapability);
			}
			// genericLocator reads this static reference, so the client that connected most
			// recently is the one that all XPath conversion uses.
			ByEx.SetNativeClient(this);
			SetSynchWaitTime(nSynchWaitInMillis);

			objAction = new Actions(objDriver);

			if (GLOBAL_boolSettingReportsEnabled)
			{
				// The device's brand and model come from adb shell properties, run through cmd for
				// the device named in the driver's capabilities, and are joined with a space for
				// the report summary.
				String strDeviceName =  Utility.RunShellCommandAndGetOutput("cmd /c adb -s " + objDriver.getCapabilities().asMap().get("deviceName") + " shell getprop ro.product.brand").trim();
						strDeviceName = strDeviceName + " " + Utility.RunShellCommandAndGetOutput("cmd /c adb -s " + objDriver.getCapabilities().asMap().get("deviceName") + " shell getprop ro.product.model").trim();
				objReporter.AddToSummary("Device",strDeviceName);
				objReporter.AddToSummary("OS Version",objDriver.getCapabilities().asMap().get("platformVersion").toString());
				objReporter.AddToSummary("Browser",objDriver.getCapabilities().asMap().get("browserName").toString());

				String strSummaryReportFields = 
				"Device : " +strDeviceName +"\n"+ 
				"OS Version: " +objDriver.getCapabilities().asMap().get("platformVersion").toString() +"\n"+
				"Browser : " + objDriver.getCapabilities().asMap().get("browserName").toString();
				objReporter.AddToMetadata("SummaryReportFields", strSummaryReportFields);
			}
			bConnectionSuccess = true;
			// The capability may hold a Boolean or a String
			String sKeyboardEnabled = String.valueOf(objCapability.getCapability("unicodeKeyboard"));
			if (sKeyboardEnabled != null && sKeyboardEnabled.equalsIgnoreCase("true")) {
				bSoftKeyboardEnabled = false;
			} else {
				bSoftKeyboardEnabled = true;
			}
		} 
		catch (Exception e) 
		{
			sLastError = e.getMessage();
			bConnectionSuccess = false;
			return false;
		}
		return true;
	}

	public boolean Navigate(String sURL) throws Exception {
		objDriver.get(sURL);
		return true;
	}
	

	public AppiumDriver GetNativeClient()
	{
		return objDriver;
	}
	
	public DesiredCapabilities GetCapabilityObject() {
		return objCapability;
	}
	
	/**
	 * Taps the given screen coordinates iClickCount times in the native context. If the call
	 * started in a web view, it returns through SetWebViewContext; otherwise it goes back to the
	 * saved context name. On failure it switches straight back to the saved context and returns
	 * false.
	 */
	public boolean clickCoordinates(int ixPoint, int iyPoint, int iClickCount) throws Exception {

		String sContext = objDriver.getContext();

		try {
			Utility.Output ("Going to Click on coordinates and changing context to Native");
			boolean bIsWebView = ! IsNativeContext();
			SetContext("NATIVE_APP");
			new TouchAction<>(objDriver)
			.tap(TapOptions.tapOptions().withPosition(PointOption.point(ixPoint, iyPoint)).withTapsCount(iClickCount))
			.perform();
			Utility.Output("Click completed on the given coordinates ,changing context back to " + sContext);
			if (bIsWebView) 
			{
				SetWebViewContext();
			}
			else
			{
				SetContext(sContext);
			}
			
			return true;
		}catch(Exception e) 
		{
			Utility.Output("Click on coordinates FAILED, on Exception changing context back to " + sContext);
			objDriver.context(sContext);
			return false;
		}
	}
	
	/**
	 * Works on Android only; the cast throws on an iOS driver.
	 */
	public void NativeBackButton() {
		((AndroidDriver)objDriver).pressKeyCode(AndroidKeyCode.BACK); 
	}
	
	/**
	 * Rebuilds the wait with whole seconds and a minimum of 1 second. For example, 10000 ms gives
	 * 10 s and 500 ms gives 0, which is raised to 1 s. The wait polls every
	 * nSynchResponsivenessInMillis. The driver must already be connected.
	 */
	public void SetSynchWaitTime(int nSynchWaitInMillis) throws Exception 
	{
		this.nSynchWaitInMillis = nSynchWaitInMillis;
			objSyncWait = null;
			objSyncWait = new WebDriverWait(objDriver, (this.nSynchWaitInMillis/1000) > 0 ? this.nSynchWaitInMillis/1000 : 1);
			objSyncWait.pollingEvery(nSynchResponsivenessInMillis, TimeUnit.MILLISECONDS);
	}
	
	public int GetSynchWaitTimeInMillis()
	{
		return nSynchWaitInMillis;
	}
	
	/**
	 * Turns name=value locator strings into Selenium By objects, using the client registered by
	 * InitiateDriver.
	 */
	public static class ByEx
	{
		private static AppiumClient objNativeClient = null;
		public static void SetNativeClient (AppiumClient objClient) 
		{
			objNativeClient = objClient;
		}
		
		public static By genericLocator(String strDescriptiveProperty) throws Exception
		{
			try
			{
				// The limit of 2 splits only at the first '=', so in xpath=//a[@id='x'] the value
				// keeps its own '='. With no '=' at all, reading index 1 throws, and the catch
				// below reports the string as incorrect.
				String[] arrPartsLocator = strDescriptiveProperty.split("=", 2);
				String strLocatorName = arrPartsLocator[0].trim().toUpperCase();
				String strLocatorValue = arrPartsLocator[1];
				
				// The name is trimmed and upper-cased, but the value is used exactly as given. CSS
				// and CSSSELECTOR are synonyms.
				switch (strLocatorName)
				{
				case "XPATH":
					// Both branches convert the XPath only in the native context; the app flag
					// changes only the log message.
					if (objNativeClient.bNativeApp) 
						{
							if (objNativeClient.IsNativeContext())
							{
								strLocatorValue = objNativeClient.ConvertToAppiumXpath(strLocatorValue);
								System.out.println ("Native app Context, Xpath " + strLocatorValue);
							}
							else
							{
								System.out.println ("Web view Context in Native app, Xpath " + strLocatorValue);
							}
						}
					else
					{
						if (objNativeClient.IsNativeContext())
						{
							strLocatorValue = objNativeClient.ConvertToAppiumXpath(strLocatorValue);
						}
						else
						{
							System.out.println ("Web app but Outside xpath replace code segment");
						}
					}
					return By.xpath (strLocatorValue);
				case "CLASSNAME":
					return By.className(strLocatorValue);
				case "CSSSELECTOR":
					return By.cssSelector (strLocatorValue);
				case "CSS":
					return By.cssSelector(strLocatorValue);
				case "ID":
					return By.id (strLocatorValue);
				case "LINKTEXT":
					return By.linkText (strLocatorValue);
				case "NAME":
					return By.name (strLocatorValue);
				case "PARTIALLINKTEXT":
					return By.partialLinkText (strLocatorValue);
				case "TAGNAME":
					return By.tagName (strLocatorValue);
				default:
					throw new Exception(); 
				}
			}
			catch(Exception ex)
			{
				// Every failure, including an unknown locator name or an error while reading the
				// context, is reported as this single message.
				throw new Exception("Incorrect object identification string - " + strDescriptiveProperty);
			}
		}
		
	}
	
	/**
	 * A lazy element handle. Every WebElement method locates the element again from its root, so
	 * no element reference is held between calls. The root is the driver, or a parent element that
	 * was found once when the handle was created.
	 */
	public class CustomElement implements WebElement
	{
		private By objByIdentification = null;
		private int nIndexIdentification=0;
		private String strVisibleTextRegExpMatch="";
		private SearchContext objWebElementActiveRoot = null;
		public CustomSelect AsDropDown=new CustomSelect();
		// Instances are created through the Element* factory methods
		private CustomElement (By objByIdentification, SearchContext objWebElementChained)
		{
			this.objByIdentification = objByIdentification;
			this.objWebElementActiveRoot = (objWebElementChained == null? AppiumClient.this.objDriver : objWebElementChained);
		}

		/**
		 * The text filter takes precedence over the index filter. The regex must match the whole
		 * visible text, so Sub.* matches Submit but ub does not. An index of 0 uses findElement,
		 * and an out-of-range index throws from get. Each failure records the attempted locator in
		 * the client and throws a RuntimeException.
		 */
		private WebElement GetNativeWebElement ()
		{
			String strAttemptedIdentification = objByIdentification.toString();
			try 
			{
				if (strVisibleTextRegExpMatch.equals(""))
				{
					if (nIndexIdentification > 0)
					{
						strAttemptedIdentification = strAttemptedIdentification + " (index filter=" + nIndexIdentification + ")";
						return objWebElementActiveRoot.findElements(objByIdentification).get(nIndexIdentification);
					}
					else
						return objWebElementActiveRoot.findElement(objByIdentification);
				}
				else
				{
					strAttemptedIdentification = strAttemptedIdentification + " (text filter=" + strVisibleTextRegExpMatch + ")";
					List<WebElement> lstWebElements = objWebElementActiveRoot.findElements(objByIdentification);
					for (WebElement objWebElement : lstWebElements)
					{
						if (Pattern.matches(strVisibleTextRegExpMatch, objWebElement.getText()))
						{
							return objWebElement;
						}
					}
					
				}
			}
			catch (Exception e)
			{
				AppiumClient.this.strRecentlyAttemptedIdentification = strAttemptedIdentification;
				throw new RuntimeException("Element identification issue - " + AppiumClient.this.strRecentlyAttemptedIdentification, e);
			}
			
			AppiumClient.this.strRecentlyAttemptedIdentification = strAttemptedIdentification;
			throw new RuntimeException("Element identification issue - " + AppiumClient.this.strRecentlyAttemptedIdentification);
			
		}
		
		/**
		 * Makes nTimeOut / nSynchResponsivenessInMillis lookups at most, sleeping between them.
		 * For example, 20000 ms gives 20 lookups and up to 19 one-second sleeps, while 1000 ms
		 * gives a single lookup with no sleep. Each lookup searches from this element's root.
		 */
		public boolean ufxIsExists(int nTimeOut) throws InterruptedException
		{
			try
			{
				int nAttemptsRemaining = nTimeOut / nSynchResponsivenessInMillis;
				while (objWebElementActiveRoot.findElements(objByIdentification).size() == 0 && --nAttemptsRemaining > 0)
				{
					Thread.sleep(nSynchResponsivenessInMillis);
				}
				
				if (objWebElementActiveRoot.findElements(objByIdentification).size() > 0) 
				{

					if (boolBringElementToFocus) 
					{
						if (! AppiumClient.this.IsNativeContext()) 
						{
							GetNativeWebElement().findElements(objByIdentification).get(0);
							ufxFocus();
						}
					}
					return true;
				}
				return false;
			}catch (Exception ex)
			{
				// If the polling path throws, this retries with an explicit wait of nTimeOut /
				// 1000 seconds that searches from the driver rather than from the chained root.
				try
				{
					@SuppressWarnings({ "unchecked", "deprecation" })
					List<WebElement> lstElementLocated = (List<WebElement>) new WebDriverWait(objDriver, nTimeOut / 1000)
							.ignoring(StaleElementReferenceException.class)
							.until(ExpectedConditions.presenceOfAllElementsLocatedBy(objByIdentification));
					if ( lstElementLocated.size() > 0)
					{	
						return true;
					}
					return false;
				}catch (Exception ex_InnerException)
				{
					return false;
				}
			}
		}

		public boolean ufxIsExists() throws InterruptedException
		{
			return ufxIsExists(nSynchWaitInMillis);
		}

		/**
		 * Does one quick existence check, then treats the element as visible unless its CSS
		 * display is none.
		 */
		public boolean ufxIsVisible() throws InterruptedException
		{
				if (ufxIsExists(1000))
				{					
					return (! GetNativeWebElement().getCssValue("display").equalsIgnoreCase("none"));
				}
				
				return false;

		}

		/**
		 * First waits up to nTimeOut / 1000 seconds for Selenium visibility, ignoring a timeout,
		 * then hands the final answer to the quick check.
		 */
		public boolean ufxIsVisible(int nTimeOut) throws InterruptedException
		{
			try
			{
		        @SuppressWarnings({ "unused", "deprecation" })
				WebElement objElement = new WebDriverWait(objDriver, nTimeOut / 1000)
		        .ignoring(StaleElementReferenceException.class)
		        .until(ExpectedConditions.visibilityOfElementLocated(objByIdentification));
			}catch (Exception ex)
			{
				
			}
			return ufxIsVisible();
		}

		/**
		 * A failure to move the pointer is ignored, and the element is then scrolled so that its
		 * bottom aligns with the visible area.
		 */
		public void ufxFocus()
		{
			try
			{
				WebElement objWebElement = GetNativeWebElement();
				objAction.moveToElement(objWebElement).perform();
			}catch (Exception ex)
			{
				
			}
			ufxScrollElementToView (false);
		}

		public void ufxScrollElementToView()
		{
			ufxScrollElementToView(true);
		}

		/**
		 * Scrolls with the DOM scrollIntoView and then asks for viewport coordinates. Any failure
		 * is swallowed, so the call is best-effort.
		 */
		public void ufxScrollElementToView(boolean bAlignToTop)
		{	
			try
			{
				WebElement objWebElement = GetNativeWebElement();
				((JavascriptExecutor) objDriver).executeScript("arguments[0].scrollIntoView("+bAlignToTop+");", objWebElement);
				((Locatable)objWebElement).getCoordinates().inViewPort();
			}catch (Exception ex)
			{
				
			}
		}
		
		/**
		 * Drop-down helpers for the enclosing element. Each call wraps a freshly located element
		 * in a Select, which throws if that element is not a select tag.
		 */
		public class CustomSelect
		{
			
			public int GetItemCount()
			{
				Select objSelect = new Select(GetNativeWebElement());
				return objSelect.getOptions().size();
			}
			
			public String GetSelectedItemText()
			{
				Select objSelect = new Select(GetNativeWebElement());
				if (objSelect.getOptions().size() == 0)
					return null;
				
				for (WebElement objOption : objSelect.getOptions() )
				{
					if (objOption.isSelected())
					{
						return objOption.getText();
					}
				}
				return null;
			}

			public String GetSelectedItemValue ()
			{
				
				Select objSelect = new Select(GetNativeWebElement());
				if (objSelect.getOptions().size() == 0)
					return null;
				
				for (WebElement objOption : objSelect.getOptions() )
				{
					if (objOption.isSelected())
					{
						return objOption.getAttribute("value");
					}
				}
				return null;
			}

			/**
			 * Compares each option's trimmed outerText attribute, either as a whole-string regex
			 * or as an exact, case-sensitive match. If reading that attribute throws, including
			 * when a null value fails at trim, the option's visible text is used instead.
			 */
			public boolean IsItemExist(String sItem, boolean bRegExpMatch)
			{
				Select objSelect = new Select(GetNativeWebElement());
				for (WebElement objOption : objSelect.getOptions() )
				{
					String strListItem ="";
					try {
						strListItem = objOption.getAttribute ("outerText").trim(); 
					} catch (Exception e) {
						strListItem = objOption.getText().trim();
					}
					if (bRegExpMatch)
					{
						if (strListItem.matches(sItem))
						{
							return true;
						}
					}
					else
					{
						if (strListItem.contentEquals(sItem))
						{
							return true;
						}
					}

				}
				return false;
			}
			
			
			public boolean IsItemExist(String sItem)
			{
				return IsItemExist (sItem, false);
			}
			
			
			/**
			 * Returns the selection state of the first option that matches, and false when nothing
			 * matches, so a missing item and an unselected item give the same result.
			 */
			public boolean IsItemSelected(String sItem, boolean bRegExpMatch)
			{
				Select objSelect = new Select(GetNativeWebElement());
				for (WebElement objOption : objSelect.getOptions() )
				{
					String strListItem ="";
					try {
						strListItem = objOption.getAttribute ("outerText").trim(); 
					} catch (Exception e) {
						strListItem = objOption.getText().trim();
					}
					if (bRegExpMatch)
					{
						if (strListItem.matches(sItem))
						{
							return objOption.isSelected();
						}
					}
					else
					{
						if (strListItem.contentEquals(sItem))
						{
							return objOption.isSelected();
						}
					}

				}
				return false;
			}

			public boolean IsItemSelected(String sItem)
			{
				return IsItemSelected (sItem, false);
			}

			public void SelectItemByText(String strItemTextToSelect) throws Exception
			{
				Select objSelect = new Select(GetNativeWebElement());
				objSelect.selectByVisibleText(strItemTextToSelect);
			}
			
			public void SelectItemByValue(String strItemValueToSelect)
			{
				Select objSelect = new Select(GetNativeWebElement());
				objSelect.selectByValue(strItemValueToSelect);
			}
			
			public void SelectItemByIndex(int intItemIndexToSelect) throws Exception
			{
				Select objSelect = new Select(GetNativeWebElement());
				// For example, with 3 options the valid indexes are 0 to 2; 3 or -1 logs a red
				// message saying the index should be between 0 and 2, before the index is passed
				// to Select.
				if ( (intItemIndexToSelect >= objSelect.getOptions().size()) || (intItemIndexToSelect < 0))
					Log("Unable to select item with given index " + intItemIndexToSelect + ". Expecting an index between 0 and " + (objSelect.getOptions().size() - 1) + "[COLOR:RED]");
				objSelect.selectByIndex(intItemIndexToSelect);
			}
			
			
		}

		@Override
		public void clear() {
			
			WebElement objWebElement = GetNativeWebElement();
			objWebElement.clear();
			
		}

		/**
		 * The step is reported with a screenshot before anything happens. The clickability wait
		 * checks the element located once, then focus scrolls it into view, and the element is
		 * located again so the click acts on a current reference.
		 */
		@Override
		public void click() 
		{
			String strQualifiedName = getElementName();
			if (GLOBAL_boolSettingReportsEnabled)
			{
				objReporter.Log("Going to Click " + strQualifiedName, "Next step is to click on the webelement " + strQualifiedName, TakeSnapShot());
			}
			objSyncWait.until(ExpectedConditions.elementToBeClickable(GetNativeWebElement()));
			ufxFocus();
			WebElement objWebElement = GetNativeWebElement();
			objWebElement.click();
		}
		
		/**
		 * Presses on the element for 1000 ms and then releases it, as one touch sequence.
		 */
		public void longClick() throws InterruptedException 
		{
			//A longPress action, with the ability to set the press duration.
			new TouchAction<>(objDriver).longPress(LongPressOptions.longPressOptions()
					.withElement(ElementOption.element(GetNativeWebElement()))
					.withDuration(Duration.ofMillis(1000))).release().perform();
		}

		@Override
		public WebElement findElement(By arg0) {
			return GetNativeWebElement().findElement(arg0);
		}

		@Override
		public List<WebElement> findElements(By arg0) {
			return GetNativeWebElement().findElements(arg0);
		}

		@Override
		public String getAttribute(String arg0) {
			return GetNativeWebElement().getAttribute(arg0);
		}

		@Override
		public String getCssValue(String arg0) {
			return GetNativeWebElement().getCssValue(arg0);
		}

		@Override
		public Point getLocation() {
			return GetNativeWebElement().getLocation();
		}

		@Override
		public Dimension getSize() {
			return GetNativeWebElement().getSize();
		}

		@Override
		public String getTagName() {
			return GetNativeWebElement().getTagName();
		}

		@Override
		public String getText() {
			return GetNativeWebElement().getText();
		}

		@Override
		public boolean isDisplayed() {
			return GetNativeWebElement().isDisplayed();
		}

		@Override
		public boolean isEnabled() {
			return GetNativeWebElement().isEnabled();
		}

		@Override
		public boolean isSelected() {
			return GetNativeWebElement().isSelected();
		}

		@Override
		public void sendKeys(CharSequence... arg0) {
			GetNativeWebElement().sendKeys(arg0);
		}

		@Override
		public void submit() {
			GetNativeWebElement().submit();
		}

		@Override
		public Rectangle getRect() {
			return GetNativeWebElement().getRect();
		}

		@Override
		public <X> X getScreenshotAs(OutputType<X> arg0) throws WebDriverException {
			return GetNativeWebElement().getScreenshotAs(arg0);
		}
		
		/**
		 * The attribute name is placed into the script as a property name, while the value is
		 * passed in as a script argument. The result is read back through getAttribute after the
		 * script runs.
		 */
		public String ufxSetAttributeValue (String sAttribute, String sValue)
		{
			
			// The value is passed as a script argument so quotes in it cannot break the script
			String strJavascriptCode = "arguments[0]." + sAttribute + "=arguments[1] ;";
			((JavascriptExecutor) objDriver).executeScript(strJavascriptCode, GetNativeWebElement(), sValue);
			 return GetNativeWebElement().getAttribute(sAttribute);
			 
		}

		/**
		 * Clicks and clears the field, then sends one character at a time, sleeping before each.
		 * For example, "abc" with a 200 ms delay takes about 600 ms, and the soft keyboard is then
		 * closed if it is shown.
		 */
		public void ufxTypeText(String sTextVal, int iTypeDelay) throws InterruptedException 
		{

			WebElement objElement = GetNativeWebElement();
			objElement.click();
			objElement.clear();

			for (char c: sTextVal.toCharArray())
			{
				Thread.sleep(iTypeDelay);

				objElement.sendKeys(String.valueOf(c));
			}

			CloseKeyboard();

		}
		
		/**
		 * The first non-empty value among name, id, visible text and alt wins, for example an
		 * element with no name but id=login gives login. If every value is empty the result is
		 * Unnamed. NoName is returned when any lookup throws, for example when an absent attribute
		 * makes isEmpty fail.
		 */
		public String getElementName() {
			try {
			return !GetNativeWebElement().getAttribute("name").isEmpty() ? GetNativeWebElement().getAttribute("name") :																		
				!GetNativeWebElement().getAttribute("id").isEmpty() ? GetNativeWebElement().getAttribute("id") :
					!GetNativeWebElement().getText().isEmpty() ? GetNativeWebElement().getText() :
						!GetNativeWebElement().getAttribute("alt").isEmpty() ? GetNativeWebElement().getAttribute("alt") : "Unnamed";
			} catch (Exception e) {
				return "NoName";
			}
			
		}

		public MobileElement GetMobileElement()
		{
			return (MobileElement)GetNativeWebElement();
		}

		/**
		 * Replaces the shared driver field with the driver returned by the window switch, then
		 * enters the frame found by this element. ReturnFromActiveFrames leaves it again.
		 */
		public void SwitchToFrame()
		{
			
			String sWindowHandle = objDriver.getWindowHandle();
			objDriver = (AppiumDriver) objDriver.switchTo().window(sWindowHandle);
			objDriver.switchTo().frame(GetNativeWebElement());
		}
		
		public CustomElement Element(By byIdentifier) throws Exception
		{
			// The parent is located once, here, with its index and text filters; the child then
			// searches inside that fixed WebElement, as do the ElementBy* methods below.
			return new CustomElement(byIdentifier, GetNativeWebElement());
		}
		
		public CustomElement ElementByXpath(String strXpathExpression)
		{
			return new CustomElement(By.xpath(strXpathExpression), GetNativeWebElement());
		}
		
		public CustomElement ElementByID(String strID)
		{
			return new CustomElement(By.id(strID), GetNativeWebElement());
		}
		
		public CustomElement ElementByName(String strName)
		{
			return new CustomElement(By.name(strName), GetNativeWebElement());
		}
		
		public CustomElement ElementByCssSelector(String strCssSelector)
		{
			return new CustomElement(By.cssSelector(strCssSelector), GetNativeWebElement());
		}

		public CustomElement ElementByPartialLinkText(String strLinkTextPartialOrFull)
		{
			return new CustomElement(By.partialLinkText(strLinkTextPartialOrFull), GetNativeWebElement());
		}
		
		public CustomElement ElementByLinkText(String strLinkText)
		{
			return new CustomElement(By.linkText(strLinkText), GetNativeWebElement());
		}
		
		public CustomElement ElementByClassName(String strClassName)
		{
			return new CustomElement(By.className(strClassName), GetNativeWebElement());
		}
		
		public CustomElement ElementByTagName(String strTagName)
		{
			return new CustomElement(By.tagName(strTagName), GetNativeWebElement());
		}
		
		public CustomElement ElementByLocator(String strDescriptiveProperty) throws Exception
		{
			return new CustomElement(ByEx.genericLocator(strDescriptiveProperty), GetNativeWebElement());
		}

		// Filters the identified elements by zero-based index or by visible text regular expression
		public CustomElement ElementFilter (int nIndexZeroBased)
		{
			nIndexIdentification = nIndexZeroBased;
			return this;
		}

		public CustomElement ElementFilter (String strVisibleTextRegExpMatch)
		{
			this.strVisibleTextRegExpMatch = strVisibleTextRegExpMatch;
			return this;
		}

		public void ufxTabOut()
		{
			WebElement objWebElement = GetNativeWebElement();
			objWebElement.sendKeys(Keys.TAB);

		}
		
		/**
		 * Swipes vertically by a pixel distance converted to a percentage of screen height,
		 * checking before each round with a one-second existence test. For example, 400 px on a
		 * 2000 px screen is 20%, so UP swipes from 80% to 20% of the height. The counter stops
		 * after iMaxSwipeRounds rounds; a direction other than UP or DOWN only counts rounds. The
		 * final check uses the full sync wait, and the element is clicked only if it is found.
		 */
		public boolean ufxSwipeWhileNotFound (String sDirection, int iSwipeOffset, int iSwipeTime, int iDelay, int iMaxSwipeRounds, boolean bClick) throws InterruptedException
		{
			int iCount = 1;
			
			while (! ufxIsExists(1000)) 
			{
				switch (sDirection.toUpperCase()) {
				case "UP":
					int iOffsetToPercentage = ConvertPixelToScreenPercentage(iSwipeOffset, true);
					Swipe(50, (100 - iOffsetToPercentage), 50, iOffsetToPercentage, iDelay);
					break;
				case "DOWN":
					iOffsetToPercentage = ConvertPixelToScreenPercentage(iSwipeOffset, true);
					Swipe(50, iOffsetToPercentage, 50, (100 - iOffsetToPercentage), iDelay);
					break;
				}
				
				if (++iCount > iMaxSwipeRounds) 
				{
					break;
				}
			}
			
			if (ufxIsExists()) 
			{
				if (bClick) 
				{
					click();
				}
				return true;
			}
			return false;
		}

	}
	
	/**
	 * Each top-level factory searches from the driver, and lookup waits until a member of the
	 * returned element is first used.
	 */
	public CustomElement ElementByXpath(String strXpathExpression)
	{
		return new CustomElement(By.xpath(strXpathExpression), null);
	}
	
	public CustomElement ElementByID(String strID)
	{
		return new CustomElement(By.id(strID), null);
	}
	
	public CustomElement ElementByName(String strName)
	{
		return new CustomElement(By.name(strName), null);
	}
	
	public CustomElement ElementByCssSelector(String strCssSelector)
	{
		return new CustomElement(By.cssSelector(strCssSelector), null);
	}

	public CustomElement ElementByPartialLinkText(String strLinkTextPartialOrFull)
	{
		return new CustomElement(By.partialLinkText(strLinkTextPartialOrFull), null);
	}
	
	public CustomElement ElementByLinkText(String strLinkText)
	{
		return new CustomElement(By.linkText(strLinkText), null);
	}
	
	public CustomElement ElementByClassName(String strClassName)
	{
		return new CustomElement(By.className(strClassName), null);
	}
	
	public CustomElement ElementByTagName(String strTagName)
	{
		return new CustomElement(By.tagName(strTagName), null);
	}
	
	public CustomElement ElementByLocator(String strDescriptiveProperty) throws Exception
	{
		return new CustomElement(ByEx.genericLocator(strDescriptiveProperty), null);
	}
	
	public CustomElement Element(By byIdentifier) throws Exception
	{
		return new CustomElement(byIdentifier, null);
	}
	
	/**
	 * Tracks browser windows as a stack of handles, so that child windows can be opened and closed
	 * in order.
	 */
	public class CustomWindow
	{

		/**
		 * Handles already known. SwitchToChild moves to the first open handle not in the stack.
		 * The stack starts empty; the first SwitchToChild registers the current window as the parent.
		 */
		private Stack<String> stackWindowHandles = new Stack<String>(); 

		private void SetParentWindow (String sHwnd)
		{
			stackWindowHandles.push(sHwnd);
		}

		/**
		 * Picks the first handle, in the driver's set order, that is not on the stack. For
		 * example, if the stack is [A] and the handles are {A, B}, it switches to B and pushes it.
		 * When no new handle exists, it stays on the current window.
		 */
		public void SwitchToChild ()
		{
			if (stackWindowHandles.isEmpty())
				SetParentWindow(objDriver.getWindowHandle());
			ArrayList<String> arlistHwnds = new ArrayList<String>(objDriver.getWindowHandles());
			for (String shwnd : arlistHwnds)
			{
				if (! stackWindowHandles.contains(shwnd))
				{
					SwitchWindow(shwnd);
					break;
				}
			}
		}

		/**
		 * Acts only when the active window is the top of the stack and the stack holds more than
		 * one handle. For example, with [A, B] on B, it closes B, pops it and switches back to A.
		 */
		public void CloseChild ()
		{
			if (stackWindowHandles.size() == 1)
				return;
			
			if (stackWindowHandles.peek().equalsIgnoreCase(objDriver.getWindowHandle()))
			{
				Utility.Output("Going to close active child window");
				objDriver.close();
				stackWindowHandles.pop();

				SwitchWindow(stackWindowHandles.peek());
			}
		}

		private boolean SwitchWindow (String sHwnd)
		{
			try
			{
				objDriver.switchTo().window(sHwnd);
				Utility.Output("Switched to child browser Window");
				if (! stackWindowHandles.contains(sHwnd)) 
				{
					stackWindowHandles.push(sHwnd);
				}
				return true;
			}catch (Exception ex)
			{
				throw ex;
			}
		}
	}

	public void ReturnFromActiveFrames () 
	{
		objDriver.switchTo().defaultContent();
	}

	public String GetReportFileName ()
	{
		return Utility.FormatFilePath(strReportFileName);
	}
	
	public String ConvertToAppiumXpath (String sLocatorValue )
	{
		Utility.Output("Xpath value before convertion : " + sLocatorValue);
		sLocatorValue = sLocatorValue.replaceAll("@id='", "@resource-id='" + sAppPackageName + ":id/");
		sLocatorValue = sLocatorValue.replaceAll("@id", "@resource-id");
		sLocatorValue = sLocatorValue.replaceAll("@contentDescription", "@content-desc");
		Utility.Output("Xpath value after convertion : " + sLocatorValue);
		return sLocatorValue;
	}
	
	
	/**
	 * The reporter is finalized first and cleared, so a second call does not finalize it again.
	 * The driver is closed and the server stopped only when boolCloseBrowser is true, but the
	 * driver field is cleared in both cases.
	 */
	@Override
	public void Finalize (boolean boolCloseBrowser)
	{
		if (objReporter!=null) 
		{
			objReporter.Finalize();
			objReporter = null;
		}
		if(bVideoCaptureTest) 
		{
			try 
			{
				objvideoTestReport.CopyVideoCaputerToLocalDrive();
			} catch (IOException | InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (objDriver != null) 
		{
			if (boolCloseBrowser)
			{
				objDriver.close();
				objDriver.quit();
				StopAppiumServer();
			}
			objDriver = null;
		}
	}
	
	public void Finalize () throws Exception
	{
		Finalize(true);
	}
	
	/**
	 * Returns the absolute path of the screenshot file the driver saves, or an empty string when
	 * screenshots are off or capture fails, so callers can log without checking for null.
	 */
	@Override
	public String TakeSnapShot ()
	{
		String sFileName="";
		if (! bTakeSreenshot) 
		{
			return sFileName;
		}
		
		try {
			Utility.Output("Going to take screenshot");
			sFileName = ((TakesScreenshot) objDriver).getScreenshotAs(OutputType.FILE).getAbsolutePath();


			Utility.Output("Screenshot captured without switching context " + sFileName);
		}catch (Exception e) {
			Utility.Output("Unable to take screeshot, error : " +  e.getMessage());
			sFileName="";
		}
		return sFileName;

	}


	public String GetCurrentContext ()
	{
		return objDriver.getContext();
	}
 	

	/**
	 * Context names containing WEBVIEW or CHROMIUM, in any case, count as web views.
	 */
	private boolean IsWebViewContextName (String sContext) {
		sContext = sContext.trim().toUpperCase();
		if (sContext.contains("WEBVIEW") || sContext.contains("CHROMIUM")) 
		{
			return true;
		}
		return false;
	}
	
	/**
	 * The current context is saved as the previous one before the switch is tried, so the saved
	 * value changes even when the switch fails. After a switch the code pauses 200 ms. An empty
	 * return means failure, and SetWebViewContext relies on that.
	 */
	public String SetContext(String sContext) 
	{
		sContext=sContext.trim();
		String sCurrentContext =  objDriver.getContext();
		try 
		{
			sPrevContext = sCurrentContext;
			objDriver.context(sContext);
			Thread.sleep(200);
			Utility.Output("Context set to : " + sContext);
			if (IsWebViewContextName(sContext))
			{
				Utility.Output("Setting bWebViewOnNativeApp flag");
				bWebViewOnNativeApp =  true;
			}
			else
			{
				Utility.Output("Un Setting bWebViewOnNativeApp flag");
				bWebViewOnNativeApp =  false;
			}
			
			return sContext;
		}
		catch (Exception e)
		{
			Utility.Output("Error while setting context : " + sContext + ", Error : " + e.getMessage());
			return "";
		}
	}


	/**
	 * Swaps the current and previous contexts and returns the context that was active before the
	 * call. For example, in NATIVE_APP with WEBVIEW_1 saved, it moves to WEBVIEW_1 and saves
	 * NATIVE_APP, so calling it twice toggles between them.
	 */
	public String SetPreviousContext () 
	{
		String sCurrentContext =  objDriver.getContext();
		try
		{
			if (! sPrevContext.isEmpty())
			{
				SetContext (sPrevContext);
				sPrevContext = sCurrentContext;
			}
		
			return sCurrentContext;
		}
		catch (Exception e)
		{
			return sCurrentContext;
		}
	}

	public String SetNativeAppContext () 
	{
		try
		{
			if (IsNativeContext())
			{
				if (! bForceFullContextSwitch) {
					return GetCurrentContext();
				} else {
					return SetContext ("NATIVE_APP");
				}
				
			}
			else
			{
				return SetContext ("NATIVE_APP");
			}
		}
		catch (Exception e)
		{
			return "";
		}
	}

	/**
	 * Each round switches to native, waits 1 s and takes the last web view name in the driver's
	 * context set, then tries to switch to it, waiting 3 s more if that fails. The do-while leaves
	 * iCount at the successful round, which is at most 10, or at 11 after ten failed rounds; the
	 * check below uses that to tell the two apart. The method returns the context name, or an
	 * empty string on failure.
	 */
	public String SetWebViewContext ()
	{
		String sLatestContext = "";
		
		if ((! IsNativeContext()) && (! bForceFullContextSwitch) )
		{
			return GetCurrentContext().toUpperCase();
		}
		
		try 
		{
			int iCount = 1;
			Utility.TimerReset();
			do
			{
				SetNativeAppContext();
				Thread.sleep(1000);
				Set<String> contextNames = objDriver.getContextHandles();

				for (String sContext : contextNames)
				{
					Utility.Output("Context enumeration " + sContext); 
					if (IsWebViewContextName(sContext))
					{
						sLatestContext = sContext;
					}
				}

				if (! sLatestContext.isEmpty()) 
				{
					String sNewContext = SetContext (sLatestContext); 
					if (! sNewContext.isEmpty()) 
					{
						break;
					}
					else
					{
						Utility.Output("Error whiile setting context " + sLatestContext + ", Going to retry after 3 secs");
						Thread.sleep(3000);
					}
				}

			} while (iCount++ < iSetContextRetryCount);

			if (iCount > iSetContextRetryCount)
			{
				Utility.Output("Unable to set context in " + (Utility.TimerGetElapsedTime() / 1000) + " secs");
				sLatestContext = "";
			}
			else
			{
				Utility.Output("Webview context set successfully, Time taken : " + (Utility.TimerGetElapsedTime() / 1000) + " secs");
				
				Thread.sleep (200);
			}

		}catch(Exception e)
		{
			return "";
		}
		
		return sLatestContext;
	}

	public boolean IsWebViewExist ()
	{
		try
		{
			Set<String> contextNames = objDriver.getContextHandles();
			for (String sContext : contextNames)
			{
				Utility.Output("Available context : " + sContext);
				if (IsWebViewContextName (sContext))
				{
					return true;
				}
			}
		}catch(Exception e)
		{
			return false;
		}
		return false;
	}

	// Polls until a webview context is available or the timeout elapses
	public boolean WaitForWebView(int iTimeout, int iPolling)
	{
		int iTimeCount = 0;
		try 
		{
		do
		{
			if (IsWebViewExist())
			{
				return true;
			}
			
			Thread.sleep(iPolling);
		 } while ((iTimeCount += iPolling) < iTimeout);
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	// Waits the full timeout, logging while element lookups still raise NoSuchWindowException
	public boolean WaitForWebViewLoad(int iTimeout, int iPolling)
	{
		int iTimeCount = 0;
		try 
		{
		do
		{
			if (CheckForNoSuchWindowException())
				{
					Utility.Output ("Page still loading, NoSuchWindowException while trying to locate an element, waiting for more time");
				}
				
				
			Thread.sleep(iPolling);
		 } while ((iTimeCount += iPolling) < iTimeout);
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	/**
	 * The probe XPath matches no element; the driver's own lookup is used, as the element
	 * helpers catch the NoSuchWindowException that it raises while the page is still loading.
	 */
	public boolean CheckForNoSuchWindowException() throws Exception {
		try {
		objDriver.findElements(By.xpath("//IamNotaTag[@incorrectattrib='notexisting']"));
		return false;
		} catch (NoSuchWindowException e) {
			Utility.Output (" NoSuchWindowException caught");
			return true;
		}
	}
	
	/**
	 * Logs the context and then reads it again for the check, so each call makes two context
	 * requests to the driver.
	 */
	public boolean IsNativeContext ()
	{
		Utility.Output("IsWebviewContext ? " + GetCurrentContext());
		if (GetCurrentContext().toUpperCase().contains("NATIVE_APP"))
		{
			return true;
		}
		return false;
	}

	public boolean IsKeybboardDisplayed() 
	{
		try 
		{
			// Reads the input method state through adb; any failure to run the command counts as
			// no keyboard shown.
			String sADBOutput = Utility.RunShellCommandAndGetOutput("adb shell dumpsys input_method | grep mInputShown");
			return (sADBOutput.contains("mInputShown=true"));
		} catch (Exception e) 
		{
		}
		return false;
	}
	
	/**
	 * Returns true only after a keyboard was actually hidden. In a web view the hide is done in
	 * the native context, and the web view context is restored afterwards.
	 */
	public boolean CloseKeyboard ()
	{
		if (! bSoftKeyboardEnabled) 
		{
			return false;
		}
		Utility.Output("Going to close Keyboard");
		if (! IsKeybboardDisplayed()) 
		{
			return false;
		}
		String sCurrentContext = objDriver.getContext();
		try
		{
			if (! IsNativeContext())
			{
				sCurrentContext = objDriver.getContext();
				objDriver.context("NATIVE_APP");
				objDriver.hideKeyboard();
				Utility.Output("Hiding keyboard in web view");
				objDriver.context(sCurrentContext);
			}
			else
			{
				objDriver.hideKeyboard();
				Utility.Output("Hiding keyboard in native view");
			}
		}catch(Exception e)

		{
			objDriver.context(sCurrentContext);
			return false;
		}
		return true;
	}

	public void ActiveApp() {

		System.out.println(sAppPackageName);
		objDriver.activateApp(sAppPackageName);
		System.out.println(sAppPackageName);
	}

	/**
	 * The size is read in the native context and cached, and the driver returns to a web view only
	 * if it started in one.
	 */
	public Dimension GetDeviceDimension() {
		if (dimDeviceWinSize != null) {
			return dimDeviceWinSize;
		}
		boolean bIsWebView = ! IsNativeContext();
		SetNativeAppContext();
		dimDeviceWinSize =  objDriver.manage().window().getSize();
		if (bIsWebView)
		{
			SetWebViewContext();
		}
		return dimDeviceWinSize;
	}
		
	/**
	 * Rounds pixels to a percentage of screen height or width. For example, 400 px on a 2000 px
	 * tall screen gives 20.
	 */
	private int ConvertPixelToScreenPercentage (int iPixelCount , boolean bRelativeToScreenHeight) {
  
	  int iConverted = 0;

	  Dimension DeviceWinSize = GetDeviceDimension();

	    if (bRelativeToScreenHeight)
	    {
	      iConverted = Math.round( (((float)iPixelCount/DeviceWinSize.height) * 100));
	    } 
	    else
	    {
	      iConverted = Math.round((((float)iPixelCount/DeviceWinSize.width) * 100));
	    }
	  
	  return iConverted;
	}
	
	
	
	/**
	 * Percentages are turned into pixels by integer division. For example, 50% of a 1080 px wide
	 * screen is 540. The press is held for iDelay ms before the move, and the context is restored
	 * afterwards as in clickCoordinates.
	 */
	public boolean Swipe (int iStartXPercentage, int iStartYPercentage, int iEndXPercentage, int iEndYPercentage, int iDelay) {

		String sContext = objDriver.getContext();

		try {
			Utility.Output("Going to Swipe after changing context to Native Swipe cordinates in screen % (" + iStartXPercentage +", "+ iStartYPercentage+") -> (" + iEndXPercentage + ", " + iEndYPercentage + ")");
			boolean bIsWebView = ! IsNativeContext();
			SetNativeAppContext();
			Dimension winSize = GetDeviceDimension();

			int iStartX =  (winSize.width * iStartXPercentage) / 100;
			int iStartY = (winSize.height * iStartYPercentage) / 100;
			int iEndX =   (winSize.width * iEndXPercentage) / 100;
			int iEndY = 	 (winSize.height * iEndYPercentage) / 100;

			new TouchAction<>(objDriver)
			.press(PointOption.point(iStartX, iStartY))
			.waitAction(WaitOptions.waitOptions(Duration.ofMillis(iDelay)))
			.moveTo(PointOption.point(iEndX, iEndY))
			.release()
			.perform();
			if (bIsWebView)
			{
				SetWebViewContext();
			}
			else
			{
				SetNativeAppContext();
			}
			return true;
		} catch (Exception e) {
			Utility.Output("Swipe failed, changing context back to " + sContext);
			objDriver.context(sContext);
			return false;
		}
	}

	/**
	 * The same gesture as Swipe, but using raw pixel coordinates, so the device size is not looked
	 * up.
	 */
	public boolean SwipeOnCoordinates (int iStartX, int iStartY, int iEndX, int iEndY, int iDelay) {

		String sContext = objDriver.getContext();

		try {
			Utility.Output ("Going to Swipe after changing context to Native");
			boolean bIsWebView =  ! IsNativeContext();
			SetContext("NATIVE_APP");

			new TouchAction<>(objDriver)
			.press(PointOption.point(iStartX, iStartY))
			.waitAction(WaitOptions.waitOptions(Duration.ofMillis(iDelay)))
			.moveTo(PointOption.point(iEndX, iEndY))
			.release()
			.perform();

			
			if (bIsWebView) 
			{
				SetWebViewContext();
			}
			else
			{
				SetContext(sContext);
			}
			
			return true;
		} catch (Exception e) {
			Utility.Output("Swipe failed, changing context back to " + sContext);
			objDriver.context(sContext);
			return false;
		}
	}
	
}
