package ysq.rpac.rpamc.common.constant;

/**
 * Marker for the constant holders of bill entry entities. It declares no members, for the same
 * reason as YsqBaseConstant.
 */
public interface YsqBillBaseConstant {
}
