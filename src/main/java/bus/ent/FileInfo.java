/*
 * Describes one media file by its fid and metadata, and derives remote URLs and local storage
 * paths from them. Rows read from the file table become instances through getFileInfo, which keeps
 * one shared instance per fid and refreshes it in place. loadLocalFile builds a new record from a
 * file on disk: it computes the fid from the content hash and length, then moves or copies the
 * file to the getLocalFile path. insert, delLocalFile and count pass through FileTabler.
 * toJSONObject and toHashMap give the fields sent to the server or shown in lists.
 */
package bus.ent;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import bus.dat.BusUtils;
import bus.dat.FileTabler;

import java.io.File;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FileInfo implements Serializable {
    String fid = "";
    String ext = "";
    String disName = "";
    String caption = "";
    String localName = "";
    int type = 0;
    int length = 0;
    int size = 0;
    int stus = 0;
    int ownerType = 0;
    /**
     * Stays -1 until set from a row; loadLocalFile leaves it at -1.
     */
    int duration= -1;
    Date uptime = new Date();


    public FileInfo() {

    }

    /**
     * Shared cache keyed by fid and filled by getFileInfo. Entries are never removed here, so an
     * instance returned earlier is updated by later reads of the same fid.
     */
    static HashMap<String,FileInfo> smFiles=new HashMap<String,FileInfo>(512);
    private FileInfo(Map<String, Object> drow) {
        refresh(drow);
    }

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public String getDisName() {
        return disName;
    }

    public void setDisName(String disName) {
        this.disName = disName;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getStus() {
        return stus;
    }

    public void setStus(int stus) {
        this.stus = stus;
    }

    public int getOwnerType() {
        return ownerType;
    }

    public void setOwnerType(int ownerType) {
        this.ownerType = ownerType;
    }

    public Date getUptime() {
        return uptime;
    }

    public String getLocalName() {
        return localName;
    }

    public void setLocalName(String localName) {
        this.localName = localName;
    }

    public void setUptime(Date uptime) {
        this.uptime = uptime;
    }

    /**
     * Copies every column from a table row; the int casts unbox, so a missing column throws
     * NullPointerException.
     */
    private void refresh(Map<String, Object> drow)
    {
        setFid((String) drow.get("fid"));
        setType((int) drow.get("type"));
        setExt((String) drow.get("ext"));
        setDisName((String) drow.get("dname"));
        setCaption((String) drow.get("caption"));
        setLength((int) drow.get("len"));
        setSize((int) drow.get("size"));
        setDuration((int) drow.get("duration"));
        setStus((int) drow.get("stus"));
        setOwnerType((int) drow.get("owner"));
        setUptime((Date) drow.get("intime"));
        setLocalName((String) drow.get("local"));
    }


    /**
     * Built once by getFileUrl and then kept, so later changes to fid, type or ext do not alter
     * it; the same holds for imageUrl, localFile and localImage.
     */
    String fileUrl;
    /**
     * Turns the extension into a folder name, for example .jpg into _jpg.
     */
    public String getExtDir()
    {
        return getExt().replace('.','_');
    }
    /**
     * Joins the files host, AFiles, a folder, the first six characters of fid, and fid plus ext.
     * The folder is ext for type 0 and .MP4 otherwise, so a type 0 .jpg with fid abcdef123 gives
     * the host followed by AFiles/.jpg/abcdef/abcdef123.jpg. A fid shorter than six characters
     * makes substring throw.
     */
    public String getFileUrl() {
        if (fileUrl == null) {
            fileUrl = String.format("%1$sAFiles/%2$s/%3$s/%4$s%5$s"
                    , System.getProperty("bus.files.host", "http://files.example/"), getType()==0?getExt():".MP4", this.getFid().substring(0, 6), this.getFid(), this.getExt());
        }
        return fileUrl;
    }

    String imageUrl;
    /**
     * Matches getFileUrl for type 0; for other types it points at fid plus .JPG inside the .MP4
     * folder.
     */
    public String getImageUrl()
    {
        if (imageUrl == null) {
            imageUrl = String.format("%1$sAFiles/%2$s/%3$s/%4$s%5$s"
                    , System.getProperty("bus.files.host", "http://files.example/"), getType()==0?getExt():".MP4", this.getFid().substring(0, 6), this.getFid(),getType()==0?getExt():".JPG");
        }
        return imageUrl;
    }

    String localFile;
    /**
     * Joins the data root, Files, a folder and fid plus ext. The folder comes from getExtDir for
     * type 0 and is _MP4 otherwise, so a .png of type 0 lands in Files/_png/ under the root.
     */
    public String getLocalFile() {
        if (localFile == null) {
            localFile = String.format("%1$sFiles/%2$s/%3$s%4$s"
                    , BusConfig.getDataRoot()
                    , getType()==0?getExtDir():"_MP4", this.getFid(), this.getExt());
        }
        return localFile;
    }

    String localImage;

    /**
     * Uses the same folder as getLocalFile; for type 0 it is the file itself, otherwise fid plus
     * .JPG.
     */
    public String getLocalImage() {
        if (localImage == null) {
            localImage = String.format("%1$sFiles/%2$s/%3$s%4$s"
                    , BusConfig.getDataRoot()
                    , getType()==0?getExtDir():"_MP4", this.getFid(),getType()==0?getExt():".JPG");
        }
        return localImage;
    }

    public void insert() {
        FileTabler ft = new FileTabler(BusConfig.getDataConn());
        ft.inserFileInfo(this);
        ft.close();
    }

    /**
     * AlbumID and State are always sent as 0. A JSONException is printed and the object built so
     * far is returned.
     */
    public JSONObject toJSONObject() {
        JSONObject result = new JSONObject();
        try {
            result.put("FID", getFid());
            result.put("Type", getType());
            result.put("Ext", getExt());
            result.put("Length", getLength());
            result.put("FileName", getDisName());
            result.put("Duration", getDuration());
            result.put("Caption", getCaption());
            result.put("AlbumID", 0);
            result.put("Size", getSize());
            result.put("State", 0);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the cached instance for the row's fid. On first sight of a fid it creates and caches
     * one; otherwise it overwrites the cached instance's fields from the row.
     */
    public static FileInfo getFileInfo(Map<String, Object> drow)
    {
        String fid=(String) drow.get("fid");
        FileInfo result=smFiles.get(fid);
        if (result==null)
        {
            result= new FileInfo(drow);
            smFiles.put(fid,result);
        }
        else
        {
            result.refresh(drow);
        }
        return result;
    }

    public static int count(int ownerType, int fileType) {
        FileTabler ftab = new FileTabler(BusConfig.getDataConn());
        int result = ftab.count("owner=? AND type=?",
                new String[]{String.valueOf(ownerType), String.valueOf(fileType)});
        ftab.close();
        return result;
    }

    public static FileInfo loadLocalFile(java.io.File file, int type) {
        return loadLocalFile(file, type, false);
    }

    /**
     * Registers a file on disk as a new, not yet uploaded record (stus 0) owned by the current
     * login type, and places the file at getLocalFile.
     */
    public static FileInfo loadLocalFile(java.io.File file, int type, boolean isCopy) {
        String fileName = file.toString();
        String md5 = BusUtils.getMD5(file);
        // Lengths above Integer.MAX_VALUE wrap when cast to int.
        int flen = (int) file.length();
        int save = 1;
        // The fid is the MD5 text, then 00, then 1 and 02, then toBase36 of the length modulo 36,
        // then the type digit and a run of zeros. For example, a 100-byte file passes 100 % 36 =
        // 28 to toBase36.
        String fid = String.format("%1$s%2$s%3$d02%4$s%5$d0000000000000000000000000", md5, "00", save, BusUtils.toBase36(flen % 36), type);
        // The extension starts at the last dot of the whole path, dot included; a path with no dot
        // makes substring(-1) throw.
        String ext = fileName.substring(fileName.lastIndexOf("."));
        int size = 0;
        switch (type) {
            case 0:
                BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
                bitmapFactoryOptions.inPurgeable = true;
                android.graphics.Bitmap bmp = android.graphics.BitmapFactory.decodeFile(fileName, bitmapFactoryOptions);
                // Width goes in the high 16 bits and height in the low 16. For example, 640x480
                // gives 640*65536+480 = 41943520. Heights above 65535 would spill into the width
                // bits. A file that does not decode keeps size 0.
                if (bmp != null) {
                    size = bmp.getWidth() << 16 | bmp.getHeight();
                    bmp.recycle();
                }
                break;
            default:
                break;
        }
        FileInfo fInfo = new FileInfo();
        fInfo.setFid(fid);
        fInfo.setOwnerType(BusConfig.LoginType);
        fInfo.setExt(ext);
        fInfo.setType(type);
        fInfo.setSize(size);
        fInfo.setLength(flen);
        // The display name is the part after the last backslash, or after the last slash when
        // there is no backslash.
        int subIdx = fileName.lastIndexOf("\\");
        if (subIdx < 0) subIdx = fileName.lastIndexOf("/");
        fInfo.setDisName(fileName.substring(subIdx + 1));
        fInfo.setLocalName(fileName);
        fInfo.setStus(0);
        java.io.File dest = new java.io.File(fInfo.getLocalFile());
        java.io.File dir = dest.getParentFile();
        // The target folder is created first so the move or copy has somewhere to land.
        if (!dir.exists()) dir.mkdirs();
        if (isCopy) {
            BusUtils.copyFile(file.getPath(), dest.getPath());
        } else {
            // Without isCopy the source is moved, so the original path no longer holds the file
            // once renameTo succeeds. Across file systems renameTo fails, and the file is copied.
            if (!file.renameTo(dest)) BusUtils.copyFile(file.getPath(), dest.getPath());
        }
        return fInfo;
    }

    /**
     * Returns what FileTabler.delFileInfo reports for this record.
     */
    public boolean delLocalFile()
    {
        boolean result=false;
        FileTabler ft=new FileTabler(BusConfig.getDataConn());
        result=ft.delFileInfo(this);
        ft.close();
        return result;
    }

    /**
     * Uses the same keys as toJSONObject, plus localName holding the getLocalFile path.
     */
    public HashMap<String, ?> toHashMap() {
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("FID", getFid());
        result.put("Type", getType());
        result.put("Ext", getExt());
        result.put("Length", getLength());
        result.put("FileName", getDisName());
        result.put("Duration", getDuration());
        result.put("Caption", getCaption());
        result.put("AlbumID", 0);
        result.put("Size", getSize());
        result.put("State", 0);
        result.put("localName",getLocalFile());
        return result;
    }
}
