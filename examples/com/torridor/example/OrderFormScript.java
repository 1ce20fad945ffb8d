package com.torridor.example;

import com.sun.net.httpserver.HttpServer;
import com.torridor.base.selenium.SeleniumClient;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The library's example test script: fills in the order form shipped beside it and validates the
 * result. Run it with its properties as the first argument, e.g. "browser=chrome+headless", or
 * through BatchRunner; its PDF report lands in test-report/ under the working directory.
 */
public class OrderFormScript extends SeleniumClient {

	public OrderFormScript(String[] args) throws Exception {
		super(args);
	}

	public static void main(String[] args) throws Exception {
		OrderFormScript objTest = new OrderFormScript(args);

		// The page is served on 127.0.0.1, where the browser may read it whatever the file rights
		byte[] arrPage = Files.readAllBytes(Paths.get(OrderFormScript.class.getResource("OrderForm.html").toURI()));
		HttpServer objServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		objServer.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, arrPage.length);
			try (OutputStream objOut = exchange.getResponseBody()) {
				objOut.write(arrPage);
			}
		});
		objServer.start();
		try {
			objTest.Navigate("http://127.0.0.1:" + objServer.getAddress().getPort() + "/OrderForm.html");
			objTest.ElementByID("name").sendKeys("Ada");
			objTest.ElementByID("size").AsDropDown.SelectItemByText("Medium");
			objTest.ElementByID("gift").AsCheckBox.Check();
			objTest.ElementByLocator("xpath=//button[text()='Order']").click();
			objTest.ValidateTest(objTest.ElementByID("result").getText(), "Order for Ada: Medium, gift wrapped");
		} finally {
			objServer.stop(0);
		}
		// the test ends with main; the report is then finalized and the browser closed
	}
}
