/*
 * Downloads the server's file list for an owner type into the local file table on a background
 * thread, at most once per ten minutes. The time of the last successful sync for each owner type
 * is kept in shared preferences. The static mSyncing flag stops a second run while one is active.
 * When the thread ends, the most recently added listener receives a state string.
 */
package bus.ent;

import android.content.SharedPreferences;

import bus.dat.BusUtils;
import bus.dat.FileTabler;
import bus.dat.NetAPIQuery;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class FileSyncer {
    public interface OnSyncCompleteListener {
        public void onComplete(String state);
    }

    /**
     * Guarded by its own lock in add, remove and notification.
     */
    static final ArrayList<OnSyncCompleteListener> mListListeners = new ArrayList<OnSyncCompleteListener>(1);
    static boolean mSyncing = false;

    public static boolean isSyncing() {
        return mSyncing;
    }

    public static void dowloadList(final int ownerType) {
        final Date now = new Date();
        final Date lastSync = getLastSync(ownerType);
        // The interval is 600000 ms; a first run reads time 0 from preferences and always passes.
        // The flag is set before the thread starts.
        if (!mSyncing && now.getTime() - lastSync.getTime() > 1000 * 60 * 10) {
            mSyncing = true;
            new Thread() {
                @Override
                public void run() {
                    String state;
                    try {
                        state = "complete";
                        JSONObject jres;
                        if (ownerType == 1) {
                            final NetAPIQuery apiQuery = new NetAPIQuery("UserFile");
                            jres = apiQuery.get("GetList", new HashMap<String, Object>(1) {
                                {
                                    put("lastTime", BusUtils.dateToString(lastSync));
                                }
                            });
                        } else {
                            final NetAPIQuery apiQuery = new NetAPIQuery("File");
                            // termid comes from the current class; login type 1 also sends the
                            // first child's id, which requires at least one child.
                            jres = apiQuery.get("GetList", new HashMap<String, Object>(2) {
                                {
                                    put("termid", BusConfig.getClassInfo().getTermId());
                                    if (BusConfig.LoginType == 1)
                                        put("stuid", BusConfig.getChilds()[0].getId());
                                    put("lastTime", BusUtils.dateToString(lastSync));
                                }
                            });
                        }
                        // state ends as complete, as the server's Data text when Status is not 1,
                        // or as an exception message. The sync time is saved only after writeDatas
                        // succeeds.
                        if (jres.getInt("Status") == 1) {
                            final FileTabler ftab = new FileTabler(BusConfig.getDataConn());
                            try {
                                ftab.writeDatas(jres.getJSONArray("Data"), ownerType);
                                setLastSyncNow(ownerType);
                            } catch (Exception e) {
                                e.printStackTrace();
                                state = e.getMessage();
                            } finally {
                                ftab.close();
                            }
                        } else {
                            state = jres.getString("Data");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        state = e.getMessage();
                    }
                    synchronized (mListListeners) {
                        if (!mListListeners.isEmpty()) {
                            // Only the last listener added is told.
                            mListListeners.get(mListListeners.size() - 1).onComplete(state);
                        }
                    }
                    // Cleared after any outcome; a failed run leaves the saved time unchanged, so
                    // the next call can start again at once.
                    mSyncing = false;
                }
            }.start();
        }
    }


    private static Date getLastSync(int ownerType) {
        final SharedPreferences sp = BusConfig.getSharedPreferences("sp_file", android.content.Context.MODE_PRIVATE);
        // The key is lastsync_o plus the owner type, for example lastsync_o1; a missing key gives
        // time 0.
        return new Date(sp.getLong("lastsync_o" + String.valueOf(ownerType), 0));
    }

    private static void setLastSyncNow(int ownerType) {
        final SharedPreferences sp = BusConfig.getSharedPreferences("sp_file", android.content.Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        editor.putLong("lastsync_o" + String.valueOf(ownerType), new Date().getTime());
        // commit writes synchronously, so the time is stored before the listener is called.
        editor.commit();
    }


    public static boolean addListener(OnSyncCompleteListener listener) {
        synchronized (mListListeners) {
            return mListListeners.add(listener);
        }
    }

    public static boolean removeListener(OnSyncCompleteListener listener) {
        synchronized (mListListeners) {
            return mListListeners.remove(listener);
        }
    }
}
