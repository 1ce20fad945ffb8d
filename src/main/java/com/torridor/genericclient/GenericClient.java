package com.torridor.genericclient;

import com.torridor.base.appium.AppiumClient;

/**
 * Hands a client to AccessContinuum together with the name of the tool that drives it.
 */
public class GenericClient {
	private final String strToolName;
	private final AppiumClient objAppiumClient;

	public GenericClient(String strToolName, AppiumClient objAppiumClient) {
		this.strToolName = strToolName;
		this.objAppiumClient = objAppiumClient;
	}

	public String fnGetToolName() {
		return strToolName;
	}

	public AppiumClient GetAppiumClient() {
		return objAppiumClient;
	}
}
