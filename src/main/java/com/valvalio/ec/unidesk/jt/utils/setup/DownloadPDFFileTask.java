/*
 * Downloads a URL to one fixed file in external storage on a background thread, then reports the
 * outcome through a callback. doInBackground streams the bytes and returns true or false.
 * onPostExecute, which AsyncTask runs on the main thread, maps that to onSuccess with the file
 * path or to onFail.
 */
package com.valvalio.ec.unidesk.jt.utils.setup;

import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadPDFFileTask extends AsyncTask<Void, Integer, Boolean> {
    
    public interface DownloadCallback {
        public void onSuccess(String filePath);
        public void onFail();
        public void onCancel();
    }
    
    private String fileUrl;  //下载文件地址
    private String filePath; // 文件存放的本地地址
    
    private DownloadCallback callback;
    
    public DownloadPDFFileTask(String fileUrl, DownloadCallback callbackFunc){
        this.fileUrl = fileUrl;
        this.callback = callbackFunc;
        
        // Every task writes this same path, so each download replaces the last one, and tasks
        // running at the same time would write the same file.
        this.filePath = Environment.getExternalStorageDirectory() + "/temp.pdf";
    }
    
    @Override
    protected void onPostExecute(Boolean result) {
        // After cancellation neither onSuccess nor onFail is called here.
        if (!isCancelled()) {
            if (result) {
                // With a null callback the result is simply dropped.
                if(this.callback != null){
                    this.callback.onSuccess(filePath);
                }
            }else{
                if(this.callback != null){
                    this.callback.onFail();
                }
            }
        }
        super.onPostExecute(result);
    }
    
    @Override
    protected Boolean doInBackground(Void... params) {

        try{
            URL url = new URL(this.fileUrl);
            URLConnection conn = url.openConnection();
            conn.connect();
            
            InputStream is = conn.getInputStream();
            if (is == null) 
            {
                return false;
            }
            File file = new File(filePath);
            // Removes an earlier download before a fresh empty file is created.
            if(file.exists())
            {
                file.delete();
            }
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            byte buf[] = new byte[1024];
            int len;
            do {
                len = is.read(buf);
                if (len == -1) {
                    break;
                }
                fos.write(buf, 0, len);
            } while (true);
            
            fos.close();
            is.close();
            
            return true;
            
        }catch(Exception e){
            // A bad URL, a network error or a file error all end as false, and so as onFail.
            e.printStackTrace();
            return false;
        }
        
    }
    
}
