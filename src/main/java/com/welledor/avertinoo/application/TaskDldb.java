/*
 * Downloads the per-user SQL file from the alert service into the app's files directory while
 * showing a progress dialog, then loads it into the database and refreshes the version label. The
 * database is closed, filled from the file and reopened, in that order, and the downloaded file is
 * then deleted. A failure is printed and skips the load, and the finally block closes the dialog
 * either way.
 */
package com.welledor.avertinoo.application;

import android.content.Context;
import android.os.AsyncTask;

import com.welledor.avertinoo.activities.Main;
import com.welledor.avertinoo.managers.Database;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class TaskDldb extends AsyncTask<String,Integer,String>{
	
	@Override
	protected String doInBackground(String... params) {
		
		final Context context = Avertinoo.context;
		final Database database = Avertinoo.database;
		final String dbfilename = Avertinoo.dbfilename;
		
		Main.showDialogDownloading();
		
		
		String url = "http://ws.alerts.example/poi-"+Avertinoo.preferences.getOpenId()+".sql";
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url);
		httpGet.setHeader("User-Agent",Avertinoo.useragent);
		HttpResponse httpResponse = null;
		
		double percent = 0, count= 0, max = 0;
		
		
		try {
			
			File dir_db = context.getFilesDir();
			if(!dir_db.isDirectory()){
				dir_db.mkdirs();
			}
			
			File file_db = new File(dir_db, dbfilename);
			if(!file_db.isFile()){
				file_db.createNewFile();
			}
			
			httpResponse = httpClient.execute(httpGet);
			// A status other than 200 becomes an IOException, so the catch skips the database
			// load.
			if(httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
				throw new IOException(httpResponse.getStatusLine().toString());
			}
			InputStream inputstream = new BufferedInputStream(httpResponse.getEntity().getContent());
			OutputStream fileoutputstream = new FileOutputStream(file_db.getAbsolutePath());
			
			byte[] buffer = new byte[1024];
			int bytes = 0;
			
			
			// Progress counts 1024-byte reads against the content length. Example: 10240 bytes
			// give a max of 10, so the third read shows ceil(100 * 3 / 10) = 30 percent.
			max = Math.ceil((double) httpResponse.getEntity().getContentLength() / (double) buffer.length);
			
			
			while ((bytes = inputstream.read(buffer)) > 0) { 
				count++;
				percent = Math.ceil(100 * count / max);
				Main.setDialogDownloading((int) percent);
				
				fileoutputstream.write(buffer, 0, bytes);
				
			}
			
			
			fileoutputstream.flush();
			fileoutputstream.close();
			inputstream.close();
			
			
			InputStream inputstream_db = new BufferedInputStream(new FileInputStream(file_db));
			database.close().copyFromInputStream(inputstream_db).open();
			inputstream_db.close();
			
			file_db.delete();
			
			Main.setPoiversionValue("v "+database.version);
			
			
		} catch (Exception exception) {
			exception.printStackTrace();
			
		} finally{
			// Aborting releases the request, and closing the dialog here also covers failed
			// downloads.
			httpGet.abort();
			Main.closeDialogDownloading();
		}

		return null;
	}

}
