/*
 * Sends metadata for a batch of files to the server and, for login type 2, links each file to each
 * child. submitFile posts the file list first. Only after that succeeds are the files saved
 * locally and the relations from buildRelatData posted.
 */
package bus.ent;

import bus.dat.NetAPIQuery;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileRelat {
    /**
     * Returns true only when every request made reports Status 1. Login type 1 posts to UserFile
     * without saving locally or sending relations, and ignores childs. Any other login type, or a
     * JSONException, gives false.
     */
    public static boolean submitFile(final ChildInfo[] childs, final List<FileInfo> files) {
        boolean result = false;
        if (BusConfig.LoginType == 2) {
            final JSONArray data = new JSONArray();
            for (FileInfo f : files) {
                data.put(f.toJSONObject());
            }
            final NetAPIQuery apiQuery = new NetAPIQuery("File");
            final JSONObject object = apiQuery.post("SubmitFiles", new HashMap<String, Object>(1) {
                {
                    put("files", data.toString());
                }
            });
            try {
                if (object.getInt("Status") == 1) {
                    for (FileInfo f : files) {
                        // Saved with stus 0 so FileUploader will still send the content.
                        f.setStus(0);
                        f.insert();
                    }
                    final JSONArray relats = buildRelatData(childs, files);
                    final JSONObject jres = apiQuery.post("SetRelats", new HashMap<String, Object>(1) {
                        {
                            put("relats", relats.toString());
                        }
                    });
                    // The files stay saved locally even when this relation request fails.
                    if (jres.getInt("Status") == 1) {
                        result = true;
                    }
                    else
                    {
                        result=false;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (BusConfig.LoginType == 1) {
            final JSONArray data = new JSONArray();
            for (FileInfo f : files) {
                data.put(f.toJSONObject());
            }
            final NetAPIQuery apiQuery = new NetAPIQuery("UserFile");
            final JSONObject object = apiQuery.post("SubmitFiles", new HashMap<String, Object>(1) {
                {
                    put("files", data.toString());
                }
            });
            try {
                if (object.getInt("Status") == 1) {
                    result = true;
                }else
                {
                    result=false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Pairs every child with every file, so 2 children and 3 files give 6 entries; a pair that
     * fails to build is printed and left out.
     */
    public static JSONArray buildRelatData(ChildInfo[] childs, List<FileInfo> files) {
        JSONArray result = new JSONArray();
        for (ChildInfo cd : childs) {
            for (FileInfo f : files) {
                JSONObject relat = new JSONObject();
                try {
                    relat.put("StudentID", cd.getId());
                    relat.put("FID", f.getFid());
                    result.put(relat);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }


}
