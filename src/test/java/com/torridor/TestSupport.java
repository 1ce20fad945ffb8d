package com.torridor;

import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Helpers of the tests: local pages over HTTP, clients made on threads of their own, and the
 * text of the PDF reports they write.
 */
public class TestSupport {
    public interface Script {
        void Run() throws Exception;
    }

    private static String strPagesUrl = null;

    /** Serves /pages/* from the test resources and /angular.js from node_modules on 127.0.0.1. */
    public static synchronized String PagesUrl() throws Exception {
        if (strPagesUrl == null) {
            HttpServer objServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            objServer.createContext("/", exchange -> {
                String strPath = exchange.getRequestURI().getPath();
                byte[] arrBody;
                if (strPath.equals("/angular.js"))
                    arrBody = Files.readAllBytes(Paths.get(System.getProperty("basedir"), "node_modules/angular/angular.min.js"));
                else {
                    try (InputStream objIn = TestSupport.class.getResourceAsStream(strPath)) {
                        arrBody = objIn == null ? null : ReadAll(objIn);
                    }
                }
                if (arrBody == null) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                exchange.getResponseHeaders().add("Content-Type", strPath.endsWith(".js") ? "text/javascript" : "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, arrBody.length);
                try (OutputStream objOut = exchange.getResponseBody()) {
                    objOut.write(arrBody);
                }
            });
            objServer.start();
            strPagesUrl = "http://127.0.0.1:" + objServer.getAddress().getPort() + "/pages/";
        }
        return strPagesUrl;
    }

    private static byte[] ReadAll(InputStream objIn) throws java.io.IOException {
        java.io.ByteArrayOutputStream objOut = new java.io.ByteArrayOutputStream();
        byte[] arrBuffer = new byte[8192];
        for (int n; (n = objIn.read(arrBuffer)) > 0; )
            objOut.write(arrBuffer, 0, n);
        return objOut.toByteArray();
    }

    /** Asserts that the text holds each part; white space is left out of the comparison. */
    public static void AssertHas(String strText, String... arrParts) {
        for (String strPart : arrParts)
            org.junit.Assert.assertTrue("missing: " + strPart + "\n" + strText, strText.replaceAll("\\s", "").contains(strPart.replaceAll("\\s", "")));
    }

    public static Set<File> Reports() {
        File[] arrFiles = new File("test-report").listFiles((dir, name) -> name.endsWith(".pdf"));
        return new HashSet<File>(arrFiles == null ? Arrays.asList() : Arrays.asList(arrFiles));
    }

    /** Runs the script on a thread of its own, as a test script's main; returns what it threw. */
    public static Throwable RunOnOwnThread(Script objScript) throws InterruptedException {
        AtomicReference<Throwable> objThrown = new AtomicReference<Throwable>();
        Thread objThread = new Thread(() -> {
            try {
                objScript.Run();
            } catch (Throwable e) {
                objThrown.set(e);
            }
        });
        objThread.start();
        objThread.join();
        return objThrown.get();
    }

    /** Runs the script on its own thread, then waits for the report its client finalizes. */
    public static String RunAndReadReport(Script objScript) throws Exception {
        Set<File> setBefore = Reports();
        Throwable objThrown = RunOnOwnThread(objScript);
        if (objThrown != null)
            throw new AssertionError("The script failed", objThrown);
        return WaitForReports(setBefore, 1).get(0);
    }

    /** Waits until nCount new reports are written, and returns their text. */
    public static List<String> WaitForReports(Set<File> setBefore, int nCount) throws Exception {
        for (int nTry = 0; nTry < 120; nTry++) {
            Thread.sleep(1000);
            Set<File> setNew = Reports();
            setNew.removeAll(setBefore);
            if (setNew.size() >= nCount) {
                try {
                    List<String> listTexts = new java.util.ArrayList<String>();
                    for (File objFile : setNew)
                        listTexts.add(ReportText(objFile));
                    return listTexts;
                } catch (Exception e) {
                    // still being written
                }
            }
        }
        throw new AssertionError("No report was written");
    }

    /** The text of every page, then "INFO=" with the document information and "IMAGES=n" with the count of images. */
    public static String ReportText(File objFile) throws Exception {
        PdfReader objReader = new PdfReader(objFile.getPath());
        StringBuilder objText = new StringBuilder();
        PdfTextExtractor objExtractor = new PdfTextExtractor(objReader);
        int nImages = 0;
        for (int nPage = 1; nPage <= objReader.getNumberOfPages(); nPage++) {
            objText.append(objExtractor.getTextFromPage(nPage)).append('\n');
            PdfDictionary objObjects = objReader.getPageN(nPage).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
            nImages += objObjects == null ? 0 : objObjects.size();
        }
        objText.append("INFO=").append(objReader.getInfo()).append('\n');
        objReader.close();
        objText.append("IMAGES=").append(nImages);
        return objText.toString();
    }
}
