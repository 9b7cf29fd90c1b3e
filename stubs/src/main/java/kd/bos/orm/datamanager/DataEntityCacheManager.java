// Stand-in for the host platform (kd.bos): clears cached data entities; the stand-in caches none, so there is nothing to drop.
package kd.bos.orm.datamanager;

public class DataEntityCacheManager {
    private final String entityOrTable;

    public DataEntityCacheManager(String entityOrTable) {
        this.entityOrTable = entityOrTable;
    }

    public void removeByDt() {
    }

    public void removeByPrimaryKey(Object... pks) {
    }
}
