/*
 * One image entry with its id, thumbnail and full paths, plus a selection flag.
 */
package bus.ent;

import java.io.Serializable;

public class ImageItem implements Serializable {
    public String imageId;
    public String thumbnailPath;
    public String imagePath;
    public boolean isSelected = false;
}
