package ysq.rpac.rpamc.common.constant;

/**
 * Base data field names shared by the constant classes that implement this interface; they are
 * implicitly public static final.
 */
public interface YsqBaseDataConstant {
    //  应用标识
    String APP_ID_YSQ_RPAMC = "ysq_rpamc";

    //标识
    String FID = "id";

    //编号
    String FNUMBER = "number";

    //名称
    String FNAME = "name";

    //数据状态
    String FSTATUS = "status";

    //创建人
    String CREATORID = "creator";

    //修改人
    String FMODIFIERID = "modifier";

    //是否有效
    String FENABLE = "enable";

    //创建日期
    String CREATE_TIME = "createtime";

    //修改日期
    String MODIFY_TIME = "modifytime";

    //创建组织
    String FCREATEORGID = "createorg";

    //使用组织
    String FORGID = "org";
    
    //控制策略
    String CTRLSTRATEGY = "ctrlstrategy";

}
