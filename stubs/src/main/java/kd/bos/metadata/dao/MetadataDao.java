// Stand-in for the host platform (kd.bos): design metadata by number (the metadata files; a form's id is its "id", else its number).
package kd.bos.metadata.dao;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class MetadataDao {

    /** The id of the form with this number, or null when there is no such form. */
    public static String getIdByNumber(String number, MetaCategory category) {
        try (InputStream in = MetadataDao.class.getResourceAsStream("/metadata/" + number + ".json")) {
            if (in == null) {
                return null;
            }
            JSONObject json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return json.getString("id") != null ? json.getString("id") : number;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
