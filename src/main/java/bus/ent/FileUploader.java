/*
 * Uploads a file's content to the server once and records the result locally. Progress goes to a
 * listener, which must be set before upload is called.
 */
package bus.ent;

import bus.dat.NetAPIQuery;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUploader {
    NetAPIQuery.HttpTransferListener mUploadListner;

    public void setUploadListner(NetAPIQuery.HttpTransferListener listner) {
        mUploadListner=listner;
    }

    /**
     * Skips files whose stus is not 0 and returns false for them; returns true only when the
     * server reports Status 1.
     */
    public boolean upload(final FileInfo file) {
        boolean result = false;
        if(file.getStus()==0) {
            // Login type 1 uses UserFile; any other login type uses the File endpoint.
            NetAPIQuery apiQuery = new NetAPIQuery(BusConfig.LoginType == 1 ? "UserFile" : "File");
            apiQuery.setUploadTransferListener(mUploadListner);
            JSONObject object;
            // up to three attempts; only an encoding failure triggers a retry
            for (int i = -3; i < 0; i++) {
                try {
                    object = apiQuery.upload("Upload", new HashMap<String, Object>(1) {
                        {
                            put("fid", file.getFid());
                        }
                    }, file.getLocalFile());
                    try {
                        if (object.getInt("Status") == 1) {
                            // The file is stored locally only when the server reports success, and
                            // marked uploaded (stus 1), so it is not sent again.
                            file.setStus(1);
                            file.insert();
                            result = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Makes the i < 0 test fail, so any parsed response, successful or not, ends
                    // the loop.
                    i = 1;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
}
