/**
 * Captions of the main menu, indexed by menuIndex 0-7.
 */
final class MenuLabels {
    static final String[] labels = {"开始游戏", "继续游戏", "更多游戏", "音乐设置", "排行榜", "游戏帮助", "关于",
            "退出游戏"};
}
