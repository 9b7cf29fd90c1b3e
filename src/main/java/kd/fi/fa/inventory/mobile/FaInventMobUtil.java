/*
 * Supports mobile asset counting. It looks up a user's count records, entrust records and
 * task-checker assignments, and opens floating mobile forms for each outcome. scanInventory either
 * shows the example form or asks the client app to scan a QR code. updateRecord then matches a
 * scanned barcode to a record the user may count. It uses toErrorPage to decide whether the record
 * is updated through raw SQL, then shows the success form. The query methods return DataSets that
 * queryMobileInventAll combines by union, distinct and full join, and queryInventSchemeList
 * reduces them to task ids.
 */
package kd.fi.fa.inventory.mobile;

import java.sql.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.form.ClientMethod;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.MobileFormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.inventory.mobile.bean.Scheme;

/**
 * 资产盘点移动端工具类
 */
public class FaInventMobUtil {
	/**
	 * Physical table name used only by updateRecordSuccess, whose SQL therefore uses column names
	 * (finventorystate, fdifference, ...) rather than entity property paths.
	 */
	private static String inventoryReportTable = "t_fa_inventory_record";	// 盘点报告单基表
	/**
	 * Record projection shared by every record query; each caller appends the same
	 * ",id,inventschemeentry.id,inventorytask.id" suffix so the DataSets have identical columns
	 * for the unions in queryMobileInventAll.
	 */
	private static final String FIELDS = "realcard.number,realcard.billno,realcard.id,realcard.assetname,"
			+ "realcard.picturefield,realcard.model,realcard.assetcat.name,difference,"
			+ "inventorystate";
	/**
	 * Card fields for entrust queries; count state and difference are read through recordid
	 * instead, since the entrust entity is joined to its record.
	 */
	private static final String ENTRUSTFIELDS = "realcard.number,realcard.billno,realcard.id,realcard.assetname,"
			+ "realcard.picturefield,realcard.model,realcard.assetcat.name";
	/**
	 * Columns taken from the entrust side of the full join in queryMobileInventAll; the c-prefixed
	 * names must match the aliases selected in queryInventEntrust.
	 */
	private static final String[] INVVENTORYFIFLDS = ("consignor,consignee,consignor.name,consignee.name,crealcard,"
	        + "recordid,recordid.inventorystate,recordid.difference,cpicturefield,cassetcategory,cassetname,cmodel").split(",");
	/**
	 * Entrust-side columns for the join in the non-entrust branch; these must exist in the
	 * queryInventEntrustByConsignor projection.
	 */
	private static final String[] CONSINORFIFLDS = "consignor,consignee,consignor.name,consignee.name".split(",");
	/**
	 * Passed as the algo key to every DataSet query in this class.
	 */
	private static final String algoKey = "kd.fi.fa.inventory.mobile.FaInventMobUtil";
	
	
	/**
	 * 获取最新的盘点方案
	 * @param userId
	 * @return
	 */
	public static Scheme getLatestSchemeId(Long userId) {
		// Stays null when no record has the user as the card's head user; otherwise the single row
		// with the newest scheme createtime supplies the id and name.
		Scheme scheme = null;
		List<DynamicObject> inventorySchemes = new LinkedList();
		QFilter qFilter = new QFilter("realCard.headuseperson", "=", userId);
		inventorySchemes = ORM.create().query("fa_inventory_record", "id,inventschemeentry.id,inventschemeentry.name",
				new QFilter[]{qFilter}, "inventschemeentry.createtime desc",1);
		if(inventorySchemes.size() > 0) {
			DynamicObject inventoryScheme = inventorySchemes.get(0);
			scheme = new Scheme(inventoryScheme.getLong("inventschemeentry.id"), inventoryScheme.getString("inventschemeentry.name"));
		}
		return scheme;
	}
	
	/**
	 * Long.valueOf throws NumberFormatException on null or non-numeric input.
	 */
	public static Scheme getLatestSchemeId(String userId) {
	    return getLatestSchemeId(Long.valueOf(userId));
	}
	
	/**
	 * 扫描二维码
	 * @param view
	 * @param userId
	 */
	public static void scanInventory(MobileFormView view, Long userId, Object recordId, 
			String schemeId, String schemeName) {
		QFilter fuserid = new QFilter("userid", "=", userId);
		DynamicObject eg = BusinessDataServiceHelper.loadSingle("fa_table_firstinvent", "showeg", new QFilter[] {fuserid});
		// A missing flag row and a false showeg both open fa_mobile_eg with the scheme and no
		// tips, and no scan is started; only a stored true flag reaches the client QR-scan call.
		if(eg == null) {
			showBillForm(view, "fa_mobile_eg", recordId, null, schemeId, schemeName, null, null);
			return;
		}
		boolean showEg = eg.getBoolean("showeg");
		if(showEg == false) {
			showBillForm(view, "fa_mobile_eg", recordId, null, schemeId, schemeName, null, null);
			return;
		}
		
		// Only requests the scan from the client app; this method returns nothing about the
		// result.
		view.callClientAppMethod(ClientMethod.ScanQRCode,null);
	}
	
	public static void scanInventory(MobileFormView view, String userId, Object recordId, 
	        String schemeId, String schemeName) {
	    scanInventory(view, Long.valueOf(userId), recordId, schemeId, schemeName);
	}
	
	/**
	 * 扫码中的二维码盘点
	 */
	public static void updateRecord(IFormView view, String barCode, String curSchemeId, String schemename2) {
		// Barcode and head-user filters; the head user is the current context user, not a
		// parameter.
		QFilter qBarCode = new QFilter("realcard.barcode", "=", barCode);
		Long user = ContextUtil.getUserId();
		QFilter qUser = new QFilter("realcard.headuseperson", "=", user);
		
		// Excludes records whose scheme billstate is "C".
		QFilter qscheme = new QFilter("inventschemeentry.billstate", "!=", "C");
		//将查询条件增加扫码资产所对应的盘点任务检查人或数据范围
        SqlBuilder selectCheckerSqlSb = new SqlBuilder();    
        // Parameterised query returning the fdetailid of every task rule where the user is a
        // checker; these values are matched below as inventorytask ids.
        selectCheckerSqlSb.append("select fdetailid from t_fa_invent_taskrule_chk where ", new Object[0]);
        selectCheckerSqlSb.append("fbasedataid= ? ", new Object[] {user});
        DataSet InventorycheckerDs = DB.queryDataSet(algoKey, DBRoute.of("fa"), selectCheckerSqlSb);
        Set<Long> InventorycheckerSet = new HashSet<>(1);
        for (Row row : InventorycheckerDs) {
            Long fdetailid = row.getLong("fdetailid");
            InventorycheckerSet.add(fdetailid);
        }
        //资产使用人或盘点任务检查人均可盘点
        QFilter qInventorychecker = new QFilter("inventorytask.id", "in", InventorycheckerSet);
		String selectProperties = getSelectField2();
		// The three filters are ANDed, the last being "owned by user OR in one of the user's
		// checker tasks"; only the newest row by scheme createtime is returned.
		List<DynamicObject>records = ORM.create().query("fa_inventory_record", selectProperties, 
				new QFilter[] {qBarCode, qscheme,qUser.or(qInventorychecker)},"inventschemeentry.createtime desc", 1);

 
		// Entrust records for this barcode where the current user is the consignee.
		DynamicObject[] InventoryEntrust = queryInventEntrustRecord(ContextUtil.getUserId(), barCode);
		// The not-found forms open only when neither an owned or checker record nor an entrust
		// record exists.
		if((records == null || records.size() == 0) && InventoryEntrust.length == 0) {
			// 打开盘点无此资产页面
			qBarCode = new QFilter("barcode", "=", barCode);
			// The card is looked up by barcode alone, ignoring schemes, to tell "not in the
			// system" apart from "not in this count".
			DynamicObject card = BusinessDataServiceHelper.loadSingle("fa_card_real", "headuseperson", new QFilter[]{ qBarCode});
			if(card == null) {
				// 当前系统中不存在
			    String tip = String.format(ResManager.loadKDString("“%s”该资产在当前系统中不存在。", "FaInventMobUtil_0", 
	                        "fi-fa-formplugin", new Object[0]), barCode);
				// showBillForm also copies this tip into labelap1 because the form id is
				// fa_mobile_nocard.
				showBillForm(view, "fa_mobile_nocard", null, null, curSchemeId, schemename2, tip, null);
			} else {
				// 资产未在当前盘点方案中
				if(user.equals(card.getLong("headuseperson.id"))) {
					// 资产无需盘点
					String errorTip = String.format(ResManager.loadKDString("“%s”资产无需盘点。", "FaInventMobUtil_1", 
                            "fi-fa-formplugin", new Object[0]), barCode);
				    String detailTip = String.format(ResManager.loadKDString("“%s”该资产本次无需盘点，请扫描待盘资产的条码。", 
				            "FaInventMobUtil_2", "fi-fa-formplugin", new Object[0]), barCode);
					// 本次无需盘点
					showBillForm(view, "fa_mobile_inventerror", null, card.getPkValue(), curSchemeId, schemename2, errorTip, detailTip);
				} else {
					// 该资产不在你名下，请联系管理员
					String errorTip = String.format(ResManager.loadKDString("“%s”非本人资产。", "FaInventMobUtil_3", 
                            "fi-fa-formplugin", new Object[0]), barCode);
					String detailTip = String.format(ResManager.loadKDString("资产（编码：%s）不在你名下，请联系管理员。", 
					        "FaInventMobUtil_4", "fi-fa-formplugin", new Object[0]), barCode);
					
					showBillForm(view, "fa_mobile_inventerror", null, card.getPkValue(), curSchemeId, 
							schemename2, errorTip, detailTip);
				}
			}
		} else {
			// 有委托记录时按委托记录取盘点记录
			DynamicObject record =new DynamicObject();
			// An entrust record takes precedence: the first one, newest scheme first, supplies
			// recordid.id, and the record is reloaded with the barcode filter as well.
			if (InventoryEntrust.length > 0) {
			        long recordId = InventoryEntrust[0].getLong("recordid.id");
			        QFilter qRecord = new QFilter("id", "=", recordId);
			        record = BusinessDataServiceHelper.loadSingle("fa_inventory_record", selectProperties+",inventoryuser.id", new QFilter[]{qBarCode, qRecord});
			}else if(null!=records) {
			    record = records.get(0);
			}
			// True means the record may be marked as counted; false means an error form was
			// already shown.
			boolean toError = toErrorPage(view, record, curSchemeId, schemename2, barCode);
			
			if(toError) {
				String recordId = String.valueOf(record.getPkValue());
				// On a failed update, an error notification is shown and no success form opens.
				boolean status = updateRecordSuccess(recordId, user);
				if(status == false) {
				    view.showErrorNotification(ResManager.loadKDString("执行sql，更新数据库失败。", "FaInventMobUtil_5", 
				            "fi-fa-formplugin", new Object[0]));
					return;
				}
				String schemeId = record.getString("inventschemeentry.id");
				String schemeName = record.getString("inventschemeentry.name");
				// The success form gets the caller's curSchemeId but the record's own scheme name.
				showBillForm(view, "fa_mobile_inventsuccess", recordId, null, curSchemeId, schemeName, null, null);
			}
		}
	}
	
	/**
	 * 显示错误页面
	 * @param view
	 * @param record
	 * @return true时可继续更新盘点记录
	 */
	private static boolean toErrorPage(IFormView view, DynamicObject record, String curSchemeId, 
			String schemename2, String barCode) {
		String errorTip = "";
		String detailTip = "";
		// The record must carry realcard.headuseperson.id, inventschemeentry and state fields,
		// which getSelectField2 provides.
		String recordId = String.valueOf(record.getPkValue());
		Long userId = record.getLong("realcard.headuseperson.id");
		String schemeId = record.getString("inventschemeentry.id");
		String schemeName = record.getString("inventschemeentry.name");
		
		Long realcardId = record.getLong("realcard.id");
		Boolean isEntrust = Boolean.FALSE;
		QFilter qConsignor = new QFilter("consignor", "=", userId);
		QFilter qRealCard = new QFilter("realcard", "=", realcardId);
		isEntrust = QueryServiceHelper.exists("fa_inventory_entrust", new QFilter[] { qConsignor, qRealCard });
		
		// 获取盘点状态
		String status = record.getString("inventorystate");
		// 获取盘点差异
		int difference = record.getInt("difference");
		// Only state "A" can lead to the error page; any other state returns true and the record
		// is updated.
		if("A".equals(status)) {
		    
			// A negative difference lets an already-counted record be counted again. For example,
			// a book quantity of 2 leaves difference 1-2 = -1 after the SQL update, so a second
			// scan returns true here.
			if (difference < 0) {
				return Boolean.TRUE;
			}
			// 当前资产已盘点
		    errorTip = String.format(ResManager.loadKDString("“%s”资产已扫描。", "FaInventMobUtil_6", 
                    "fi-fa-formplugin", new Object[0]), barCode);
			detailTip = String.format(ResManager.loadKDString("“%s”该资产你已经扫过了，请扫描待盘资产的条码。", 
			        "FaInventMobUtil_7", "fi-fa-formplugin", new Object[0]), barCode);
			// Difference zero or above means a completed count: the "already scanned" form opens
			// with the record's own scheme, and false is returned.
			showBillForm(view, "fa_mobile_inventerror", recordId, null, schemeId, schemeName, 
					errorTip, detailTip);
		} else {
			return Boolean.TRUE;
		}
		
		return Boolean.FALSE;
	}
	
	
	/**
	 * 更新盘点记录
	 * @param recordId
	 * @param userId
	 * @return
	 */
	private static boolean updateRecordSuccess(Object recordId, Long userId) {
		// Marks one unit counted now by the given user. The difference is derived as 1 -
		// fbookquantity (book 1 gives 0, book 0 gives 1), state and way are set to 'A', and the
		// reason becomes a single space.
		String sql = "update " + inventoryReportTable 
				+ " set finventorystate = 'A',"
				+ "finventoryway = 'A',"
				+ "finventoryquantity = 1,"
				+ "finventorytime = ?,"
				+ "fdifference = 1-fbookquantity,"
				+ "freason=' ',"
				+ "finventoryuser = ? where "
				+ " fid = '" + recordId + "'";
		// The time parameter is a java.sql.Date built from the current millisecond clock; the
		// returned boolean decides updateRecord's error path.
		return DB.execute(DBRoute.of("fa"), sql, new Object[]{new Date(new java.util.Date().getTime()), userId});
	}
	
	
	/**
	 * Adds id, scheme id/name and realcard.headuseperson.id to the FIELDS columns, which
	 * toErrorPage and updateRecord read from the loaded record.
	 */
	private static String getSelectField2() {
		StringBuilder fields = new StringBuilder();
		fields.append("realcard.number,").append("id,").append("realcard.billno,")
			.append("realcard.id,").append("realcard.assetname,")
			.append("realcard.picturefield,").append("realcard.model,")
			.append("realcard.assetcat.name,").append("inventschemeentry.id,")
			.append("inventschemeentry.name,").append("realcard.headuseperson.id,")
			.append("difference,").append("inventorystate");
		return fields.toString();
	}

	public static void showBillForm(IFormView thisFormView, String formId, Object recordId, Object cardId, String schemeId,
			String schemeName, Object errorTip, Object detailTip) {
		
		// Every custom param is set even when null, so the target forms can read all six keys
		// without checking which caller opened them.
		MobileFormShowParameter showParameter = new MobileFormShowParameter();
		showParameter.setFormId(formId);
		showParameter.getOpenStyle().setShowType(ShowType.Floating);
		showParameter.setCustomParam("recordid", recordId);
		showParameter.setCustomParam("realcardid", cardId);
		showParameter.setCustomParam("schemeid", schemeId);
		showParameter.setCustomParam("schemename", schemeName);
		showParameter.setCustomParam("errortip", errorTip);
		showParameter.setCustomParam("detailtip", detailTip);
		
		if("fa_mobile_nocard".equals(formId)) {
			showParameter.setCustomParam("labelap1", errorTip);
		}
		
		thisFormView.showForm(showParameter);
	}
	
	/**
	 * Opens the count page for one scheme as a floating mobile form.
	 */
	public static void showFaInventoryBillMobForm(IFormView view, String schemeId, String schemeName) {
		MobileFormShowParameter mobileFormShowParameter = new MobileFormShowParameter();
		mobileFormShowParameter.setFormId("fa_mobile_inventpage");
		mobileFormShowParameter.setCustomParam("schemeid", schemeId);
		mobileFormShowParameter.setCustomParam("schemename", schemeName);
		mobileFormShowParameter.getOpenStyle().setShowType(ShowType.Floating);
		
		view.showForm(mobileFormShowParameter);
	}
	
	
	/**
	 * 按id查询盘点记录
	 * @param recordId
	 * @return
	 */
	public static DynamicObjectCollection queryInventRecord(List<Long> recordId) {
		// Returns rows only for the listed ids, with the shared projection plus id, scheme and
		// task ids.
		QFilter qRecordId = new QFilter("id", "in", recordId);

		DynamicObjectCollection InventoryRecords = QueryServiceHelper.query("fa_inventory_record", 
				FIELDS + ",id,inventschemeentry.id,inventorytask.id", 
				new QFilter[] { qRecordId });
		return InventoryRecords;
	}
	
	/**
	 * 查询未关闭盘点记录
	 * @param userId
	 * @return
	 */
	public static DataSet queryNotCloseInventRecordByDataset(Long userId) {
		// Records whose card's head user is the user, with scheme billstate not "C"; no state
		// filter, ordered by inventorystate descending.
		QFilter qFilter = new QFilter("realcard.headuseperson", "=", userId);
		QFilter qFilterEable = new QFilter("inventschemeentry.billstate", "!=", "C");
		DataSet InventoryRecords = QueryServiceHelper.queryDataSet(algoKey,
				"fa_inventory_record", FIELDS + ",id,inventschemeentry.id,inventorytask.id",
				new QFilter[] { qFilter , qFilterEable }, "inventorystate desc");
		return InventoryRecords;
	}
	
	/***
	 * 查询未关闭盘点记录和未盘资产的盘点记录
	 * @param userId
	 * @return
	 */
	public static DataSet queryNotCloseAndNotStockedInventRecord(Long userId, Boolean isneedStocked) {
		QFilter qFilter = new QFilter("realCard.headuseperson", "=", userId);
		QFilter qFilterEable = new QFilter("inventschemeentry.billstate", "!=", "C");
		
		// A null isneedStocked throws NullPointerException on unboxing. True adds inventorystate
		// != "A"; both branches return the same columns.
		if(isneedStocked) {
			// 查询未关闭盘点记录和未盘资资产
			QFilter qNotStocked = new QFilter("inventorystate", "!=", "A");
			DataSet InventoryRecords = QueryServiceHelper.queryDataSet(algoKey, "fa_inventory_record", FIELDS + ",id,inventschemeentry.id,inventorytask.id",
					new QFilter[] { qFilter , qFilterEable,  qNotStocked}, "inventorystate desc");
			return InventoryRecords;
		}
		// 只查询未关闭盘点记录
		DataSet InventoryRecords = QueryServiceHelper.queryDataSet(algoKey, "fa_inventory_record", FIELDS + ",id,inventschemeentry.id,inventorytask.id",
				new QFilter[] { qFilter , qFilterEable}, "inventorystate desc");
		return InventoryRecords;
	}
	
	/**
	 * 查询该用户作为受托人或委托人的委托记录
	 * @param userId
	 * @return
	 */
	public static DataSet queryInventEntrust(Long userId) {
		// The user may appear as consignee or consignor, so both filters are ORed before being
		// ANDed with the scheme billstate filter.
		QFilter qConsignee = new QFilter("consignee", "=", userId);
		QFilter qConsignor = new QFilter("consignor", "=", userId);
		QFilter qInventschemeentry = new QFilter("inventschemeentry.billstate", "!=", "C");
		qConsignee = qConsignee.or(qConsignor);
		
		// Aliases crealcard, cpicturefield, cassetcategory, cassetname and cmodel are what
		// INVVENTORYFIFLDS selects after the join; rows are ordered by consignee, then record
		// state descending.
		DataSet InventoryEntrust = QueryServiceHelper.queryDataSet(algoKey, "fa_inventory_entrust",
				ENTRUSTFIELDS + "," 
		        + "recordid,recordid.inventorystate,recordid.difference,inventschemeentry.id,consignor,consignee,consignor.name,"
		        + "consignee.name,realcard.id crealcard,realcard.picturefield as cpicturefield,realcard.assetcat.name as cassetcategory,"
		        + "realcard.assetname as cassetname,realcard.model as cmodel",
				new QFilter[] {qConsignee, qInventschemeentry}, "consignee,recordid.inventorystate desc");
		return InventoryEntrust;
	}
	
	public static DataSet queryInventEntrustByConsignor(Long userId) {
        // Consignor-only variant that also drops entrusts whose record state is "A"; its columns
        // must include those in CONSINORFIFLDS.
        QFilter qConsignor = new QFilter("consignor", "=", userId);
        //加条件，只查询未完成盘点的资产
        QFilter qNotStocked = new QFilter("recordid.inventorystate", "!=", "A");
        QFilter qInventschemeentry = new QFilter("inventschemeentry.billstate", "!=", "C");
        
        DataSet InventoryEntrust = QueryServiceHelper.queryDataSet(algoKey, "fa_inventory_entrust",
                ENTRUSTFIELDS + "," 
                + "recordid,recordid.inventorystate,recordid.difference,inventschemeentry.id,consignor,"
                + "consignee,consignor.name,consignee.name",
                new QFilter[] {qConsignor, qInventschemeentry, qNotStocked}, "consignee,recordid.inventorystate desc");
        return InventoryEntrust;
    }
	
	/**
	 * 也将指派给本人的盘点任务下的盘点资产也显示出来
	 * @param userId
	 * @return
	 */
	public static DataSet queryInventorTaskRecord(Long userId) {
	    // Keeps tasks with status "C", scheme billstate not "C", and an id among the user's
	    // checker task ids, then returns every record under those tasks. The records themselves
	    // get no further state or scheme filter.
	    QFilter qStatus = new QFilter("status", "=", "C");        
        //将查询条件增加扫码资产所对应的盘点任务检查人或数据范围
        SqlBuilder selectCheckerSqlSb = new SqlBuilder();
        selectCheckerSqlSb.append("select fdetailid from t_fa_invent_taskrule_chk where ", new Object[0]);
        selectCheckerSqlSb.append("fbasedataid= ? ", new Object[] {userId});
        DataSet InventorycheckerDs = DB.queryDataSet(algoKey, DBRoute.of("fa"), selectCheckerSqlSb);
        Set<Long> InventorycheckerSet = new HashSet<>(1);
        for (Row row : InventorycheckerDs) {
            Long fdetailid = row.getLong("fdetailid");
            InventorycheckerSet.add(fdetailid);
        }
        //按检查人所属的盘点任务过滤
        QFilter qInventoryTaskId = new QFilter("id", "in", InventorycheckerSet);
        QFilter qFilterEable = new QFilter("inventschemeid.billstate", "!=", "C");

        DataSet inventoryTaskDs = QueryServiceHelper.queryDataSet(algoKey, "fa_inventory_task", "id,inventschemeid,inventorychecker", 
                new QFilter[] { qStatus, qFilterEable, qInventoryTaskId}, null);
        
        Set<Long> taskSet = new HashSet<>(16);
        for (Row row : inventoryTaskDs) {
            // Null task ids are skipped so the later "in" filter holds only real ids.
            if (null != row.getLong("id")) {
                taskSet.add(row.getLong("id"));
            }
        }
        //将盘点工单下盘点资产选择出
        QFilter qTask = new QFilter("inventorytask.id", "in", taskSet);
        DataSet recordDs = QueryServiceHelper.queryDataSet(algoKey, "fa_inventory_record", FIELDS + ",id,inventschemeentry.id,inventorytask.id",
                        new QFilter[] { qTask }, "inventorystate desc");
        return recordDs;
	}
	
	/**
	 * 扫码中的委托记录
	 * @param userId
	 * @param barCode
	 * @return
	 */
	public static DynamicObject[] queryInventEntrustRecord(Long userId, String barCode) {
		List<DynamicObject> InventoryEntrustRecords = new LinkedList();
		QFilter qConsignee = new QFilter("consignee", "=", userId);
		QFilter qBarCode = new QFilter("realcard.barcode", "=", barCode);
		QFilter qscheme = new QFilter("inventschemeentry.billstate", "!=", "C");
		// Newest scheme first, which is why updateRecord takes element 0.
		DynamicObject[] InventoryEntrust = BusinessDataServiceHelper.load("fa_inventory_entrust",
				ENTRUSTFIELDS + ",consignor,consignee,recordid", 
				new QFilter[] {qConsignee, qBarCode, qscheme}, "inventschemeentry.createtime desc");
		
		return InventoryEntrust;
	}
	
	
	/**
	 * 查询移动端盘点任务下所有的盘点记录
	 * @param userId
	 * @param isInventEntrust
	 * @param isneedStocked true时，查询未盘资产和未结束的盘点任务 | false时，仅查询未结束的盘点任务
	 * @return
	 */
	public static DataSet queryMobileInventAll(Long userId, Boolean isInventEntrust, Boolean isneedStocked) {
		// A null isInventEntrust throws NullPointerException on unboxing.
		if(isInventEntrust) {
			// 包含委托资产
			DataSet inventoryRecords = queryNotCloseInventRecordByDataset(userId);
			DataSet recordDs = queryInventorTaskRecord(userId);
			// Rows returned both as owned and as checker-task records appear once after distinct;
			// the union relies on both queries using the same column list.
			inventoryRecords = inventoryRecords.union(recordDs).distinct();

			DataSet inventoryEntrust = queryInventEntrust(userId);

			// A full join on record id and card id keeps records without entrusts and entrusts
			// without a matching record; on the unmatched side the columns are null.
			DataSet assetInventoryDs = inventoryRecords.join(inventoryEntrust, JoinType.FULL)
					.on("id", "recordid")
					.on("realcard.id", "realcard.id")
					.select(inventoryRecords.getRowMeta().getFieldNames(), INVVENTORYFIFLDS)
					.finish();
			return assetInventoryDs;
			
		} else {
			// 不包含委托资产,获取本人负责的盘点工单下的盘点记录和本人使用的资产的盘点记录
			DataSet assetInventoryDs = queryNotCloseAndNotStockedInventRecord(userId, isneedStocked);
			DataSet recordDs = queryInventorTaskRecord(userId);
			assetInventoryDs = assetInventoryDs.union(recordDs).distinct();

			DataSet consignorDs = queryInventEntrustByConsignor(userId);
			// Same join shape, but only consignor entrusts not yet in state "A" are attached, and
			// only the consignor/consignee columns are added.
			assetInventoryDs = assetInventoryDs.join(consignorDs, JoinType.FULL).on("id", "recordid").on("realcard.id", "realcard.id")
					.select(assetInventoryDs.getRowMeta().getFieldNames(), CONSINORFIFLDS).finish();

			return assetInventoryDs;
		}
	}
	
	
	public static Set<Long> queryInventSchemeList(Long userId) {
	    
	    // Uses the non-entrust branch with no state filter, so every record of the user's open
	    // schemes and checker tasks contributes its task id.
	    DataSet rocordList = queryMobileInventAll(userId, Boolean.FALSE, Boolean.FALSE);
        Set<Long> taskSet = new HashSet<>(16);
        // Duplicate task ids collapse in the set; an entrust-only join row has a null
        // inventorytask.id, which is added as null.
        for (Row record : rocordList) {
            // 获取所有的盘点任务id
            taskSet.add(record.getLong("inventorytask.id"));
        }
	    
	    return taskSet;	    
	}
	
}
