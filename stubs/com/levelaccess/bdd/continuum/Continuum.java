package com.levelaccess.bdd.continuum;

import io.appium.java_client.AppiumDriver;

import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;

/**
 * Stand-in for Level Access Continuum, with only the members the library calls. setUp reads
 * src/main/resources/continuum.properties under the working directory, whose property
 * accessEngineFilePath names the engine script; runAllTests() runs that script in the current
 * page through the driver and builds the concerns from what it returns.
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
		if (objTestContext == TestContext.NATIVEAPP)
			throw new UnsupportedOperationException("Continuum stand-in: the engine scans web content only");
		String strEngine = new String(Files.readAllBytes(objEngineFile.toPath()), StandardCharsets.UTF_8);
		listLastResults = (List<Map<String, Object>>) ((JavascriptExecutor) objDriver).executeScript(strEngine + "\nreturn AccessEngine.run(document);");
		listConcerns = new ArrayList<AccessibilityConcern>();
		for (Map<String, Object> mapResult : listLastResults) {
			listConcerns.add(new AccessibilityConcern((String) mapResult.get("path"), ((Number) mapResult.get("testId")).intValue(),
					(String) mapResult.get("attribute"), (String) mapResult.get("element"),
					new AccessibilityConcern.FixType((String) mapResult.get("helperText"), Boolean.TRUE.equals(mapResult.get("domSpec")))));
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
