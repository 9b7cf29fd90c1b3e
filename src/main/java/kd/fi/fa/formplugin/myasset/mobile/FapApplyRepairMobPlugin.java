/*
 * Fills a new mobile repair application from the opening page's custom parameters and closes it
 * after a successful submit. On new data the asset unit is put into org and mapped to a main book.
 * Only when a book is found does it set the currency and build one entry row from the real card.
 * It also defaults the applier to the current user, with that user's first department and company,
 * and shows the user's picture, name and phone. If the applier has no company, setCompany shows a
 * message and closes the form.
 */
package kd.fi.fa.formplugin.myasset.mobile;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.fa.business.model.ReturnDataBean;
import kd.fi.fa.utils.FaUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.ImageUtil;
import kd.fi.fa.utils.FaUserUtil;

public class FapApplyRepairMobPlugin extends AbstractFormPlugin {

    public static final String ENTITY_NAME = "fa_apply_repair_mob";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The "assetunit" parameter must be present, because its text form is parsed to a Long for
        // the book lookup.
        Object assetorgId = formShowParameter.getCustomParam("assetunit");
        this.getModel().setValue("org", assetorgId);
        DynamicObject mainBook = getMainBook(Long.valueOf(assetorgId.toString()));
        if (mainBook != null) {
            this.getModel().setValue("currency", mainBook.get("basecurrency"));
            //新增空数据，赋值实物卡片
            Long realCardId = (Long) formShowParameter.getCustomParam("id");
            String fields = Fa.comma("headusedept", "unit", "assetamount");
            DynamicObject realcard = QueryServiceHelper.queryOne("fa_card_real", fields, new QFilter[]{new QFilter("id", "=", realCardId)});
            // The row is created first so that index 0 exists for the setValue calls that follow.
            this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("realcard", realCardId, 0);
            this.getModel().setValue("headusedept", Long.valueOf(realcard.getLong("headusedept")), 0);
            this.getModel().setValue("unit", Long.valueOf(realcard.getLong("unit")), 0);
            this.getModel().setValue("assetamount", realcard.get("assetamount"), 0);

            //填充申请人信息
            //申请人默认当前用户
            //取申请人第一个部门所属公司
            this.getModel().setValue("applier", UserServiceHelper.getCurrentUserId());
            // Reading applier back gives the user as a DynamicObject, which the department lookup
            // takes instead of the raw id.
            DynamicObject applier = (DynamicObject) this.getModel().getValue("applier");
            DynamicObject dept = FaUserUtil.getFirstDeptment(applier);
            // With no department, id 0 is passed to the company lookup and stored as applierdept.
            long deptId = (null == dept) ? 0L : dept.getLong("id");
            setCompany(deptId);
            this.getModel().setValue("applierdept", Long.valueOf(deptId));

            //取当前用户信息
            DynamicObject currentUser = UserServiceHelper.getCurrentUser(Fa.comma("picturefield", "name", "phone"));
            Image head = this.getControl("head");
            head.setUrl(ImageUtil.getImageTruePath(currentUser.getString("picturefield")));
            Label name = this.getControl("name");
            name.setText(currentUser.getString("name"));
            Label phone = this.getControl("phone");
            phone.setText(currentUser.getString("phone"));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // Only submit closes the form, and the parent receives a Close action code before the view
        // closes.
        if (operateKey.equals("submit")) {
            this.getView().returnDataToParent(new ReturnDataBean(ReturnDataBean.ActionCode.Close));
            this.getView().close();
        }
    }

    //按申请人部门带出所属公司，无公司时提示并关闭
    private void setCompany(Long deptId) {
        Map<String, Object> depParent = OrgUnitServiceHelper.getCompanyfromOrg(deptId);
        // A null map and an empty map both count as having no company.
        if (depParent != null && !depParent.isEmpty()) {
            this.getModel().setValue("applierorg", depParent.get("id"));
        } else {
            this.getView().showMessage(ResManager.loadKDString("该用户没有公司，无法进行维修报账申请。", "FapApplyRepairMobPlugin_0", "fi-fa-formplugin", new Object[0]));
            // The model is marked unchanged before closing, so the defaults set during creation
            // are not counted as edits.
            this.getModel().setDataChanged(false);
            this.getView().close();
        }
    }

    //查询资产组织关联的核算组织的主账簿，无关联时按组织0查询
    private DynamicObject getMainBook(Long assetUnitId) {
        // Stays 0 when the relation query returns no ids, so the main book is then looked up for
        // org 0.
        Long orgId = 0L;
        //当前资产组织
        OrgRelationParam param = new OrgRelationParam();
        param.setFromViewType("10");
        param.setToViewType("09");
        param.setOrgId(assetUnitId);
        // Including self lets the asset unit itself appear in the result; only the first returned
        // id is used.
        param.setIncludeSelf(true);
        param.setDirectViewType("fromorg");
        List<Long> orgIds = OrgUnitServiceHelper.getBizRelationOrgIds(param);
        if (!orgIds.isEmpty()) {
            orgId = orgIds.get(0);
        }
        DynamicObject mainBook = FaUtils.getMainBookByOrg(orgId);
        return mainBook;
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Adds nothing beyond the base class handling.
        super.preOpenForm(e);

    }
}
