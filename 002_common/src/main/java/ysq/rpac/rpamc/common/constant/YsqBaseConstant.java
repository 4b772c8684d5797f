package ysq.rpac.rpamc.common.constant;

/**
 * Marker for the constant holders of bill entities. It declares no members: the implementers
 * declare their own static selAllFileds()/paramsKeyList(), which an instance method of the same
 * name here would clash with.
 */
public interface YsqBaseConstant {
}
