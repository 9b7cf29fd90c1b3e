// Stand-in for the host platform (kd.bos): loads a scenario's "data" section (entity -> rows) into the H2 database,
// sets the current user from its "user" section, and empties everything between scenarios.
package kd.bos.runner;

import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.ORM;
import kd.bos.orm.Tables;

public class ScenarioData {

    /**
     * Saves the rows: {"entity": [{"id": 1, "field": value, "ref": id, "entry": [{...}], "mulref": [id, ...]}]}.
     * Ids given are kept; rows without one get one from the sequence.
     */
    public static void load(JSONObject data) {
        if (data == null) {
            return;
        }
        for (Map.Entry<String, Object> e : data.entrySet()) {
            JSONArray rows = (JSONArray) e.getValue();
            DynamicObject[] objects = new DynamicObject[rows.size()];
            for (int i = 0; i < rows.size(); i++) {
                objects[i] = new DynamicObject(EntityMetadataCache.getDataEntityType(e.getKey()));
                fill(objects[i], rows.getJSONObject(i));
            }
            ORM.save(objects);
        }
    }

    private static void fill(DynamicObject o, JSONObject row) {
        for (Map.Entry<String, Object> f : row.entrySet()) {
            DynamicProperty p = o.getDynamicObjectType().getProperty(f.getKey());
            Object v = f.getValue();
            if (p != null && Tables.isCollection(p)) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(f.getKey());
                for (Object item : (JSONArray) v) {
                    DynamicObject r = rows.addNew();
                    if (p instanceof MulBasedataProp && !(item instanceof JSONObject)) {
                        r.set("fbasedataid", item);
                    } else {
                        fill(r, (JSONObject) item);
                    }
                }
            } else if (v instanceof JSONObject && ((JSONObject) v).containsKey("id")) {
                o.set(f.getKey(), ((JSONObject) v).get("id"));
            } else {
                o.set(f.getKey(), v);
            }
        }
    }

    /** Sets the current user from {"userId": .., "orgId": .., "userName": .., "accountId": ..}. */
    public static void setUser(JSONObject user) {
        RequestContext ctx = new RequestContext();
        if (user != null) {
            if (user.containsKey("userId")) {
                ctx.setUserId(user.getLongValue("userId"));
            }
            if (user.containsKey("orgId")) {
                ctx.setOrgId(user.getLongValue("orgId"));
            }
            if (user.containsKey("userName")) {
                ctx.setUserName(user.getString("userName"));
            }
            if (user.containsKey("accountId")) {
                ctx.setAccountId(user.getString("accountId"));
            }
        }
        RequestContext.set(ctx);
    }

    /** Empties all data (rows, ids, caches) and the current user. */
    public static void reset() {
        DB.clearAll();
        ThreadCache.clear();
        AppCache.clearAll();
        kd.bos.mutex.impl.DataMutex.clear();
        RequestContext.set(null);
    }
}
