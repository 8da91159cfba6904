/*
 * Plain record of a gallery image's path, its album's folder name and its selection count, which
 * starts at zero.
 */
package app.model;

/**
 * One image of the device gallery and the album it belongs to.
 */
public class ImageItem {
    public String imagePath;
    public String folderName;
    /**
     * How many times the image was added to the selection.
     */
    public int selectedCount = 0;

    public String getImagePath() {
        return imagePath;
    }
}
