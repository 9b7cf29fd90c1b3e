// Stand-in for the host platform (kd.bos): the server's date and time.
package kd.bos.service;

import java.util.Date;

public class KDDateUtils {

    public static Date now() {
        return new Date();
    }
}
