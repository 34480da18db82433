/*
 * Builds the remote URL and the local path of a data file or a page image from its file name.
 */
package bus.dat;

import bus.ent.BusConfig;

//标准文件路径生成器
public class FileUriBuilder {
	 public static final int DATAFILE=0;
	 public static final int PAGEIMAGE=1;
	 String mRemoteUrl ;
	 String mLocalPath ;
	 String mFileName;
	 
	public FileUriBuilder(String fileName, int fileType) {
		
		mFileName=fileName;
		// The name must contain a dot, and must have at least six characters for DATAFILE or four
		// for PAGEIMAGE, or substring throws. Example: DATAFILE abcdef12.mp4 gives ext .MP4,
		// remote host+AFiles/.MP4/abcdef/abcdef12.mp4 and local root+Files/_MP4/abcdef12.mp4. Any
		// other fileType leaves both null.
		String ext = fileName.substring(fileName.lastIndexOf(".")).toUpperCase();
		switch(fileType){
		case DATAFILE:
			mRemoteUrl = String.format("%1$sAFiles/%2$s/%3$s/%4$s", System.getProperty("bus.files.host", "http://files.example/"),
					ext, fileName.substring(0,6), fileName);
			 mLocalPath = String.format("%1$sFiles/%2$s/%3$s", BusConfig.getDataRoot(),
					ext.replace('.', '_'), fileName);

			 break;
		case PAGEIMAGE:
			mRemoteUrl = String.format("%1$sMaterial/Page/%2$s/%3$s", System.getProperty("bus.files.host", "http://files.example/"),
					fileName.substring(0,4), fileName);
			 mLocalPath = String.format("%1$sPage/%2$s", BusConfig.getDataRoot(),fileName);
			 break;
		}		
	}

	public void mp4ToJpg()
	{
		// Only the text after the last dot changes, so the .MP4 and _MP4 folders stay; e.g.
		// .../abcdef12.mp4 becomes .../abcdef12.JPG.
		int index = mRemoteUrl.lastIndexOf(".");
		mRemoteUrl = mRemoteUrl.substring(0, index) + ".JPG";

		index = mLocalPath.lastIndexOf(".");
		mLocalPath = mLocalPath.substring(0, index)	+ ".JPG";
	}
	
	public String getRemoteUrl()
	{
		return this.mRemoteUrl;
	}

	public String getLocalPath()
	{
		return this.mLocalPath;
	}
		
}
