package ysq.rpac.rpamc.common.constant;

/**
 * @Description: 树型基本常量
 */
public interface YsqTreeBaseDataConstant {
    /**
     * 树型基础数据表 编码全路径属性
     */
    String FLONGNUMBER = "longnumber";

    /**
     * 树型基础数据表 级次属性
     */
    String FLEVEL = "level";

    /**
     * 树型基础数据表 是否是叶子属性
     */
    String FISLEAF = "isleaf";

    /**
     * 父节点
     */
    String FPARENTID = "parent";

}
