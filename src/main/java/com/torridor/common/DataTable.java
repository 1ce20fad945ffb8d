/*
 * Loads one sheet of an .xlsx workbook into memory as lists of strings, lets callers walk and edit
 * it one record at a time, and writes the values back. The constructor reads one of two layouts.
 * In the first, the top row holds the names and each later non-empty row is a record. In the
 * second, the first column holds the names and each later column is a record. SaveAs opens the
 * file at sFilePath again, reads the same layout and writes every held value into its cell. The
 * cursor nActiveRow is moved with MoveToFirstRecord, MoveToNextRecord and IsEndOfRecord, and
 * GetValue and SetValue read or change the named field of that record.
 */
package com.torridor.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class DataTable {
	/**
	 * Names in sheet order; a name's index is the field index in every record.
	 */
	private ArrayList<String> listNames = null;
	/**
	 * One list per record, each holding its fields in the order of listNames.
	 */
	private ArrayList<ArrayList<String>> listListValues = null;
	private int nActiveRow = 0;
	/**
	 * Sheet rows counted up to the last one, header included, so it can be larger than the number
	 * of records when some rows are empty.
	 */
	private int nCountRows = 0;
	private int nCountColumns = 0;
	private String sFilePath = "";
	private String sSheetName = "";
	/**
	 * True when names are in the first row and records are rows; false when names are in the first
	 * column and records are columns. SaveAs uses it to pick the same layout.
	 */
	private boolean bReadDataRowWise = false;
	
	/**
	 * A missing cell gives an empty string. Any other cell is read as text by switching its type
	 * to string in the loaded workbook, so a number comes back in its text form.
	 */
	private static String GetCellData(Cell oCell)	{		
		if(oCell == null)
			return "";
		else	{
			oCell.setCellType(Cell.CELL_TYPE_STRING);
			return oCell.getStringCellValue();
		}		
	}	
	
	public void SetActiveRow(int nRow) throws Exception {
		if(nRow >= 0 && nRow < listListValues.size())
			nActiveRow = nRow;
		else
			throw new Exception("Out of bound exception for fnSetActiveRow(" + nRow + "). Limit: [" + 0 + " to " + (listListValues.size()-1) + "]");
	}	

	public void SetActiveColumn(int nColumn) throws Exception {
		if(nColumn >= 0 && nColumn < listListValues.size())
			nActiveRow = nColumn;
		else
			throw new Exception("Out of bound exception for fnSetActiveColumn(" + nColumn + "). Limit: [" + 0 + " to " + (listListValues.size()-1) + "]");
	}
	
	/**
	 * Can step to one past the last record, where IsEndOfRecord becomes true, and returns false
	 * only when already there. With 3 records, calls starting from 0 return true, true, true, then
	 * false with nActiveRow at 3.
	 */
	public boolean MoveToNextRecord() {
		if(IsEndOfRecord())
			return false;
		else {
			nActiveRow += 1;
			return true;
		}
	}
	
	public boolean MoveToFirstRecord() {
		nActiveRow = 0;
		return true;
	}
	
	public boolean IsEndOfRecord() {
		if(nActiveRow >= listListValues.size())
			return true;
		else
			return false;
	}
	
	/**
	 * Returns an empty string when no sheet rows were counted. Otherwise an unknown name throws,
	 * and a known name picks the field by its index, so the active record must come before the
	 * end. Duplicate names resolve to the first match.
	 */
	public String GetValue(String strColumnName) throws Exception {
		if(nCountRows == 0)
			return "";
		else {
			if(listNames.indexOf(strColumnName) == -1)
				throw new Exception("DataTable: Invalid column specified: " + strColumnName);
			else
				return listListValues.get(nActiveRow).get(listNames.indexOf(strColumnName));
		}
	}
	
	/**
	 * Only the held value changes; nothing reaches the file until Save or SaveAs. The rules for
	 * the row count, the names and the active record are those of GetValue.
	 */
	public void SetValue(String strColumnName, String strValue) throws Exception {
		if(nCountRows == 0)
			return;
		else {
			if(listNames.indexOf(strColumnName) == -1)
				throw new Exception("DataTable: Invalid column specified: " + strColumnName);
			else
				listListValues.get(nActiveRow).set(listNames.indexOf(strColumnName), strValue);
		}
	}
	
	public String toString() {
		return listListValues.toString();
	}

	/**
	 * Each shorter constructor hands the full constructor an empty sheet name, which selects the
	 * first sheet, or true, which means row-wise reading.
	 */
	public DataTable(String strPathToExcelFile, boolean bReadDataRowWise) throws Exception {
		this(strPathToExcelFile,"",bReadDataRowWise);
	}
	@SuppressWarnings("resource")
	public DataTable(String strPathToExcelFile) throws Exception {
		this(strPathToExcelFile,"",true);
	}
	public DataTable(String strPathToExcelFile, String strSheetName) throws Exception {
		this(strPathToExcelFile,strSheetName,true);
	}
	@SuppressWarnings("resource")
	public DataTable(String strPathToExcelFile, String strSheetName, boolean bReadDataRowWise) throws Exception {
		// The path is resolved through Utility.GetResourcePath, and an empty result is treated as
		// not found.
		sFilePath = Utility.GetResourcePath(strPathToExcelFile);
		
		if(sFilePath.equals(""))
			throw new Exception("Invalid datafile name or path specified : " + strPathToExcelFile);
		
		System.out.println("DataTable load: " + sFilePath);
		
		this.bReadDataRowWise = bReadDataRowWise;
		// Open up the file
		InputStream file = new FileInputStream(new File(sFilePath));
			 
		// Create a workbook
		XSSFWorkbook workbook = null;	
		try {
			workbook = new XSSFWorkbook(file);
		} catch(Exception e1) {
			throw new Exception("Invalid workbook name or path specified : " + sFilePath + "\nException message: " + e1.getMessage());
		} finally {
			file.close();	// the workbook is read whole into memory
		}
		
		// Get one sheet in the workbook
		XSSFSheet sheet;
		sSheetName = strSheetName;
		if(sSheetName.isEmpty()) {
			sheet = workbook.getSheetAt(0);
		}
		else {
			sheet = workbook.getSheet(sSheetName);
		}		
		if(bReadDataRowWise) {
			// Rows up to the last one, empty rows between them included
			nCountRows = sheet.getLastRowNum() + 1;
			// The physical cell count of the header row fixes how many fields each record gets, so
			// a row with no cell at a position gets an empty string there.
			nCountColumns = sheet.getRow(0).getPhysicalNumberOfCells();
			
			listNames = new ArrayList<String>();
			Iterator<Cell> cellIterator = sheet.getRow(0).cellIterator(); 
			while(cellIterator.hasNext()) {
				String strName = GetCellData(cellIterator.next());
				listNames.add(strName);
			}
			
			listListValues = new ArrayList<ArrayList<String>>();
			for(int nRow=1; nRow<nCountRows; nRow++) {
				ArrayList<String> listValues = new ArrayList<String>();
				
				Row oRow = sheet.getRow(nRow);
				// A null row is dropped, so there can be fewer records than sheet rows minus one;
				// SaveAs matches this by counting the rows it reads.
				if(oRow != null)  {
					for(int nCol=0; nCol<nCountColumns; nCol++) {
						listValues.add(GetCellData(oRow.getCell(nCol, Row.RETURN_BLANK_AS_NULL)));
					}
					listListValues.add(listValues);
				}
			}
		}
		else {			
			// A sheet with no physical rows gets zero, so nothing is read and GetValue returns
			// empty strings.
			nCountRows = (sheet.getPhysicalNumberOfRows() == 0) ? 0 : sheet.getLastRowNum() + 1;
			
			listNames = new ArrayList<String>();
			for(int nRow=0; nRow<nCountRows; nRow++) {
				
				Row oRow = sheet.getRow(nRow);
				if(oRow != null)  {
					if(nCountColumns < sheet.getRow(0).getPhysicalNumberOfCells())
						nCountColumns = sheet.getRow(0).getPhysicalNumberOfCells();
					
					// Names come from column 0 of each non-null row, in row order.
					listNames.add(GetCellData(oRow.getCell(0, Row.RETURN_BLANK_AS_NULL)));
				}
			}
			
			listListValues = new ArrayList<ArrayList<String>>();
			// Each column from 1 on becomes one record whose fields follow the non-null rows. For
			// example, rows User|alice|bob and Pass|x|y give names [User, Pass] and records
			// [[alice, x], [bob, y]].
			for(int nCol=1; nCol<nCountColumns; nCol++) {
				ArrayList<String> listValues = new ArrayList<String>();
				for(int nRow=0; nRow<nCountRows; nRow++) {
					Row oRow = sheet.getRow(nRow);
					if(oRow != null)  {						
						listValues.add(GetCellData(oRow.getCell(nCol, Row.RETURN_BLANK_AS_NULL)));
					}
				}
				listListValues.add(listValues);
			}
		}		
			
		// The values are already copied, so a failure to close the workbook is printed and not
		// thrown.
		try {
			workbook.close();
		} catch (IOException e) {
			e.printStackTrace();
		}			
	}

	public void Save() throws Exception {
		SaveAs(sFilePath);
	}
	
	/**
	 * Reads the workbook again from sFilePath, not from the destination, so the layout found there
	 * must match the one loaded; the destination only decides where the output is written.
	 */
	public void SaveAs(String sDestinationFilePath) throws Exception {		

		// Open up the file
		@SuppressWarnings("resource")
		FileInputStream file = new FileInputStream(new File(sFilePath));
		
		// Create a workbook
		XSSFWorkbook workbook = null;
		try {
			workbook = new XSSFWorkbook(file);
		} catch(Exception e1) {
			throw new Exception("Invalid workbook name or path specified : " + sFilePath + "\nException message: " + e1.getMessage());
		}
		
		// Get one sheet in the workbook
		XSSFSheet sheet;
		if(sSheetName.isEmpty()) {
			sheet = workbook.getSheetAt(0);
		}
		else {
			sheet = workbook.getSheet(sSheetName);
		}
		
		try {
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// The counts are read again from the sheet, which also changes the row count that GetValue
		// checks.
		nCountRows = sheet.getLastRowNum() + 1;
		nCountColumns = sheet.getRow(0).getPhysicalNumberOfCells();
		
		if(!bReadDataRowWise) {
			// The names are read anew from the file
			listNames.clear();
			for(int nRow=0; nRow<nCountRows; nRow++) {				
				Row oRow = sheet.getRow(nRow);
				if(oRow != null)  {
					if(nCountColumns < sheet.getRow(0).getPhysicalNumberOfCells())
						nCountColumns = sheet.getRow(0).getPhysicalNumberOfCells();
					
					listNames.add(GetCellData(oRow.getCell(0, Row.RETURN_BLANK_AS_NULL)));
				}
			}
		}

		// Empty rows were skipped at load, so the values of a row are found by the count of rows read
		int nRowRead = -1;
		for(int nRow=0; nRow<nCountRows; nRow++) {
			// Row-wise, the header row is not data; column-wise, column 0 holds the names; so both
			// are skipped here.
			if(nRow==0 && bReadDataRowWise)
				continue;
			
			Row oRow = sheet.getRow(nRow);
			if(oRow != null)  {
				nRowRead++;
				for(int nCol=0; nCol<nCountColumns; nCol++) {
					if(nCol==0 && !bReadDataRowWise)
						continue;
					
					// With no empty row above, row-wise, sheet row 3 column 2 reads listListValues.get(2).get(2).
					// Column-wise, sheet row 3 column 2 reads listListValues.get(1).get(3).
					String sCellValue = (bReadDataRowWise)?listListValues.get(nRowRead).get(nCol):listListValues.get(nCol-1).get(nRowRead);
					// An existing cell is overwritten and a missing one is created, so every held
					// field, empty ones included, is written.
					if(oRow.getCell(nCol) != null) {
						oRow.getCell(nCol).setCellValue(sCellValue);
					}
					else {
						oRow.createCell(nCol).setCellValue(sCellValue);
					}
				}
			}
		}
		
		
		try {			
			String sSaveAsPath = (sFilePath.equalsIgnoreCase(sDestinationFilePath))?sFilePath:sDestinationFilePath;
			System.out.println("DataTable Save : " + sFilePath);
			// Write failures are printed and thrown; the stream and the workbook are closed either way.
			try (FileOutputStream outputStream = new FileOutputStream(sSaveAsPath)) {
				workbook.write(outputStream);
			} finally {
				workbook.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}
}
