/*
 * Turns a stored relative image path into a path under "/images/".
 */
package kd.fi.fa.common.util;

import kd.bos.dataentity.utils.StringUtils;

public class ImageUtil {

    private static final String IMAGE_SERVER = "/images/";

    /**
     * 图片字段保存的是相对路径，转成可访问的地址；已是完整地址的原样返回
     */
    public static String getImageTruePath(String path) {
        if (StringUtils.isBlank(path)) {
            return path;
        }
        // Example: "fa/card.png" becomes "/images/fa/card.png", while "/x.png" or any http(s) URL
        // is returned as is.
        if (path.startsWith("http://") || path.startsWith("https://") || path.startsWith("/")) {
            return path;
        }
        return IMAGE_SERVER + path;
    }
}
