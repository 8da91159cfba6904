/*
 * Plain holder that pairs a picked image's gallery path with the path of its cropped copy. Both
 * start null and can be set through the public fields or the setters.
 */
package app.model;

/**
 * A picked image: the gallery file it came from and the cropped copy made of it.
 */
public class FolderItem {
    public String sourcePath;
    public String resultPath;

    public String getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public String getResultPath() {
        return resultPath;
    }

    public void setResultPath(String resultPath) {
        this.resultPath = resultPath;
    }
}
