/*
 * Runs the Continuum accessibility engine against a test client and records the outcome in that
 * client's report. Each constructor first makes sure a properties file and the engine script exist
 * under the working directory. A browser driver is bound to Continuum at construction, while a
 * mobile client is bound again at the start of every scan. RunAllTests turns a scan into a concern
 * count, or -1 on failure, and TestAccessibility turns that count into a report verdict plus one
 * log block per concern. The remaining getters only read Continuum's concern list and do not scan.
 */
package com.torridor.accesscontinuum;

import com.levelaccess.bdd.continuum.AccessibilityConcern;
import com.levelaccess.bdd.continuum.Continuum;
import com.torridor.base.BaseClient;
import com.torridor.base.appium.AppiumClient;
import com.torridor.base.selenium.SeleniumClient;
import com.torridor.common.Utility;
import com.torridor.genericclient.GenericClient;

import java.util.List;

public class AccessContinuum {
    /**
     * Each instance owns its own engine, which is bound either in a constructor or in RunAllTests
     * before any scan.
     */
    private Continuum objContinuum = new Continuum();
    private BaseClient objBaseClient = null;
    /**
     * True only on the Appium routes; RunAllTests uses it to decide whether to rebind the engine
     * before scanning.
     */
    private boolean bMobile = false;

    // Add dependencies for Access Continuum
    private boolean SetupDependencies() throws InterruptedException {
        /* ===================================================================
         This block sets up folder:
         \src\main\resources\

         File to be copied:
         continuum.properties (from /template/)

        ===================================================================*/

        boolean bFilesCopied = false;
        // Tracks folder creation separately, because only a copied file decides the return value,
        // while either kind of change triggers the pause below.
        boolean bFoldersCreated = false;

        // Set the local path for continuum.properties
        String strPathContinuumPropertiesFileFolder = System.getProperty("user.dir") + "\\src\\main\\resources";
        // Check whether folder exists on src\main\resources
        if (!Utility.IsFileOrFolderExist(strPathContinuumPropertiesFileFolder)) {
            System.out.println("Continuum Properties folder does not exists, going to create " + strPathContinuumPropertiesFileFolder);
            // Create required Folders if doesn't exist
            Utility.CreateFolder(strPathContinuumPropertiesFileFolder, false);
            bFoldersCreated = true;
        } else
            System.out.println("Continuum Properties folder '" + strPathContinuumPropertiesFileFolder + "' exists");

        String strPathContinuumPropertyFile = strPathContinuumPropertiesFileFolder + "\\continuum.properties";
        //continuum.properties file naming convention.
        if (!Utility.IsFileOrFolderExist(strPathContinuumPropertyFile)) {
            System.out.println("Continuum Property file '" + strPathContinuumPropertyFile + "' doesn't exist, going to create the file");
            //Copying property file from CP
            String strPathContinuumPropertiesFileTemplate = Utility.GetResourcePath("/template/continuum.properties.template");
            // The template is copied only when no properties file exists, so a file the user has
            // edited is never overwritten.
            Utility.CopyFile(strPathContinuumPropertiesFileTemplate, strPathContinuumPropertyFile);   //copy to program scripts directory
            bFilesCopied = true;
        } else
            System.out.println("Continuum Property file '" + strPathContinuumPropertyFile + " Exists");

        /* ===================================================================
         This block sets up folder:
         \src\test\resources\

         File to be copied:
         AccessEngine.pro.js (from /javascript/)

        ===================================================================*/
        //Set the local path for AccessEngine.pro.js
        String strPathContinuumJSFileFolder = System.getProperty("user.dir") + "\\src\\test\\resources";
        if (!Utility.IsFileOrFolderExist(strPathContinuumJSFileFolder)) {
            System.out.println("Continuum JavaScript folder does not exists, going to create " + strPathContinuumJSFileFolder);
            // Create required Folders if doesn't exist
            Utility.CreateFolder(strPathContinuumJSFileFolder, false);
            bFoldersCreated = true;
        } else
            System.out.println("Continuum JavaScript folder '" + strPathContinuumJSFileFolder + "' exists");

        //Continuum Engine JS file naming convention.
        String strPathContinuumJSFilePath = strPathContinuumJSFileFolder + "\\AccessEngine.pro.js";
        if (!Utility.IsFileOrFolderExist(strPathContinuumJSFilePath)) {
            //Copying JavaScript file from CP
            String strPathContinuumJSFileOriginal = Utility.GetResourcePath("/javascript/" + "AccessEngine.pro.js");
            System.out.println("Continuum JavaScript file '" + strPathContinuumJSFilePath + "' doesn't exist, going to create the file");
            Utility.CopyFile(strPathContinuumJSFileOriginal, strPathContinuumJSFilePath);   //copy to program scripts directory
            bFilesCopied = true;
        } else
            System.out.println("Continuum JavaScript file '" + strPathContinuumJSFilePath + " Exists");

        // The 10000 ms pause happens only if something was created or copied, so a run that finds
        // every folder and file already in place starts at once.
        if (bFilesCopied || bFoldersCreated)
            Thread.sleep(10000);

        // Every constructor ignores this result.
        return bFilesCopied;
    }

    /**
     * Dependencies are prepared before setUp, so the engine script is on disk before the driver is
     * handed over.
     */
    public AccessContinuum(SeleniumClient objClient) throws InterruptedException {
        SetupDependencies();
        objContinuum.setUp(objClient.objWebDriver);

        objBaseClient = objClient;
    }

    /**
     * For "APPIUM", compared case-insensitively, the mobile client is stored and set up at each
     * scan, as in the AppiumClient constructor; any other tool is a browser, whose client is
     * stored and whose driver is handed to Continuum here, as in the SeleniumClient constructor.
     */
    public AccessContinuum(GenericClient objClient) throws InterruptedException {
        SetupDependencies();

        if (objClient.fnGetToolName().equalsIgnoreCase("APPIUM")) {
            bMobile = true;
            objBaseClient = objClient.GetAppiumClient();
        } else {
            objContinuum.setUp(objClient.GetSeleniumClient().objWebDriver);
            objBaseClient = objClient.GetSeleniumClient();
        }
    }

    /**
     * No setUp happens here; RunAllTests binds the native driver with the right context on every
     * scan.
     */
    public AccessContinuum(AppiumClient objClient) throws InterruptedException {
        SetupDependencies();

        bMobile = true;
        objBaseClient = objClient;
    }

    public int RunAllTests() {
        // The context is chosen at each scan. A native app in native context gets NATIVEAPP, a
        // native app in any other context gets HYBRID, and a non-native app gets WEB. A context
        // switch between two scans is therefore picked up.
        if (bMobile && objBaseClient instanceof AppiumClient) {
            AppiumClient objAppiumClient = (AppiumClient) objBaseClient;
            if (objAppiumClient.bNativeApp) {
                if (objAppiumClient.IsNativeContext())
                    objContinuum.setUp(objAppiumClient.GetNativeClient(), Continuum.TestContext.NATIVEAPP);
                else
                    objContinuum.setUp(objAppiumClient.GetNativeClient(), Continuum.TestContext.HYBRID);
            } else
                objContinuum.setUp(objAppiumClient.GetNativeClient(), Continuum.TestContext.WEB);
        }

        try {
            // Only the scan itself sits inside the try; an exception from the setUp calls above
            // propagates to the caller instead of becoming -1.
            List<AccessibilityConcern> lstLastResultsAllConcernsFound = objContinuum.runAllTests();
            return lstLastResultsAllConcernsFound.size();
        } catch (Exception e) {
            System.out.println("Exception from AccessContinuum RunAllTests() " + e.getMessage());
            return -1;
        }
    }

    public boolean GetLastTestResultStatus() {
        // True means at least one concern is stored, so a true result signals violations rather
        // than a pass.
        return objContinuum.getAccessibilityConcerns().size() > 0;
    }

    public String GetLastResult() {
        return objContinuum.getAccessibilityConcernsPrettyPrinted();
    }

    public void PrintResultsLimitted() {
        System.out.println(objContinuum.getAccessibilityConcernsPrettyPrinted());
    }

    public boolean TestAccessibility() {
        // Scan for Accessibility violations
        int nResultCount = RunAllTests();

        // The return value reports whether the scan ran, not whether the page passed. For example,
        // -1 gives a failed entry and false; 0 gives a passed entry and true; 3 gives a failed
        // entry, three log blocks and true.
        switch (nResultCount) {
            case -1:
                // Passing true for the screenshot flag makes ValidateTest attach a TakeSnapShot
                // image, but only when reporting is enabled.
                objBaseClient.ValidateTest(false, "Unable test Accessibility violations on current page", true);
                return false;

            case 0:
                objBaseClient.ValidateTest(true, "No Accessiblity violations found on current page", true);
                return true;

            default:
                PrintResultsLimitted();
                System.out.println(objContinuum.getA11yResults());
                // The count shown here comes from the stored concern list rather than from
                // nResultCount.
                objBaseClient.ValidateTest(false, "Accessibility Violations Found !, Number of violations detected : " + objContinuum.getAccessibilityConcerns().size(), true);

                for (int i = 0; i < objContinuum.getAccessibilityConcerns().size(); i++) {
                    //Initialize variables to store Accessiblity Violation details
                    String sRemediation = "";
                    boolean bApplicableForPage = false;

                    //Get information for violation(s) from getAccessibilityConcerns() method
                    String sNodePath = objContinuum.getAccessibilityConcerns().get(i).getPath();
                    String sTestID = objContinuum.getAccessibilityConcerns().get(i).getEngineTestId() + "";
                    String sViolation = objContinuum.getAccessibilityConcerns().get(i).getAttribute();
                    String sElement = objContinuum.getAccessibilityConcerns().get(i).getElement();
                    // A concern without a fix type keeps an empty remediation and is treated as
                    // element-specific, so its element text is still logged.
                    if (objContinuum.getAccessibilityConcerns().get(i).getFixType() != null) {
                        sRemediation = objContinuum.getAccessibilityConcerns().get(i).getFixType().getHelperText();
                        bApplicableForPage = objContinuum.getAccessibilityConcerns().get(i).getFixType().getDomSpec();
                    }

                    //Build the Log for violations to be print in Report
                    String sLogText = "Violation : " + (i + 1);
                    sLogText += "\n" + "TestID : " + sTestID;
                    // The CSS path line is left out when the engine gives no path.
                    if (sNodePath != null)
                        sLogText += "\n" + "Element Path (CSS Selector): " + sNodePath;
                    // Page-wide concerns omit the element text and instead get a note appended
                    // after the reason.
                    if (!bApplicableForPage)
                        sLogText += "\n\n" + "Element : " + sElement;
                    sLogText += "\n\n" + "Reason for Violation : " + sViolation;
                    if (bApplicableForPage)
                        sLogText += " (This Violation is specific to entire page)";
                    // The null check is needed because the fix type's helper text may itself be
                    // null even when the fix type exists.
                    if (sRemediation != null && !sRemediation.isEmpty())
                        sLogText += "\n\n" + "Remediation : " + sRemediation;

                    //Writing Log to console and test document
                    objBaseClient.LogText(sLogText);
                    System.out.println(sLogText);
                }
                return true;
        }
    }
}
