package com.ralvavel.doorbell;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.util.List;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.fenvavia.utils.utils;

/**
 * Writes the unlock report as an .xls workbook (JExcelApi): a header row, then one row per record.
 */
public class ExcelUtil {
	private static final String TAG = ExcelUtil.class.getCanonicalName();

	public static final String EXPORT_SUCCESS = "com.ralvavel.doorbell.export.success";

	/** Creates the workbook at path with one sheet whose first row is the header. */
	public static void initExcel(String path, String[] header) {
		WritableWorkbook workbook = null;
		try {
			workbook = Workbook.createWorkbook(new File(path));
			WritableSheet sheet = workbook.createSheet("report", 0);
			for (int col = 0; col < header.length; col++) {
				sheet.addCell(new Label(col, 0, header[col]));
			}
			workbook.write();
		} catch (Exception e) {
			if (utils.DEBUG) Log.e(TAG, "initExcel " + path + " " + e);
		} finally {
			close(workbook);
		}
	}

	/**
	 * Appends each record (a list of cell texts) as a row below the existing ones, then broadcasts
	 * EXPORT_SUCCESS. Nothing is broadcast when the file can't be read or written.
	 */
	public static void writeObjListToExcel(List<? extends List<String>> objList, String path, Context context) {
		WritableWorkbook workbook = null;
		Workbook existing = null;
		try {
			File file = new File(path);
			existing = Workbook.getWorkbook(file);
			workbook = Workbook.createWorkbook(file, existing);
			WritableSheet sheet = workbook.getSheet(0);
			int row = sheet.getRows();
			for (List<String> record : objList) {
				for (int col = 0; col < record.size(); col++) {
					sheet.addCell(new Label(col, row, record.get(col)));
				}
				row++;
			}
			workbook.write();
			workbook.close();
			workbook = null;
			existing.close();
			existing = null;
			context.sendBroadcast(new Intent(EXPORT_SUCCESS));
		} catch (Exception e) {
			if (utils.DEBUG) Log.e(TAG, "writeObjListToExcel " + path + " " + e);
		} finally {
			close(workbook);
			if (existing != null) {
				existing.close();
			}
		}
	}

	private static void close(WritableWorkbook workbook) {
		if (workbook != null) {
			try {
				workbook.close();
			} catch (Exception e) {
			}
		}
	}
}
