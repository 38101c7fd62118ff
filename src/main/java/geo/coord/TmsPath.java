/*
 * Declares a static helper that forms a path string ending in a tms segment from a given
 * directory.
 */
package geo.coord;

public class TmsPath {


    public static void buildTmsPath(String filePath){
        filePath = filePath +  "/tms/";
    }


}
