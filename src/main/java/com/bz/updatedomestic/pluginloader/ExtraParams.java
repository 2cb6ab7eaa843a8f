package com.bz.updatedomestic.pluginloader;

/**
 * Description: 宿主的额外信息
 */
public class ExtraParams {
    /**
     *  游戏id
     */
    public static String gameId ;

    static {
        // 在这里获取gameId
        gameId = "YOUR_GAME_ID";
    }
}
