/*
 * List-page plugin whose pre-open hook only passes the event on to the base list plugin unchanged.
 */
package kd.fi.fa.formplugin;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;

public class FaChangeApplyListPlugin extends AbstractListPlugin {
    
    @Override
    public void preOpenForm(PreOpenFormEventArgs e)
    {
        super.preOpenForm(e);
    }
    
}
