// Stand-in for the host platform (kd.bos): the open forms of the session (by page id) and what they showed the user, in order.
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();
    private static final Map<String, FormView> VIEWS = new LinkedHashMap<>();
    private static final List<Object[]> EVENTS = new ArrayList<>();
    private static int pages;

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public FormShowParameter getFormShowParameter(String pageId) {
        FormView view = VIEWS.get(pageId);
        return view == null ? null : view.getFormShowParameter();
    }

    public static String newPageId() {
        return "page" + (++pages);
    }

    public static void register(FormView view) {
        VIEWS.put(view.getPageId(), view);
    }

    public static void unregister(FormView view) {
        VIEWS.remove(view.getPageId());
    }

    public static FormView view(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    public static List<FormView> views() {
        return new ArrayList<>(VIEWS.values());
    }

    /** Records a line the user sees (view null: not tied to a form, e.g. a bill saved). */
    public static void record(FormView view, String line) {
        EVENTS.add(new Object[] {view, line});
    }

    /** Records the data entities stored: "saved <entity> <id> [billstatus=..]". */
    public static void saved(DynamicObject[] objects) {
        for (DynamicObject o : objects) {
            String status = o.containsProperty("billstatus") ? "billstatus" : o.getDataEntityType() instanceof BasedataEntityType
                    && o.containsProperty("status") ? "status" : null;
            record(null, "saved " + o.getDataEntityType().getName() + " " + o.getPkValue()
                    + (status == null ? "" : " " + status + "=" + o.getString(status)));
        }
    }

    /** Records the data entities deleted: "deleted <entity> <id>". */
    public static void deleted(String entityName, Object[] pks) {
        for (Object pk : pks) {
            record(null, "deleted " + entityName + " " + (pk instanceof DynamicObject ? ((DynamicObject) pk).getPkValue() : pk));
        }
    }

    /** The lines recorded since the last call, each with its view. */
    public static List<Object[]> drain() {
        List<Object[]> events = new ArrayList<>(EVENTS);
        EVENTS.clear();
        return events;
    }

    public static void reset() {
        VIEWS.clear();
        EVENTS.clear();
        pages = 0;
    }

    /** How the host shows an error: a business error as its message, anything else with where it was thrown. */
    public static String describe(Throwable e) {
        while (e.getCause() != null && !(e instanceof KDBizException)
                && (e instanceof java.lang.reflect.InvocationTargetException || e.getMessage() == null)) {
            e = e.getCause();
        }
        if (e instanceof KDBizException) {
            return "error: " + e.getMessage();
        }
        String where = "";
        for (StackTraceElement s : e.getStackTrace()) {
            if (s.getClassName().startsWith("kd.fi.") && !s.getClassName().startsWith("kd.fi.fa.JobScenarios")) {
                where = " at " + s.getClassName() + "." + s.getMethodName() + "(" + s.getFileName() + ":" + s.getLineNumber() + ")";
                break;
            }
        }
        return "exception: " + e.getClass().getSimpleName() + ": " + e.getMessage() + where;
    }
}
