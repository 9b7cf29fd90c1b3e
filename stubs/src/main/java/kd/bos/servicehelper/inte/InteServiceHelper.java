// Stand-in for the host platform (kd.bos): a user's display formats (one language and region here: "." decimals, "," grouping).
package kd.bos.servicehelper.inte;

import kd.bos.entity.format.FormatObject;

public class InteServiceHelper {

    public static FormatObject getUserFormat(Long userId) {
        return new FormatObject();
    }
}
