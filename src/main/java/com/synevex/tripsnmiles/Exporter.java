package com.synevex.tripsnmiles;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.synevex.tripsnmiles.premium.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Exporter copies the database file to and from "<name>.backup" in the external-storage folder
 * named by R.string.sd_card_folder. It also writes cursor rows there as CSV.
 */
public class Exporter {
	
    private static final String TAG = "Export";

    private ActivityMain myActivity;
    
	public ImportDatabaseTask importDatabaseTask;
	public ExportDatabaseTask exportDatabaseTask;
	
	public Exporter(ActivityMain callingActivity) {
		myActivity = callingActivity;
    	// Each AsyncTask instance can be executed only once, so each of these tasks runs at most
    	// one time per Exporter.
    	importDatabaseTask = new ImportDatabaseTask();
    	exportDatabaseTask = new ExportDatabaseTask();
    }
    

	/**
	 * Writes a header of column names, then one line per row with every value wrapped in double
	 * quotes, a quote inside a value doubled. For example, columns id and comment give `id,comment`
	 * then `"1","say ""hi"""`. A null column value is written as the text null. The cursor is left
	 * after the last row.
	 */
	public void writeFullCSV(String fileName, Cursor c) throws IOException{

		String folderName = myActivity.getString(R.string.sd_card_folder);
        File exportDir = new File(Environment.getExternalStorageDirectory(), folderName);
        // creates the folder if it doesn't exist
        if (!exportDir.exists()) {
            exportDir.mkdirs();
        }

        // the file path - this is where the file will reside
        File file = new File(exportDir, fileName);
        // FileWriter below truncates an existing file, so an older export with the same name is
        // replaced.
        file.createNewFile();
        FileWriter writer = new FileWriter(file);

		for(int i = 0; i < c.getColumnCount(); i++){
			writer.append(c.getColumnName(i));
			if(i < c.getColumnCount() - 1){
				writer.append(',');
			}
		}
		writer.append('\n');

		// With an empty cursor, isAfterLast is already true, so only the header line is written.
		c.moveToFirst();
		while(!c.isAfterLast()){
			for(int i = 0; i < c.getColumnCount(); i++){
				writer.append("\"" + String.valueOf(c.getString(i)).replace("\"", "\"\"") + "\"");
				if(i < c.getColumnCount() - 1){
					writer.append(',');
				}
			}
			writer.append('\n');
			c.moveToNext();
		}
		writer.flush();
		writer.close();
	}

	/**
	 * Returns the folder's absolute path, or null when storage is not writable or an exception is
	 * thrown. The mkdirs result is not checked.
	 */
	public String createSDCardFolder(Context context, String folder){
	    File path = null;
	    try {
	        File sdCard = Environment.getExternalStorageDirectory();
	        if(sdCard.canWrite()){
	            path = new File(sdCard, folder);
	            path.mkdirs();
	        }
	    } catch(Exception e) {
	        Log.e(TAG, "Could not write file " + e.getMessage());
	    }
	    return path != null ? path.getAbsolutePath() : null;
	}
	
	public class ImportDatabaseTask extends AsyncTask<Void, Void, String> {

		@Override
        protected String doInBackground(Void... noparams) {
			String folderName = myActivity.getString(R.string.sd_card_folder);
            File dbFile = new File(myActivity.mDbHelper.getDbFullName());
            // This path must match the one ExportDatabaseTask writes: <external
            // storage>/<folder>/<db file name>.backup.
            File backup = new File(Environment.getExternalStorageDirectory() + "/" + folderName +"/" + dbFile.getName() + ".backup");
            
            if (backup.exists()) {
                if (backup.canRead()) {
                	if (dbFile.exists()) {
                		dbFile.delete();
                	}
                	try {
                		dbFile.createNewFile();
                   		Util.copyFile(backup,  dbFile);
                   		// Reached only after the copy completes without an IOException.
                   		myActivity.mDbHelper.resetDbConnection();
                    	return (null);
                   	} catch (IOException e) {
                		Log.e(TAG, e.getMessage(), e);   
                		return (e.getMessage());
                	}
                } else {
                    return("Database backup file exists, but is not readable, cannot import.");
                }
            } else {
            	return("Database backup file does not exist, cannot import.");
            }
        }

    }

	public class ExportDatabaseTask extends AsyncTask<Void, Void, String> {

		@Override
        protected String doInBackground(Void... noparams) {
			String folderName = myActivity.getString(R.string.sd_card_folder);
			File dbFile = new File(myActivity.mDbHelper.getDbFullName());
            File exportDir = new File(Environment.getExternalStorageDirectory(), folderName);
            // creates the folder if it doesn't exist
            if (!exportDir.exists()) {
                exportDir.mkdirs();
            }

            // the file path - this is where the file will reside
            File file = new File(exportDir, dbFile.getName() + ".backup");
        	try {
        		file.createNewFile();
           		Util.copyFile(dbFile,  file);
            	return (null);
           	} catch (IOException e) {
        		Log.e(TAG, e.getMessage(), e);   
        		return ("Error exporting file: " + e.getMessage());
        	}
        }

    }

	
}
