// Stand-in for the host platform's API: resource texts; the stand-in returns the text it is given.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return text;
    }
}
