/*
 * Serves the JSON wire protocol over HTTP on the loopback interface, answering from an XML file
 * that plays the application's window instead of driving a Windows program. Sessions sit in a
 * static map under a random id, and each holds the parsed XML and a list whose indexes are the
 * element ids, handed out in order of first lookup. Handle is synchronized, so commands run one at
 * a time, and clicks and typed keys change only the XML in memory.
 */
package winium;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for Winium.Desktop.Driver.exe, run as `java WiniumDesktopDriver.java [--port=N]` (9999 by
 * default). It serves the JSON wire protocol; the "app" capability names an XML file that describes
 * the application's window: each XML element is a control with the attributes Name, AutomationId,
 * ClassName and ControlType, and its text. A click toggles a CheckBox; keys are appended to the text.
 */
public class WiniumDesktopDriver {
	private static final Map<String, Application> mapSessions = new LinkedHashMap<>();

	/** One running application: its controls, and the ids handed out for them. */
	private static class Application {
		final String strPath;
		final Document objDocument;
		final List<Element> listElements = new ArrayList<>();
		boolean bWindowOpen = true;

		Application(String strPath) throws Exception {
			this.strPath = strPath;
			objDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(strPath));
		}

		String IdOf(Element objElement) {
			if (!listElements.contains(objElement))
				listElements.add(objElement);
			return String.valueOf(listElements.indexOf(objElement));
		}
	}

	private static class Failure extends Exception {
		final int nStatus;

		Failure(int nStatus, String strMessage) {
			super(strMessage);
			this.nStatus = nStatus;
		}
	}

	public static void main(String[] args) throws Exception {
		int nPort = 9999;
		for (String strArg : args)
			if (strArg.startsWith("--port="))
				nPort = Integer.parseInt(strArg.substring(7));
		HttpServer objServer = HttpServer.create(new InetSocketAddress("127.0.0.1", nPort), 0);
		objServer.createContext("/", exchange -> {
			String[] arrSession = {null};
			try {
				String strBody = Read(exchange.getRequestBody());
				String[] arrPath = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
				arrSession[0] = arrPath.length > 1 && arrPath[0].equals("session") ? arrPath[1] : null;
				Object objValue = Handle(exchange.getRequestMethod(), arrPath, strBody, arrSession);
				Reply(exchange, 200, arrSession[0], 0, objValue);
				if (arrPath[0].equals("shutdown"))
					new Thread(() -> objServer.stop(0)).start();
			} catch (Failure e) {
				Reply(exchange, 500, arrSession[0], e.nStatus, Map.of("message", e.getMessage()));
			} catch (Exception e) {
				Reply(exchange, 500, arrSession[0], 13, Map.of("message", String.valueOf(e)));
			}
		});
		objServer.start();
		System.out.println("Winium desktop driver stand-in listening on port " + nPort);
	}

	// Answers one command; a new session's id is handed back in arrSession
	private static synchronized Object Handle(String strMethod, String[] arrPath, String strBody, String[] arrSession) throws Exception {
		String strCommand = String.join("/", arrPath);
		if (strCommand.equals("status") || strCommand.equals("shutdown"))
			return Map.of("build", Map.of("version", "stand-in"));
		if (strCommand.equals("sessions")) {
			List<Object> listSessions = new ArrayList<>();
			for (Map.Entry<String, Application> entry : mapSessions.entrySet())
				listSessions.add(Map.of("id", entry.getKey(), "capabilities", Map.of("app", entry.getValue().strPath)));
			return listSessions;
		}
		if (strCommand.equals("session") && strMethod.equals("POST")) {
			String strApp = JsonString(strBody, "app");
			if (strApp == null || !new File(strApp).isFile())
				throw new Failure(33, "Application not found: " + strApp);
			arrSession[0] = UUID.randomUUID().toString();
			mapSessions.put(arrSession[0], new Application(strApp));
			return Map.of("app", strApp, "platform", "WINDOWS");
		}
		Application objApp = mapSessions.get(arrPath[1]);
		if (objApp == null)
			throw new Failure(6, "No such session: " + arrPath[1]);
		if (arrPath.length == 2 && strMethod.equals("DELETE")) {
			mapSessions.remove(arrPath[1]);
			return null;
		}
		if (!objApp.bWindowOpen)
			throw new Failure(23, "The application window is closed");
		String strVerb = arrPath[arrPath.length - 1];
		if (arrPath.length == 3) {
			if (strVerb.equals("window") && strMethod.equals("DELETE")) {
				objApp.bWindowOpen = false;
				return null;
			}
			if (strVerb.equals("screenshot"))
				return Screenshot(objApp);
			if (strVerb.startsWith("element"))
				return Find(objApp, objApp.objDocument.getDocumentElement(), true, strVerb.equals("elements"), strBody);
		}
		Element objElement = ElementById(objApp, arrPath[3]);
		String strName = arrPath.length > 5 ? arrPath[5] : "";
		int nIndex = objApp.listElements.indexOf(objElement);
		switch (arrPath.length > 4 ? arrPath[4] : "") {
			case "element":
			case "elements":
				return Find(objApp, objElement, false, arrPath[4].equals("elements"), strBody);
			case "click":
				// A click only flips IsSelected on a CheckBox and does nothing for other controls,
				// whereas the real driver clicks the control with the mouse.
				if ("CheckBox".equals(objElement.getAttribute("ControlType")))
					objElement.setAttribute("IsSelected", String.valueOf(!"true".equals(objElement.getAttribute("IsSelected"))));
				return null;
			case "value":
				StringBuilder objKeys = new StringBuilder();
				Matcher objMatcher = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(strBody.replaceAll("(?s).*\"value\"\\s*:\\s*\\[(.*?)\\].*", "$1"));
				while (objMatcher.find())
					objKeys.append(Unescape(objMatcher.group(1)));
				SetText(objElement, TextOf(objElement) + objKeys);
				return null;
			case "submit": // Enter on the control, which the stand-in's applications give no action
				return null;
			case "clear":
				SetText(objElement, "");
				return null;
			case "text":
				return TextOf(objElement);
			case "name":
				return objElement.getTagName();
			case "attribute":
				return objElement.hasAttribute(strName) ? objElement.getAttribute(strName) : null;
			case "displayed":
				// Every control reports as displayed in this stub, while the real driver reports
				// whether the control is on screen.
				return true;
			case "enabled":
				return !"false".equalsIgnoreCase(objElement.getAttribute("IsEnabled"));
			case "selected":
				return "true".equals(objElement.getAttribute("IsSelected"));
			case "size":
				// Size is fixed and location follows the element id, so id 2 sits at (20, 92); the
				// real driver reports each control's actual bounds on screen.
				return Map.of("width", 360, "height", 22);
			case "location":
				return Map.of("x", 20, "y", 40 + 26 * nIndex);
			default:
				throw new Failure(9, "Unknown command: " + strMethod + " /" + strCommand);
		}
	}

	// Finds controls below objRoot (or objRoot's document for a search from the session)
	private static Object Find(Application objApp, Element objRoot, boolean bFromSession, boolean bMany, String strBody) throws Exception {
		String strUsing = JsonString(strBody, "using"), strValue = JsonString(strBody, "value");
		List<Element> listFound = new ArrayList<>();
		if (strUsing.equals("xpath")) {
			NodeList objNodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(strValue, bFromSession ? objApp.objDocument : objRoot, XPathConstants.NODESET);
			for (int n = 0; n < objNodes.getLength(); n++)
				if (objNodes.item(n) instanceof Element)
					listFound.add((Element) objNodes.item(n));
		} else {
			String strAttribute = Map.of("id", "AutomationId", "name", "Name", "class name", "ClassName", "tag name", "").get(strUsing);
			if (strAttribute == null)
				throw new Failure(32, "Unsupported locator strategy: " + strUsing);
			NodeList objNodes = objRoot.getElementsByTagName("*");
			List<Element> listCandidates = new ArrayList<>();
			if (bFromSession)
				listCandidates.add(objRoot);
			for (int n = 0; n < objNodes.getLength(); n++)
				listCandidates.add((Element) objNodes.item(n));
			for (Element objCandidate : listCandidates)
				if (strValue.equals(strAttribute.isEmpty() ? objCandidate.getTagName() : objCandidate.getAttribute(strAttribute)))
					listFound.add(objCandidate);
		}
		List<Object> listIds = new ArrayList<>();
		for (Element objElement : listFound)
			listIds.add(Map.of("ELEMENT", objApp.IdOf(objElement)));
		if (bMany)
			return listIds;
		if (listIds.isEmpty())
			throw new Failure(7, "No such element: " + strUsing + " " + strValue);
		return listIds.get(0);
	}

	private static Element ElementById(Application objApp, String strId) throws Failure {
		int nId = strId.matches("\\d+") ? Integer.parseInt(strId) : -1;
		if (nId < 0 || nId >= objApp.listElements.size())
			throw new Failure(10, "Stale element reference: " + strId);
		return objApp.listElements.get(nId);
	}

	// The text of a control is its own text, not that of the controls inside it
	private static String TextOf(Element objElement) {
		StringBuilder objText = new StringBuilder();
		for (Node objNode = objElement.getFirstChild(); objNode != null; objNode = objNode.getNextSibling())
			if (objNode.getNodeType() == Node.TEXT_NODE)
				objText.append(objNode.getNodeValue());
		return objText.toString().trim();
	}

	private static void SetText(Element objElement, String strText) {
		for (Node objNode = objElement.getFirstChild(); objNode != null; ) {
			Node objNext = objNode.getNextSibling();
			if (objNode.getNodeType() == Node.TEXT_NODE)
				objElement.removeChild(objNode);
			objNode = objNext;
		}
		objElement.insertBefore(objElement.getOwnerDocument().createTextNode(strText), objElement.getFirstChild());
	}

	// Draws the window: a title bar and one row per control
	private static String Screenshot(Application objApp) throws Exception {
		NodeList objNodes = objApp.objDocument.getElementsByTagName("*");
		// The image is drawn from the XML, with one 26-pixel row per element under the title bar,
		// so 5 elements give a 400 by 180 picture; the real driver captures the screen.
		BufferedImage objImage = new BufferedImage(400, 50 + 26 * objNodes.getLength(), BufferedImage.TYPE_INT_RGB);
		Graphics2D objGraphics = objImage.createGraphics();
		objGraphics.setColor(Color.WHITE);
		objGraphics.fillRect(0, 0, objImage.getWidth(), objImage.getHeight());
		for (int n = 0; n < objNodes.getLength(); n++) {
			Element objElement = (Element) objNodes.item(n);
			objGraphics.setColor(n == 0 ? new Color(0, 90, 160) : Color.LIGHT_GRAY);
			objGraphics.fillRect(n == 0 ? 0 : 20, n == 0 ? 0 : 14 + 26 * n, n == 0 ? 400 : 360, 22);
			objGraphics.setColor(n == 0 ? Color.WHITE : Color.BLACK);
			objGraphics.drawString(objElement.getAttribute("ControlType") + " " + objElement.getAttribute("Name") + ": " + TextOf(objElement), n == 0 ? 6 : 26, 30 + 26 * n - (n == 0 ? 14 : 0));
		}
		objGraphics.dispose();
		ByteArrayOutputStream objPng = new ByteArrayOutputStream();
		ImageIO.write(objImage, "png", objPng);
		return Base64.getEncoder().encodeToString(objPng.toByteArray());
	}

	private static String JsonString(String strJson, String strName) {
		Matcher objMatcher = Pattern.compile("\"" + Pattern.quote(strName) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(strJson);
		return objMatcher.find() ? Unescape(objMatcher.group(1)) : null;
	}

	private static String Unescape(String strText) {
		Matcher objMatcher = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(strText);
		StringBuffer objOut = new StringBuffer();
		while (objMatcher.find()) {
			String strEscape = objMatcher.group(1);
			String strChar = strEscape.length() == 5 ? String.valueOf((char) Integer.parseInt(strEscape.substring(1), 16))
					: strEscape.equals("n") ? "\n" : strEscape.equals("t") ? "\t" : strEscape.equals("r") ? "\r" : strEscape;
			objMatcher.appendReplacement(objOut, Matcher.quoteReplacement(strChar));
		}
		return objMatcher.appendTail(objOut).toString();
	}

	private static String Json(Object objValue) {
		if (objValue == null)
			return "null";
		if (objValue instanceof Boolean || objValue instanceof Number)
			return objValue.toString();
		if (objValue instanceof Map) {
			List<String> listParts = new ArrayList<>();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) objValue).entrySet())
				listParts.add(Json(entry.getKey()) + ":" + Json(entry.getValue()));
			return "{" + String.join(",", listParts) + "}";
		}
		if (objValue instanceof List) {
			List<String> listParts = new ArrayList<>();
			for (Object objItem : (List<?>) objValue)
				listParts.add(Json(objItem));
			return "[" + String.join(",", listParts) + "]";
		}
		StringBuilder objText = new StringBuilder("\"");
		for (char c : objValue.toString().toCharArray())
			objText.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return objText.append('"').toString();
	}

	private static void Reply(HttpExchange exchange, int nHttpStatus, String strSession, int nStatus, Object objValue) throws java.io.IOException {
		Map<String, Object> mapReply = new LinkedHashMap<>();
		mapReply.put("sessionId", strSession);
		mapReply.put("status", nStatus);
		mapReply.put("value", objValue);
		byte[] arrBody = Json(mapReply).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(nHttpStatus, arrBody.length);
		try (OutputStream objOut = exchange.getResponseBody()) {
			objOut.write(arrBody);
		}
	}

	private static String Read(InputStream objIn) throws java.io.IOException {
		ByteArrayOutputStream objOut = new ByteArrayOutputStream();
		byte[] arrBuffer = new byte[8192];
		for (int n; (n = objIn.read(arrBuffer)) > 0; )
			objOut.write(arrBuffer, 0, n);
		return objOut.toString("UTF-8");
	}
}
