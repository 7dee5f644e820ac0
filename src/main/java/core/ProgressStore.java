package core;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import db.LevelData;
import flags.Flag;
import info.norlevik.norlevik.R;
import model.LevelViewModel;
import model.Signals;

/**
 * The user's progress: kept in the shared preferences (keys end with the user's id), sent to the
 * database when online. Tasks of each level are cached in files, so the game also runs offline.
 */
public class ProgressStore {

    public interface Listener {
    }

    // Tasks of each level, read from the cache files; initQueue() empties it
    private static final Map<Character, LevelData[]> levelCache = new HashMap<>();

    public SharedPreferences preferences;
    public FirebaseDatabase database;
    public String userId, userName;
    public boolean online, locked, closing;
    public Listener listener;
    public LevelViewModel viewModel;
    public List<Long> progress; // ids of solved tasks
    public int queuePosition;
    public Flag flag;
    public File filesDir;
    public int typeCount;

    public static ProgressStore create(FirebaseUser user, SharedPreferences preferences, File filesDir, Resources res) {
        ProgressStore store = new ProgressStore();
        store.preferences = preferences;
        store.filesDir = filesDir;
        store.database = FirebaseDatabase.getInstance();
        store.userId = user == null ? "" : user.getUid();
        store.userName = user == null ? "" : user.getDisplayName();
        store.typeCount = res.getStringArray(R.array.task_types).length;
        store.progress = store.readIds("solved_");
        store.queuePosition = preferences.getInt("queue_pos_" + store.userId, -1);
        return store;
    }

    private String key(String name) {
        return name + userId;
    }

    private List<Long> readIds(String name) {
        List<Long> ids = new ArrayList<>();
        for (String s : preferences.getString(key(name), "").trim().split(" "))
            if (!s.isEmpty()) ids.add(Long.parseLong(s));
        return ids;
    }

    private static String join(List<Long> ids) {
        StringBuilder sb = new StringBuilder();
        for (Long id : ids) sb.append(id).append(' ');
        return sb.toString().trim();
    }

    public char readLevel() {
        return preferences.getString(key("level_"), "0").charAt(0);
    }

    public char getCurrentLevel() {
        return readLevel();
    }

    public double readRating() {
        return preferences.getFloat(key("rating_"), -1f);
    }

    public int readAutoNext() {
        return preferences.getInt(key("setting_next_"), 0);
    }

    // The time the user first reached user level 5 or 6 is kept until the database has it
    public void reachLevel(int level) {
        if (level >= 5 && readPending(level) == 0L && preferences.getLong(key("award_" + level + "_"), 0L) <= 0L)
            preferences.edit().putLong(key("pending_" + level + "_"), System.currentTimeMillis()).apply();
        sendPending(readPending(5), readPending(6));
    }

    public long readPending(int level) {
        return preferences.getLong(key("pending_" + level + "_"), 0L);
    }

    // Sends the times the user became master (5) or grandmaster (6); they are cleared once stored
    public void sendPending(long first, long second) {
        Map<String, Object> update = new HashMap<>();
        if (first > 0) update.put("a5", first);
        if (second > 0) update.put("a6", second);
        if (!online || update.isEmpty()) return;
        database.getReference("_users_").child(userId).updateChildren(update).addOnSuccessListener(v -> {
            SharedPreferences.Editor ed = preferences.edit();
            for (String k : update.keySet())
                ed.remove(key("pending_" + k.charAt(1) + "_")).putLong(key("award_" + k.charAt(1) + "_"), (Long) update.get(k));
            ed.apply();
        });
    }

    // Task types the filter lets through, by type code
    public boolean[] readOptions() {
        String saved = preferences.getString(key("filter_"), "");
        boolean[] options = new boolean[typeCount];
        for (int i = 0; i < typeCount; i++) options[i] = i >= saved.length() || saved.charAt(i) == '1';
        return options;
    }

    public void writeOptions(boolean[] options) {
        StringBuilder sb = new StringBuilder();
        for (boolean b : options) sb.append(b ? '1' : '0');
        preferences.edit().putString(key("filter_"), sb.toString()).apply();
    }

    public int[] getDoneAmounts() {
        int[] done = new int[7];
        String[] parts = preferences.getString(key("done_"), "").trim().split(" ");
        for (int i = 0; i < parts.length && i < 7; i++)
            if (!parts[i].isEmpty()) done[i] = Integer.parseInt(parts[i]);
        return done;
    }

    // Stores the solved counts per level ("c" in the database) and their sum
    public void writeDone(int[] done) {
        StringBuilder sb = new StringBuilder();
        long sum = 0;
        for (int n : done) {
            sb.append(n).append(' ');
            sum += n;
        }
        preferences.edit().putString(key("done_"), sb.toString().trim()).putLong(key("task_cnt_"), sum).apply();
    }

    // Offline the task count comes from the stored counts per level
    public void loadOffline() {
        writeDone(getDoneAmounts());
    }

    // Progress read from the database replaces the stored one
    public void writeProgress(double rating, char level, int[] done, List<Long> solved, long award5, long award6) {
        progress = solved;
        preferences.edit().putFloat(key("rating_"), (float) rating).putString(key("level_"), String.valueOf(level))
                .putString(key("solved_"), join(solved)).putLong(key("award_5_"), award5)
                .putLong(key("award_6_"), award6).apply();
        writeDone(done);
    }

    /**
     * A finished task: the rating is stored, a solved task counts for its level. The same is
     * written to the user's entry in the database.
     */
    public void saveResult(LevelData task, char level, boolean solved, double rating, int state) {
        Map<String, Object> update = new HashMap<>();
        int[] done = getDoneAmounts();
        int index = LevelData.levelIndex(level);
        if (solved && !progress.contains(task.id)) {
            progress.add(task.id);
            done[index]++;
            writeDone(done);
            update.put("s/" + task.id, true);
        }
        preferences.edit().putFloat(key("rating_"), (float) rating).putString(key("solved_"), join(progress))
                .putInt(key("task_state_"), state).apply();
        update.put("r", rating);
        update.put("l", String.valueOf(level));
        update.put("c/" + index, done[index]);
        database.getReference("_users_").child(userId).updateChildren(update); // kept by the client until it is online
    }

    public void writeState(int state, int step) {
        preferences.edit().putInt(key("task_state_"), state).putInt(key("game_step_"), step).apply();
    }

    // The saved task is out of play until its next move: a start in between takes it up from its first move
    public void resetTask() {
        preferences.edit().putInt(key("task_state_"), 0).apply();
    }

    public void writeRepeat(long repeatTaskId, boolean repeating) {
        preferences.edit().putLong(key("task_id_repeat_"), repeatTaskId)
                .putBoolean(key("task_is_repeating_"), repeating).apply();
    }

    // Keys are the prefix, the field and the user's id, e.g. "task_fen_" + userId
    public LevelData readTask(String prefix) {
        long id = preferences.getLong(key(prefix + "id_"), -1L);
        if (id < 0) return null;
        LevelData task = new LevelData();
        task.id = id;
        task.fen = preferences.getString(key(prefix + "fen_"), "");
        task.answer = preferences.getString(key(prefix + "ans_"), "");
        task.rate = preferences.getInt(key(prefix + "rate_"), 0);
        task.type = preferences.getString(key(prefix + "type_"), "0");
        return task;
    }

    // null clears the task stored under the prefix
    public void writeTask(String prefix, LevelData task) {
        SharedPreferences.Editor ed = preferences.edit();
        if (task == null) ed.putLong(key(prefix + "id_"), -1L);
        else ed.putLong(key(prefix + "id_"), task.id).putString(key(prefix + "fen_"), task.fen)
                .putString(key(prefix + "ans_"), task.answer).putInt(key(prefix + "rate_"), task.rate)
                .putString(key(prefix + "type_"), task.type);
        ed.apply();
    }

    private File taskFile(char level) {
        return new File(filesDir, "tasks_" + level + ".json");
    }

    public LevelData[] readLevelTasks() {
        return readLevelTasks(readLevel());
    }

    public LevelData[] readLevelTasks(char level) {
        LevelData[] tasks = levelCache.get(level);
        if (tasks != null) return tasks;
        tasks = new LevelData[0];
        File file = taskFile(level);
        if (file.exists()) {
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                byte[] bytes = new byte[(int) file.length()];
                in.readFully(bytes);
                tasks = parse(new JSONObject(new String(bytes, StandardCharsets.UTF_8)));
            } catch (Exception e) {
                Log.e("PuzzleApp", "readLevelTasks: " + e.getMessage());
            }
        }
        levelCache.put(level, tasks);
        return tasks;
    }

    private static LevelData[] parse(JSONObject json) {
        List<LevelData> list = new ArrayList<>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String id = it.next();
            JSONObject t = json.optJSONObject(id);
            if (t == null) continue;
            LevelData task = new LevelData();
            task.id = Long.parseLong(id);
            task.fen = t.optString("f");
            task.answer = t.optString("a");
            task.rate = t.optInt("r");
            task.type = t.optString("t", "0");
            list.add(task);
        }
        LevelData[] tasks = list.toArray(new LevelData[0]);
        Arrays.sort(tasks, (a, b) -> Long.compare(a.id, b.id));
        return tasks;
    }

    // The tasks of a level as the database gives them ("tasks/<level>"), kept in its cache file
    public LevelData[] saveLevelTasks(char level, DataSnapshot snapshot) {
        Object value = snapshot.getValue();
        JSONObject json = value instanceof Map ? new JSONObject((Map<?, ?>) value) : new JSONObject();
        try (FileOutputStream out = new FileOutputStream(taskFile(level))) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.e("PuzzleApp", "saveLevelTasks: " + e.getMessage());
        }
        LevelData[] tasks = parse(json);
        levelCache.put(level, tasks);
        return tasks;
    }

    public LevelData[][] getTasks() {
        LevelData[][] tasks = new LevelData[7][];
        for (int i = 0; i < 7; i++) tasks[i] = readLevelTasks(LevelData.codes[i].charAt(0));
        return tasks;
    }

    public static void initQueue() {
        levelCache.clear();
    }

    public List<Long> readQueue() {
        return readIds("queue_");
    }

    // The queue of a level: its unsolved tasks in order; kept while it belongs to that level
    public void createQueue(char level) {
        if (queuePosition >= 0 && preferences.getString(key("queue_level_"), "").equals(String.valueOf(level)))
            return;
        buildQueue(level, readLevelTasks(level));
    }

    public List<Long> buildQueue(char level, LevelData[] tasks) {
        List<Long> queue = new ArrayList<>();
        for (LevelData t : tasks) if (!progress.contains(t.id)) queue.add(t.id);
        queuePosition = 0;
        preferences.edit().putString(key("queue_"), join(queue)).putInt(key("queue_pos_"), 0)
                .putString(key("queue_level_"), String.valueOf(level)).apply();
        return queue;
    }

    /**
     * The next task of the queue whose type the filter lets through; at the end the queue starts
     * again with the tasks still unsolved. Null when none is left: filtered[0] tells whether the
     * filter held tasks back.
     */
    public LevelData nextTask(char level, LevelData[] tasks, boolean[] options, boolean[] filtered) {
        List<Long> queue;
        if (preferences.getString(key("queue_level_"), "").equals(String.valueOf(level))) {
            queue = readQueue();
            queuePosition = preferences.getInt(key("queue_pos_"), 0); // the levels screen may have made it
        } else queue = buildQueue(level, tasks);
        for (boolean rebuilt = false; ; ) {
            if (queuePosition < 0 || queuePosition >= queue.size()) {
                if (rebuilt) return null;
                queue = buildQueue(level, tasks);
                rebuilt = true;
                continue;
            }
            long id = queue.get(queuePosition++);
            preferences.edit().putInt(key("queue_pos_"), queuePosition).apply();
            for (LevelData t : tasks) {
                if (t.id != id || progress.contains(id)) continue;
                int type = t.type.isEmpty() ? 0 : Character.digit(t.type.charAt(0), 10);
                if (type >= 0 && type < options.length && !options[type]) filtered[0] = true;
                else return t;
            }
        }
    }

    // The level picked on the levels screen becomes the user's level; LevelSyncThread sends it
    public void selectLevel(char level, LevelData[] tasks) {
        locked = true;
        preferences.edit().putString(key("level_"), String.valueOf(level)).apply();
        buildQueue(level, tasks);
        viewModel.commandData.setValue(Signals.command(1500));
    }
}
