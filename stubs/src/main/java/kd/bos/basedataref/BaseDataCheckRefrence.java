// Stand-in for the host platform (kd.bos): whether a base data row is referred to by any row held (every entity of the
// metadata files, their entries and multi-reference fields included).
package kd.bos.basedataref;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataCheckRefrence {

    public boolean isRefrenced(BasedataEntityType type, Object pk) {
        if (pk == null || "0".equals(pk.toString())) {
            return false;
        }
        for (String entity : entityNames()) {
            List<String> paths = new ArrayList<>();
            collect(EntityMetadataCache.getDataEntityType(entity), "", type.getName(), paths);
            for (String path : paths) {
                if (QueryServiceHelper.exists(entity, new QFilter[]{new QFilter(path, "=", pk)})) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void collect(DynamicObjectType t, String prefix, String baseEntity, List<String> paths) {
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof MulBasedataProp) {
                if (baseEntity.equals(((MulBasedataProp) p).getBaseEntityId())) {
                    paths.add(prefix + p.getName() + ".fbasedataid");
                }
            } else if (p instanceof EntryProp) {
                collect(((EntryProp) p).getDynamicCollectionItemPropertyType(), prefix + p.getName() + ".", baseEntity, paths);
            } else if (p instanceof BasedataProp && baseEntity.equals(((BasedataProp) p).getBaseEntityId())) {
                paths.add(prefix + p.getName());
            }
        }
    }

    private static List<String> entityNames() {
        List<String> names = new ArrayList<>();
        try {
            Enumeration<URL> dirs = BaseDataCheckRefrence.class.getClassLoader().getResources("metadata");
            while (dirs.hasMoreElements()) {
                URL dir = dirs.nextElement();
                if ("jar".equals(dir.getProtocol())) {
                    Enumeration<JarEntry> entries = ((JarURLConnection) dir.openConnection()).getJarFile().entries();
                    while (entries.hasMoreElements()) {
                        String n = entries.nextElement().getName();
                        if (n.startsWith("metadata/") && n.endsWith(".json")) {
                            names.add(n.substring(9, n.length() - 5));
                        }
                    }
                } else {
                    File[] files = new File(dir.toURI()).listFiles((d, n) -> n.endsWith(".json"));
                    for (File f : files == null ? new File[0] : files) {
                        names.add(f.getName().substring(0, f.getName().length() - 5));
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return names;
    }
}
