package com.torridor.genericclient;

import com.torridor.base.appium.AppiumClient;
import com.torridor.base.selenium.SeleniumClient;

/**
 * Hands a client to AccessContinuum together with the name of the tool that drives it: the mobile
 * client for "APPIUM", the browser client for any other tool.
 */
public class GenericClient {
	private final String strToolName;
	private AppiumClient objAppiumClient = null;
	private SeleniumClient objSeleniumClient = null;

	public GenericClient(String strToolName, AppiumClient objAppiumClient) {
		this.strToolName = strToolName;
		this.objAppiumClient = objAppiumClient;
	}

	public GenericClient(String strToolName, SeleniumClient objSeleniumClient) {
		this.strToolName = strToolName;
		this.objSeleniumClient = objSeleniumClient;
	}

	public String fnGetToolName() {
		return strToolName;
	}

	public AppiumClient GetAppiumClient() {
		return objAppiumClient;
	}

	public SeleniumClient GetSeleniumClient() {
		return objSeleniumClient;
	}
}
