// Stand-in host: the platform's side of every job, driven by tests and the start. It signs a user
// in, opens forms, bills and lists (whose plug-ins then run as in the platform), calls web-API
// routes and open-API controller routes, runs schedule jobs' tasks and gets registered services.
package host;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.service.context.ApiRequest;
import kd.bos.openapi.service.context.ServiceApiContext;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;

public final class Host {
    private Host() {
    }

    // ------------------------------------------------------------------ data and sign-in

    /** Empties the entity store and the recorded events. */
    public static void reset() {
        EntityStore.reset();
        kd.bos.servicehelper.workflow.EventServiceHelper.clear();
    }

    /** Saves an org (bos_org) under a parent (null for a root) and returns its id. */
    public static long addOrg(String number, String name, Long parentId) {
        DynamicObject org = new DynamicObject(kd.bos.entity.EntityMetadataCache.getDataEntityType("bos_org"));
        org.set("number", number);
        org.set("name", name);
        org.set("parent", parentId);
        EntityStore.save(new DynamicObject[]{org});
        return org.getLong("id");
    }

    /** Saves a user (bos_user) in a department and returns its id. */
    public static long addUser(String username, String name, Long deptId) {
        DynamicObject user = new DynamicObject(kd.bos.entity.EntityMetadataCache.getDataEntityType("bos_user"));
        user.set("username", username);
        user.set("name", name);
        user.set("number", username);
        if (deptId != null) {
            user.getDynamicObjectCollection("entryentity").addNew().set("dpt", deptId);
        }
        EntityStore.save(new DynamicObject[]{user});
        // A user is base data: its master id is its own id.
        user.set("masterid", user.getLong("id"));
        EntityStore.update(new DynamicObject[]{user});
        return user.getLong("id");
    }

    /** Signs a user in: every later call runs for that user, in that org and account. */
    public static RequestContext signIn(long userId, long orgId, String accountId) {
        RequestContext rc = new RequestContext();
        rc.setCurrUserId(userId);
        rc.setOrgId(orgId);
        rc.setAccountId(accountId);
        DynamicObject user = EntityStore.loadById("bos_user", userId, null);
        rc.setUserName(user == null ? "" : user.getString("name"));
        RequestContext.setFallback(rc);
        return rc;
    }

    // ------------------------------------------------------------------ forms

    public static FormView openForm(String formId, Map<String, Object> customParams) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setCustomParams(customParams);
        return FormView.create(p, null).open();
    }

    /** Opens a bill on an existing row (pk) or a new one (pk null). */
    public static FormView openBill(String formId, Object pk, Map<String, Object> customParams) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        p.setCustomParams(customParams);
        return FormView.create(p, null).open();
    }

    public static ListView openList(String entity, Map<String, Object> customParams) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entity);
        p.setCustomParams(customParams);
        return (ListView) FormView.create(p, null).open();
    }

    // ------------------------------------------------------------------ web APIs

    /** Calls a web-API route ("api.<route>" in the metadata names its plug-in). */
    public static ApiResult callApi(String route, Map<String, String> headers, Map<String, Object> body, Map<String, Object> query) {
        String cls = Metadata.get("api." + route);
        if (cls == null) {
            throw new IllegalArgumentException("no web API at " + route);
        }
        IBillWebApiPlugin plugin = (IBillWebApiPlugin) Plugins.create(cls);
        WebApiContext ctx = new WebApiContext(route, headers == null ? new HashMap<>() : headers,
                body == null ? new HashMap<>() : body, query == null ? new HashMap<>() : query);
        return plugin.doCustomService(ctx);
    }

    /** Calls an open-API controller route (GET parameters or a POST JSON body) with headers. */
    public static Object callController(String httpMethod, String path, Map<String, String> headers, Map<String, Object> params, String body) {
        for (String cls : Metadata.list("controllers")) {
            Class<?> type = Plugins.create(cls).getClass();
            ApiController controller = type.getAnnotation(ApiController.class);
            for (Method m : type.getMethods()) {
                String mapping = null;
                if ("GET".equalsIgnoreCase(httpMethod) && m.isAnnotationPresent(ApiGetMapping.class)) {
                    mapping = m.getAnnotation(ApiGetMapping.class).value();
                } else if ("POST".equalsIgnoreCase(httpMethod) && m.isAnnotationPresent(ApiPostMapping.class)) {
                    mapping = m.getAnnotation(ApiPostMapping.class).value();
                }
                if (mapping != null && normalize(controller.value() + "/" + mapping).equals(normalize(path))) {
                    return invoke(type, m, headers, params, body);
                }
            }
        }
        throw new IllegalArgumentException("no controller route " + httpMethod + " " + path);
    }

    private static String normalize(String path) {
        return ("/" + path).replaceAll("/+", "/").replaceAll("/$", "");
    }

    private static Object invoke(Class<?> type, Method m, Map<String, String> headers, Map<String, Object> params, String body) {
        Map<String, String> h = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (headers != null) {
            h.putAll(headers);
        }
        ServiceApiContext.setRequest(new ApiRequest(h));
        try {
            Parameter[] ps = m.getParameters();
            Object[] args = new Object[ps.length];
            for (int i = 0; i < ps.length; i++) {
                if (ps[i].isAnnotationPresent(ApiRequestBody.class) || (body != null && !isSimple(ps[i].getType()))) {
                    args[i] = body == null ? null : JSON.parseObject(body, ps[i].getParameterizedType());
                } else {
                    String name = paramName(ps[i]);
                    Object raw = params == null ? null : params.get(name);
                    args[i] = raw == null ? null : convert(raw, ps[i].getType());
                }
            }
            return m.invoke(type.getDeclaredConstructor().newInstance(), args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            ServiceApiContext.clear();
        }
    }

    /** The request parameter's name: @RequestParam's, else the Java name (the build keeps it). */
    private static String paramName(Parameter p) {
        for (Annotation a : p.getAnnotations()) {
            if (a.annotationType().getSimpleName().equals("RequestParam")) {
                try {
                    String v = (String) a.annotationType().getMethod("value").invoke(a);
                    String n = v.isEmpty() ? (String) a.annotationType().getMethod("name").invoke(a) : v;
                    if (!n.isEmpty()) {
                        return n;
                    }
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return p.getName();
    }

    private static boolean isSimple(Class<?> type) {
        return type.isPrimitive() || type == String.class || Number.class.isAssignableFrom(type) || type == Boolean.class;
    }

    private static Object convert(Object raw, Class<?> type) {
        String s = String.valueOf(raw);
        if (type == String.class) {
            return s;
        }
        if (type == Integer.class || type == int.class) {
            return Integer.valueOf(s);
        }
        if (type == Long.class || type == long.class) {
            return Long.valueOf(s);
        }
        if (type == Boolean.class || type == boolean.class) {
            return Boolean.valueOf(s);
        }
        return JSON.parseObject(JSON.toJSONString(raw), type);
    }

    // ------------------------------------------------------------------ tasks and services

    /** Runs the task of a schedule job (sch_job row created by the scheduler) as the scheduler would. */
    public static void runScheduleJob(Object jobId) {
        DynamicObject job = EntityStore.loadById("sch_job", jobId, null);
        if (job == null) {
            throw new IllegalArgumentException("no schedule job " + jobId);
        }
        Map<String, Object> params = new HashMap<>();
        String json = job.getString("params");
        if (!json.isEmpty()) {
            params.putAll(JSON.parseObject(json));
        }
        runTask(job.getString("taskclassname"), params);
    }

    /** Runs a task class (named in the metadata as "task.<id>" or given by name). */
    public static void runTask(String taskIdOrClass, Map<String, Object> params) {
        String cls = Metadata.get("task." + taskIdOrClass);
        AbstractTask task = (AbstractTask) Plugins.create(cls == null ? taskIdOrClass : cls);
        task.execute(RequestContext.get(), params == null ? new HashMap<>() : params);
    }

    /** The schedule jobs the scheduler holds whose plan is enabled. */
    public static List<DynamicObject> enabledScheduleJobs() {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject plan : EntityStore.load("sch_schedule", null, new QFilter[]{new QFilter("status", "=", "1")}, null)) {
            DynamicObject job = EntityStore.loadById("sch_job", plan.get("job"), null);
            if (job != null) {
                out.add(job);
            }
        }
        return out;
    }

    public static <T> T service(Class<T> type) {
        return ServiceFactory.getService(type);
    }
}
