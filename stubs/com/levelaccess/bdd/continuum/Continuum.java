package com.levelaccess.bdd.continuum;

import io.appium.java_client.AppiumDriver;

import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Stand-in for Level Access Continuum, with only the members the library calls. setUp reads
 * src/main/resources/continuum.properties under the working directory, whose property
 * accessEngineFilePath names the engine script; runAllTests() runs that script in the current
 * page through the driver and builds the concerns from what it returns; a native app screen
 * (TestContext.NATIVEAPP) is checked through its page source instead.
 */
public class Continuum {
	public enum TestContext { NATIVEAPP, HYBRID, WEB }

	private WebDriver objDriver = null;
	private TestContext objTestContext = TestContext.WEB;
	private File objEngineFile = null;
	private List<Map<String, Object>> listLastResults = new ArrayList<Map<String, Object>>();
	private List<AccessibilityConcern> listConcerns = new ArrayList<AccessibilityConcern>();

	public Continuum() {
	}

	public void setUp(WebDriver objDriver) {
		this.objDriver = objDriver;
		objTestContext = TestContext.WEB;
		ReadProperties();
	}

	public void setUp(AppiumDriver objDriver, TestContext objTestContext) {
		this.objDriver = objDriver;
		this.objTestContext = objTestContext;
		ReadProperties();
	}

	private void ReadProperties() {
		File objPropertiesFile = new File(System.getProperty("user.dir"), "src/main/resources/continuum.properties");
		Properties objProperties = new Properties();
		try (FileReader objReader = new FileReader(objPropertiesFile)) {
			objProperties.load(objReader);
		} catch (Exception e) {
			throw new RuntimeException("Continuum: unable to read " + objPropertiesFile, e);
		}
		objEngineFile = new File(System.getProperty("user.dir"), objProperties.getProperty("accessEngineFilePath"));
	}

	@SuppressWarnings("unchecked")
	public List<AccessibilityConcern> runAllTests() throws Exception {
		listConcerns = new ArrayList<AccessibilityConcern>();
		if (objTestContext == TestContext.NATIVEAPP)
			return RunNativeTests();
		String strEngine = new String(Files.readAllBytes(objEngineFile.toPath()), StandardCharsets.UTF_8);
		listLastResults = (List<Map<String, Object>>) ((JavascriptExecutor) objDriver).executeScript(strEngine + "\nreturn AccessEngine.run(document);");
		for (Map<String, Object> mapResult : listLastResults) {
			listConcerns.add(new AccessibilityConcern((String) mapResult.get("path"), ((Number) mapResult.get("testId")).intValue(),
					(String) mapResult.get("attribute"), (String) mapResult.get("element"),
					new AccessibilityConcern.FixType((String) mapResult.get("helperText"), Boolean.TRUE.equals(mapResult.get("domSpec")))));
		}
		return listConcerns;
	}

	// A native screen is checked through its page source: images and image buttons need a content description
	private List<AccessibilityConcern> RunNativeTests() throws Exception {
		listLastResults = new ArrayList<Map<String, Object>>();
		NodeList objNodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(objDriver.getPageSource()))).getElementsByTagName("*");
		for (int n = 0; n < objNodes.getLength(); n++) {
			Element objNode = (Element) objNodes.item(n);
			String strClass = objNode.hasAttribute("class") ? objNode.getAttribute("class") : objNode.getTagName();
			if ((strClass.endsWith("ImageView") || strClass.endsWith("ImageButton")) && objNode.getAttribute("content-desc").trim().isEmpty())
				listConcerns.add(new AccessibilityConcern(null, 6, "Image without a content description",
						"<" + objNode.getTagName() + " resource-id=\"" + objNode.getAttribute("resource-id") + "\">",
						new AccessibilityConcern.FixType("Set a contentDescription that says what the image shows or does", false)));
		}
		return listConcerns;
	}

	public List<AccessibilityConcern> getAccessibilityConcerns() {
		return listConcerns;
	}

	public String getAccessibilityConcernsPrettyPrinted() {
		StringBuilder objText = new StringBuilder("Accessibility concerns: " + listConcerns.size());
		for (AccessibilityConcern objConcern : listConcerns)
			objText.append("\n  ").append(objConcern);
		return objText.toString();
	}

	// The raw results of the last scan, as the engine returned them
	public List<Map<String, Object>> getA11yResults() {
		return listLastResults;
	}
}
