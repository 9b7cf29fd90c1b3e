/*
 * Returns a new FaDaoOrmImpl bound to the given entity name on each call; nothing is cached.
 */
package kd.fi.fa.business.dao.factory;

import kd.fi.fa.business.dao.IFaBaseDao;
import kd.fi.fa.business.dao.impl.FaDaoOrmImpl;

public class FaBaseDaoFactory {

    public static IFaBaseDao getInstance(String entityName) {
        return new FaDaoOrmImpl(entityName);
    }
}
