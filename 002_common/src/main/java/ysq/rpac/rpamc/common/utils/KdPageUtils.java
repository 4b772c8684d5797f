/*
 * Builds show parameters that open a list, a bill or a plain form with a given show type and
 * custom parameters, and offers small helpers for upload UIDs, a caption-change map and random
 * bill numbers. The returned parameters are only configured here, not shown.
 */
package ysq.rpac.rpamc.common.utils;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;

public class KdPageUtils {


    /**
     * @discription 列表页面参数设置
     * @param formId
     * @param showType
     * @return kd.bos.list.ListShowParameter
     */
    public static ListShowParameter toListPage(String formId, ShowType showType , Map<String, Object> param){
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId(formId);
        // Sets the show type on the parameter's existing open style, whereas toBillPage assigns a
        // new OpenStyle.
        listShowParameter.getOpenStyle().setShowType(showType);
        listShowParameter.setCustomParams(param);
        return listShowParameter;
    }


    /**
     * @discription 详情页面参数设置
     * @param formId
     * @param pkId
     * @param showType
     * @return kd.bos.bill.BillShowParameter
     */
    public static  BillShowParameter toBillPage(String formId, Long pkId, ShowType showType , Map<String, Object> param){
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId(formId);
        billShowParameter.setPkId(pkId);
        // A fresh OpenStyle replaces the default one, with only the show type set on it.
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(showType);
        billShowParameter.setOpenStyle(openStyle);
        billShowParameter.setCustomParams(param);
        return billShowParameter;
    }

    /**
     * @discription 表单页面参数设置
     * @param formId
     * @param showType
     * @return kd.bos.form.FormShowParameter
     */
    public static FormShowParameter toFormPage (String formId, ShowType showType , Map<String, Object> param){
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.getOpenStyle().setShowType(showType);
        formShowParameter.setCustomParams(param);
        return formShowParameter;
    }


    // 获取文件上传的UID
    public static String generateFileUID() {
        // Produces "rc-upload-<current millis>-<0 to 99>", e.g. "rc-upload-<millis>-42"; two calls
        // in the same millisecond repeat a UID with a one-in-a-hundred chance.
        StringBuffer uid = new StringBuffer();
        uid.append("rc-upload-")
                .append(System.currentTimeMillis())
                .append("-")
                .append(new SecureRandom().nextInt(100));
        return uid.toString();
    }

    /**
     * 修改界面控件信息
     */
    public static Map<String, Object> updateControlCaption( String name) {
        // Returns {"caption": {"zh_CN": name}}, so only the simplified-Chinese caption is set.
        HashMap<String,Object> controlName =new HashMap<>();
        controlName.put("zh_CN",name);
        HashMap<String, Object> map = new HashMap<>();
        map.put("caption", controlName);
        return map;
    }

    /**
     * 自动生成单据编号
     */
    public static String getBillNo(){
        SimpleDateFormat sdf=new SimpleDateFormat("yyyyMM");
        String format = sdf.format(new Date());
        // Math.random() lies in [0,1), so i runs from 10000 to 99999 and always has five digits,
        // giving e.g. "RPAprocess_<yyyyMM>_12345" with the month taken from the default time zone.
        int i = (int) (Math.random() * 90000 + 10000);
        String billNo="RPAprocess_"+format+"_"+i;
        return billNo;
    }

}
