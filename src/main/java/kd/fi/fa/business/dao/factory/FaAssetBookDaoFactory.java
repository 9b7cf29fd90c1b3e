/*
 * Gives singleton access to asset books through a FaDaoOrmImpl bound to fa_assetbook. It fetches
 * books by filter, the main book of an organization, and a book's base currency. The currency is
 * looked up in bd_currency together with its amount precision.
 */
package kd.fi.fa.business.dao.factory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.dao.IFaBaseDao;
import kd.fi.fa.business.dao.impl.FaDaoOrmImpl;

/**
 * 资产账簿数据访问
 */
public class FaAssetBookDaoFactory {

    private static final FaAssetBookDaoFactory INSTANCE = new FaAssetBookDaoFactory();

    private final IFaBaseDao dao = new FaDaoOrmImpl("fa_assetbook");

    public static FaAssetBookDaoFactory getInstance() {
        return INSTANCE;
    }

    public DynamicObject[] query(QFilter[] filters) {
        return dao.query(filters);
    }

    /**
     * 组织的主账簿，没有主账簿时报错
     */
    public DynamicObject queryMainBookByOrg(Object orgId) {
        // If an organization has several main books, the first one returned is used.
        DynamicObject[] books = dao.query(new QFilter[]{new QFilter("org", "=", orgId), new QFilter("ismainbook", "=", true)});
        if (books.length == 0) {
            // The org name is looked up only for the error message. When the org itself is
            // missing, the raw id is shown instead.
            DynamicObject org = QueryServiceHelper.queryOne("bos_org", "name", new QFilter("id", "=", orgId).toArray());
            throw new KDBizException(String.format(ResManager.loadKDString("%s未设置主账簿。", "FaAssetBookDaoFactory_0", "fi-fa-formplugin"),
                    org == null ? orgId : org.getString("name")));
        }
        return books[0];
    }

    /** 账簿的本位币 */
    public DynamicObject queryCurrencyByBook(Object bookId) {
        // bookId is neither a QFilter nor an array, so toFilters filters on id equal to it.
        DynamicObject book = dao.queryOne("basecurrency", bookId);
        // Returns null instead of throwing when the book is missing or has no base currency.
        if (book == null || book.getLong("basecurrency") == 0L) {
            return null;
        }
        return QueryServiceHelper.queryOne("bd_currency", "id,number,name,sign,amtprecision",
                new QFilter("id", "=", book.getLong("basecurrency")).toArray());
    }
}
