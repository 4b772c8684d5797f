/*
 * Builds the app center detail form before its data is bound. Name, launch date and developer are
 * copied from the model into fixed labels. Tag labels for the open-source and special fields are
 * created in the title flow container. The ysq_app_use_helper_tag JSON then fills the feature,
 * note and scope flow containers and the "more" hyperlink. Each dynamic label is keyed by a prefix
 * plus its index, and existing controls with those keys are deleted before new ones are added, so
 * a repeated bind replaces labels instead of stacking copies. The toolbar listener is registered
 * for tbmain, but its handlers take no action on any key.
 */
package ysq.rpac.rpamc.plugin.app;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.container.Container;
import kd.bos.form.control.Hyperlink;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.LabelAp;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.utils.StringUtil;

/**
 * @description 应用中心单据插件
 **/
public class AppCenterFormPlugin extends AbstractFormPlugin {

    /**
     * Used by initAppDetails to record the raw helper string before it is checked.
     */
    protected Log log = LogFactory.getLog(this.getClass());
    // 流式布局容器
    private static final String YSQ_FLEX_TITLE = "ysq_flex_title";
    private static final String YSQ_FLEX_CHAR = "ysq_flex_char";
    private static final String YSQ_FLEX_NOTE = "ysq_flex_note";
    private static final String YSQ_FLEX_SCOPE = "ysq_flex_scope";
    // 展示名称label
    private static final String YSQ_LABEL_APP_NAME = "ysq_label_app_name";
    private static final String YSQ_LABEL_LAUNCH_DATE = "ysq_label_launch_date";
    private static final String YSQ_LABEL_DEV_COM_NAME = "ysq_label_dev_com_name";

    private static final String YSQ_FLEX_APP_CHARACTER = "ysq_flex_app_character";
    private static final String YSQ_HYPER = "ysq_hyper";
    // 关闭回调通知标识
    private static final String YSQ_CLOSEBACK_NOTIFY = "ysq_closeback_notify";
    // 应用识别码
    private static String ysqProcCode = "ysq_proc_code";

    /**
     * All dynamic content is built here from values already in the model, before binding, rather
     * than in afterBindData, which does nothing extra.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);


        IDataModel model = this.getModel();
        Object ysq_app_name = model.getValue("ysq_app_name");
        Object ysq_launch_date = model.getValue("ysq_launch_date");
        Object ysq_dev_com_name = model.getValue("ysq_dev_com_name");
        Object ysqAppUseHelper = model.getValue("ysq_app_use_helper_tag");
        Object openSourceObj = model.getValue("ysq_app_open_source");
        Object specialObj = model.getValue("ysq_app_special");
        model.getValue("ysq_app_price");


        // Each fixed label is set only when its field is non-empty; otherwise it keeps its
        // designed text.
        if (ObjectUtils.isNotEmpty(ysq_app_name)) {
            Label label = this.getView().getControl(YSQ_LABEL_APP_NAME);
            label.setText(ysq_app_name.toString());
        }

        if (ObjectUtils.isNotEmpty(ysq_launch_date)) {
            String launchDate = String.valueOf(ysq_launch_date);
            Label label = this.getView().getControl(YSQ_LABEL_LAUNCH_DATE);
            // Only the first ten characters of the value's string form are shown, so the value
            // must be at least ten characters long or substring throws.
            label.setText("上架时间：" + launchDate.substring(0,10));
        }

        if (ObjectUtils.isNotEmpty(ysq_dev_com_name)) {
            Label label = this.getView().getControl(YSQ_LABEL_DEV_COM_NAME);
            label.setText("开发商：" + ysq_dev_com_name);
        }

        Container titleContainer = this.getView().getControl(YSQ_FLEX_TITLE);
        List<Map<String, Object>> titleItems = new ArrayList<>();
        // Tag texts in display order; the tag at position i gets the control key "label" + i.
        ArrayList<String> labelList = new ArrayList<>();

        // 默认信息判断
        if(openSourceObj != null){
            String open = openSourceObj.toString();
            if ("yes".equals(open)){
                labelList.add("开源");
            }else {
                labelList.add("加密");
            }
        }
        if(specialObj != null){
            String special = specialObj.toString();
            if("yes".equals(special)){
                labelList.add("专用");
            }
        }

        // Removes tags with the same keys left by an earlier bind, so that addControls does not
        // add a second copy.
        for (int i = 0; i < labelList.size(); i++) {
            titleContainer.deleteControls("label" + i);
        }
        for (int i = 0; i < labelList.size(); i++) {
            LabelAp labelAp = new LabelAp();
            labelAp.setId("label" + i);
            labelAp.setKey("label" + i);
            labelAp.setName(new LocaleString(labelList.get(i)));
            labelAp.setParentId(YSQ_FLEX_TITLE);


            // Keeps an existing style if the new LabelAp has one, so the margin, padding and
            // border below are applied to it.
            Style style = labelAp.getStyle();
            if (style == null) {
                style = new Style();
            }
            // 设置左边距
            Margin margin = new Margin();
            margin.setLeft("20px");
            style.setMargin(margin);
            // 设置填充左右padding值
            Padding padding = new Padding();
            padding.setLeft("8px");
            padding.setRight("8px");
            style.setPadding(padding);

            Border border = new Border();
            border.setLeft("5px");
            border.setRight("5px");
            border.setTop("2px");
            border.setBottom("2px");
            // 设置标签边框
            style.setBorder(border);
            labelAp.setStyle(style);

            // 设置前后景色
            labelAp.setForeColor("#ffffff");
            // Only the open-source tag is green; 加密 and 专用 both get the blue background.
            if (StringUtils.equals("开源", labelList.get(i))) {
                labelAp.setBackColor("#40bd6e");
            } else {
                labelAp.setBackColor("#108EE9");
            }
            // 设置圆角大小
            labelAp.setRadius("9px");
            // 添加LabelAp
            titleItems.add(labelAp.createControl());
        }
        titleContainer.addControls(titleItems);

        // A null helper field skips all detail loading; blank or non-JSON strings are rejected
        // inside initAppDetails.
        if (ysqAppUseHelper != null) {
            this.initAppDetails(ysqAppUseHelper.toString());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * @Description 注册事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // itemClick and beforeItemClick receive tbmain clicks, but both only return.
        this.addItemClickListeners("tbmain");
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {

        String itemKey = evt.getItemKey();
        if (StringUtils.isBlank(itemKey)) {
            return;
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (StringUtils.isBlank(itemKey)) {
            return;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
    }

    /**
     * Parses the helper JSON. It reads appCharacter.main, appCharacter.note, appScope and appMore,
     * with appMore holding objects that have name and href.
     */
    private void initAppDetails(String appUseHelper) {
        log.info("AppCenter表单页要加载的详细信息" + appUseHelper);
        if (StringUtils.isBlank(appUseHelper)) {
            return;
        }
        // 校验传入的字段是否为Json字符串
        if (!StringUtil.isJsonObject(appUseHelper)) {
            return;
        }

        JSONObject jsonObject = JSON.parseObject(appUseHelper);
        // 应用特色JSONObject
        JSONObject appCharacter = jsonObject.getJSONObject("appCharacter");
        // 应用范围JSONArray
        JSONArray appScope = jsonObject.getJSONArray("appScope");
        // 了解更多JSONArray
        JSONArray appMore = jsonObject.getJSONArray("appMore");

        // 应用特色字符信息
        JSONArray main = appCharacter.getJSONArray("main");
        JSONArray note = appCharacter.getJSONArray("note");

        // 主标签，注释标签，范围标签
        Object[] appCharMainArray = main.stream().toArray();
        Object[] appCharNoteArray = note.stream().toArray();
        Object[] appScopeArray = appScope.stream().toArray();

        // The three key prefixes differ, so labels in different containers never share a key. Main
        // and scope text use size 13, and notes use the smaller size 12.
        loadLabel("label_char_main", YSQ_FLEX_CHAR, appCharMainArray, 13);
        loadLabel("label_char_note", YSQ_FLEX_NOTE, appCharNoteArray, 12);
        loadLabel("label_scope", YSQ_FLEX_SCOPE, appScopeArray, 13);

        Map<String,Object> map = new HashMap<>();
        // Only the first appMore entry is used. Its href becomes the hyperlink URL and its name
        // the link text.
        if (!appMore.isEmpty()) {
            JSONObject appMoreJSONObject = appMore.getJSONObject(0);
            String moreName = appMoreJSONObject.getString("name");
            String moreHref = appMoreJSONObject.getString("href");
            final Hyperlink ysqHyper = this.getControl(YSQ_HYPER);
            ysqHyper.setUrl(moreHref);
            map.put("text", new LocaleString(moreName));
        }
        // Called even when appMore is empty, in which case the map carries no changes.
        this.getView().updateControlMetadata(YSQ_HYPER,map);
    }

    /**
     * @description 向流式布局中加载标签
     */
    private void loadLabel(String labelKey, String flexId, Object[] dataArray, int fontSize) {
        Container container = this.getView().getControl(flexId);
        List<Map<String, Object>> charLabelItems = new ArrayList<>();
        for (int i = 0; i < dataArray.length; i++) {
            container.deleteControls(labelKey + i);
        }
        for (int i = 0; i < dataArray.length; i++) {
            LabelAp labelAp = new LabelAp();
            labelAp.setId(labelKey + i);
            labelAp.setKey(labelKey + i);
            labelAp.setName(new LocaleString(dataArray[i].toString()));
            labelAp.setParentId(flexId);
            labelAp.setFontSize(fontSize);

            // 设置前景色
            labelAp.setForeColor("#aaaaaa");

            Style style = labelAp.getStyle();
            if (style == null) {
                style = new Style();
            }
            Padding padding = new Padding();
            padding.setLeft("22px");
            padding.setTop("5px");
            padding.setBottom("5px");
            style.setPadding(padding);
            labelAp.setStyle(style);

            // 添加LabelAp
            charLabelItems.add(labelAp.createControl());
        }
        container.addControls(charLabelItems);
    }
}
