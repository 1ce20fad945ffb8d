package com.torridor.base.winium;

import com.torridor.base.BaseClient;
import com.torridor.base.selenium.SeleniumClient;
import com.torridor.common.FileOp;
import com.torridor.common.Utility;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.Point;
import org.openqa.selenium.Rectangle;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.WebDriverWait;
import org.openqa.selenium.winium.DesktopOptions;
import org.openqa.selenium.winium.WiniumDriver;
import org.openqa.selenium.winium.WiniumDriverService;

public class WiniumClient extends BaseClient {
	//WiniumClient specific implementation details
	public WiniumDriver objWiniumDriver = null;
	private WiniumDriverService objWiniumDriverService = null;
	private DesktopOptions objDesktopOptions = null;
	private WebDriverWait objSyncWait = null;
	/**
	 * Defaults are a 20 s synchronization wait polled every 1 s. The existence checks divide the
	 * first by the second, so 20000 / 1000 gives 20 lookups at most.
	 */
	private int nSynchWaitInMillis = 20000, nSynchResponsivenessInMillis = 1000;
	private String strRecentlyAttemptedIdentification = null;

	/**
	 * <code>WiniumClient()</code> is a winExe driver implementation that is invoked
	 * when the target application's program name/path that is passed as the sole
	 * argument. The implementation assumes that the target application is in the
	 * same host where it is invoked
	 *
	 * @param strNameOrPathToApplication
	 *        <BR>The full path to target application's executable
	 * @throws Exception Suppresses lower level and selenium specific exceptions
	 */
	public WiniumClient(String strNameOrPathToApplication) throws Exception {
		this(strNameOrPathToApplication, null);
	}

	/**
	 * <code>WiniumClient()</code> is a winExe driver implementation that is invoked
	 * when a single parameter containing all the required parameters for a
	 * specific Selenium Driver instance being created. </BR>
	 * <B>Parameters Indexed by -</B> </br>
	 * [machine=127.0.0.1:9999|localhost] Standard Selenium Grid parameters </br>
	 * [application.path=N|C:\...\AppName.exe] The full path in windows of the
	 * targeted Winexe application or an entry similar to that in windows PATH
	 * environment variable 
	 * @param args [Collection of Parameters] Optional details required by the Winium
	 *             driver
	 * @throws Exception Suppresses lower level and selenium specific exceptions
	 */
	public WiniumClient(String[] args) throws Exception {
		// Only args[0] is read, and any further entries are ignored. An empty array leaves only
		// the defaults file to supply parameters.
		String strParameterList = "";
		if (args.length > 0) {
			strParameterList = args[0];
		}

		String strPathDefaultProjectConfigFile = Utility
				.GetResourcePath("/default.properties");
		// The defaults are appended after the caller's list, behind a marker line, so the caller's
		// entries come earlier in the text that is searched.
		if (!strPathDefaultProjectConfigFile.isEmpty()) {
			strParameterList += "\r\n##second-preference-defaults##\r\n"
					+ FileOp.getContents(strPathDefaultProjectConfigFile);
		}

		String strHostMachineIP = Utility.RegExpExtract(strParameterList,
				"machine=([^,;\r\n]+)");
		String strNameOrPathToApplication = Utility.RegExpExtract(
				strParameterList, "application.path=([^,;\r\n]+)");
		InitiateDriver(strNameOrPathToApplication, strHostMachineIP);
	}

	/**
	 * <code>WiniumClient()</code> is a winExe driver implementation that is invoked
	 * when the target application's program name/path and the host machine's IP,port
	 * details, if any, are passed as arguments to the constructor.
	 *
	 * @param strNameOrPathToApplication
	 *            <BR>
	 *            The full path to win
	 * @param strHostMachineIP
	 *            <BR>
	 *            Either null/empty or Valid Host Adress:Port or localhost are
	 *            acceptable
	 * @throws Exception Suppresses lower level and selenium specific exceptions
	 */
	public WiniumClient(String strNameOrPathToApplication,
			String strHostMachineIP) throws Exception {
		InitiateDriver(strNameOrPathToApplication, strHostMachineIP);
	}

	/**
	 * Builds the desktop options and then picks a local Winium service or a remote grid URL. The
	 * sync wait must be set after the driver exists, because the WebDriverWait wraps it.
	 */
	private void InitiateDriver(String strNameOrPathToApplication,
			String strHostMachineIP) throws Exception {
		objDesktopOptions = new DesktopOptions();
		// An application that is no local file (on the PATH, or on the remote host) goes as given
		String strApplicationPath = Utility.GetResourcePath(strNameOrPathToApplication);
		objDesktopOptions.setApplicationPath(strApplicationPath.isEmpty() ? strNameOrPathToApplication : strApplicationPath);
		URL objHostURL = null;
		// Null, blank or "localhost" in any case, ignoring surrounding spaces, means a local run.
		// Anything else is treated as a grid host.
		if (strHostMachineIP == null || strHostMachineIP.trim().equals("")
				|| strHostMachineIP.trim().toUpperCase().equals("LOCALHOST")) {
			String strPathToWiniumDriver = Utility
					.GetResourcePath("/drivers/Winium.Desktop.Driver.exe");
			try {
				// The local service is always bound to port 9999. The grid branch uses the same
				// port when none is given.
				objWiniumDriverService = new WiniumDriverService.Builder()
						.usingDriverExecutable(new File(strPathToWiniumDriver))
						.usingPort(9999).withVerbose(false).withSilent(false)
						.buildDesktopService();
				// If start fails, for example because the port is already taken, the failure is
				// only logged. The driver below is still built on this same service object.
				objWiniumDriverService.stop();
				objWiniumDriverService.start();
			} catch (Exception ex) {
				System.out
						.println("The WiniumDriverService is possibly running already");
			}

			objWiniumDriver = new WiniumDriver(objWiniumDriverService, objDesktopOptions);

		} else {

			// For - Selenium Grid Support
			// A host name or a dotted address, after an optional scheme; the port follows a colon
			String sHostIP = Utility.RegExpExtract(strHostMachineIP,
					"^\\s*(?:\\w+://)?([\\w.-]+)", 1);
			String sHostPort = Utility.RegExpExtract(strHostMachineIP,
					":(\\d{2,5})", 1);
			objHostURL = new URL("http://" + sHostIP + ":"
					+ (sHostPort.isEmpty() ? "9999" : sHostPort));
			System.out.println("Going to start remote run on the grid host URL : " + objHostURL.toString());
			objWiniumDriver = new WiniumDriver(objHostURL, objDesktopOptions);
		} 
		SetSynchWaitTime(nSynchWaitInMillis);
		if (GLOBAL_boolSettingReportsEnabled) {
			objReporter.AddToSummary("Application under test", strNameOrPathToApplication);
			objReporter.AddToMetadata("SummaryReportFields", "Application : " + strNameOrPathToApplication);
			// objHostURL is set only in the grid branch, so the remote server is reported only for
			// remote runs.
			if (objHostURL != null) {
				objReporter.AddToSummary("Remote Server", strHostMachineIP);
			}

		}
	}

	/*********************************************************************************
	 * <code>Finalize(boolean, boolCloseBrowser)</code> invoke it from your test case only
	 * when you don't wish to close the automated target application when this class is Finalized (at the end of the test) 
	 * @param boolCloseBrowser
	 *            - set it to false to avoid closing the target application 
	 **********/
	@Override
	public void Finalize(boolean boolCloseBrowser) {
		// The reporter is nulled after finalizing, so a second Finalize call does not finalize it
		// again.
		if (objReporter != null) {
			objReporter.Finalize();
			objReporter = null;
		}
		if (objWiniumDriver != null) {
			if (boolCloseBrowser) {
				// close is called before quit. The service is stopped last, and only for local
				// runs.
				objWiniumDriver.close();
				objWiniumDriver.quit();
				// No local driver service exists for remote runs
				if (objWiniumDriverService != null) {
					objWiniumDriverService.stop();
				}
			}
			// References are dropped even when boolCloseBrowser is false. The application keeps
			// running, and later Finalize calls will not close it.
			objWiniumDriver = null;
			objWiniumDriverService = null;
		}
	}

	/*********************************************************************************
	 * <code>Finalize()</code> closes the target application that was launched
	 * through the instance creation and releases all necessary information.
	 **********/
	public void Finalize() throws Exception {
		Finalize(true);
	}

	/********************************************************************************
	 * CustomElement is an upgraded WebElement.</br> <b>Acquisition</b></br> The
	 * class is instantiated through method calls from an instance of
	 * WiniumClient
	 **********/
	public class CustomElement implements WebElement {

		private By objByIdentification = null;
		private int nIndexIdentification = 0;
		private String strVisibleTextRegExpMatch = "";
		private WebElement objWebElementActiveRoot = null;

		private CustomElement(By objByIdentification,
				WebElement objWebElementChained) {
			this.objByIdentification = objByIdentification;
			this.objWebElementActiveRoot = objWebElementChained;
		}

		/**
		 * Resolves the locator under the chained root, or under the driver when there is no root.
		 * A text filter takes precedence over an index filter.
		 */
		private WebElement GetNativeWebElement() {
			// This is stored on the outer client, so it always holds the latest attempt by any
			// element. GetElementDescription falls back to it.
			strRecentlyAttemptedIdentification = objByIdentification
					.toString();
			if (strVisibleTextRegExpMatch.equals("")) {
				// Index 0 uses findElement, which gives the first match. An index past the end of
				// the list throws IndexOutOfBoundsException from List.get.
				if (nIndexIdentification > 0) {
					strRecentlyAttemptedIdentification += " (index filter="
							+ nIndexIdentification + ")";
					return ((SearchContext) (objWebElementActiveRoot == null ? objWiniumDriver
							: objWebElementActiveRoot))
							.findElements(objByIdentification).get(
									nIndexIdentification);
				} else {
					return ((SearchContext) (objWebElementActiveRoot == null ? objWiniumDriver
							: objWebElementActiveRoot))
							.findElement(objByIdentification);
				}
			} else { // Use Visible Text Matching
				strRecentlyAttemptedIdentification += "(text filter="
						+ strVisibleTextRegExpMatch + ")";
				for (WebElement objWebElement : ((SearchContext) (objWebElementActiveRoot == null ? objWiniumDriver
						: objWebElementActiveRoot))
						.findElements(objByIdentification)) {
					// Pattern.matches needs the whole text to match. "Save.*" matches "Save As",
					// but "Save" does not.
					if (Pattern.matches(strVisibleTextRegExpMatch,
							objWebElement.getText()))
						return objWebElement;
				}
				// Reached when no candidate's text matches, including when nothing was found at
				// all.
				throw new RuntimeException(
						"Element identification issue - "
								+ strRecentlyAttemptedIdentification);
			}

		}

		@Override
		public <X> X getScreenshotAs(OutputType<X> outputType)
				throws WebDriverException {
			return GetNativeWebElement().getScreenshotAs(outputType);
		}

		@Override
		public void clear() {
			GetNativeWebElement().clear();
		}

		@Override
		public void click() {
			// The screenshot is taken and logged before the click, so it shows the state before
			// the action.
			WebElement objWebElement = GetNativeWebElement();
			String strQualifiedName = GetElementDescription(objWebElement);
			Log("Click " + strQualifiedName,
					"Next step is to click on the element " + strQualifiedName,
					TakeSnapShot(objWebElement));
			objWebElement.click();
		}

		@Override
		public <T extends WebElement> T findElement(By by) {
			return GetNativeWebElement().findElement(by);
		}

		@Override
		public <T extends WebElement> List<T> findElements(By by) {
			return GetNativeWebElement().findElements(by);
		}

		@Override
		public String getAttribute(String name) {
			return GetNativeWebElement().getAttribute(name);
		}

		@Override
		public String getCssValue(String propertyName) {
			return GetNativeWebElement().getCssValue(propertyName);
		}

		@Override
		public Point getLocation() {
			return GetNativeWebElement().getLocation();
		}

		@Override
		public Rectangle getRect() {
			return GetNativeWebElement().getRect();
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
		public void sendKeys(CharSequence... keysToSend) {
			// As with click, the log and snapshot come before the keys are sent.
			WebElement objWebElement = GetNativeWebElement();
			String strQualifiedName = GetElementDescription(objWebElement);
			Log("Change value " + strQualifiedName,
					"Next step is to change value of the element "
							+ strQualifiedName, TakeSnapShot(objWebElement));
			objWebElement.sendKeys(keysToSend);
		}

		@Override
		public void submit() {
			GetNativeWebElement().submit();
		}

		/**
		 * For verifying whether the element can be found
		 * @param nTimeOut In Milliseconds
		 * @return True when the element can be found within the given timeout
		 * @throws InterruptedException
		 */
		public boolean ufxIsExists(int nTimeOut) throws InterruptedException {
			// The counter is decremented before it is compared, so the loop sleeps at most
			// (timeout / 1000) - 1 times. With 20000, that is 19 sleeps of 1 s each, plus the time
			// the lookups take. A timeout below 2000 gives one check and no sleep.
			int nAttemptsRemaining = nTimeOut / nSynchResponsivenessInMillis;
			// Existence checks use only the locator and root; the index and text filters play no
			// part.
			while ((((SearchContext) (objWebElementActiveRoot == null ? objWiniumDriver
					: objWebElementActiveRoot)).findElements(
					objByIdentification).size() == 0)
					&& (--nAttemptsRemaining > 0)) {
				Thread.sleep(nSynchResponsivenessInMillis);
			}
			// This re-queries after the loop instead of reusing the last loop result, so a change
			// during the final sleep is still seen.
			if ((((SearchContext) (objWebElementActiveRoot == null ? objWiniumDriver
					: objWebElementActiveRoot)).findElements(
					objByIdentification).size() > 0))
				return true;
			else
				return false;

		}

		/**
		 * For verifying whether the element can be found using the preset
		 * Synchronization timeout
		 * 
		 * @return True when the element can be found within the preset given
		 *         timeout
		 * @throws InterruptedException
		 */
		public boolean ufxIsExists() throws InterruptedException {
			return ufxIsExists(nSynchWaitInMillis);
		}

		/**
		 * For verifying whether the element can no longer be found
		 * @param nTimeOut In Milliseconds
		 * @return True when the element can no longer be found within the given timeout
		 * @throws InterruptedException
		 */
		public boolean ufxIsNotExists(int nTimeOut)
				throws InterruptedException {
			// The same attempt arithmetic as ufxIsExists applies, with the loop condition
			// inverted.
			int nAttemptsRemaining = nTimeOut / nSynchResponsivenessInMillis;
			while ((((SearchContext) (objWebElementActiveRoot == null ? objWiniumDriver
					: objWebElementActiveRoot)).findElements(
					objByIdentification).size() > 0)
					&& (--nAttemptsRemaining > 0)) {
				Thread.sleep(nSynchResponsivenessInMillis);
			}
			if ((((SearchContext) (objWebElementActiveRoot == null ? objWiniumDriver
					: objWebElementActiveRoot)).findElements(
					objByIdentification).size() == 0))
				return true;
			else
				return false;
		}

		/**
		 * For verifying whether the element can no longer be found using the preset
		 * Synchronization timeout
		 * 
		 * @return True when the element can no longer be found within the preset given
		 *         timeout
		 * @throws InterruptedException
		 */
		public boolean ufxIsNotExists() throws InterruptedException {
			return ufxIsNotExists(nSynchWaitInMillis);
		}

		/**
		 * For searching with xpath under the context of the current WebElement
		 * @param xpathExpression
		 * @return CustomElement reference that can be used further
		 */
		public CustomElement ElementByXpath(String xpathExpression) {
			// The parent is resolved here, once, with its index and text filters. The child stays
			// bound to that resolved element, and a missing parent throws at this point.
			return new CustomElement(By.xpath(xpathExpression),
					GetNativeWebElement());
		}

		/**
		 * For searching for the element with the given ID string under the context of the current WebElement
		 * @param strID
		 * @return CustomElement reference that can be used further
		 */
		public CustomElement ElementByID(String strID) {
			return new CustomElement(
					By.id(strID),
					GetNativeWebElement());
		}

		/**
		 * For searching for the element with the given name string under the context of the current WebElement
		 * @param strName
		 * @return CustomElement reference that can be used further
		 */
		public CustomElement ElementByName(String strName) {
			return new CustomElement(
					By.name(strName),
					GetNativeWebElement());
		}

		/**
		 * For searching for the element throught the provided CSSSelect string under the context of the current WebElement
		 * @param strCssSelector
		 * @return CustomElement reference that can be used further
		 */
		public CustomElement ElementByCssSelector(String strCssSelector) {
			return new CustomElement(
					By.cssSelector(strCssSelector),
					GetNativeWebElement());
		}

		/**
		 * For searching for the link through the partial or full link text provided, under the context of the current WebElement
		 * @param strLinkTextPartialOrFull
		 * @return CustomElement reference that can be used further
		 */
		public CustomElement ElementByPartialLinkText(
				String strLinkTextPartialOrFull) {
			return new CustomElement(
					By.partialLinkText(strLinkTextPartialOrFull),
					GetNativeWebElement());
		}

		/**
		 * For searching the original link text of the given link under the context of the current WebElement
		 * @param strLinkText
		 * @return CustomElement reference that can be used further
		 */
		public CustomElement ElementByLinkText(String strLinkText) {
			return new CustomElement(
					By.linkText(strLinkText),
					GetNativeWebElement());
		}

		/**
		 * For searching and getting the interface to the element having that particular class name 
		 * under the context of the current WebElement
		 * @param strClassName
		 * @return CustomElement reference that can be used further
		 */
		public CustomElement ElementByClassName(String strClassName) {
			return new CustomElement(
					By.className(strClassName),
					GetNativeWebElement());
		}

		/**
		 * For searching and getting the interface to the element having that particular tag name 
		 * under the context of the current WebElement
		 * @param strTagName
		 * @return CustomElement reference that can be used further
		 */
		public CustomElement ElementByTagName(String strTagName) {
			return new CustomElement(
					By.tagName(strTagName),
					GetNativeWebElement());
		}

		/**
		 * Locates an element through the provided descriptive input string
		 * under the context of the current WebElement
		 * 
		 * @param strDescriptiveProperty
		 *            <BR>
		 *            <B>Prepend with either <B>&lt;txt&gt;</B>,
		 *            <B>&lt;id&gt;</B>, <B>&lt;tag&gt;</B></B>, <B>&lt;clazz&gt;</B> or  
		 *            <B>&lt;href&gt; (to indicate the property value)</B>
		 *            </B> to the string and provide the property value to properly
		 *            demarcate the sought element.
		 * @return A new CustomElement object searched under the current element
		 * @throws Exception
		 *             Thrown when any local or Selenium exceptions are
		 *             encountered
		 */
		public CustomElement ElementByLocator(String strDescriptiveProperty)
				throws Exception {
			return new CustomElement(
					SeleniumClient.ByEx.genericLocator(strDescriptiveProperty),
					GetNativeWebElement());
		}

		/**
		 * For searching the driver instance with the given By identifier itself
		 * @param byIdentifier
		 *            By identifier for an element - suited to extra ones like By.classname. 
		 * @return CustomElement reference that can be used further
		 * @throws Exception
		 *             Thrown when any local or Selenium exceptions are
		 *             encountered
		 */
		public CustomElement Element(By byIdentifier) throws Exception {
			return new CustomElement(byIdentifier,
					GetNativeWebElement());
		}

		/**
		 * This modifies and returns the same element, so the index stays on this object for every
		 * later call. It has no effect while a text filter is set.
		 */
		public CustomElement ElementFilter(int nIndexZeroBased) {
			this.nIndexIdentification = nIndexZeroBased;
			return this;
		}

		/**
		 * <code>ElementFilter()</code> lets you use custom elements that 
		 * are matching a regular expression in order to zero down on your target
		 * element. Specify this property if you expect multiple results to be returned
		 * when you are searching for an element
		 * @param strVisibleTextRegExpMatch
		 *            <BR>A string that is matched as regular expression to the
		 *            Text property of all returned elements. The returned
		 *            element that has a TEXT property that matches
		 *            the regular expression match is returned
		 * @return returns itself so this method can be chained by a dot! 
		 */
		public CustomElement ElementFilter(String strVisibleTextRegExpMatch) {
			// An empty string switches text filtering off again. A non-empty value overrides any
			// index filter.
			this.strVisibleTextRegExpMatch = strVisibleTextRegExpMatch;
			return this;
		}
	}

	/**
	 * <code>ElementByXpath()</code> argument passed should be a valid XPath to
	 * the element.
	 *
	 * @param strXpathExpression
	 *            <BR>
	 *            XPath of element to locate
	 * @return A new CustomElement object via XPath
	 *
	 */
	public CustomElement ElementByXpath(String strXpathExpression) {
		// Root-level elements carry a null root, so they are searched from the driver.
		return new CustomElement(By.xpath(strXpathExpression), null);
	}

	/**
	 * <code>ElementByID()</code> Just passes the value to the By.id() method.
	 * @param strID
	 * @return A new CustomElement object
	 **/
	public CustomElement ElementByID(String strID) {
		return new CustomElement(By.id(strID), null);
	}

	/**
	 * <code>ElementByName()</code> Just passes the value to the By.name() method.
	 * @param strName
	 * @return A new CustomElement object 
	 **/
	public CustomElement ElementByName(String strName) {
		return new CustomElement(By.name(strName), null);
	}

	/**
	 * <code>ElementByCssSelector()</code> Just passes the value to the By.cssSelector()
	 * method.
	 * @param strCssSelector
	 * @return CustomElement reference that can be used further
	 **/
	public CustomElement ElementByCssSelector(String strCssSelector) {
		return new CustomElement(By.cssSelector(strCssSelector), null);
	}

	/**
	 * <code>ElementByPartialLinkText()</code> Just passes the value to the By.partialLinkText(
	 * method.
	 * @param strLinkTextPartialOrFull
	 * @return CustomElement reference that can be used further
	 **/
	public CustomElement ElementByPartialLinkText(
			String strLinkTextPartialOrFull) {
		return new CustomElement(By.partialLinkText(strLinkTextPartialOrFull),
				null);
	}

	/**
	 * <code>ElementByLinkText()</code> Just passes the value to the By.linkText() method.
	 * @param strLinkText
	 * @return CustomElement reference that can be used further
	 **/
	public CustomElement ElementByLinkText(String strLinkText) {
		return new CustomElement(By.linkText(strLinkText), null);
	}

	/**
	 * <code>ElementByClassName()</code> Just passes the value to the By.className() method.
	 * @param strClassName
	 * @return CustomElement reference that can be used further
	 **/
	public CustomElement ElementByClassName(String strClassName) {
		return new CustomElement(By.className(strClassName), null);
	}

	/**
	 * <code>ElementByTagName()</code> Just passes the value to the By.tagName() method.
	 * @param strTagName
	 * @return CustomElement reference that can be used further
	 **/
	public CustomElement ElementByTagName(String strTagName) {
		return new CustomElement(By.tagName(strTagName), null);
	}

	/**
	 * Locates an element through the provided descriptive input string
	 * @param strDescriptiveProperty
	 *            <BR>
	 *            <B>Prepend with either <B>&lt;txt&gt;</B>, <B>&lt;id&gt;</B>,
	 *            <B>&lt;tag&gt;</B>,<B>&lt;clazz&gt;</B> &or (all by using <b>&lt;href&gt;</b>) to indicate the property value</B> to the string
	 *            and provide the property value to properly demarcate the sought
	 *            element.
	 * @return A new CustomElement object 
	 * @throws Exception
	 *             Thrown when any local or Selenium exceptions are encountered
	 */
	public CustomElement ElementByLocator(String strDescriptiveProperty)
			throws Exception {
		return new CustomElement(
				SeleniumClient.ByEx.genericLocator(strDescriptiveProperty),
				null);
	}

	/**
	 * allows passing a ready made By object to get the underlying driver reference
	 * @param byIdentifier
	 *            <BR>
	 *            Uses the By identifier to locate the element. Supply those By identifiers
	 *            which aren't automatically handled by this interface like
	 *            By.className
	 * @return A new CustomElement object
	 * @throws Exception
	 *             Thrown when any local or Selenium exceptions are encountered
	 */
	public CustomElement Element(By byIdentifier) throws Exception {
		return new CustomElement(byIdentifier, null);
	}

	/**
	 * Use this method to set a new Synchronization wait time
	 * @param nSynchWaitInMillis
	 *            Set the synchronization wait time in millis
	 */
	public void SetSynchWaitTime(int nSynchWaitInMillis) throws Exception {
		this.nSynchWaitInMillis = nSynchWaitInMillis;
		// A new WebDriverWait is built each time, so the new timeout takes effect. This needs
		// objWiniumDriver to be set already.
		objSyncWait = null;
		// Milliseconds are truncated to whole seconds, with a minimum of 1. So 20000 gives 20 s,
		// 2500 gives 2 s, and 500 gives 1 s.
		objSyncWait = new WebDriverWait(objWiniumDriver,
				this.nSynchWaitInMillis / 1000 > 0 ? this.nSynchWaitInMillis / 1000
						: 1);
		objSyncWait.pollingEvery(nSynchResponsivenessInMillis,
				TimeUnit.MILLISECONDS);
	}

	/**
	 * For getting the synchronization wait time
	 * @return Returns the custom set value of the synchronization wait time in
	 *         millis
	 */
	public int GetSynchWaitTimeInMillis() {
		return nSynchWaitInMillis;
	}

	/**
	 * <code>TakeSnapShot()</code> takes a screenshot into a temporary file and returns the
	 * local absolute path of the file.
	 * @return Returns a string containing the local absolute path of the screenshot taken.
	 */
	@Override
	public String TakeSnapShot() {
		return TakeSnapShot(null);
	}

	/**
	 * This captures the whole driver screen through the driver, not the element itself. On failure
	 * it returns a message string instead of a path, so callers always receive text.
	 */
	private String TakeSnapShot(WebElement objWebElement) {
		try {
			File objTempFile = ((TakesScreenshot) objWiniumDriver)
					.getScreenshotAs(OutputType.FILE);
			return objTempFile.getAbsolutePath();
		} catch (Exception e) {
			return "(No fun with) ScreenShot Capture Error" + e.getMessage();
		}
	}

	/**
	 * @param objElement -> WebElement you want to qualify for next action and confirmation
	 * @return qualified name of the element needed to uniquely identify the objElement
	 */
	private String GetElementDescription(WebElement objElement) {
		try {
			String strType = objElement.getAttribute("type"), strGenericType = "win";
			// A null or empty "type" attribute maps to the "win" key. A type with no entry in the
			// map uses the default list below.
			strType = strType != null ? (strType.isEmpty() ? strGenericType : strType)
					: strGenericType;
			// The first property with a non-empty value names the element. For example, a Name of
			// "OK" gives "OK (win element)".
			final HashMap<String, String[]> lstPropPreference = new HashMap<String, String[]>() {
				{
					put("buttonXXX", new String[] { "value", "id", "name",
							"getText", "alt" });
					put(strGenericType, new String[] { "Name", "AutomationId",
							"ClassName", "LocalizedControlType", "ControlType" });
				}
			};

			String[] arrDefaultPreference = new String[] { "id", "name", "value",
					"getText", "alt" },
					arrPropertyAttempts = lstPropPreference.containsKey(strType) ? lstPropPreference
							.get(strType)
							: arrDefaultPreference;

			for (String strPropertyAttempt : arrPropertyAttempts) {
				// "getText" is a pseudo-property that reads the element text instead of an
				// attribute.
				String strProperty = (strPropertyAttempt.equals("getText")) ? objElement
						.getText() : objElement
						.getAttribute(strPropertyAttempt);
				if (strProperty != null && !strProperty.isEmpty()) {
					return strProperty + " (" + strType + " element)";
				}
			}
			// When no property has a value, the last locator tried, with its filter note,
			// describes the element.
			return strRecentlyAttemptedIdentification;
		} catch (Exception e) {
			// Any exception while reading properties gives a generic name, so logging never stops
			// the action that follows.
			return "WinElement";
		}

	}
}
