/*
 * Groups the images of one folder together with a count.
 */
package bus.ent;

import java.util.List;

public class ImageBucket {
    public int count = 0;
    //文件夹名称(相册)
    public String bucketName;
    public List<ImageItem> imageList;

}
