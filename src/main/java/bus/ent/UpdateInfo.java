/*
 * Checks the server for a newer APK and downloads it under the data root. getUpdate calls the User
 * API's GetNewAPK action with the client version and, on Status 1, fills in number, version and
 * text. download then fetches the file named by that number into a temporary file, reports
 * progress to an optional listener that can cancel, and renames the temporary file into place. The
 * listener must be set before download for progress and completion to be reported.
 */
package bus.ent;

import bus.dat.NetAPIQuery;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import org.json.JSONObject;

public class UpdateInfo {

    int mNumber;
    String mVersion;
    String mContent;
    /**
     * Optional. When null, download gives no progress reports and cannot be cancelled.
     */
    OnDownloadListener mListener;

    public int getNumber() {
        return mNumber;
    }

    private void setNumber(int mNumber) {
        this.mNumber = mNumber;
    }

    public String getVersion() {
        return mVersion;
    }

    private void setVersion(String mVersion) {
        this.mVersion = mVersion;
    }

    public String getContent() {
        return mContent;
    }

    private void setContent(String mContent) {
        this.mContent = mContent;
    }

    /**
     * Returns null when Status is not 1 or Data is null, and when the request throws before the
     * object is created.
     */
    public static UpdateInfo getUpdate() {
        NetAPIQuery apiQuery = new NetAPIQuery("User");
        UpdateInfo result = null;
        try {
            JSONObject jres = apiQuery.get(
                    "GetNewAPK",
                    new HashMap<String, Object>(1) {{
                        put("clientVer",
                                BusConfig.getVersion());
                    }});
            if (jres.getInt("Status") == 1) {
                JSONObject data = jres.getJSONObject("Data");
                if (data != null) {
                    result = new UpdateInfo();
                    result.setNumber(data.getInt("num"));
                    result.setVersion(data.getString("ver"));
                    result.setContent(data.getString("text"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean download() {
        boolean result = false;
        InputStream ins = null;
        FileOutputStream fos = null;
        // Any earlier APK at this path is deleted first. Bytes go to a _000 temporary file and
        // reach this path only through the final rename.
        String apkPath = BusConfig.getDataRoot() + "bus_update.apk";
        File apkFile = new File(apkPath);
        if (apkFile.exists()) {
            apkFile.delete();
        }
        File tmp = new File(apkPath + "_000");
        try {
            // With update number 12, the path part is APK/bus12.apk, appended to the host from the
            // bus.update.host system property or its default.
            URL url = new URL(
                    String.format(
                            "%1$sAPK/bus%2$d.apk",
                            System.getProperty("bus.update.host", "https://update.example/"),
                            getNumber()));
            // The calling thread blocks for the whole transfer.
            URLConnection conn = url.openConnection();
            conn.connect();
            ins = conn.getInputStream();
            int total = conn.getContentLength();
            int recv = 0;
            boolean isCancel = false;
            // An unknown length (-1) is read until the stream ends.
            if (total != 0) {
                File dir = apkFile.getParentFile();
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                if (tmp.exists()) {
                    tmp.delete();
                }
                fos = new FileOutputStream(tmp.getPath());
                byte[] buffer = new byte[2048];
                // A known length reads until recv reaches it and treats an early end of stream as
                // an error; an unknown length reads until the stream ends. With total 5000 and the
                // 2048-byte buffer, full reads give recv 2048, 4096, then 5000.
                while (total < 0 || recv < total) {
                    int rlen = ins.read(buffer, 0, buffer.length);
                    if (rlen < 0) {
                        if (total > 0) throw new IOException("stream ended early");
                        break;
                    }
                    recv += rlen;
                    fos.write(buffer, 0, rlen);
                    //call listener
                    if (mListener != null) {
                        // The listener returns false to cancel. The loop stops after the chunk
                        // already written.
                        isCancel = !mListener.downloading(recv, total);
                        if (isCancel) {
                            break;
                        }
                    }
                }
            }
            //close stream
            if (fos != null) {
                // Closing before the rename leaves the temporary file complete on disk, and the
                // null keeps finally from closing it again.
                fos.close();
                fos = null;
            }
            // Success needs both no cancel and a working rename. A failed rename reports
            // complete(null, false) and returns false.
            if (!isCancel && tmp.renameTo(apkFile)) {
                result = true;
                if (mListener != null) {
                    mListener.complete(apkFile, false);
                }
            } else {
                if (isCancel) {
                    // Only a cancelled partial file is removed here.
                    tmp.delete();
                }
                if (mListener != null) {
                    mListener.complete(null, isCancel);
                }
            }
        } catch (Exception e) {
            // Any failure, including a stream that ended early, reports complete with no file and
            // cancel false.
            e.printStackTrace();
            if (mListener != null) {
                mListener.complete(null, false);
            }
        } finally {
            try {
                if (ins != null) {
                    ins.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public void setListener(OnDownloadListener listener) {
        mListener = listener;
    }

    public interface OnDownloadListener {
        boolean downloading(int recv, int total);

        void complete(File apk, boolean cancel);
    }
}
