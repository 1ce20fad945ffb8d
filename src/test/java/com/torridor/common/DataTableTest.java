/*
 * Tests DataTable against small .xlsx workbooks that each test writes with Apache POI under a data
 * folder in the working directory. Each test builds a sheet and opens it through DataTable. It
 * moves between records, reads and changes values by column name, saves, and then reopens the file
 * to check what was written. The cases cover row-wise records under a header row, a gap left by an
 * empty row, column-wise records named by the first column, and the failures for an unknown column
 * or a missing file.
 */
package com.torridor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

public class DataTableTest {

    // Writes the rows as a sheet; each row is a list of cell texts, null for a row left out
    private static String WriteWorkbook(String strName, String[][] arrRows) throws Exception {
        // The path is relative to the working directory, and mkdirs creates the data folder when
        // it is absent.
        File objFile = new File("data", strName);
        objFile.getParentFile().mkdirs();
        try (XSSFWorkbook objWorkbook = new XSSFWorkbook(); FileOutputStream objOut = new FileOutputStream(objFile)) {
            Sheet objSheet = objWorkbook.createSheet("Data");
            for (int nRow = 0; nRow < arrRows.length; nRow++) {
                // Rows are created at nRow rather than at a running count, so in
                // {{"Name"},{"Ada"},null,{"Alan"}} sheet row 2 stays undefined while Alan still
                // lands in row 3.
                if (arrRows[nRow] == null)
                    continue;
                Row objRow = objSheet.createRow(nRow);
                for (int nCol = 0; nCol < arrRows[nRow].length; nCol++)
                    objRow.createCell(nCol).setCellValue(arrRows[nRow][nCol]);
            }
            objWorkbook.write(objOut);
        }
        return objFile.getPath();
    }

    @Test
    public void RowWiseRecordsAreWalkedChangedAndSavedAs() throws Exception {
        String strPath = WriteWorkbook("rows.xlsx", new String[][]{{"Name", "City"}, {"Ada", "London"}, {"Alan", "Wilmslow"}});
        DataTable objTable = new DataTable(strPath);
        assertEquals("Ada", objTable.GetValue("Name"));
        // The first record is the row under the header, so one move reaches Alan.
        assertTrue(objTable.MoveToNextRecord());
        assertEquals("Wilmslow", objTable.GetValue("City"));
        objTable.SetValue("City", "Bletchley");
        // A move from the last record still returns true and lands on the end position that
        // IsEndOfRecord reports; only a move from there returns false.
        assertTrue(objTable.MoveToNextRecord());
        assertTrue(objTable.IsEndOfRecord());
        assertFalse(objTable.MoveToNextRecord());

        String strCopy = new File("data", "rows-copy.xlsx").getPath();
        objTable.SaveAs(strCopy);
        // The copy is opened by the sheet name WriteWorkbook gives, and SetActiveRow counts
        // records from 0, so 1 is Alan's record.
        DataTable objCopy = new DataTable(strCopy, "Data");
        objCopy.SetActiveRow(1);
        assertEquals("Alan", objCopy.GetValue("Name"));
        assertEquals("Bletchley", objCopy.GetValue("City"));
        // The source must still hold Wilmslow, which shows SaveAs wrote the change only to the
        // copy.
        assertTrue("the source is left as it was", new DataTable(strPath).toString().contains("Wilmslow"));
    }

    @Test
    public void RecordsAfterAnEmptyRowAreReadAndSavedInTheirRows() throws Exception {
        String strPath = WriteWorkbook("gap.xlsx", new String[][]{{"Name"}, {"Ada"}, null, {"Alan"}, {"Grace"}});
        DataTable objTable = new DataTable(strPath);
        // Sheet rows are 0 Name, 1 Ada, 2 missing, 3 Alan, 4 Grace, so record index 2 reaching
        // Grace means the missing row is not counted.
        objTable.SetActiveRow(2);
        assertEquals("Grace", objTable.GetValue("Name"));
        objTable.SetValue("Name", "Hopper");
        objTable.Save();
        DataTable objSaved = new DataTable(strPath);
        // The saved records show Hopper in place of Grace and no empty record for the gap.
        assertEquals("[[Ada], [Alan], [Hopper]]", objSaved.toString());
    }

    @Test
    public void ColumnWiseRecordsTakeTheirNamesFromTheFirstColumn() throws Exception {
        // Column 0 holds the names Name and City, and each later column is one record: Ada/London,
        // then Alan/Wilmslow.
        String strPath = WriteWorkbook("columns.xlsx", new String[][]{{"Name", "Ada", "Alan"}, {"City", "London", "Wilmslow"}});
        DataTable objTable = new DataTable(strPath, false);
        assertEquals("London", objTable.GetValue("City"));
        objTable.MoveToNextRecord();
        assertEquals("Alan", objTable.GetValue("Name"));
        objTable.SetValue("Name", "Grace");
        objTable.Save();
        DataTable objSaved = new DataTable(strPath, false);
        // Index 1 is the second record, sheet column 2, where Grace replaced Alan and City kept
        // Wilmslow.
        objSaved.SetActiveColumn(1);
        assertEquals("Grace", objSaved.GetValue("Name"));
        assertEquals("Wilmslow", objSaved.GetValue("City"));
    }

    @Test
    public void AnUnknownColumnOrFileFails() throws Exception {
        DataTable objTable = new DataTable(WriteWorkbook("names.xlsx", new String[][]{{"Name"}, {"Ada"}}));
        try {
            objTable.GetValue("Age");
            fail();
        } catch (Exception e) {
            // The check uses contains, so extra text around the message still passes.
            assertTrue(e.getMessage(), e.getMessage().contains("Invalid column specified: Age"));
        }
        try {
            // The constructor itself must fail for a file that does not exist.
            new DataTable("data/missing.xlsx");
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Invalid datafile name or path specified"));
        }
    }
}
