package game;

import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import chess.Move;
import core.ProgressLoader;
import core.ProgressStore;
import core.Puzzle;
import db.LevelData;
import info.norlevik.norlevik.R;
import model.Signals;

/**
 * The game of the main screen: the user's progress, the task being solved and its board. The
 * screen follows it through taskInfoData, positionData and the codes sent on messageData:
 * 1000 progress loading, 1100 task shown, 2300 task loading, 2400 board settings changed,
 * 3001 wrong move (retry or give up), 3005 prompt hidden, 3100 announcement, 3200 interstitial
 * ad, 3300 the notice text.
 */
public class GameViewModel extends ViewModel implements ProgressStore.Listener {

    public static final String START_FEN = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";

    // The user levels 2 to 6 begin at these ratings (5 master, 6 grandmaster)
    public static final int[] LEVEL_RATINGS = {0, 1200, 1400, 1600, 1800, 2000};

    public static String textTask, textRate, textMoveRight, textMoveWrong, textLoadingTask, textLoadingData,
            textPleaseWait, textLevelCompleteCongrats, textLevelAllTasks, textLevelSelectNext,
            textNoTasksByFilter, textChangeFilter, textUserLevelA, textUserLevelB, textError;

    // The board as the screen draws it; status "G" right move, "E" wrong move, "L" given up
    public static class Position {
        public String[] rows;
        public String status = "", target = "", selected = "", lastMove = "", hint = "";

        public Position(String fen) {
            rows = Puzzle.rowsOf(fen);
        }
    }

    // The texts of the task panel
    public class TaskInfo {
        public String id = "", rate = "", type = "", answer = "", userRate = "", levelFirst = "", levelSecond = "",
                promptTitle = "", promptAnswer = "";
        public long repeatId = -1;
        public boolean loading, nextVisible, promptVisible;

        // The answer shows once the task is finished
        public void setTask(LevelData t) {
            id = textTask + " " + t.id;
            rate = textRate + " " + t.rate;
            int code = t.type.isEmpty() ? -1 : Character.digit(t.type.charAt(0), 10);
            type = (code > 0 && code < LevelData.taskTypes.length) ? LevelData.taskTypes[code] : t.type;
            answer = accountState == 1 ? "" : t.answer;
        }

        // A negative rating (guest) shows no rating and no level
        public void setRating(double r) {
            if (r < 0) {
                userRate = levelFirst = levelSecond = "";
                return;
            }
            int lvl = levelOf(r);
            userRate = String.valueOf(Math.round(r));
            levelFirst = textUserLevelA + " " + LevelData.levelTitles[lvl];
            levelSecond = lvl < 6 ? textUserLevelB + " " + LEVEL_RATINGS[lvl] : "";
        }
    }

    public final MutableLiveData<TaskInfo> taskInfoData = new MutableLiveData<>();
    public final MutableLiveData<Position> positionData = new MutableLiveData<>();
    public final MutableLiveData<Map<Integer, Integer>> messageData = new MutableLiveData<>();

    public int accountState, autoNext, boardColor, gameStep = 1, loadState, moving, pieceSet = 2, rewindMode, sound,
            speed = 1, state, viewMode;
    public int retryChoice = R.string.choice_retry;
    public String announceKey = "", announceLink = "", announceMessage = "", notice = "";
    public boolean awaitingMove, connected, repeating, signedIn, solved;
    public char level = '0';
    public double rating = -1;
    public long pendingFirst, pendingSecond, repeatTaskId = -1, taskCount;
    public la.a_2 buffer;
    public FirebaseUser user;
    public ProgressStore store;
    public List<Long> progress, queue;
    public LevelData[] levelTasks;
    public boolean[] options;
    public LevelData task;
    public Puzzle puzzle;
    public Position position = new Position(START_FEN);
    public TaskInfo taskInfo = new TaskInfo();
    public MoveTimer moveTimer;
    public CountDownTimer autoTimer;
    public MediaPlayer player, secondPlayer;

    public void notifyState(int code) {
        messageData.setValue(Signals.command(code));
    }

    public static int levelOf(double rating) {
        int lvl = 1;
        for (int i = 1; i < LEVEL_RATINGS.length; i++) if (rating >= LEVEL_RATINGS[i]) lvl = i + 1;
        return lvl;
    }

    // 5 master, 6 grandmaster; 0 without a user or a rating
    public int userLevel() {
        return (!signedIn || rating < 0) ? 0 : levelOf(rating);
    }

    // Signing out leaves the guest board: the starting position and no task
    public void setUser(FirebaseUser user) {
        this.user = user;
        signedIn = user != null;
        if (signedIn) return;
        if (moveTimer != null) moveTimer.cancel();
        if (autoTimer != null) autoTimer.cancel();
        level = '0';
        rating = -1;
        viewMode = 0;
        pieceSet = 2;
        boardColor = 0;
        awaitingMove = solved = false;
        puzzle = null;
        task = null;
        progress = null;
        taskInfo = new TaskInfo();
        position = new Position(START_FEN);
    }

    // Runs at the end of loading: timers from the settings, and a task when none is saved
    public void start() {
        int x = speed == 1 ? 250 : speed == 2 ? 100 : 500;
        moveTimer = new MoveTimer(this, x * 8 + 100, x);
        autoTimer = createAutoTimer(speed == 1 ? 2000 : speed == 2 ? 1000 : 3000, autoNext);
        awaitingMove = signedIn && accountState == 1 && puzzle != null && !solved;
        if (signedIn && rating >= 0 && task != null && task.id < 0) requestTask("start");
    }

    public CountDownTimer createAutoTimer(int millis, int autoNext) {
        if (autoNext == 0) return null;
        return new CountDownTimer(millis, millis) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (solved && taskInfo.nextVisible) nextTask();
            }
        };
    }

    // Progress read from the database (state 0, or 1 for a new user) or nothing (4: offline); a task in play goes on
    public void onProgressLoaded(double rating, char level, int[] done, List<Long> solved, long award5, long award6,
                                 int state, String error) {
        loadState = state;
        taskInfo.loading = false;
        if (state == 4) {
            accountState = 0;
            taskInfo.id = textError;
            notice = (textError + " " + error).trim();
            notifyState(error.isEmpty() ? 1100 : 3300);
            return;
        }
        this.rating = rating;
        this.level = level;
        store.writeProgress(rating, level, done, solved, award5, award6);
        progress = store.progress;
        taskInfo.setRating(rating);
        if (state == 1) {
            Map<String, Object> entry = new HashMap<>();
            entry.put("n", store.userName);
            entry.put("r", rating);
            entry.put("l", String.valueOf(level));
            store.database.getReference("_users_").child(store.userId).updateChildren(entry);
        }
        loadNextTask();
    }

    // Connectivity came back after an offline start: the progress is loaded now
    public void reconnect() {
        store.online = true;
        taskInfo.loading = true;
        taskInfo.id = textLoadingData;
        notifyState(1000);
        store.database.getReference("_users_").child(store.userId).addListenerForSingleValueEvent(new ProgressLoader(store));
    }

    public void requestTask(String reason) {
        Log.d("PuzzleApp", "requestTask: " + reason);
        task = null;
        solved = false;
        loadNextTask();
    }

    /**
     * A task not yet played (one put aside for a repeat) comes first; else the next of the
     * level's queue, with the level's tasks fetched from the database when online.
     */
    public void loadNextTask() {
        if (task != null && task.id >= 0 && !store.progress.contains(task.id) && task.id != repeatTaskId) {
            startTask(task);
            return;
        }
        final char lvl = level;
        if (!store.online) {
            levelTasks = store.readLevelTasks(lvl);
            showNextTask();
            return;
        }
        taskInfo.loading = true;
        notifyState(2300);
        store.database.getReference("tasks").child(String.valueOf(lvl)).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                levelTasks = store.saveLevelTasks(lvl, snapshot);
                showNextTask();
            }

            @Override
            public void onCancelled(DatabaseError error) {
                levelTasks = store.readLevelTasks(lvl);
                showNextTask();
            }
        });
    }

    private void showNextTask() {
        taskInfo.loading = false;
        boolean[] filtered = new boolean[1];
        LevelData next = store.nextTask(level, levelTasks, options, filtered);
        if (next != null) {
            startTask(next);
            return;
        }
        task = new LevelData();
        accountState = 0;
        awaitingMove = false;
        puzzle = null;
        store.writeState(0, 1);
        taskInfo = new TaskInfo();
        taskInfo.setRating(rating);
        position = new Position(START_FEN);
        notice = filtered[0] ? textNoTasksByFilter + " " + textChangeFilter
                : textLevelCompleteCongrats + " " + textLevelAllTasks + " " + textLevelSelectNext;
        notifyState(3300);
    }

    private void startTask(LevelData t) {
        task = t;
        accountState = 1;
        gameStep = 1;
        solved = false;
        state = 0;
        store.writeTask("task_", t);
        store.writeState(1, 1);
        puzzle = new Puzzle(1, t.id, t.fen, t.answer);
        position = new Position(puzzle.board.getFen());
        TaskInfo info = new TaskInfo();
        info.setTask(t);
        info.setRating(rating);
        info.repeatId = (repeatTaskId > 0 && repeatTaskId != t.id && !repeating) ? repeatTaskId : -1;
        taskInfo = info;
        viewMode = 2;
        awaitingMove = true;
        notifyState(1100);
    }

    // Next button, tap on the board after a task, or auto-next
    public void nextTask() {
        taskInfo.nextVisible = false;
        if (autoTimer != null) autoTimer.cancel();
        notifyState(3200);
        if (repeating) {
            repeating = false;
            store.writeRepeat(repeatTaskId, false);
            LevelData putAside = store.readTask("task_new_");
            store.writeTask("task_new_", null);
            if (putAside != null) {
                startTask(putAside);
                return;
            }
        }
        requestTask("next");
    }

    // repeatId 0: the finished task once more; above 0: the given-up task, the current one is put aside
    public void repeatTask() {
        if (task == null || task.id < 0) return;
        if (taskInfo.repeatId == 0) {
            startTask(task);
            return;
        }
        if (taskInfo.repeatId < 0) return;
        for (LevelData[] tasks : store.getTasks())
            for (LevelData t : tasks)
                if (t.id == repeatTaskId) {
                    store.writeTask("task_new_", task);
                    repeating = true;
                    store.writeRepeat(repeatTaskId, true);
                    startTask(t);
                    return;
                }
    }

    public char pieceAt(String cell) {
        return position.rows[cell.charAt(1) - '0'].charAt(cell.charAt(0) - '0');
    }

    // A piece of the side to move
    public boolean isOwnPiece(String cell) {
        char p = pieceAt(cell);
        if (puzzle == null || !Character.isLetter(p)) return false;
        boolean white = puzzle.board.getFen().split(" ")[1].equals("w");
        return white == Character.isUpperCase(p);
    }

    /**
     * A cell chosen by tap or drop: a piece of the side to move is selected, then a cell it can
     * reach makes the move. A drop that makes no move clears the selection.
     */
    public void selectCell(String cell, boolean byTap) {
        if (!awaitingMove || puzzle == null) return;
        String from = position.selected;
        if (!from.isEmpty() && !from.equals(cell) && makeMove(from, cell)) return;
        position.selected = (byTap && !from.equals(cell) && isOwnPiece(cell)) ? cell : "";
        positionData.setValue(position);
    }

    private boolean makeMove(String from, String to) {
        char p = pieceAt(from);
        String uci = Puzzle.squareOf(from) + Puzzle.squareOf(to);
        Move expected = puzzle.expected();
        if ((p == 'P' && to.charAt(1) == '0') || (p == 'p' && to.charAt(1) == '7'))
            uci += (expected != null && expected.uci.length() == 5 && expected.uci.startsWith(uci)) ? expected.uci.charAt(4) : 'q';
        Move move = new Move(uci);
        if (!puzzle.board.play(move, true)) return false;
        puzzle.moves.add(move);
        puzzle.fromCell = from;
        position.rows = Puzzle.rowsOf(puzzle.board.getFen());
        position.selected = position.hint = position.lastMove = "";
        position.target = to;
        awaitingMove = false;
        position.status = move.equals(expected) ? "G" : "E";
        playSound(player);
        if (move.equals(expected) && puzzle.reply() == null) finish(true);
        return true;
    }

    // After the board shows the player's move: the reply, the choice after a wrong move, or auto-next
    public void afterMove() {
        if (position.status.startsWith("E")) notifyState(3001);
        else if (solved) {
            if (autoTimer != null) autoTimer.start();
        } else if (position.status.startsWith("G") && moveTimer != null) moveTimer.start();
    }

    // The task's reply to a right move; MoveTimer plays it
    public void playReply() {
        Move reply = puzzle == null || solved || !position.status.startsWith("G") ? null : puzzle.reply();
        if (reply == null) return;
        puzzle.board.play(reply, true);
        puzzle.moves.add(reply);
        puzzle.moveNumber++;
        gameStep = puzzle.moveNumber;
        store.writeState(1, gameStep);
        position.rows = Puzzle.rowsOf(puzzle.board.getFen());
        position.lastMove = Puzzle.cellOf(reply.uci.substring(2, 4));
        position.status = position.target = "";
        taskInfo.promptVisible = false;
        awaitingMove = true;
        playSound(secondPlayer);
        positionData.setValue(position);
    }

    // After Retry took the wrong move back
    public void onMoveUndone() {
        puzzle.moves.remove(puzzle.moves.size() - 1);
        position.status = position.target = position.selected = "";
        awaitingMove = true;
    }

    public void finishAttempt() {
        finish(false);
    }

    /**
     * A solved or given-up task changes the rating (Elo, K = 32; a solve with the prompt shown
     * gains nothing) and is saved; a given-up task is offered for a repeat later.
     */
    private void finish(boolean ok) {
        int before = userLevel();
        double expectation = 1 / (1 + Math.pow(10, (task.rate - rating) / 400.0));
        if (!(ok && state == 9)) rating += 32 * ((ok ? 1 : 0) - expectation);
        solved = ok;
        accountState = ok ? 2 : -1;
        awaitingMove = false;
        if (!ok) repeatTaskId = task.id;
        else if (task.id == repeatTaskId) repeatTaskId = -1;
        store.writeRepeat(repeatTaskId, repeating);
        store.saveResult(task, level, ok, rating, accountState);
        taskInfo.answer = task.answer;
        taskInfo.nextVisible = true;
        taskInfo.repeatId = 0;
        taskInfo.promptVisible = false;
        taskInfo.setRating(rating);
        if (userLevel() > before) store.reachLevel(userLevel());
        notifyState(1100);
    }

    // A prompt earned by a rewarded ad: the move the solution expects, its piece marked
    public void earnPrompt() {
        Move next = puzzle == null ? null : puzzle.expected();
        if (next == null) return;
        taskInfo.promptVisible = true;
        taskInfo.promptTitle = String.valueOf(puzzle.moveNumber);
        taskInfo.promptAnswer = next.uci;
        position.hint = Puzzle.cellOf(next.uci.substring(0, 2));
        positionData.setValue(position);
    }

    public void playSound(MediaPlayer p) {
        if (sound != 0 || p == null) return;
        p.seekTo(0);
        p.start();
    }
}
