/*
 * Holds a fixed client package download address, its Chinese display label and a matching studio
 * version string.
 */
package ysq.rpac.rpamc.common.constant;

public class YsqClientDownloadUrlConstant {

    public static final String CLIENT_DOWNLOAD_URL = "https://downloads.example/client/RPAClient.V6.0.0_2023.3.2.0.zip";

    public static final String CLIENT_DOWNLOAD_NAME = "机器人客户端下载地址";

    public static final String STUTIO_VER = "2023.3.2.0";

}
