// Stand-in for the host platform: a form at run time. It runs its plug-ins (named in the metadata
// as "form.<formId>.plugins") through the platform's life cycle, passes the user's actions on to
// them, and records what they show (notifications, confirms, forms, urls, downloads, data
// returned to the parent, close) for the host driver and tests.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.EntityStore;
import host.Metadata;
import host.Operations;
import host.Plugins;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxLink;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.list.ListView;

public class FormView implements IFormView {
    protected final FormShowParameter param;
    protected final IFormView parentView;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected final Map<String, Control> controls = new LinkedHashMap<>();
    protected FormDataModel model;

    private final List<String[]> notifications = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final List<FormView> shownForms = new ArrayList<>();
    private final List<String> openedUrls = new ArrayList<>();
    private final List<String> downloads = new ArrayList<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new LinkedHashMap<>();
    private final List<Map<String, Object>> customControlMetas = new ArrayList<>();
    private Object returnData;
    private OperationResult lastResult;
    private boolean closed;
    private String title;

    public FormView(FormShowParameter param, IFormView parentView) {
        this.param = param;
        this.parentView = parentView;
        if (param.getPageId() == null) {
            param.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
    }

    /** Builds the view a show parameter asks for (a list for a ListShowParameter). */
    public static FormView create(FormShowParameter param, IFormView parentView) {
        return param instanceof ListShowParameter ? new ListView((ListShowParameter) param, parentView) : new FormView(param, parentView);
    }

    // ------------------------------------------------------------------ life cycle

    /** Where this view's metadata is kept: "form.<formId>" (a list overrides it). */
    protected String metaPrefix() {
        return "form." + param.getFormId();
    }

    protected List<String> pluginClasses() {
        return Metadata.list(metaPrefix() + ".plugins");
    }

    /** The entity behind the form: "form.<formId>.entity" in the metadata, else the form id. */
    public String getEntityName() {
        String entity = Metadata.get("form." + param.getFormId() + ".entity");
        return entity == null ? param.getFormId() : entity.trim();
    }

    protected boolean isBill() {
        return param instanceof BillShowParameter || "bill".equals(Metadata.get("form." + param.getFormId() + ".type"));
    }

    protected void createPlugins() {
        for (String cls : pluginClasses()) {
            AbstractFormPlugin p = (AbstractFormPlugin) Plugins.create(cls);
            p.setView(this);
            plugins.add(p);
        }
    }

    /** Opens the form: plug-ins are created and called in the platform's order. */
    public FormView open() {
        createPlugins();
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(param);
        plugins.forEach(p -> p.preOpenForm(pre));
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(param);
        plugins.forEach(p -> p.loadCustomControlMetas(metas));
        customControlMetas.addAll(metas.getItems());
        // from here on the page holds its parameters as the platform sends them to a page:
        // serialized, so a data object given by the opener arrives as a JSON object
        param.getCustomParams().replaceAll((k, v) -> v instanceof DynamicObject ? sent(v) : v);
        plugins.forEach(AbstractFormPlugin::initialize);
        plugins.forEach(p -> p.registerListener(new EventObject(this)));
        MainEntityType type = EntityMetadataCache.getDataEntityType(getEntityName());
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(type);
        plugins.forEach(p -> p.getEntityType(typeArgs));
        if (typeArgs.getNewEntityType() != null) {
            type = typeArgs.getNewEntityType();
        }
        model = isBill() ? new BillModel(this, type) : new FormDataModel(this, type);
        Object pk = param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
        DynamicObject loaded = pk == null ? null : EntityStore.loadById(getEntityName(), pk, null);
        if (loaded != null) {
            model.setDataEntity(loaded);
            param.setStatus(OperationStatus.EDIT);
            controls.values().forEach(this::bindStoredAttachments);
        } else {
            if (isBill()) {
                RequestContext rc = RequestContext.get();
                model.getDataEntity().set("org", EntityStore.resolveRef("bos_org", rc.getOrgId()));
                model.getDataEntity().set("creator", EntityStore.resolveRef("bos_user", rc.getCurrUserId()));
                model.getDataEntity().set("createtime", new java.util.Date());
            }
            for (String pair : Metadata.list(metaPrefix() + ".defaults")) {
                String[] kv = pair.split(":", 2);
                model.getDataEntity().set(kv[0].trim(), kv.length > 1 ? kv[1].trim() : "");
            }
            BizDataEventArgs biz = new BizDataEventArgs();
            plugins.forEach(p -> p.createNewData(biz));
            if (biz.getDataEntity() != null) {
                model.setDataEntity(biz.getDataEntity());
            }
            plugins.forEach(p -> p.afterCreateNewData(new EventObject(this)));
        }
        plugins.forEach(p -> p.beforeBindData(new EventObject(this)));
        plugins.forEach(p -> p.afterBindData(new EventObject(this)));
        return this;
    }

    /** A data object (with its references and entries) as JSON, the way a page receives it. */
    private static Object sent(Object v) {
        if (v instanceof DynamicObject) {
            JSONObject json = new JSONObject(true);
            ((DynamicObject) v).properties().forEach((k, x) -> json.put(k, sent(x)));
            return json;
        }
        if (v instanceof DynamicObjectCollection) {
            JSONArray rows = new JSONArray();
            ((DynamicObjectCollection) v).forEach(r -> rows.add(sent(r)));
            return rows;
        }
        return v;
    }

    public void firePropertyChanged(PropertyChangedArgs e) {
        new ArrayList<>(plugins).forEach(p -> p.propertyChanged(e));
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    // ------------------------------------------------------------------ controls

    private static final String[][] CONTROL_PATTERNS = {
            {"billlistap", "kd.bos.list.BillList"}, {"filtercontainerap", "kd.bos.filter.FilterContainer"},
            {"attachmentpanel", "kd.bos.form.control.AttachmentPanel"}, {"progressbar", "kd.bos.form.control.ProgressBar"},
            {"label", "kd.bos.form.control.Label"}, {"btn", "kd.bos.form.control.Button"},
            {"button", "kd.bos.form.control.Button"}, {"hyper", "kd.bos.form.control.Hyperlink"},
            {"flex", "kd.bos.form.container.Container"}, {"panel", "kd.bos.form.container.Container"}};

    /** The control class for a key: "form.<formId>.controls" (key:Class), else by its key. */
    protected String controlClass(String key) {
        for (String pair : Metadata.list(metaPrefix() + ".controls")) {
            String[] kv = pair.split(":");
            if (kv.length == 2 && kv[0].trim().equals(key)) {
                String cls = kv[1].trim();
                return cls.contains(".") ? cls : simpleControlClass(cls);
            }
        }
        String custom = customControlClass(customControlMetas, key);
        if (custom != null) {
            return custom;
        }
        String lower = key.toLowerCase();
        for (String[] p : CONTROL_PATTERNS) {
            if (lower.contains(p[0])) {
                return p[1];
            }
        }
        return "kd.bos.form.control.Control";
    }

    /** The class of a control that a plug-in described in loadCustomControlMetas. */
    @SuppressWarnings("unchecked")
    private static String customControlClass(List<?> metas, String key) {
        for (Object o : metas) {
            if (!(o instanceof Map)) {
                continue;
            }
            Map<String, Object> meta = (Map<String, Object>) o;
            if (key.equals(meta.get("key"))) {
                String type = String.valueOf(meta.get("type"));
                Object field = meta.get("field");
                String fieldType = field instanceof Map ? String.valueOf(((Map<String, Object>) field).get("type")) : "";
                switch (type) {
                    case "buttonap":
                        return "kd.bos.form.control.Button";
                    case "labelap":
                        return "kd.bos.form.control.Label";
                    case "hyperlinkap":
                        return "kd.bos.form.control.Hyperlink";
                    case "flexpanelap":
                        return "kd.bos.form.container.Container";
                    case "entryap":
                        return "kd.bos.form.control.EntryGrid";
                    default:
                        return "textfield".equals(fieldType) ? "kd.bos.form.field.TextEdit"
                                : "combofield".equals(fieldType) ? "kd.bos.form.field.ComboEdit" : "kd.bos.form.field.FieldEdit";
                }
            }
            if (meta.get("items") instanceof List) {
                String inner = customControlClass((List<?>) meta.get("items"), key);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    private static String simpleControlClass(String name) {
        for (String pkg : new String[]{"kd.bos.form.control", "kd.bos.form.field", "kd.bos.form.container", "kd.bos.list",
                "kd.bos.filter", "kd.bos.form.chart"}) {
            try {
                return Class.forName(pkg + "." + name).getName();
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        throw new IllegalStateException("unknown control type " + name);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        // Any key gets a control built here, even a key the form does not have, whereas on the
        // platform such a key gives null.
        Control c = controls.get(key);
        if (c == null) {
            c = (Control) Plugins.create(controlClass(key));
            c.setKey(key);
            c.setView(this);
            if (c instanceof FieldEdit) {
                TextProp prop = new TextProp();
                prop.setName(key);
                ((FieldEdit) c).setProperty(prop);
            }
            OnGetControlArgs args = new OnGetControlArgs(this, key, c);
            for (AbstractFormPlugin p : plugins) {
                p.onGetControl(args);
            }
            c = args.getControl();
            controls.put(key, c);
            if (model != null) {
                bindStoredAttachments(c);
            }
        }
        return (T) c;
    }

    @Override
    public void createControlIndex(List<Control> list) {
        for (Control c : list) {
            if (c.getKey() != null) {
                c.setView(this);
                // the listeners registered on the key stay with the control built for it
                Control old = controls.put(c.getKey(), c);
                if (old != null && old != c) {
                    old.getListeners().stream().filter(l -> !c.getListeners().contains(l)).forEach(c.getListeners()::add);
                }
            }
            if (c instanceof Container) {
                createControlIndex(((Container) c).getItems());
            }
        }
    }

    @Override
    public void addCustomControls(String... keys) {
    }

    @Override
    public Object getRootControl() {
        // This root holds only the controls fetched or indexed so far, unlike the platform's root,
        // which holds the whole control tree of the form.
        FormRoot root = new FormRoot();
        root.setKey(param.getFormId());
        root.getItems().addAll(controls.values());
        return root;
    }

    // ------------------------------------------------------------------ the user's actions

    /** The user types or picks a value. */
    public void setValue(String key, Object value) {
        model.setValue(key, value);
        if (kd.bos.form.field.LargeTextOtherEdit.class.getName().equals(controlClass(key))) {
            // the large-text editor keeps the whole text in its tag field too
            model.setValue(((kd.bos.form.field.LargeTextOtherEdit) getControl(key)).getTagFieldKey(), value);
        }
    }

    /** The user clicks a button or label; a button bound to an operation runs it before the click event. */
    public void click(String key) {
        Control c = getControl(key);
        BeforeClickEvent before = new BeforeClickEvent(c);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        String op = boundOperation(key);
        if (op != null && !runBound(op)) {
            return;
        }
        for (Object l : new ArrayList<>(c.getListeners())) {
            if (l instanceof ClickListener) {
                ((ClickListener) l).click(new EventObject(c));
            }
        }
    }

    /** The user clicks a toolbar item; an item bound to an operation runs it before the item click event. */
    public void itemClick(String itemKey) {
        String op = boundOperation(itemKey);
        String toolbarKey = Metadata.get(metaPrefix() + ".toolbar");
        Control toolbar = getControl(toolbarKey == null ? "toolbarap" : toolbarKey);
        BeforeItemClickEvent before = new BeforeItemClickEvent(toolbar, itemKey, op);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        if (op != null && !runBound(op)) {
            return;
        }
        ItemClickEvent click = new ItemClickEvent(toolbar, itemKey, op);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.itemClick(click);
        }
    }

    /** Runs a bound operation; false when it failed (the click event then does not follow). */
    private boolean runBound(String op) {
        lastResult = null;
        invokeOperation(op);
        return lastResult == null || lastResult.isSuccess();
    }

    /** The operation bound to a button or item ("<prefix>.ops" key:opKey). */
    protected String boundOperation(String key) {
        for (String pair : Metadata.list(metaPrefix() + ".ops")) {
            String[] kv = pair.split(":");
            if (kv.length == 2 && kv[0].trim().equals(key)) {
                return kv[1].trim();
            }
        }
        return null;
    }

    /** The user uploads a file to an attachment panel (the file goes to the temp-file cache). */
    public Map<String, Object> upload(String panelKey, String fileName, byte[] bytes) {
        AttachmentPanel panel = getControl(panelKey);
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsFullUrl(fileName, new java.io.BufferedInputStream(new java.io.ByteArrayInputStream(bytes)), 7200);
        Map<String, Object> file = new LinkedHashMap<>();
        file.put("url", url);
        file.put("name", fileName);
        file.put("size", (long) bytes.length);
        file.put("uid", kd.bos.servicehelper.AttachmentServiceHelper.generateUid());
        file.put("status", "success");
        file.put("type", fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.') + 1) : "");
        file.put("lastModified", System.currentTimeMillis());
        panel.getAttachmentData().add(file);
        UploadEvent e = new UploadEvent(panel, new Object[]{file}, panelKey);
        tellUploadListeners(panel, l -> l.upload(e));
        tellUploadListeners(panel, l -> l.afterUpload(e));
        return file;
    }

    /** The user removes a file from an attachment panel. */
    public void removeAttachment(String panelKey, String url) {
        AttachmentPanel panel = getControl(panelKey);
        Object[] files = panel.getAttachmentData().stream().filter(f -> url.equals(f.get("url"))).toArray();
        UploadEvent e = new UploadEvent(panel, files, panelKey);
        tellUploadListeners(panel, l -> l.remove(e));
        panel.getAttachmentData().removeIf(f -> url.equals(f.get("url")));
        tellUploadListeners(panel, l -> l.afterRemove(e));
    }

    private static void tellUploadListeners(AttachmentPanel panel, java.util.function.Consumer<UploadListener> event) {
        for (Object l : new ArrayList<>(panel.getListeners())) {
            if (l instanceof UploadListener) {
                event.accept((UploadListener) l);
            }
        }
    }

    /** The client polls a progress bar once; returns the progress the listeners reported. */
    public ProgressEvent pollProgress(String key) {
        ProgressBar bar = getControl(key);
        ProgressEvent e = new ProgressEvent(bar);
        for (Object l : new ArrayList<>(bar.getListeners())) {
            if (l instanceof ProgresssListener) {
                ((ProgresssListener) l).onProgress(e);
            }
        }
        return e;
    }

    /** The user answers the last open confirm box. */
    public void answerConfirm(MessageBoxResult result) {
        for (int i = confirms.size() - 1; i >= 0; i--) {
            Confirm c = confirms.get(i);
            if (c.result == null) {
                c.result = result;
                Object plugin = c.listener.getPlugin();
                if (plugin instanceof AbstractFormPlugin) {
                    ((AbstractFormPlugin) plugin).confirmCallBack(new MessageBoxClosedEvent(this, c.listener.getCallBackId(), result));
                }
                return;
            }
        }
        throw new IllegalStateException("no open confirm on " + param.getFormId());
    }

    // ------------------------------------------------------------------ IFormView

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public String getPageId() {
        return param.getPageId();
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public Object getEntityId() {
        return getEntityName();
    }

    public Object getFormId() {
        return param.getFormId();
    }

    @Override
    public IPageCache getPageCache() {
        return new PageCache(getPageId());
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add(new String[]{"tip", message});
    }

    @Override
    public void showTipNotification(String message, int delay) {
        // The delay is ignored here, whereas the platform keeps the tip on screen for that time.
        showTipNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add(new String[]{"error", message});
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add(new String[]{"success", message});
    }

    @Override
    public void showSuccessNotification(String message, int delay) {
        // The delay is ignored here, whereas the platform keeps the message on screen for that
        // time.
        showSuccessNotification(message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        // Nothing is shown and the options are ignored; the box only waits for answerConfirm. The
        // platform shows the user a message box with the buttons the options choose.
        confirms.add(new Confirm(message, listener));
    }

    @Override
    public void showConfirm(String message, List<MessageBoxLink> links, MessageBoxOptions options, ConfirmTypes type,
                            ConfirmCallBackListener listener, Map<Integer, String> buttonTexts) {
        // The links, options, type and button texts are all ignored here, whereas the platform
        // builds the box the user sees from them.
        confirms.add(new Confirm(message, listener));
    }

    /** Opens a form a plug-in shows, through the same path as the host opens forms. */
    @Override
    public void showForm(FormShowParameter parameter) {
        FormView child = create(parameter, this);
        shownForms.add(child);
        child.open();
    }

    @Override
    public void invokeOperation(String operationKey) {
        if ("close".equals(operationKey)) {
            close();
            return;
        }
        if ("refresh".equals(operationKey)) {
            refreshData();
            return;
        }
        DynamicObject data = model.getDataEntity();
        OperationResult result = Operations.execute(getEntityName(), operationKey, new DynamicObject[]{data}, OperateOption.create());
        if (result.isSuccess() && isBill() && "save".equals(Operations.action(getEntityName(), operationKey))) {
            saveAttachments();
        }
        afterOperation(operationKey, result, new FormOperate(operationKey));
    }

    /** A bill's attachment panel shows the files stored for its row. */
    private void bindStoredAttachments(Control c) {
        Object pk = model.getDataEntity().getPkValue();
        if (c instanceof AttachmentPanel && isBill() && pk != null && EntityStore.loadById(getEntityName(), pk, "id") != null) {
            ((AttachmentPanel) c).bindData(AttachmentServiceHelper.getAttachments(getEntityName(), pk, c.getKey()));
        }
    }

    /** A saved bill keeps the files newly uploaded to its attachment panels (temp files) as the row's attachments. */
    private void saveAttachments() {
        Object pk = model.getDataEntity().getPkValue();
        for (Control c : controls.values()) {
            if (!(c instanceof AttachmentPanel)) {
                continue;
            }
            List<Map<String, Object>> fresh = new ArrayList<>();
            for (Map<String, Object> f : ((AttachmentPanel) c).getAttachmentData()) {
                if (String.valueOf(f.get("url")).contains("tempfile")) {
                    fresh.add(f);
                }
            }
            if (!fresh.isEmpty()) {
                AttachmentServiceHelper.upload(getEntityName(), pk, c.getKey(), fresh);
                bindStoredAttachments(c);
            }
        }
    }

    /** Reloads a bill's row from the store and binds the form again. */
    protected void refreshData() {
        Object pk = model.getDataEntity().getPkValue();
        DynamicObject loaded = isBill() && pk != null ? EntityStore.loadById(getEntityName(), pk, null) : null;
        if (loaded != null) {
            model.setDataEntity(loaded);
        }
        plugins.forEach(p -> p.beforeBindData(new EventObject(this)));
        plugins.forEach(p -> p.afterBindData(new EventObject(this)));
    }

    protected void afterOperation(String operationKey, OperationResult result, Object source) {
        lastResult = result;
        if (!result.isSuccess()) {
            showErrorNotification(result.getAllErrorInfo());
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(source, operationKey, result);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.afterDoOperation(after);
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    /** Closes the form; the opener's close callback gets the returned data. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeClosed(before);
        }
        if (before.isCancel()) {
            return;
        }
        closed = true;
        CloseCallBack callBack = param.getCloseCallBack();
        if (callBack != null && callBack.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(new ClosedCallBackEvent(parentView, callBack.getActionId(), returnData));
        }
    }

    @Override
    public void openUrl(String url) {
        // The url is only recorded here, whereas the platform has the client open it.
        openedUrls.add(url);
    }

    @Override
    public void download(String url) {
        // The url is only recorded here, whereas on the platform the client downloads the file.
        downloads.add(url);
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String k : keys) {
            // Only recorded for getVisible, whereas the platform sends the change to the client,
            // which shows or hides the controls.
            visible.put(k, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String k : keys) {
            // Only recorded for getEnable, whereas the platform sends the change to the client,
            // which locks or unlocks the controls.
            enabled.put(k, value);
        }
    }

    @Override
    public void setFormTitle(LocaleString title) {
        // Only kept for getTitle, whereas on the platform the title shown on the page changes.
        this.title = title == null ? null : title.toString();
    }

    /**
     * Does nothing here, whereas the platform sends the model's current values to the client so
     * the page shows them.
     */
    @Override
    public void updateView() {
    }

    /**
     * Empty here too, whereas the platform refreshes the named control on the client.
     */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        // Only merged into a map for the driver and tests, whereas the platform sends the new
        // metadata to the control on the client.
        controlMetadata.computeIfAbsent(key, k -> new LinkedHashMap<>()).putAll(metadata);
    }

    /**
     * Empty in this stub, whereas the platform sends the given view's queued actions to the
     * client.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    // ------------------------------------------------------------------ what the form showed

    public List<String[]> getNotifications() {
        return notifications;
    }

    /** The texts of all notifications, in order. */
    public List<String> getMessages() {
        List<String> out = new ArrayList<>();
        notifications.forEach(n -> out.add(n[1]));
        return out;
    }

    public List<Confirm> getConfirms() {
        return confirms;
    }

    public List<FormView> getShownForms() {
        return shownForms;
    }

    public FormView lastShownForm() {
        return shownForms.isEmpty() ? null : shownForms.get(shownForms.size() - 1);
    }

    public List<String> getOpenedUrls() {
        return openedUrls;
    }

    public List<String> getDownloads() {
        return downloads;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    public String getTitle() {
        return title;
    }

    /** Whether a plug-in hid (false) or showed (true) the control; null when never set. */
    public Boolean getVisible(String key) {
        return visible.get(key);
    }

    public Boolean getEnable(String key) {
        return enabled.get(key);
    }

    public Map<String, Map<String, Object>> getControlMetadata() {
        return controlMetadata;
    }

    public List<Map<String, Object>> getCustomControlMetas() {
        return customControlMetas;
    }

    public Map<String, Control> getControls() {
        return controls;
    }

    /** A confirm box a plug-in showed, and the answer once given. */
    public static class Confirm {
        private final String message;
        private final ConfirmCallBackListener listener;
        private MessageBoxResult result;

        Confirm(String message, ConfirmCallBackListener listener) {
            this.message = message;
            this.listener = listener;
        }

        public String getMessage() {
            return message;
        }

        public String getCallBackId() {
            return listener.getCallBackId();
        }

        public MessageBoxResult getResult() {
            return result;
        }

        @Override
        public String toString() {
            return message;
        }
    }

    @Override
    public String toString() {
        return "FormView[" + param.getFormId() + "]" + Arrays.toString(getMessages().toArray());
    }
}
