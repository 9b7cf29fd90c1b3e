// Stand-in for the host platform (kd.bos): the H2 tables of the entities, made from the metadata (one table for the
// header, one per entry, sub-entry and multi base data field), and what the ORM needs to know of them.
package kd.bos.orm;

import java.io.File;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class Tables {
    public static final long FIRST_ID = 100000L;
    private static final Log LOG = LogFactory.getLog(Tables.class);
    private static final Set<String> DONE = new HashSet<>();
    private static boolean allDone;

    /** Creates the tables of every entity that has a metadata file (once). */
    public static synchronized void ensureAll(Connection conn) {
        if (allDone) {
            return;
        }
        allDone = true;
        try (Statement st = conn.createStatement()) {
            st.execute("CREATE SEQUENCE IF NOT EXISTS SEQ_ID START WITH " + FIRST_ID);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        for (String name : entityNames()) {
            try {
                ensure(conn, EntityMetadataCache.getDataEntityType(name));
            } catch (RuntimeException e) {
                LOG.warn("metadata " + name + ": " + e.getMessage());
            }
        }
    }

    /** The names of the metadata files on the class path (folders named "metadata"). */
    public static Set<String> entityNames() {
        Set<String> names = new TreeSet<>();
        try {
            Enumeration<URL> dirs = Tables.class.getClassLoader().getResources("metadata");
            while (dirs.hasMoreElements()) {
                URL url = dirs.nextElement();
                if (!"file".equals(url.getProtocol())) {
                    continue;
                }
                File[] files = new File(url.toURI()).listFiles((d, n) -> n.endsWith(".json"));
                if (files != null) {
                    for (File f : files) {
                        names.add(f.getName().substring(0, f.getName().length() - 5));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return names;
    }

    /** Creates (or completes) the tables of the type and of its entries. */
    public static synchronized void ensure(Connection conn, DynamicObjectType type) {
        if (!DONE.add(type.getName() + "/" + type.getAlias() + "/" + System.identityHashCode(type))) {
            return;
        }
        try (Statement st = conn.createStatement()) {
            String table = type.getAlias();
            st.execute("CREATE TABLE IF NOT EXISTS " + table + " (" + pkColumn(type) + (textKey(type) ? " VARCHAR" : " BIGINT")
                + " PRIMARY KEY)");
            if (type.getParent() != null) {
                st.execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + parentColumn(type)
                    + (textKey(type.getParent()) ? " VARCHAR DEFAULT ''" : " BIGINT DEFAULT 0"));
            }
            for (IDataEntityProperty p : type.getProperties()) {
                DynamicProperty dp = (DynamicProperty) p;
                if (isCollection(dp)) {
                    ensure(conn, itemType(dp));
                } else if (!dp.getAlias().equalsIgnoreCase(pkColumn(type))) {
                    st.execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + dp.getAlias() + " " + sqlType(dp));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("tables of " + type.getName() + ": " + e.getMessage(), e);
        }
    }

    public static MainEntityType mainType(DynamicObjectType type) {
        return type instanceof MainEntityType ? (MainEntityType) type : EntityMetadataCache.getDataEntityType(type.getName());
    }

    /** Whether the type's id is a text (metadata "pkType": "text"). */
    public static boolean textKey(DynamicObjectType type) {
        return type.getProperty("id").getPropertyType() == String.class;
    }

    /** Whether the entity a reference points to has a text id. */
    public static boolean refIsText(BasedataProp p) {
        String entity = p.getBaseEntityId();
        if (entity == null || entity.isEmpty() || !EntityMetadataCache.exists(entity)) {
            return false;
        }
        return textKey(EntityMetadataCache.getDataEntityType(entity));
    }

    public static String pkColumn(DynamicObjectType type) {
        return type.getProperty("id").getAlias();
    }

    /** The column of a child row holding its parent row's id (named as the parent's id column). */
    public static String parentColumn(DynamicObjectType child) {
        return pkColumn(child.getParent());
    }

    public static boolean isCollection(DynamicProperty p) {
        return DynamicObjectCollection.class.isAssignableFrom(p.getPropertyType());
    }

    public static boolean isReference(DynamicProperty p) {
        return p.getPropertyType() == DynamicObject.class;
    }

    public static DynamicObjectType itemType(DynamicProperty p) {
        return (DynamicObjectType) ((kd.bos.dataentity.metadata.ICollectionProperty) p).getItemType();
    }

    private static String sqlType(DynamicProperty p) {
        Class<?> t = p.getPropertyType();
        if (t == DynamicObject.class && refIsText((BasedataProp) p)) {
            return "VARCHAR DEFAULT ''";
        }
        if (t == DynamicObject.class || t == Long.class) {
            return "BIGINT DEFAULT 0";
        }
        if (t == Integer.class) {
            return "INT DEFAULT 0";
        }
        if (t == BigDecimal.class) {
            return "DECIMAL(38,10) DEFAULT 0";
        }
        if (Date.class.isAssignableFrom(t)) {
            return "TIMESTAMP";
        }
        if (t == Boolean.class) {
            return "BOOLEAN DEFAULT FALSE";
        }
        return "VARCHAR DEFAULT ''";
    }

    /** The value stored for an empty value of the property (the column's default). */
    public static Object emptyValue(DynamicProperty p) {
        Class<?> t = p.getPropertyType();
        if (t == DynamicObject.class && refIsText((BasedataProp) p)) {
            return "";
        }
        if (t == DynamicObject.class || t == Long.class) {
            return 0L;
        }
        if (t == Integer.class) {
            return 0;
        }
        if (t == BigDecimal.class) {
            return BigDecimal.ZERO;
        }
        if (Date.class.isAssignableFrom(t)) {
            return null;
        }
        if (t == Boolean.class) {
            return Boolean.FALSE;
        }
        return "";
    }
}
