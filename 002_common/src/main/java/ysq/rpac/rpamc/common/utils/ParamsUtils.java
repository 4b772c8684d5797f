/*
 * Builds a form-designer flex panel of input controls from a list of ParamsVo parameter
 * definitions, with one branch per parameter type string. Both createDynamicPanel overloads walk
 * the list in order. For each parameter they derive a per-user control key, pick a caption and a
 * required flag, and append the matching controls to the panel. Excel range and cell parameters
 * also go through createExecl, which expands a JSON default value into indented text fields. The
 * three-argument overload also builds file-upload rows and reports their button keys through the
 * caller's list, while the two-argument overload emits nothing for file parameters.
 */
package ysq.rpac.rpamc.common.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.HyperlinkAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.servicehelper.user.UserServiceHelper;

import ysq.rpac.rpamc.common.model.ParamsVo;

public class ParamsUtils {

    /**
     * Returns a panel keyed flexId that includes file-upload rows, and appends each upload button
     * key to fileButtonkey. That list is therefore mutated, must be non-null, and keeps growing if
     * it is reused across calls. Types are matched exactly and case-sensitively, so a type that
     * matches no branch adds no control, and an empty list yields an empty panel.
     */
    public static FlexPanelAp createDynamicPanel(List<ParamsVo> paramsVos, String flexId, List<String> fileButtonkey) {
        FlexPanelAp headPanelAp = new FlexPanelAp();
        headPanelAp.setKey(flexId);
        // 参数输入控件
        long currentUserId = UserServiceHelper.getCurrentUserId();
        // Every key is prefixed with the user id read above: user 1001 and parameter "path" give
        // "1001_path". Two parameters with the same name in one list therefore produce identical
        // keys.
        for (ParamsVo paramsVo : paramsVos) {
            String paramsName = paramsVo.getParamsName();
            String paramsDesc = paramsVo.getParamsDesc();
            String paramsType = paramsVo.getParamsType();
            String paramsRequired = paramsVo.getParamsRequired();
            boolean required = false;
            // Only the exact string "1" makes the control required; "true", "Y" or a blank value
            // leave it optional.
            if (StringUtils.isNotBlank(paramsRequired) && "1".equals(paramsRequired)) {
                required = true;
            }
            // 不能字段标识重复
            String key = currentUserId + "_" + paramsName;
            // 字符串类型
            if ("string".equals(paramsType) || "path".equals(paramsType) || "cfile".equals(paramsType)) {
                // The caption is the description when it is non-blank, otherwise the raw parameter
                // name; every branch below repeats this same choice.
                String name = paramsName;
                if (StringUtils.isNotBlank(paramsDesc)) {
                    name = paramsDesc;
                }
                // The string, path and cfile types all become the same text input. The passwd
                // branch below differs only in its third argument, which is true there and false
                // here.
                FieldAp textField = CreateFieldUtils.createTextField(key, name, false, required, 200000, true);
                headPanelAp.getItems().add(textField);
            }
            // 密码
            if ("passwd".equals(paramsType)) {
                String name = paramsName;
                if (StringUtils.isNotBlank(paramsDesc)) {
                    name = paramsDesc;
                }
                FieldAp textField = CreateFieldUtils.createTextField(key, name, true, required, 200000, true);
                headPanelAp.getItems().add(textField);
            }
            // 整型
            if ("int".equals(paramsType)) {
                String name = paramsName;
                if (StringUtils.isNotBlank(paramsDesc)) {
                    name = paramsDesc;
                }
                FieldAp integerField = CreateFieldUtils.createIntegerField(key, name, required,"[-999999999999,999999999999]");
                headPanelAp.getItems().add(integerField);
            }
            // 浮点型
            if ("float".equals(paramsType)) {
                String name = paramsName;
                if (StringUtils.isNotBlank(paramsDesc)) {
                    name = paramsDesc;
                }
                FieldAp decimalField = CreateFieldUtils.createDecimalField(key, name, required, 38, 20);
                headPanelAp.getItems().add(decimalField);
            }
            // 文件
            if ("file".equals(paramsType)) {
                String name = paramsName;
                if (StringUtils.isNotBlank(paramsDesc)) {
                    name = paramsDesc;
                }
                // 创建一个水平的布局
                FlexPanelAp headPanelApFile = new FlexPanelAp();
                // Each file row's key adds the parameter's control key to flexId + "file", so
                // sibling panels keep distinct keys.
                headPanelApFile.setKey(flexId + "file_" + key);
                // The label, text fields, link and button below sit side by side in this
                // sub-panel, which is then added as a single item of the outer panel.
                headPanelApFile.setJustifyContent("space-bewteen");
                Style style = new Style();
                Margin margin = new Margin();
                margin.setBottom("7px");
                style.setMargin(margin);
                // The 7px bottom margin separates consecutive file rows.
                headPanelApFile.setStyle(style);

                LabelAp labelAp = CreateFieldUtils.createLableFile(key + "_label", name);
                // The two text fields keyed key_text and key_name use their own key as caption and
                // pass false as the required flag and as the final argument, unlike the inputs
                // above that pass true.
                FieldAp fieldAp = CreateFieldUtils.createTextField(key + "_text", key + "_text", false, false, 200000, false);
                FieldAp fieldAp1 = CreateFieldUtils.createTextField(key + "_name", key + "_name", false, false, 200000, false);
                // The download link is built from the parameter's default value.
                HyperlinkAp decimalField = CreateFieldUtils.createFileurl(key + "_url", "下载文件", paramsVo.getParamsDefValue());
                // The upload button uses the bare parameter key, which is the same string added to
                // fileButtonkey below, so a button with that key can be matched back to this
                // parameter.
                ButtonAp button = CreateFieldUtils.createFileButton(key, "上传文件");
                headPanelApFile.getItems().add(labelAp);
                headPanelApFile.getItems().add(fieldAp);
                headPanelApFile.getItems().add(fieldAp1);
                headPanelApFile.getItems().add(decimalField);
                headPanelApFile.getItems().add(button);
                headPanelAp.getItems().add(headPanelApFile);
                // Entries are appended in parameter order, one per file parameter.
                fileButtonkey.add(key);
            }
            // excel区域
            if ("excel_range".equals(paramsType)) {
                String name = paramsName;
                if (StringUtils.isNotBlank(paramsDesc)) {
                    name = paramsDesc;
                }
                // The caption label takes the bare parameter key. createExecl then adds one text
                // field per JSON entry directly to the outer panel, so those fields follow the
                // label rather than sitting in a sub-panel.
                LabelAp lable = CreateFieldUtils.createLable(key, name);
                headPanelAp.getItems().add(lable);

                String paramsDefValue = paramsVo.getParamsDefValue();
                createExecl(key, paramsDefValue, required, headPanelAp, flexId);
            }
            // excel单元格
            if ("excel_cell".equals(paramsType)) {
                String name = paramsName;
                if (StringUtils.isNotBlank(paramsDesc)) {
                    name = paramsDesc;
                }
                // Excel cell parameters are handled exactly like Excel ranges; only the type
                // string differs.
                LabelAp lable = CreateFieldUtils.createLable(key, name);
                headPanelAp.getItems().add(lable);

                String paramsDefValue = paramsVo.getParamsDefValue();
                createExecl(key, paramsDefValue, required, headPanelAp, flexId);
            }
            // 复选框
            if ("checkbox".equals(paramsType)) {
                String name = paramsName;
                if (StringUtils.isNotBlank(paramsDesc)) {
                    name = paramsDesc;
                }
                FieldAp checkBox = CreateFieldUtils.createCheckBox(key, name, required);
                // Any style the factory already set is kept, and only its padding is replaced with
                // a 15px bottom padding.
                Style style = checkBox.getStyle();
                if (style == null) {
                    style = new Style();
                }
                Padding padding = new Padding();
                padding.setBottom("15px");
                style.setPadding(padding);
                checkBox.setStyle(style);

                headPanelAp.getItems().add(checkBox);
            }
            // 下拉框
            if ("select".equals(paramsType)) {
                String name = paramsName;
                if (StringUtils.isNotBlank(paramsDesc)) {
                    name = paramsDesc;
                }
                // No options are added to the combo box here.
                FieldAp decimalField = CreateFieldUtils.createCombo(key, name, required);
                headPanelAp.getItems().add(decimalField);
            }
        }
        return headPanelAp;
    }


    /**
     * Runs the same walk as the three-argument overload, except that "file" parameters produce no
     * controls and no button keys are collected. Every other type yields the same controls and
     * keys.
     */
    public static FlexPanelAp createDynamicPanel(List<ParamsVo> paramsVos, String flexId) {
        FlexPanelAp headPanelAp = new FlexPanelAp();
        headPanelAp.setKey(flexId);
        // 参数输入控件
        long currentUserId = UserServiceHelper.getCurrentUserId();
        for (ParamsVo paramsVo : paramsVos) {
            String paramsName = paramsVo.getParamsName();
            String paramsDesc = paramsVo.getParamsDesc();
            String paramsType = paramsVo.getParamsType();
            String paramsRequired = paramsVo.getParamsRequired();
            boolean required = false;
            if (StringUtils.isNotBlank(paramsRequired) && "1".equals(paramsRequired)) {
                required = true;
            }
            // 不能字段标识重复
            String key = currentUserId + "_" + paramsName;
            // 字符串类型
            if ("string".equals(paramsType) || "path".equals(paramsType) || "cfile".equals(paramsType)) {
                String name = paramsName;
                if (StringUtils.isNotBlank(paramsDesc)) {
                    name = paramsDesc;
                }
                FieldAp textField = CreateFieldUtils.createTextField(key, name, false, required, 200000, true);
                headPanelAp.getItems().add(textField);
            }
            // 密码
            if ("passwd".equals(paramsType)) {
                String name = paramsName;
                if (StringUtils.isNotBlank(paramsDesc)) {
                    name = paramsDesc;
                }
                FieldAp textField = CreateFieldUtils.createTextField(key, name, true, required, 200000, true);
                headPanelAp.getItems().add(textField);
            }
            // 整型
            if ("int".equals(paramsType)) {
                String name = paramsName;
                if (StringUtils.isNotBlank(paramsDesc)) {
                    name = paramsDesc;
                }
                FieldAp integerField = CreateFieldUtils.createIntegerField(key, name, required,"[-999999999999,999999999999]");
                headPanelAp.getItems().add(integerField);
            }
            // 浮点型
            if ("float".equals(paramsType)) {
                String name = paramsName;
                if (StringUtils.isNotBlank(paramsDesc)) {
                    name = paramsDesc;
                }
                FieldAp decimalField = CreateFieldUtils.createDecimalField(key, name, required, 38, 20);
                headPanelAp.getItems().add(decimalField);
            }
            // 文件类型在此不生成控件
            if ("file".equals(paramsType)) {
            }
            // excel区域
            if ("excel_range".equals(paramsType)) {
                String name = paramsName;
                if (StringUtils.isNotBlank(paramsDesc)) {
                    name = paramsDesc;
                }
                LabelAp lable = CreateFieldUtils.createLable(key, name);
                headPanelAp.getItems().add(lable);

                String paramsDefValue = paramsVo.getParamsDefValue();
                createExecl(key, paramsDefValue, required, headPanelAp, flexId);
            }
            // excel单元格
            if ("excel_cell".equals(paramsType)) {
                String name = paramsName;
                if (StringUtils.isNotBlank(paramsDesc)) {
                    name = paramsDesc;
                }
                LabelAp lable = CreateFieldUtils.createLable(key, name);
                headPanelAp.getItems().add(lable);

                String paramsDefValue = paramsVo.getParamsDefValue();
                createExecl(key, paramsDefValue, required, headPanelAp, flexId);
            }
            // 复选框
            if ("checkbox".equals(paramsType)) {
                String name = paramsName;
                if (StringUtils.isNotBlank(paramsDesc)) {
                    name = paramsDesc;
                }
                FieldAp checkBox = CreateFieldUtils.createCheckBox(key, name, required);
                Style style = checkBox.getStyle();
                if (style == null) {
                    style = new Style();
                }
                Padding padding = new Padding();
                padding.setBottom("15px");
                style.setPadding(padding);
                checkBox.setStyle(style);

                headPanelAp.getItems().add(checkBox);
            }
            // 下拉框
            if ("select".equals(paramsType)) {
                String name = paramsName;
                if (StringUtils.isNotBlank(paramsDesc)) {
                    name = paramsDesc;
                }
                FieldAp decimalField = CreateFieldUtils.createCombo(key, name, required);
                headPanelAp.getItems().add(decimalField);
            }
        }
        return headPanelAp;
    }

    /**
     * Parses paramsDefValue as a JSON object and, when this gives a map, adds one text field per
     * JSON key to headPanelAp. Each field carries the caller's required flag, is parented to
     * flexId and is indented 20px. If parsing returns null, nothing is added.
     */
    private static void createExecl(String key, String paramsDefValue, boolean required, FlexPanelAp headPanelAp, String flexId) {
        JSONObject jsonObject = JSON.parseObject(paramsDefValue);
        Map<String, String> map = jsonObject == null ? null : (Map<String, String>) jsonObject.toJavaObject(Map.class);
        if (map != null) {
            // SheetName 排在最前，其余按键名排序
            TreeMap<String, String> treeMap = new TreeMap<>(new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    if (o1.equals("SheetName")) {
                        return -1;
                    }
                    if (o2.equals("SheetName")) {
                        return 1;
                    }
                    return o1.compareTo(o2);
                }
            });
            treeMap.putAll(map);
            Set<Map.Entry<String, String>> entries = treeMap.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                String textKey = entry.getKey();
                // The field key joins the parameter key and the JSON key, e.g. "1001_rng" + "_" +
                // "SheetName" gives "1001_rng_SheetName"; the caption is the bare JSON key.
                textKey = key + "_" + textKey;
                FieldAp textField = CreateFieldUtils.createTextField(textKey, entry.getKey(), false, required, 200000, true);
                // The parent id is the outer panel's key, which is also headPanelAp's key when
                // called from createDynamicPanel.
                textField.setParentId(flexId);
                Style style = textField.getStyle();
                if (style == null) {
                    style = new Style();
                }

                // 设置左边距为20px
                Margin margin = new Margin();
                margin.setLeft("20px");
                // Any existing margin is replaced by one that sets only the left side.
                style.setMargin(margin);
                textField.setStyle(style);
                headPanelAp.getItems().add(textField);
            }
        }
    }
}
