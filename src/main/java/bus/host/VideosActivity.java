package bus.host;

/**
 * 视频列表：文件类型为1的PhotosActivity
 */
public class VideosActivity extends PhotosActivity {
	public VideosActivity() {
		mFileType = 1;
	}
}
