package db;

// A task of a level (id, position, answer, rate, type) and the names of the levels and task types.
public class LevelData {

    // Filled from resources by the activities
    public static String[] taskTypes, levelTitles, levelTitlesShort, levelTitlesShort2;

    // Level codes by level index; '0' means no level
    public static final String[] codes = {"0", "1", "2", "3", "4", "5", "6"};

    public long id = -1; // -1 means no task
    public String fen = "", answer = "", type = "0";
    public int rate;

    // Index of a level code, 0 for none
    public static int levelIndex(char level) {
        return (level >= '1' && level <= '6') ? level - '0' : 0;
    }
}
