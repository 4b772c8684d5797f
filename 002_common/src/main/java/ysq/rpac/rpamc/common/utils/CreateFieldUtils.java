/*
 * Builds form metadata controls: field appearances wrapping text, integer, decimal, attachment,
 * combo and checkbox fields, plus hyperlinks, buttons and labels. Every field builder starts from
 * createFiledAp, which gives the appearance its key as both id and key, a localized caption, a
 * #FFFFFF background and update-event firing. Each builder then attaches a field object that
 * carries the same key as id and key, its must-input flag and its type-specific settings.
 * Hyperlinks and labels reuse any existing style and replace only its margin, and both label
 * builders use #666666 text. Nothing is kept between calls; each method returns a new control.
 */
package ysq.rpac.rpamc.common.utils;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.AttachmentField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.HyperlinkAp;
import kd.bos.metadata.form.control.LabelAp;

/**
 * 创建字段控件
 */
public class CreateFieldUtils {
    /**
     * 创建公共字段
     * @param key
     * @param name
     * @return
     */
    public static FieldAp createFiledAp(String key ,String name){
        FieldAp fieldAp=new FieldAp();
        // Id and key get the same value, and every field builder in this class also sets its
        // field's id and key to that value.
        fieldAp.setId(key);
        fieldAp.setKey(key);
        fieldAp.setName(new LocaleString(name));
        fieldAp.setBackColor("#FFFFFF");
        // Every field builder below inherits this update-event setting and the white background,
        // since each one starts here.
        fieldAp.setFireUpdEvt(true);
        return fieldAp;
    }

    /**
     * 创建文本框字段
     * @param key
     * @param name
     * @param isPas 是否是密码框
     * @param isMust 是否必填
     * @param maxValue 文本长度
     * @param isVisible 是否可见
     * @return
     */
    public static FieldAp createTextField(String key , String name ,boolean isPas ,boolean isMust ,int maxValue,boolean isVisible){
        FieldAp fieldAp = createFiledAp(key, name);
        TextField field = new TextField();

        // The text field's editor properties are created and installed as its custom properties
        // before the other settings are applied.
        Map<String, Object> editor = field.createEditor();
        field.setCustomProperties(editor);
        field.setId(key);
        field.setKey(key);
        field.setPassword(isPas);
        field.setMustInput(isMust);
        // maxValue becomes the maximum text length.
        field.setMaxLength(maxValue);
        field.getMaxLength();
        fieldAp.setField(field);
        // The visibility setting is changed only when isVisible is false; otherwise the appearance
        // keeps its default.
        if (!isVisible){
            fieldAp.setVisible("");
        }
        return fieldAp;
    }

    /**
     * 创建数值字段
     * @param key
     * @param name
     * @param isMust
     * @param dataScope
     * @return
     */
    public static FieldAp createIntegerField(String key ,String name,boolean isMust, String dataScope){
        FieldAp fieldAp=createFiledAp(key,name);
        IntegerField integerField=new IntegerField();
        integerField.setId(key);
        integerField.setKey(key);
        // The data scope is taken from the dataScope argument.
        integerField.setDataScope(dataScope);
        integerField.setMustInput(isMust);
        fieldAp.setField(integerField);
        return fieldAp;
    }

    /**
     * 创建小数字段
     * @param key
     * @param name
     * @param isMust
     * @param precision
     * @param scale
     * @return
     */
    public static FieldAp createDecimalField(String key, String name, boolean isMust, int precision, int scale) {
        FieldAp fieldAp = createFiledAp(key, name);
        DecimalField decimalField = new DecimalField();
        decimalField.setId(key);
        decimalField.setKey(key);
        decimalField.setMustInput(isMust);
        // Scale and precision are passed through unchecked, so the caller must keep them
        // consistent with each other.
        decimalField.setScale(scale);
        decimalField.setPrecision(precision);
        fieldAp.setField(decimalField);
        return fieldAp;
    }

    /**
     * 创建附件字段
     * @param key
     * @param name
     * @param isMust
     * @param extendName
     * @return
     */
    @Deprecated
    public static FieldAp createFile(String key,String name ,boolean isMust, String extendName){
        FieldAp fieldAp=createFiledAp(key,name);
        AttachmentField attachmentField=new AttachmentField();
        attachmentField.setId(key);
        attachmentField.setKey(key);
        attachmentField.setMustInput(isMust);
        // extendName goes to the attachment field unchanged as its extension-name setting.
        attachmentField.setExtendName(extendName);
        fieldAp.setField(attachmentField);
        return fieldAp;
    }


    /**
     * 创建附件超链接字段
     * @param key
     * @param name
     * @param url
     * @return
     */
    public static HyperlinkAp createFileurl(String key, String name, String url){
        HyperlinkAp hyperlinkAp=new HyperlinkAp();
        hyperlinkAp.setLinkUrl(url);
        hyperlinkAp.setId(key);
        hyperlinkAp.setKey(key);
        hyperlinkAp.setName(new LocaleString(name));
        // An existing style is reused; a new Style is created only when the control has none.
        Style style = hyperlinkAp.getStyle();
        if (style == null) {
            style = new Style();
        }
        // The new Margin replaces any earlier margin, so only a 4px top and a 10px right margin
        // are set on the link.
        Margin margin = new Margin();
        margin.setTop("4px");
        margin.setRight("10px");
        style.setMargin(margin);
        hyperlinkAp.setStyle(style);
        return hyperlinkAp;
    }

    /**
     * 创建按钮
     * @param key
     * @param name
     * @return
     */
    public static ButtonAp createFileButton(String key ,String name){
        ButtonAp buttonAp=new ButtonAp();
        buttonAp.setId(key);
        buttonAp.setKey(key);
        buttonAp.setName(new LocaleString(name));
        // Width and height are fixed at 100px by 20px, given as LocaleString values.
        buttonAp.setWidth(new LocaleString("100px"));
        buttonAp.setHeight(new LocaleString("20px"));
        return buttonAp;
    }

    /**
     * 创建下拉框
     * @param key
     * @param name
     * @param isMust
     * @return
     */
    public static FieldAp createCombo(String key, String name, boolean isMust) {
        FieldAp fieldAp = createFiledAp(key, name);
        // No items are added to the combo field here; it gets only its key and must-input flag.
        ComboField comboField = new ComboField();
        comboField.setId(key);
        comboField.setKey(key);
        comboField.setMustInput(isMust);
        fieldAp.setField(comboField);
        return fieldAp;
    }

    /**
     * 创建复选框
     * @param key
     * @param name
     * @param isMust
     * @return
     */
    public static FieldAp createCheckBox(String key,String name,boolean isMust){
        FieldAp fieldAp=createFiledAp(key,name);
        CheckBoxField checkBoxField=new CheckBoxField();
        checkBoxField.setId(key);
        checkBoxField.setKey(key);
        checkBoxField.setMustInput(isMust);
        checkBoxField.setShowStyle(2);
        fieldAp.setField(checkBoxField);
        return fieldAp;
    }

    /**
     * 创建标签
     * @param key
     * @param name
     * @return
     */
    public static LabelAp createLable(String key,String name){
        LabelAp labelAp = new LabelAp();
        labelAp.setKey(key);
        labelAp.setId(key);
        labelAp.setName(new LocaleString(name));
        // Same style reuse as the hyperlink: the margin is replaced by a 7px bottom margin only.
        Style style = labelAp.getStyle();
        if (style == null){
            style = new Style();
        }
        Margin margin = new Margin();
        margin.setBottom("7px");
        style.setMargin(margin);
        labelAp.setStyle(style);
        labelAp.setForeColor("#666666");
        return labelAp;
    }

    /**
     * 创建附件标签文本
     * @param key
     * @param name
     * @return
     */
    public static LabelAp createLableFile(String key,String name){
        LabelAp labelAp = new LabelAp();
        labelAp.setKey(key);
        labelAp.setId(key);
        labelAp.setName(new LocaleString(name));
        Style style = labelAp.getStyle();
        if (style == null){
            style = new Style();
        }
        // This differs from createLable only in the margin: 6px top and 10px right instead of 7px
        // bottom, which matches the hyperlink's right spacing.
        Margin margin = new Margin();
        margin.setTop("6px");
        margin.setRight("10px");
        style.setMargin(margin);
        labelAp.setStyle(style);
        labelAp.setForeColor("#666666");
        return labelAp;
    }


}
