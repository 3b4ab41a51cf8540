/*
 * Stand-in for fileutils.FileTypes, a utility no registry serves: the type of a file is the
 * extension of its name.
 */
package fileutils;

public class FileTypes {

    /** The text after the last dot of the name, or "" when it has none. */
    public static String getFileType(String fileName) {
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1);
    }
}
