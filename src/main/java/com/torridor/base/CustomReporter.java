/*
 * Keeps a test's report entries in memory and writes nothing to disk until Finalize() builds an A4
 * PDF from them. The PDF holds a title, a two-column summary of start and end time, passed and
 * failed counts and any AddToSummary rows, then every logged paragraph and image in the order
 * added. Each public method is synchronized on the reporter, so threads sharing one reporter
 * append in turn. Validations feed the counters the summary shows, and embedded image paths are
 * remembered so Finalize can delete them afterwards.
 */
package com.torridor.base;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.PdfWriter;
import com.torridor.common.Utility;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The PDF test report: a summary followed by every logged step, text and validation in order.
 * Entries are kept in memory and written by Finalize(). Formatting tags appended to a text
 * ("[FONT:BOLD]", "[FONT:Italic]", "[COLOR:RED]") are taken out of it and set its style.
 */
public class CustomReporter {
    /**
     * When true, Finalize deletes each image file it embedded, but only after the PDF was written
     * without error.
     */
    public boolean boolDeletePNGs = false;
    /**
     * Applied to every image at Finalize; an image still wider than the text area is then shrunk
     * to fit. At 50, a 1200-wide screenshot becomes 600 wide.
     */
    public int nImageScalePercentage = 100;

    /**
     * Group 1 is FONT or COLOR, group 2 a letters-only name; case is ignored, so "[font:bold]"
     * also matches.
     */
    private static final Pattern patternFormatTag = Pattern.compile("\\[(FONT|COLOR):([A-Za-z]+)\\]", Pattern.CASE_INSENSITIVE);
    private final String strReportName;
    private final String strReportFilePath;
    /**
     * Taken at construction and shown as the start time, so the report spans from creating the
     * reporter to Finalize.
     */
    private final Date dateStart = new Date();
    /**
     * Insertion ordered; adding a name again replaces its value in place, and a name equal to a
     * fixed row such as "Passed checks" overrides that row.
     */
    private final Map<String, String> mapSummary = new LinkedHashMap<String, String>();
    private final Map<String, String> mapMetadata = new LinkedHashMap<String, String>();
    /**
     * Paragraphs and images in log order; Finalize adds them unchanged apart from image scaling.
     */
    private final List<Element> listEntries = new ArrayList<Element>();
    /**
     * Only files that loaded as images land here, so only those are deleted.
     */
    private final List<String> listImagesEmbedded = new ArrayList<String>();
    private int nCountPassed = 0;
    private int nCountFailed = 0;

    public CustomReporter(String strReportName, String strReportFilePath) {
        this.strReportName = strReportName;
        this.strReportFilePath = Utility.FormatFilePath(strReportFilePath);
    }

    // Plain text entry; line breaks are kept
    public synchronized void Log(String sText) {
        listEntries.add(FormattedParagraph(sText, Font.NORMAL, Color.BLACK));
    }

    // A step with its screenshot when the path names an existing image file
    public synchronized void Log(String sStepName, String sStepDescription, String sPathToImageOrNull) {
        // Name and description become separate paragraphs, so a formatting tag affects only the
        // text that holds it.
        listEntries.add(FormattedParagraph(sStepName, Font.NORMAL, Color.BLACK));
        listEntries.add(FormattedParagraph(sStepDescription, Font.NORMAL, Color.DARK_GRAY));
        AddImage(sPathToImageOrNull);
    }

    public synchronized void ValidateTest(String strActual, String strExpected) {
        // Null-safe: two nulls pass, one null fails; "Ada" against "Ada " fails and the report
        // shows both values on separate lines.
        boolean bStatus = strActual == null ? strExpected == null : strActual.equals(strExpected);
        AddValidation(bStatus, bStatus ? "Actual value matches the expected value: " + strExpected
                : "Expected: " + strExpected + "\nActual: " + strActual);
    }

    public synchronized void ValidateTest(boolean bStatus, String sDescription, String sPathToImageOrNull) {
        AddValidation(bStatus, sDescription);
        AddImage(sPathToImageOrNull);
    }

    public synchronized void AddToSummary(String sName, String sValue) {
        mapSummary.put(sName, sValue);
    }

    // An entry in the document information of the PDF
    public synchronized void AddToMetadata(String sName, String sValue) {
        mapMetadata.put(sName, sValue);
    }

    /**
     * Can be called again; the file is rewritten from all entries so far, with a new end time.
     */
    public synchronized void Finalize() {
        File objReportFile = new File(strReportFilePath);
        // A bare file name has no parent and is written into the working directory.
        if (objReportFile.getParentFile() != null)
            Utility.CreateFolder(objReportFile.getParent(), false);

        Document objDocument = new Document(PageSize.A4);
        try {
            PdfWriter objWriter = PdfWriter.getInstance(objDocument, new FileOutputStream(objReportFile));
            objWriter.setStrictImageSequence(true);   // each screenshot stays below its step
            objDocument.addTitle(strReportName);
            objDocument.open();
            // Each key becomes a PDF name and each value a Unicode text string in the document
            // information.
            for (Map.Entry<String, String> entry : mapMetadata.entrySet())
                objWriter.getInfo().put(new PdfName(entry.getKey()), new PdfString(entry.getValue(), PdfObject.TEXT_UNICODE));

            objDocument.add(new Paragraph("Test Report " + strReportName, FontFactory.getFont(FontFactory.HELVETICA, 18, Font.BOLD)));
            SimpleDateFormat objFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            PdfPTable objSummary = new PdfPTable(2);
            objSummary.setSpacingBefore(10);
            objSummary.setSpacingAfter(10);
            // The four fixed rows come first; putAll then appends the custom rows in the order
            // they were added.
            Map<String, String> mapRows = new LinkedHashMap<String, String>();
            mapRows.put("Start time", objFormat.format(dateStart));
            mapRows.put("End time", objFormat.format(new Date()));
            mapRows.put("Passed checks", String.valueOf(nCountPassed));
            mapRows.put("Failed checks", String.valueOf(nCountFailed));
            mapRows.putAll(mapSummary);
            for (Map.Entry<String, String> entry : mapRows.entrySet()) {
                objSummary.addCell(new Paragraph(entry.getKey(), FontFactory.getFont(FontFactory.HELVETICA, 10, Font.BOLD)));
                // String.valueOf turns a null summary value into the text "null".
                objSummary.addCell(new Paragraph(String.valueOf(entry.getValue()), FontFactory.getFont(FontFactory.HELVETICA, 10)));
            }
            objDocument.add(objSummary);

            for (Element objEntry : listEntries) {
                if (objEntry instanceof Image) {
                    Image objImage = (Image) objEntry;
                    objImage.scalePercent(nImageScalePercentage);
                    // Width of the text area: the page width less both margins.
                    float fWidth = objDocument.getPageSize().getWidth() - objDocument.leftMargin() - objDocument.rightMargin();
                    if (objImage.getScaledWidth() > fWidth)
                        objImage.scaleToFit(fWidth, objDocument.getPageSize().getHeight());
                }
                objDocument.add(objEntry);
            }
            objDocument.close();
        } catch (Exception e) {
            // Any failure while writing skips the PNG deletion and the success message, so
            // screenshots stay on disk.
            throw new RuntimeException("CustomReporter.Finalize() -- unable to write the report " + strReportFilePath, e);
        }

        if (boolDeletePNGs) {
            for (String strPathImage : listImagesEmbedded)
                new File(strPathImage).delete();
        }
        System.out.println("Test report written: " + strReportFilePath);
    }

    private void AddValidation(boolean bStatus, String sDescription) {
        // Both counters only grow; they are the source of the passed and failed rows.
        if (bStatus)
            nCountPassed++;
        else
            nCountFailed++;
        // Green is (0,128,0); a COLOR tag in the description replaces it, although the check is
        // still counted by bStatus.
        listEntries.add(FormattedParagraph((bStatus ? "PASSED: " : "FAILED: ") + sDescription, Font.NORMAL, bStatus ? new Color(0, 128, 0) : Color.RED));
    }

    private void AddImage(String sPathToImageOrNull) {
        // A null path or one that is not a regular file adds nothing and logs nothing.
        if (sPathToImageOrNull == null || !new File(sPathToImageOrNull).isFile())
            return;
        try {
            listEntries.add(Image.getInstance(sPathToImageOrNull));
            listImagesEmbedded.add(sPathToImageOrNull);
        } catch (Exception e) {
            // A file that fails to load as an image is reported on the console and not queued for
            // deletion.
            System.out.println("CustomReporter -- not an image, left out: " + sPathToImageOrNull);
        }
    }

    // Takes the formatting tags out of the text; they set its style and color
    private Paragraph FormattedParagraph(String sText, int nStyle, Color objColor) {
        // A null text becomes "null" instead of throwing.
        String strText = String.valueOf(sText);
        Matcher objMatcher = patternFormatTag.matcher(strText);
        // FONT styles are OR-ed together, so "[FONT:BOLD][FONT:Italic]" gives bold italic; for
        // COLOR tags the last valid one wins.
        while (objMatcher.find()) {
            if (objMatcher.group(1).equalsIgnoreCase("FONT")) {
                nStyle |= Font.getStyleValue(objMatcher.group(2).toLowerCase());
            } else {
                try {
                    // Looks up the static field of java.awt.Color by the upper-cased name, so
                    // "red" resolves to Color.RED; an unknown name keeps the previous color.
                    objColor = (Color) Color.class.getField(objMatcher.group(2).toUpperCase()).get(null);
                } catch (Exception e) {
                    System.out.println("CustomReporter -- unknown color " + objMatcher.group(2));
                }
            }
        }
        // replaceAll resets the matcher and strips every tag, so "Total [FONT:BOLD]5" prints
        // "Total 5" in bold.
        Paragraph objParagraph = new Paragraph(new Chunk(objMatcher.replaceAll(""), FontFactory.getFont(FontFactory.HELVETICA, 10, nStyle, objColor)));
        objParagraph.setSpacingAfter(4);
        return objParagraph;
    }
}
