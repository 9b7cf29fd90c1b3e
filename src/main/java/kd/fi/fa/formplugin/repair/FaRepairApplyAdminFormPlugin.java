/*
 * Shows the applier's picture on the repair application form once data is bound.
 */
package kd.fi.fa.formplugin.repair;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Image;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.fa.common.util.ImageUtil;

public class FaRepairApplyAdminFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject applier = (DynamicObject) this.getModel().getValue("applier");
        String userPicture = applier.getString("picturefield");
        // The stored picture value is resolved into a usable URL before it is set on the image
        // control.
        String imageTruePath = ImageUtil.getImageTruePath(userPicture);
        Image pictureControl = this.getControl("picturefield");
        pictureControl.setUrl(imageTruePath);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Only delegates to the base class.
        super.preOpenForm(e);

    }
}
