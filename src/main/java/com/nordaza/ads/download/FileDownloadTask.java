/*
 * Runs an HTTP GET in the background that streams one URL into one file path and reports back to
 * DownloadManager. doInBackground2 returns true only when the server answered 200 and the body was
 * copied. onPostExecute stores that flag and calls onTaskFinished, which reads it through
 * getResult. Equality and the hash code depend on the URL, so two tasks of this class for the same
 * address compare equal.
 */
package com.nordaza.ads.download;

import com.nordaza.ads.commonlib.util.BackgroundTask;
import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.commonlib.util.LogUtil;
import com.nordaza.ads.commonlib.util.StreamUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FileDownloadTask extends BackgroundTask<Void, Void, Boolean> implements DownloadTask {
    String url = null;
    String filePath = null;
    /**
     * Stays false until onPostExecute runs, so getResult reads false before then.
     */
    boolean succeeded = false;  // 成功与否标记

    public FileDownloadTask(String downloadUrl, String filePath) {
        this.url = downloadUrl;
        this.filePath = filePath;
    }



    @Override
    protected void onPostExecute(Boolean result) {
        // This must be set before onTaskFinished, which reads it through getResult.
        succeeded = result;
        DownloadManager.getInstance().onTaskFinished(this); // 回调
    }

    @Override
    protected Boolean doInBackground2(Void... params) {
        LogUtil.info("download: " + url);
        URL connectURL = null;
        HttpURLConnection urlConn = null; // 连接
        try {
            connectURL = new URL(url);
        } catch (MalformedURLException e1) {
            LogUtil.info(" String convert to URL exception");
            return false;
        }

        try {
            urlConn = (HttpURLConnection) connectURL.openConnection();
            // HttpURLConnection follows redirects itself; the read timeout applies to each
            // blocking read.
            urlConn.setInstanceFollowRedirects(true);
            urlConn.setConnectTimeout(1000 * 60);  // 60s超时连接
            urlConn.setReadTimeout(1000 * 30);
            urlConn.setDoInput(true);
            urlConn.connect();

            LogUtil.info("开始下载！");

            // Only status 200 counts; any other code, including 206 or 304, returns false after
            // the error body is logged.
            if (urlConn.getResponseCode() == 200) {
                InputStream is = urlConn.getInputStream();
                byte data[] = new byte[1024 * 8];
                int i = 0;
                int len = 0;
                // StreamUtils opens the target path, and the loop copies in 8 KB chunks until read
                // returns 0 or -1.
                OutputStream outStream = StreamUtils.openOutputStream(filePath);
                while ((len = is.read(data)) > 0) {
                    i += len;
                    // 将读到的len个字节写入文件
                    outStream.write(data, 0, len);
                }
                StreamUtils.closeQuietly(outStream);
                return true;
            } else {
                int errorResponseCode = urlConn.getResponseCode();
                LogUtil.error("errorResponseCode = " + errorResponseCode);
                if (urlConn.getErrorStream() != null) {
                    String errorContent = readStream(urlConn.getErrorStream(), "UTF-8");
                    LogUtil.error("errorResponseCode = " + errorContent);
                }
                return false;

            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before IOException, so this path returns false
            // without deleting any file.
            LogUtil.info("download exception FileNotFoundException: "
                    + e.toString());
            return false;

        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.info("download IOException: " + e.toString());
            FileUtils.deleteFile(filePath); // 读取中断，不留下不完整的文件
            return false;
        } catch (Exception e) {
            // Other exceptions also fail without deleting the target file.
            e.printStackTrace();
            LogUtil.info("download exception: " + e.toString());
            return false;
        } finally {
            // Disconnect runs on every exit once the connection was opened, on success or failure.
            if (urlConn != null) {
                urlConn.disconnect();
            }
        }
    }

    /**
     * Reads the stream line by line and ends each line with a newline; a null or empty encoding
     * falls back to UTF-8. On an encoding or read error it returns the dataline value it holds,
     * not the text gathered so far.
     */
    private String readStream(InputStream inStream, String encoding) {
        String dataline = "";
        try {
            if (encoding == null || encoding.equals("")) {
                encoding = "utf-8";
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    inStream, encoding));
            StringBuffer sb = new StringBuffer();
            while ((dataline = in.readLine()) != null) {
                sb.append(dataline).append("\n");
            }
            return sb.toString();

        } catch (UnsupportedEncodingException e) {
            LogUtil.info(e.toString());
            return dataline;
        } catch (IOException e) {
            LogUtil.info(e.toString());
            return dataline;
        }
    }

    /*
     *  下载任务的hashCode()与equals()必须基于URL，判断是否为同一个任务
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // A subclass instance never equals a FileDownloadTask, because the classes must match
        // exactly.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        FileDownloadTask that = (FileDownloadTask) o;

        return url != null ? url.equals(that.url) : that.url == null;
    }

    @Override
    public int hashCode() {
        return url != null ? url.hashCode() : 0;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public Boolean getResult() {
        return succeeded;
    }

    @Override
    public void execute() {
        // Starts the background run with no parameters.
        execute(new Void[0]);
    }
}
