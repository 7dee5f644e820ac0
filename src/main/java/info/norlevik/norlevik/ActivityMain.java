/*
 * Runs the chess-puzzle screen: it builds an 8×8 grid of cell image views, draws positions from
 * the GameViewModel, turns taps and drags into moves and plays short move animations. The game
 * state lives in a GameViewModel from ViewModelProvider. On a fresh model, onCreate calls loadGame
 * to read the user's saved task, settings and progress from shared preferences and Firebase; when
 * the model already holds progress, onCreate redraws the screen from it instead. The model sends
 * changes back through three LiveData observers, one of which calls renderBoard. Google sign-in,
 * the levels screen and the settings screen return through onActivityResult under three request
 * codes, and Yandex banner, interstitial and rewarded ads are loaded here, the rewarded one when a
 * hint is requested.
 */
package info.norlevik.norlevik;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DragEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import chess.Board;
import chess.Move;

import core.AdOverlayClickListener;
import core.AdsInitListener;
import core.AnnounceDialog;
import core.AuthThread;
import core.BaseActivity;
import core.BoardDragListener;
import core.CellTouchListener;
import core.CongratsDialog;
import core.DebugInfoSaved;
import core.FilterDialog;
import core.InterstitialListener;
import core.LoadingDialog;
import core.MainObserver;
import core.MoveAnimationListener;
import core.ProgressListener;
import core.ProgressLoader;
import core.ProgressStore;
import core.Puzzle;
import core.RewardedListener;
import core.ShopDialog;
import core.SignOutListener;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.SignInIntents;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.ApiExceptionUtil;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.common.MobileAds;

import db.LevelData;

import game.AnnounceListener;
import game.GameViewModel;
import game.MoveTimer;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import o5.e_2;

/**
 * The activity is the click listener of the board cells and most buttons, so onClick dispatches
 * first on view id and then on the cell tag. ChoiceDialog reports the player's choice after a move
 * through onChoice.
 */
public class ActivityMain extends BaseActivity implements View.OnClickListener, ChoiceDialog.OnChoiceListener {

    // UI — панели игры
    public ConstraintLayout boardLayout, promptLayout;
    // UI — панель входа
    public LinearLayout signInButton;
    public TextView signInTextView, taskTypeView, taskIdView, taskRateView, answerView, rateView, levelOneView, levelTwoView, taskLevelView, taskTypeLabel, rateLabel, whiteFirstLabel, promptTextView, promptTitleView, promptAnswerView, repeatTextView;
    public ImageButton repeatButton, nextButton;
    public ProgressBar progressBar, adProgressBar;
    public View adProgressBarView, animatedView;

    // Маркеры клеток
    public ImageView failMarker, selectedMarker, targetMarker, lastMoveMarker, hintMarker;

    // Фигура, возвращаемая на место после неудачного перетаскивания
    public ImageView dragImageView;
    // Фигура при автоматическом воспроизведении
    public ImageView movingPieceView;


    // Menu items
    public MenuItem authMenuItem, levelsMenuItem, settingsMenuItem, filterMenuItem, awardMenuItem, infoMenuItem;

    // ViewModel
    public GameViewModel gameViewModel;

    /**
     * Non-null exactly while the receiver is registered; registerConnectivityReceiver uses it as
     * its registration flag.
     */
    public ConnectivityReceiver connectivityReceiver;

    // Firebase
    public FirebaseAuth firebaseAuth;
    /**
     * Null while signed out. It is read from FirebaseAuth in onCreate and cleared on sign-out.
     * onClick ignores cell taps that await a move while it is null, and loadGame passes it to the
     * model to choose the guest or the account branch.
     */
    public FirebaseUser firebaseUser;
    /**
     * onActivityResult tells the sign-in, levels and settings results apart only by these request
     * codes, so they must stay distinct.
     */
    private static final int RC_SIGN_IN = 9001, RC_LEVELS = 9002, RC_SETTINGS = 9003;

    // Клиент для виджета авторизации
    public GoogleSignInClient signInClient;

    // Cells on board
    public HashMap<String, ImageView> cellViews;

    // Контрольное время
    public long mLastClickTime = 0L;

    // id клеток на доске
    public static final int[][] cellIds = {
            {R.id.pole_img_8a, R.id.pole_img_8b, R.id.pole_img_8c, R.id.pole_img_8d, R.id.pole_img_8e, R.id.pole_img_8f, R.id.pole_img_8g, R.id.pole_img_8h},
            {R.id.pole_img_7a, R.id.pole_img_7b, R.id.pole_img_7c, R.id.pole_img_7d, R.id.pole_img_7e, R.id.pole_img_7f, R.id.pole_img_7g, R.id.pole_img_7h},
            {R.id.pole_img_6a, R.id.pole_img_6b, R.id.pole_img_6c, R.id.pole_img_6d, R.id.pole_img_6e, R.id.pole_img_6f, R.id.pole_img_6g, R.id.pole_img_6h},
            {R.id.pole_img_5a, R.id.pole_img_5b, R.id.pole_img_5c, R.id.pole_img_5d, R.id.pole_img_5e, R.id.pole_img_5f, R.id.pole_img_5g, R.id.pole_img_5h},
            {R.id.pole_img_4a, R.id.pole_img_4b, R.id.pole_img_4c, R.id.pole_img_4d, R.id.pole_img_4e, R.id.pole_img_4f, R.id.pole_img_4g, R.id.pole_img_4h},
            {R.id.pole_img_3a, R.id.pole_img_3b, R.id.pole_img_3c, R.id.pole_img_3d, R.id.pole_img_3e, R.id.pole_img_3f, R.id.pole_img_3g, R.id.pole_img_3h},
            {R.id.pole_img_2a, R.id.pole_img_2b, R.id.pole_img_2c, R.id.pole_img_2d, R.id.pole_img_2e, R.id.pole_img_2f, R.id.pole_img_2g, R.id.pole_img_2h},
            {R.id.pole_img_1a, R.id.pole_img_1b, R.id.pole_img_1c, R.id.pole_img_1d, R.id.pole_img_1e, R.id.pole_img_1f, R.id.pole_img_1g, R.id.pole_img_1h}
    };

    // Набор фигурок: "alpha ", "pawn_b", "rook_b", "knight_b", "bishop_b", "queen_b",
    // "king_b", "pawn_w", "rook_w", "knight_w", "bishop_w", "queen_w", "king_w",
    public static final int[] pieceImages = {R.drawable.alpha, R.drawable.a_pawn_b, R.drawable.a_rook_b, R.drawable.a_knight_b, R.drawable.a_bishop_b, R.drawable.a_queen_b,
            R.drawable.a_king_b, R.drawable.a_pawn_w, R.drawable.a_rook_w, R.drawable.a_knight_w, R.drawable.a_bishop_w, R.drawable.a_queen_w, R.drawable.a_king_w};
    /**
     * pieceImages1 to pieceImages3 keep the thirteen-slot order of pieceImages: slot 0 is the
     * empty image, slots 1 to 6 the black pawn, rook, knight, bishop, queen and king, and slots 7
     * to 12 the white ones. pieceImageRes depends on that order.
     */
    public static final int[] pieceImages1 = {R.drawable.alpha, R.drawable.a1_pawn_b, R.drawable.a1_rook_b, R.drawable.a1_knight_b, R.drawable.a1_bishop_b, R.drawable.a1_queen_b,
            R.drawable.a1_king_b, R.drawable.a1_pawn_w, R.drawable.a1_rook_w, R.drawable.a1_knight_w, R.drawable.a1_bishop_w, R.drawable.a1_queen_w, R.drawable.a1_king_w};
    public static final int[] pieceImages2 = {R.drawable.alpha, R.drawable.a2_pawn_b, R.drawable.a2_rook_b, R.drawable.a2_knight_b, R.drawable.a2_bishop_b, R.drawable.a2_queen_b,
            R.drawable.a2_king_b, R.drawable.a2_pawn_w, R.drawable.a2_rook_w, R.drawable.a2_knight_w, R.drawable.a2_bishop_w, R.drawable.a2_queen_w, R.drawable.a2_king_w};
    public static final int[] pieceImages3 = {R.drawable.alpha, R.drawable.a3_pawn_b, R.drawable.a3_rook_b, R.drawable.a3_knight_b, R.drawable.a3_bishop_b, R.drawable.a3_queen_b,
            R.drawable.a3_king_b, R.drawable.a3_pawn_w, R.drawable.a3_rook_w, R.drawable.a3_knight_w, R.drawable.a3_bishop_w, R.drawable.a3_queen_w, R.drawable.a3_king_w};
    /**
     * Index i of both arrays forms one board theme, chosen by gameViewModel.boardColor in
     * applyBoardColors. Only 0 to 5 are valid; any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int[] boardWhiteColors = {R.color.board1w, R.color.board2w, R.color.board3w, R.color.board4w, R.color.board5w, R.color.board6w},
            boardBlackColors = {R.color.board1b, R.color.board2b, R.color.board3b, R.color.board4b, R.color.board5b, R.color.board6b};

    // Подписи, используемые в showTaskInfo
    public static String taskTypeCaption, taskLevelCaption;

    /**
     * Every callback is empty, so banner load failures, clicks and impressions are ignored. The
     * one instance, adListener, is the listener given to the banner in onCreate.
     */
    public static final class NoOpBannerAdListener implements BannerAdEventListener {
        @Override public final void onAdLoaded()  {}
        @Override public final void onAdFailedToLoad(AdRequestError error)   {}
        @Override public final void onAdClicked() {}
        @Override public final void onLeftApplication() {}
        @Override public final void onReturnedToApplication() {}
        @Override public final void onImpression(ImpressionData impressionData) {}
    }

    // BannerAd, Interstitial и Rewarded AD
    public BannerAdView mBannerAdView = null;
    /**
     * The interstitial and rewarded ads and their loaders; onDestroy detaches each listener and
     * sets each field to null.
     */
    public com.yandex.mobile.ads.interstitial.InterstitialAd mInterstitialAd = null;
    public com.yandex.mobile.ads.interstitial.InterstitialAdLoader mInterstitialAdLoader = null;
    public com.yandex.mobile.ads.rewarded.RewardedAd mRewardedAd = null;
    public com.yandex.mobile.ads.rewarded.RewardedAdLoader mRewardedAdLoader = null;
    public final NoOpBannerAdListener adListener = new NoOpBannerAdListener();
    public boolean mBannerLoaded = false;
    public boolean mInterstitialShown = false;

    /**
     * Set while the rewarded ad is loading; the options menu is blocked meanwhile.
     */
    public boolean mAdsVisible = false;

    /**
     * Whether or not clicks on the game UI are locked.
     */
    public boolean mClickLocked = false;

    /**
     * Sign-in is handled before the click lock is checked, so it still works while mClickLocked is
     * set; every other button and every cell tap is dropped under the lock. A cell tap while a
     * move is awaited goes to gameViewModel.selectCell. When that call completes a move, the move
     * is drawn at once or animated. At any other time, a cell tap only advances to the next task
     * when the Next button is marked visible.
     */
    @Override
    public void onClick(View v) {
        // One timestamp serves the 500 ms double-tap guard of the sign-in, announcement and level
        // views. Because mLastClickTime is shared, a tap on one of them also blocks a tap on
        // another for the next 500 ms.
        long curClickTime = System.currentTimeMillis();

        final int id = v.getId();

        if (id == R.id.signInBtn) {
            if (curClickTime - mLastClickTime < 500) return;// preventing double, using threshold of 500 ms
            mLastClickTime = curClickTime;
            startSignIn();
            return;
        }

        // нажатия заблокированы
        if (mClickLocked) return;

        // The Next button hides itself at once; showTaskInfo sets it again from nextVisible on the
        // next refresh.
        if (id == R.id.main_btn_next) {
            gameViewModel.nextTask();
            nextButton.setVisibility(View.INVISIBLE);
            return;
        }

        // The repeat link text and the repeat image button both end in the same repeatTask call.
        if (id == R.id.main_tv_repeat) {
            gameViewModel.repeatTask();
            return;
        }

        if (id == R.id.main_tv_prompt) {
            // подсказка в текущей позиции
            showPrompt();
            return;
        }

        if (id == R.id.main_btn_repeat) {
            gameViewModel.repeatTask();
            return;
        }

        if (id == R.id.btn_prompt_close) {
            // закрыть панель с подсказкой
            promptLayout.setVisibility(View.GONE);
            return;
        }

        // The message and link are read from the model at tap time, and the button is hidden right
        // after the dialog is shown.
        if (id == R.id.main_btn_announce) {
            // есть информационное сообщение, показать его
            if (curClickTime - mLastClickTime < 500) return;// preventing double, using threshold of 500 ms
            mLastClickTime = curClickTime;
            AnnounceDialog d = new AnnounceDialog();
            Bundle args = new Bundle();
            args.putString("msg", gameViewModel.announceMessage);
            args.putString("link", gameViewModel.announceLink);
            d.setArguments(args);
            d.show(getSupportFragmentManager(), "dlgAnnounce");
            findViewById(R.id.main_btn_announce).setVisibility(View.INVISIBLE);
            return;
        }

        // The level caption opens the levels screen under the same shared 500 ms guard.
        if (id == R.id.main_tv_task_level) {
            if (curClickTime - mLastClickTime < 500) return;// preventing double, using threshold of 500 ms
            mLastClickTime = curClickTime;
            openLevels();
            return;
        }

        // клик по клетке доски, когда ожидается ход
        if (v.getTag() != null) {
            // Only the board cells get a tag, in createBoardCells, so a non-null tag marks a cell
            // tap. While a move is awaited, the tap is consumed here even when no user is signed
            // in.
            if (gameViewModel.awaitingMove) {
                if (firebaseUser != null) {
                    gameViewModel.selectCell((String) v.getTag(), true);
                    // The flag is read again after selectCell. The move is shown below only when
                    // the call has cleared the flag; if it is still set, the tap ends here.
                    if (!gameViewModel.awaitingMove) {
                        long moveMillis;
                        // Animation length by speed: 0 gives 400 ms, 1 gives 200 ms, 2 gives 100
                        // ms and any other value gives 3000 ms. With the stored default speed 1, a
                        // move slides for 200 ms.
                        switch (gameViewModel.speed) {
                            case 0:
                                moveMillis = 400;
                                break;
                            case 1:
                                moveMillis = 200;
                                break;
                            case 2:
                                moveMillis = 100;
                                break;
                            default:
                                moveMillis = 3000;
                        }

                        // Speed 2 gives 100 ms, which counts as instant. The board is redrawn from
                        // the model's position and afterMove is called here directly, with no
                        // animation listener involved.
                        if (moveMillis <= 100) {
                            // ход мгновенно и без анимации
                            if (movingPieceView != null) movingPieceView.setVisibility(View.INVISIBLE);
                            renderBoard(gameViewModel.position);
                            gameViewModel.afterMove();
                        } else {
                            // The piece travels from the puzzle's fromCell to the tapped cell;
                            // both keys are column-row strings as built in createBoardCells.
                            String from = gameViewModel.puzzle.fromCell, to = (String) v.getTag();
                            ImageView fromView = cellViews.get(from),
                                    toView = cellViews.get(to);

                            // If either key has no view, nothing is animated and afterMove is not
                            // called from this method.
                            if ((fromView != null) && (toView != null)) {
                                // Ставим анимированную фигуру на стартовую позицию
                                if (movingPieceView == null) movingPieceView = createMovingPieceView();

                                // The moving piece sits outside boardLayout, so its Y adds the
                                // board's own offset while its X is copied from the cell as it is.
                                // For example, a cell at y 250 in a board placed at y 180 starts
                                // the piece at y 430.
                                movingPieceView.setX(fromView.getX());
                                movingPieceView.setY(boardLayout.getY() + fromView.getY());
                                // The image comes from what the model reports on the destination
                                // square after selectCell, not from the origin cell.
                                final int p = pieceImageRes(gameViewModel.pieceAt(to));
                                movingPieceView.setImageResource(p);
                                movingPieceView.setVisibility(View.VISIBLE);
                                // The origin cell is hidden so the piece is not seen twice while
                                // it slides; renderBoard makes hidden cells visible again when it
                                // redraws.
                                fromView.setVisibility(View.INVISIBLE);

                                // Both deltas are absolute pixel distances between the two cell
                                // views. For example, a move from x 0 to x 375 travels 375 px to
                                // the right. The start offsets are 0, relative to the view itself.
                                Animation ani = new TranslateAnimation(
                                        Animation.RELATIVE_TO_SELF, 0.0f,
                                        Animation.ABSOLUTE, toView.getX() - fromView.getX(),
                                        Animation.RELATIVE_TO_SELF, 0.0f,
                                        Animation.ABSOLUTE, toView.getY() - fromView.getY());
                                ani.setDuration(moveMillis);
                                // With both fills off, the view is drawn at its own X and Y before
                                // and after the run, so the final picture has to come from a
                                // redraw and not from the animation.
                                ani.setFillBefore(false);
                                // В конце анимации фигура не остается на месте назначения.
                                ani.setFillAfter(false);
                                // MoveAnimationListener receives the end of this slide; what
                                // follows the slide is left to it.
                                ani.setAnimationListener(new MoveAnimationListener(this));
                                movingPieceView.startAnimation(ani);
                            }
                        }
                    }
                }
                // Every cell tap while a move is awaited stops here, so the Next shortcut below
                // never fires during a move.
                return;
            }
        }

        final String tag = (String) v.getTag();
        // Outside a move, a tap on any cell acts like the Next button when the task info marks
        // Next as visible.
        if ((tag != null ) && (gameViewModel.taskInfo.nextVisible)) {
            gameViewModel.nextTask();
            nextButton.setVisibility(View.INVISIBLE);
        }
    }

    /** Скрывает кнопку объявления и запоминает, что объявление показано */
    public final void hideAnnouncementButton() {
        findViewById(R.id.main_btn_announce).setVisibility(View.INVISIBLE);
        ProgressStore store = gameViewModel.store;
        String key = gameViewModel.announceKey;
        // The flag is stored under the announcement key, an underscore and the user id, so the
        // same key is recorded separately for each user. A null or empty key only hides the button
        // and stores nothing.
        if (key != null && !key.isEmpty()) {
            SharedPreferences.Editor editor = store.preferences.edit();
            editor.putBoolean(key + "_" + store.userId, true);
            editor.apply();
        }
    }

    // Картинка фигуры по её букве в выбранном наборе
    public final int pieceImageRes(char piece) {
        // Maps a piece letter to a slot of the current set: lowercase letters are black and
        // uppercase letters white, in the order pawn, rook, knight, bishop, queen, king. For
        // example, 'N' gives slot 9, the white knight. Any other character, such as a space or
        // '1', gives slot 0, the empty image.
        final int idx;
        switch (piece) {
            case 'p': idx = 1; break; // pawn_b
            case 'r': idx = 2; break; // rook_b
            case 'n': idx = 3; break; // knight_b
            case 'b': idx = 4; break; // bishop_b
            case 'q': idx = 5; break; // queen_b
            case 'k': idx = 6; break; // king_b
            case 'P': idx = 7; break; // pawn_w
            case 'R': idx = 8; break; // rook_w
            case 'N': idx = 9; break; // knight_w
            case 'B': idx = 10; break; // bishop_w
            case 'Q': idx = 11; break; // queen_w
            case 'K': idx = 12; break; // king_w
            default:  idx = 0; // пустая клетка
        }
        // pieceSet values 1 to 3 choose the other sets, and 0 or any unknown value falls back to
        // the first set. loadGame and the settings result both default pieceSet to 2 when nothing
        // is stored.
        switch (gameViewModel.pieceSet) {
            case 1: return pieceImages1[idx];
            case 2: return pieceImages2[idx];
            case 3: return pieceImages3[idx];
            case 0:
            default: return pieceImages[idx];
        }
    }

    // создаём все 64 клетки, вешаем обработчики, сохраняем по тегу
    public final HashMap<String, ImageView> createBoardCells(int moving) {
        // The map is keyed by the column digit followed by the row digit, where row 0 is the
        // rank-8 row of cellIds. So e2 is column 4, row 6, key "46". renderBoard and onClick look
        // cells up by the same keys.
        HashMap<String, ImageView> map = new HashMap<>(64);
        // One touch listener instance and one drag listener instance serve all 64 cells.
        CellTouchListener fieldTouchListener = new CellTouchListener(this);
        BoardDragListener fieldDragListener = new BoardDragListener(this, 1);

        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                // Each cell is first reset to the empty image; renderBoard draws the pieces later.
                final ImageView cell = (ImageView) findViewById(cellIds[row][col]);
                cell.setImageDrawable(getResources().getDrawable(R.drawable.alpha));
                final String key = "" + col + row;
                cell.setTag(key);
                cell.setSoundEffectsEnabled(false);

                // moving 0 enables taps, touch and drag together. moving 1 enables taps only and
                // removes touch and drag. Any other value keeps touch and drag and removes taps.
                // These cell listeners are set only in this method.
                if (moving == 0) {
                    cell.setOnClickListener(ActivityMain.this);
                    cell.setOnTouchListener(fieldTouchListener);
                    cell.setOnDragListener(fieldDragListener);
                }
                else if (moving == 1) {
                    cell.setOnClickListener(ActivityMain.this);
                    cell.setOnTouchListener(null);
                    cell.setOnDragListener(null);
                }
                else {
                    cell.setOnClickListener(null);
                    cell.setOnTouchListener(fieldTouchListener);
                    cell.setOnDragListener(fieldDragListener);
                }
                map.put(key, cell);
            }
        }
        return map;
    }


    /**
     * Starts the Google sign-in screen, or reports that there is no connection.
     */
    public final void startSignIn() {
        // The action of the sign-in intent is chosen from the client's implementation mode; i is
        // that mode minus one.
        if (isNetworkAvailable()) {
            Intent intent;
            Context appContext = signInClient.getApplicationContext();
            int apiMode = signInClient.implementationMode();
            int i = apiMode - 1;
            if (apiMode == 0) {
                throw null;
            }
            GoogleSignInOptions optionsWithDefaultScopes = signInClient.getApiOptions();
            // Mode 3 (i equal to 2) gets the fallback action, mode 4 (i equal to 3) gets the
            // intent as created, and every other nonzero mode gets the no-implementation action.
            if (i == 2) {
                SignInIntents.LOGGER.d("getFallbackSignInIntent()");
                intent = SignInIntents.create(appContext, optionsWithDefaultScopes);
                intent.setAction("com.google.android.gms.auth.APPAUTH_SIGN_IN");
            } else if (i != 3) {
                SignInIntents.LOGGER.d("getNoImplementationSignInIntent()");
                intent = SignInIntents.create(appContext, optionsWithDefaultScopes);
                intent.setAction("com.google.android.gms.auth.NO_IMPL");
            } else {
                intent = SignInIntents.create(appContext, optionsWithDefaultScopes);
            }


            // The result comes back to onActivityResult under RC_SIGN_IN.
            startActivityForResult(intent, RC_SIGN_IN);
        }
        else {
            // Without a network no intent is started, and the user only sees the connection
            // message.
            final String msg = getString(R.string.main_m_connect);
            showMessage(0, "", msg);
        }
    }

    // Выбор в диалоге после хода
    @Override
    public final void onChoice(int resId) {
        // retryChoice is the model's id for the retry option; any other id ends the attempt.
        if (resId == gameViewModel.retryChoice) {
            // отменяем последний ход
            GameViewModel.Position position = gameViewModel.position;
            Puzzle puzzle = gameViewModel.puzzle;
            // The index steps by two per move number: moveNumber 1 reads entry 0, and moveNumber 3
            // reads entry 4.
            int moveIndex = (puzzle.moveNumber - 1) * 2;
            Move move = puzzle.moves.get(moveIndex);
            Board board = puzzle.board;
            board.play(move, false);
            // After board.play, the display rows are rebuilt from the board's FEN, so the drawn
            // position follows the board and not the old rows.
            position.rows = Puzzle.rowsOf(board.getFen());
            gameViewModel.onMoveUndone();
            gameViewModel.playSound(gameViewModel.player);
        }
        else {
            // Status "L" is set before finishAttempt runs, so that call sees the new status.
            gameViewModel.position.status = "L";
            gameViewModel.finishAttempt();
        }

        // Both branches end by publishing the position; the positionData observer registered in
        // onCreate then calls renderBoard.
        gameViewModel.positionData.setValue(gameViewModel.position);
    }

    // Метод рисует доску по массиву строк позиции.
    // В массиве буквами обозначены фигуры двух цветов.
    public final void renderBoard (GameViewModel.Position position) {
        // rows must hold eight strings of at least eight characters each, one character per square
        // starting from column a; otherwise charAt throws.
        final String[] rows = position.rows;

        // Hide all the markers.
        failMarker.setVisibility(View.INVISIBLE);
        // All five markers are hidden first, so only the markers placed in this pass stay visible.
        selectedMarker.setVisibility(View.INVISIBLE);
        targetMarker.setVisibility(View.INVISIBLE);
        lastMoveMarker.setVisibility(View.INVISIBLE);
        hintMarker.setVisibility(View.INVISIBLE);

        // The drag-return image is hidden as well, so one left from an earlier drop does not stay
        // on screen after a redraw.
        dragImageView.setVisibility(View.INVISIBLE);
        // If selected equals target, the loop gives that cell the selection marker, because
        // selection has priority. This early call is what still shows the failure marker there,
        // since each marker is a separate view.
        if (position.status.startsWith("E")) showErrorCell(position.target);

        for (int row = 0; row < 8; row++) {
            final String pieces = rows[row];

            for (int col = 0; col < 8; col++) {
                final String key = "" + col + row;
                final ImageView cell = cellViews.get(key);
                // A key with no cell view is skipped.
                if (cell == null) continue;

                char ch = pieces.charAt(col);
                int image = pieceImageRes(ch);
                cell.setImageResource(image);
                // Cells hidden when a move animation started become visible again here.
                if (cell.getVisibility() == View.INVISIBLE) cell.setVisibility(View.VISIBLE);

                int marker;
                // Each cell gets at most one marker, by priority: selected, then target, then last
                // move, then hint. Cells that match none of these get no marker. So when selected
                // equals lastMove, only the selection marker appears at that cell.
                if (position.selected.equals(key))
                    marker = 1;
                else if (position.target.equals(key)) {
                    // A target whose status starts with "G" gets the target marker; every other
                    // status gets the failure marker.
                    if (position.status.startsWith("G"))
                        marker = 2;
                    else
                        marker = -1;
                }
                else if (position.lastMove.equals(key))
                    marker = 3;
                else if (position.hint.equals(key))
                     marker = 4;
                else continue;

                placeMarker(cell, marker);

            }
        }
        // The moving piece is hidden and its animation is cleared, so a slide still running when
        // the position is redrawn stops here.
        if (movingPieceView != null) {
            movingPieceView.setVisibility(View.INVISIBLE);
            movingPieceView.clearAnimation();
        }
        if (animatedView!=null) animatedView.clearAnimation();
    }

    // The target of a wrong move gets the failure marker
    public final void showErrorCell(String cellKey) {
        // An unknown key draws nothing.
        ImageView cell = cellViews.get(cellKey);
        if (cell != null) placeMarker(cell, -1);
    }

    /**
     * Codes: 1 selected, 2 target, -1 failure, 3 last move, 4 hint; any other code leaves every
     * marker unchanged. The marker takes the cell's X and Y unchanged, with no board offset,
     * unlike the moving piece in onClick.
     */
    public final void placeMarker(ImageView cell, int code) {
        ImageView marker = null;
        switch (code) {
            case 1:
                marker = selectedMarker;
                break;
            case 2:
                marker = targetMarker;
                // The image of the target marker is chosen from gameViewModel.solved each time, so
                // the same view shows either the winning frame or the plain frame.
                marker.setImageResource(gameViewModel.solved ? R.drawable.rectangle_win : R.drawable.rectangle_w);
                break;
            case -1:
                marker = failMarker;
                break;
            case 3:
                marker = lastMoveMarker;
                break;
            case 4:
                marker = hintMarker;
                break;
        }
        if (marker == null)
            return;

        marker.setX(cell.getX());
        marker.setY(cell.getY());
        marker.setVisibility(View.VISIBLE);
    }


    @Override
    public final void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // For RC_SIGN_IN the extras are read directly. An account in the result means success,
        // whatever the status says. No intent, or an intent with neither an account nor a status,
        // counts as an internal error.
        super.onActivityResult(requestCode, responseCode, intent);
        if (requestCode == RC_SIGN_IN) {
            Status status = null;
            GoogleSignInAccount googleSignInAccount = null;
            if (intent == null) {
                status = Status.RESULT_INTERNAL_ERROR;
            }
            else {
                status = (Status) intent.getParcelableExtra("googleSignInStatus");
                googleSignInAccount = (GoogleSignInAccount) intent.getParcelableExtra("googleSignInAccount");
                if (googleSignInAccount != null) {
                    status = Status.RESULT_SUCCESS;
                }
                else if (status == null) {
                    status = Status.RESULT_INTERNAL_ERROR;
                }
            }
            Task<GoogleSignInAccount> task;
            // A success status that comes without an account is also turned into a failed task.
            if (status.isSuccess()) {
                task = googleSignInAccount != null
                        ? Tasks.forResult(googleSignInAccount)
                        : Tasks.forException(ApiExceptionUtil.fromStatus(status));
            }
            else {
                task = Tasks.forException(ApiExceptionUtil.fromStatus(status));
            }

            try {
                // getResult rethrows the stored ApiException; that exception and any other land in
                // the catch below.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                if (account == null) throw new Exception(getString(R.string.main_auth_no_account));

                // Сохраняем аутентифицированный аккаунт
                progressBar.setVisibility(View.VISIBLE);
                // AuthThread is started with the account. The progress bar made visible here is
                // hidden again by setAuthUiState, showTaskInfo or onStop.
                new AuthThread(ActivityMain.this, account).start();
            } catch (Exception e) {
                // On failure the exception message is shown and the screen returns to the
                // signed-out state: menu items hidden, no user in the model, and view mode 0.
                final String msg1 = e.getMessage();
                final String msg = getString(R.string.main_auth_error);
                showMessage(0, msg, msg1);
                updateMenuForAuth(false);
                gameViewModel.setUser(null);
                setAuthUiState(0);
            }
        }
        else if (requestCode == RC_LEVELS) {
            // Only RESULT_OK from the levels screen changes anything; backing out leaves the task
            // as it is.
            if (responseCode == RESULT_OK) {
                // The hint-panel flag is cleared before the state notification, whether or not the
                // level changed.
                gameViewModel.taskInfo.promptVisible = false;
                gameViewModel.notifyState(3005);
                // The level chosen on the levels screen is read back from the store, and the model
                // takes over the store's progress list.
                char level = gameViewModel.store.readLevel();
                ProgressStore store = gameViewModel.store;
                gameViewModel.progress = store.progress;

                // уровень сменился или задача не решалась - начинаем заново
                if ((gameViewModel.level != level) || (gameViewModel.accountState != 1)) {
                    // A new level, or any account state other than 1, drops the current task and
                    // any repeat, stores that, and requests a fresh task. With the same level and
                    // account state 1, the running task stays.
                    gameViewModel.level = level;

                    gameViewModel.viewMode = 2;
                    store.resetTask();

                    // -1 in both repeatTaskId and repeatId means there is no repeat, which hides
                    // the repeat controls in showTaskInfo.
                    gameViewModel.repeatTaskId = -1; // id повторяемой задачи
                    gameViewModel.repeating = false; // включаем решение новой задачи
                    gameViewModel.store.writeRepeat(gameViewModel.repeatTaskId, gameViewModel.repeating);
                    gameViewModel.taskInfo.repeatId = -1;
                    gameViewModel.notifyState(1100);
                    gameViewModel.levelTasks = gameViewModel.store.readLevelTasks();
                    gameViewModel.rewindMode = 0;

                    gameViewModel.requestTask("after loading");
                }
            }
        }
        else if (requestCode == RC_SETTINGS) {
            // RC_SETTINGS is handled for any result code, so the settings are reloaded even when
            // the user backs out of the settings screen.
            int piece, color, moving;
            int autoNext, autoMillis;

            ProgressStore ps = gameViewModel.store;
            // The defaults match loadGame: piece set 2, colour 0 and moving 0.
            piece = ps.preferences.getInt("setting_piece_" + ps.userId, 2);
            color = ps.preferences.getInt("setting_color_" + ps.userId, 0);
            moving = ps.preferences.getInt("setting_moving_" + ps.userId, 0);
            // This value is read before gameViewModel.autoNext is overwritten below. The check below
            // therefore compares the old setting (0) with the new one (1) and requests the
            // next task at once when auto-next has just been switched on.
            autoNext = gameViewModel.store.readAutoNext();

            // Only a change in piece set, colour or moving mode triggers the 2400 notification.
            // The cell listeners that depend on moving are set in createBoardCells, which this
            // branch does not call.
            if ((piece != gameViewModel.pieceSet) || (color != gameViewModel.boardColor) || (moving != gameViewModel.moving)) {
                gameViewModel.pieceSet = piece;
                gameViewModel.boardColor = color;
                gameViewModel.moving = moving;

                gameViewModel.notifyState(2400);
            }

            if (((gameViewModel.accountState == -1) || (gameViewModel.accountState == 2))
                    && (gameViewModel.autoNext == 0) && (autoNext == 1)) {
                gameViewModel.solved = false;
                gameViewModel.requestTask("next");
            }
            // speed defaults to 1 when no setting is stored.
            gameViewModel.speed = ps.preferences.getInt("setting_speed_" + ps.userId, 1);

            gameViewModel.autoNext = gameViewModel.store.readAutoNext();
            gameViewModel.sound = ps.preferences.getInt("setting_sound_" + ps.userId, 0);

            // Timer periods by speed: 0 or any unknown value → 500 ms, 1 → 250 ms, 2 → 100 ms.
            // MoveTimer gets a total of stepMillis * 8 + 100, so speed 1 gives 2100 ms with 250 ms steps.
            // The auto timer uses 3000, 2000 or 1000 ms. These tables differ from the
            // move-animation table in onClick.
            int stepMillis = 500; // default
            switch(gameViewModel.speed) {
                case 1: stepMillis = 250; break;
                case 2: stepMillis = 100; break;
            }

            gameViewModel.moveTimer = new MoveTimer(gameViewModel, stepMillis * 8 + 100, stepMillis);
            autoMillis = 3000;
            switch(gameViewModel.speed) {
                case 1: autoMillis = 2000; break;
                case 2: autoMillis = 1000; break;
            }
            // Both timers are replaced each time the settings screen returns, built from the speed
            // just read.
            gameViewModel.autoTimer = gameViewModel.createAutoTimer(autoMillis, gameViewModel.autoNext);
        }
    }

    @Override
    public final void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The GameViewModel and LevelData texts must be set before loadGame runs, because
     * loadGame writes textLoadingData and textLoadingTask into the task info.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set main content view
        setContentView(R.layout.activity_main);
        // Set our custom toolbar as the activity's toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        getDelegate().setSupportActionBar(toolbar);
        // Get the Drawable custom_overflow
        toolbar.setOverflowIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.baseline_more_vert_24, null));

        // Main constants
        taskTypeCaption = getString(R.string.main_task_type);
        taskLevelCaption = getString(R.string.main_task_lvl);

        // These texts go into static fields of GameViewModel and LevelData, which all instances
        // share and which outlive activity recreation.
        GameViewModel.textTask = getString(R.string.text_task);
        GameViewModel.textRate = getString(R.string.text_rate);
        GameViewModel.textMoveRight = getString(R.string.move_right);
        GameViewModel.textMoveWrong = getString(R.string.move_wrong);

        GameViewModel.textLoadingTask = getString(R.string.text_loading_task);
        GameViewModel.textLoadingData = getString(R.string.text_loading_data);
        GameViewModel.textPleaseWait = getString(R.string.text_please_wait);
        GameViewModel.textLevelCompleteCongrats = getString(R.string.text_lvl_complete_congrat);
        GameViewModel.textLevelAllTasks = getString(R.string.text_lvl_all_task);
        GameViewModel.textLevelSelectNext = getString(R.string.text_lvl_select_next);
        GameViewModel.textNoTasksByFilter = getString(R.string.no_tasks_by_filter);
        GameViewModel.textChangeFilter = getString(R.string.change_filter);

        GameViewModel.textUserLevelA = getString(R.string.text_lbl_user_lvl_a);
        GameViewModel.textUserLevelB = getString(R.string.text_lbl_user_lvl_b);
        GameViewModel.textError = getString(R.string.text_error);

        // Naming of different tasks
        LevelData.taskTypes = getResources().getStringArray(R.array.task_types);
        LevelData.levelTitles = getResources().getStringArray(R.array.level_titles);
        LevelData.levelTitlesShort = getResources().getStringArray(R.array.level_titles_short);
        LevelData.levelTitlesShort2 = getResources().getStringArray(R.array.level_titles_short2);

        boardLayout = (ConstraintLayout) findViewById(R.id.main_cl_board);
        // Initiate a Mobile Ads SDK.
        MobileAds.initialize(this, new AdsInitListener());
        // The banner view is optional; when the layout has none, no banner is requested.
        mBannerAdView = (BannerAdView) findViewById(R.id.banner_ad_view);
        if (mBannerAdView != null) {
            mBannerAdView.setAdUnitId("R-M-XXXXXXX-2");
            // ширина баннера: ширина view, а пока она не известна - ширина экрана
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // Before the first layout, getWidth returns 0, so the screen width is used. Pixels are
            // converted to dp: for example, 1080 px at density 2.75 gives round(392.7), which is
            // 393 dp for the sticky size.
            int width = mBannerAdView.getWidth();
            mBannerAdView.setAdSize(BannerAdSize.stickySize(this,
                Math.round((width == 0 ? displayMetrics.widthPixels : width) / displayMetrics.density)));

            // Create an ad request.
            AdRequest adRequest = new AdRequest.Builder().build();

            // Устанавливаем слушателя рекламных событий
            mBannerAdView.setBannerAdEventListener(adListener);

            // Load ad.
            mBannerAdView.loadAd(adRequest);
        }

        // Создаем загрузчик полноэкранных рекламных объявлений
        mInterstitialAdLoader = new com.yandex.mobile.ads.interstitial.InterstitialAdLoader(this);
        // Слушатель событий загрузки рекламного объявления
        mInterstitialAdLoader.setAdLoadListener(new InterstitialListener(this));

        // Создаем загрузчик вознаграждаемых рекламных объявлений
        mRewardedAdLoader = new com.yandex.mobile.ads.rewarded.RewardedAdLoader(this);
        // Слушатель событий загрузки рекламного объявления
        mRewardedAdLoader.setAdLoadListener(new RewardedListener(this));

        //  Create game screen
        taskTypeLabel = (TextView) findViewById(R.id.main_lbl_task_type);
        taskTypeView = (TextView) findViewById(R.id.main_tv_task_type);
        taskIdView = (TextView) findViewById(R.id.main_tv_task_id);
        taskRateView = (TextView) findViewById(R.id.main_tv_task_rate);
        answerView = (TextView) findViewById(R.id.main_tv_answer);
        rateLabel = (TextView) findViewById(R.id.main_lbl_rate);
        rateView = (TextView) findViewById(R.id.main_tv_rate);
        levelOneView = (TextView) findViewById(R.id.main_tv_level_1);
        levelTwoView = (TextView) findViewById(R.id.main_tv_level_2);
        promptTextView = (TextView) findViewById(R.id.main_tv_prompt);
        promptTextView.setOnClickListener(this);
        promptLayout = (ConstraintLayout) findViewById(R.id.cl_prompt);
        promptTitleView = (TextView) findViewById(R.id.tv_prompt_title);
        promptAnswerView = (TextView) findViewById(R.id.tv_prompt_answer);
        // если нажал на крестик
        ImageView btnClose = (ImageView) findViewById(R.id.btn_prompt_close);
        btnClose.setOnClickListener(this);
        repeatTextView = (TextView) findViewById(R.id.main_tv_repeat);
        repeatTextView.setOnClickListener(this);
        taskLevelView = (TextView) findViewById(R.id.main_tv_task_level);
        taskLevelView.setOnClickListener(this);
        whiteFirstLabel = (TextView) findViewById(R.id.main_lbl_white_first);
        progressBar = (ProgressBar) findViewById(R.id.main_progress_bar);
        adProgressBar = (ProgressBar) findViewById(R.id.main_progress_bar_ad);
        adProgressBarView = findViewById(R.id.main_progress_bar_ad_view);
        // The overlay shown while a rewarded ad loads has its own click listener, set here.
        adProgressBarView.setOnClickListener(new AdOverlayClickListener());
        signInTextView = (TextView) findViewById(R.id.signInText);
        signInButton = (LinearLayout) findViewById(R.id.signInBtn);
        repeatButton = (ImageButton) findViewById(R.id.main_btn_repeat);
        nextButton = (ImageButton) findViewById(R.id.main_btn_next);
        dragImageView = (ImageView) findViewById(R.id.pole_img_come_back);
        // Attach event handlers
        signInButton.setOnClickListener(this);
        repeatButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        findViewById(R.id.main_btn_announce).setOnClickListener(this); // Кнопка объявления

        // маркеры клеток
        failMarker = (ImageView) findViewById(R.id.pole_img_loss777);
        selectedMarker = (ImageView) findViewById(R.id.pole_img_w1);
        targetMarker = (ImageView) findViewById(R.id.pole_img_w2);
        lastMoveMarker = (ImageView) findViewById(R.id.pole_img_b1);
        hintMarker = (ImageView) findViewById(R.id.pole_img_b2);
        // Hide the markers
        failMarker.setVisibility(View.INVISIBLE);
        selectedMarker.setVisibility(View.INVISIBLE);
        targetMarker.setVisibility(View.INVISIBLE);
        lastMoveMarker.setVisibility(View.INVISIBLE);
        hintMarker.setVisibility(View.INVISIBLE);

        // Create the options used to sign in to Google services.
        GoogleSignInOptions defaultOptions = GoogleSignInOptions.DEFAULT_SIGN_IN;
        // The Google sign-in options are rebuilt from the default set, keeping its account, hosted
        // domain, extensions, log session and flags, and adding this app's web client id.
        Preconditions.checkNotNull(defaultOptions);
        HashSet scopes = new HashSet(defaultOptions.scopes);
        boolean serverAuthRequested = defaultOptions.serverAuthCodeRequested;
        boolean forceRefresh = defaultOptions.forceCodeForRefreshToken;
        Account account = defaultOptions.account;
        String hostedDomain = defaultOptions.hostedDomain;
        HashMap extensions = GoogleSignInOptions.extensionMap(defaultOptions.extensions);
        String logSessionId = defaultOptions.logSessionId;
        String clientId = getString(R.string.default_web_client_id);
        // An empty client id, or a default set that already names a different server client id,
        // makes these checks throw.
        Preconditions.checkNotEmpty(clientId);
        String oldClientId = defaultOptions.serverClientId;
        Preconditions.checkArgument(oldClientId == null || oldClientId.equals(clientId), "two different server client ids provided");
        // Email is always requested. When the games scope is present, the lighter games scope is
        // removed so that only one games scope remains.
        scopes.add(GoogleSignInOptions.SCOPE_EMAIL);
        if (scopes.contains(GoogleSignInOptions.SCOPE_GAMES)) {
            Scope scope = GoogleSignInOptions.SCOPE_GAMES_LITE;
            if (scopes.contains(scope)) {
                scopes.remove(scope);
            }
        }
        // The set already holds the email scope, so it is never empty here and the open-id scope
        // is always added.
        if (account == null || !scopes.isEmpty()) {
            scopes.add(GoogleSignInOptions.SCOPE_OPEN_ID);
        }

        GoogleSignInOptions options = new GoogleSignInOptions(3, new ArrayList(scopes), account, true, serverAuthRequested, forceRefresh, clientId, hostedDomain, extensions, logSessionId);
        signInClient = new GoogleSignInClient(this, options);

        // Get the authentication manager
        firebaseAuth = FirebaseAuth.getInstance();
        // Get current user to check authentication status
        firebaseUser = firebaseAuth.getCurrentUser();

        // ViewModelProvider returns the model kept for this activity across configuration changes;
        // its progress field tells whether loadGame has already filled it.
        gameViewModel = new ViewModelProvider(this).get(GameViewModel.class);

        // новая игра, если ViewModel ещё не загружала прогресс
        // (иначе это пересоздание activity, например при смене ориентации)
        boolean newGame = (gameViewModel.progress == null);
        if (newGame) {
            // view_mode_ is one key shared by all users; sign-out writes 0 to it, and the default
            // is 1.
            int startGameState = preferences.getInt("view_mode_", 1);
            loadGame(startGameState);
        }

        // LiveData delivers values to these observers only once the activity is started, which is
        // after cellViews is filled below, so renderBoard finds its cells.
        gameViewModel.taskInfoData.observe(this, new MainObserver(this, 0));
        gameViewModel.positionData.observe(this, position -> renderBoard(position));
        gameViewModel.messageData.observe(this, new MainObserver(this, 1));

        // 'moving = 0'/'drag and drop'
        // 'moving = 1'/'use tap'
        cellViews = createBoardCells(gameViewModel.moving);
        // The cells and colours are set before the restore branch below redraws. applyBoardColors
        // reads boardColor, which loadGame may have just set.
        applyBoardColors();

        // On recreation the views are filled straight from the model instead of waiting for
        // LiveData.
        if (!newGame) {
            // восстанавливаем экран по состоянию ViewModel
            setAuthUiState(gameViewModel.viewMode);

            // Only a task with a positive id is copied into the task info.
            if ((gameViewModel.task != null) && (gameViewModel.task.id > 0)) {
                gameViewModel.taskInfo.setTask(gameViewModel.task); // задача
                gameViewModel.taskInfo.setRating(gameViewModel.rating); // рейтинг
            }
            showTaskInfo(gameViewModel.taskInfo); // показать информационную панель задания
            // отобразить текущую позицию
            renderBoard(gameViewModel.position);
        }

        ConstraintLayout main = (ConstraintLayout) findViewById(R.id.cl_main); // ConstraintLayout с игровым экраном
        main.setBackgroundColor(getResources().getColor(R.color.background));
        // Обработчик Drag and Drop на экране
        main.setOnDragListener(new BoardDragListener(this, 0));

        // The receiver is registered once the model exists; onReceive still copes with a missing
        // model or store.
        registerConnectivityReceiver(true);
    }

    /**
     * Both board images are tinted from the same index: main_board_size with the light colour and
     * main_board with the dark one.
     */
    public final void applyBoardColors() {
        int color = gameViewModel.boardColor;
        ((ImageView)findViewById(R.id.main_board_size)).setColorFilter(getResources().getColor(boardWhiteColors[color]));
        ((ImageView)findViewById(R.id.main_board)).setColorFilter(getResources().getColor(boardBlackColors[color]));
    }

    /**
     * An inner class, so onReceive can reach the activity's gameViewModel and isNetworkAvailable.
     */
    public final class ConnectivityReceiver extends BroadcastReceiver {
        /**
         * Updates the connection state of the game when connectivity changes.
         */
        @Override
        public final void onReceive(Context context, Intent intent) {
            GameViewModel vm = gameViewModel;
            if (vm != null) {
                // The connection is checked afresh rather than read from the intent, so any
                // connectivity broadcast refreshes the stored state.
                boolean nowConnected = isNetworkAvailable();
                ProgressStore store = vm.store;
                if (store != null) {
                    store.online = nowConnected;
                    // The reconnect only fires on an offline-to-online edge while accountState is
                    // 0 and loadState is 4. vm.connected is updated only after this check, so the
                    // comparison below sees the previous value.
                    if (vm.accountState == 0 && vm.loadState == 4) {
                        // только что поймали момент возникновения интернета
                        if (!vm.connected && nowConnected) vm.reconnect();
                    }
                }
                // vm.connected is updated even when the store is null.
                vm.connected = nowConnected;
            }
        }
    }

    /**
     * Safe to repeat in both directions: a second register call does nothing, and unregister runs
     * only while a receiver is held, since unregisterReceiver throws IllegalArgumentException for
     * a receiver that is not registered.
     */
    public final void registerConnectivityReceiver(boolean toReg) {
        if (toReg && connectivityReceiver == null) {
            connectivityReceiver = new ConnectivityReceiver();
            // The receiver listens only for the CONNECTIVITY_CHANGE action.
            registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        }
        if (!toReg) {
            if (connectivityReceiver != null) {
                unregisterReceiver(connectivityReceiver);
                connectivityReceiver = null;
            }
        }
    }

    /**
     * Returns the layout's moving-piece view, resized to one cell; onClick and onResume store it
     * in movingPieceView.
     */
    public final ImageView createMovingPieceView() {
        ImageView ret = (ImageView) findViewById(R.id.pole_img_moving);

        // размер фигуры - восьмая часть ширины доски
        int boardWidth = boardLayout.getWidth();
        // Integer division: a board 1004 px wide gives 125 px squares. Before layout the width is
        // 0, and so is the piece; onResume repeats the call about a second later.
        int width = boardWidth / 8;
        ViewGroup.LayoutParams layoutParams = ret.getLayoutParams();
        layoutParams.height = width;
        layoutParams.width = width;
        ret.setLayoutParams(layoutParams);
        return ret;
    }

    // Возвращает перетаскиваемую фигуру на исходную клетку
    public final void animateDragReturn(View view, DragEvent event, boolean onBoard, View piece) {
        // Without the dragged piece there is nothing to restore, and no animation runs.
        if (piece == null) {
            return;
        }
        float viewX = view.getX();
        // The drop point is the event position plus the receiving view's X. The view's Y is added
        // only on the board; off the board it is replaced by 0.
        float dropX = event.getX() + viewX;
        float noOffset = 0.0F;
        float viewY = onBoard ? view.getY() : 0.0F;
        float dropY = event.getY() + viewY;
        float boardX = onBoard ? boardLayout.getX() : 0.0F;
        float boardY = onBoard ? boardLayout.getY() : 0.0F;
        int height = dragImageView.getHeight();
        int width = dragImageView.getWidth();
        float halfWidth = width / 2.0F;
        // The return image is centred on the drop point by taking half its width and half its
        // height off the drop coordinates, after the board offset is added when onBoard is true.
        dragImageView.setX(boardX + dropX - halfWidth);
        float halfHeight = height / 2.0F;
        dragImageView.setY(boardY + dropY - halfHeight);
        // The event's local state is the view the drag started from; it must be non-null here, or
        // getX throws.
        View source = (View) event.getLocalState();
        float layoutX = boardLayout.getX();
        float targetX = source.getX() + layoutX + halfWidth;
        float layoutY = boardLayout.getY();
        float targetY = source.getY() + layoutY + halfHeight;
        // dx and dy run from the drop point to the source view's position plus half the image size
        // and the board offset; on the board, dy also subtracts the board's Y.
        float dx = targetX - dropX;
        float dy = targetY - dropY - (onBoard ? boardLayout.getY() : noOffset);
        Animation ani = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.ABSOLUTE, dx,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.ABSOLUTE, dy);
        ani.setStartOffset(0L);
        // The duration is half the longer leg, in milliseconds: dx 300 and dy -120 give 150 ms, so
        // longer returns take longer.
        ani.setDuration((int) (Math.max(Math.abs(dx), Math.abs(dy)) / 2.0F));
        ani.setFillAfter(false);
        ani.setFillBefore(false);
        // DecelerateInterpolator slows the image as it nears its cell.
        ani.setInterpolator(new DecelerateInterpolator());
        ani.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public final void onAnimationEnd(Animation animation) {
                // At the end, the return image is hidden and the animation on the dragged piece is
                // cleared. Because the image is shown only at the start, it is visible only while
                // returning.
                dragImageView.setVisibility(View.INVISIBLE);
                piece.clearAnimation();
            }

            @Override
            public final void onAnimationStart(Animation animation) {
                dragImageView.setVisibility(View.VISIBLE);
            }

            @Override
            public final void onAnimationRepeat(Animation animation) {}
        });
        dragImageView.startAnimation(ani);
    }

    /**
     * viewMode is the view mode to use when signed in. Without a user, the guest branch shows the
     * starting position with no task and default looks.
     */
    public final void loadGame(int viewMode) {
        // The model gets the user first; signedIn, read below, comes from the model and not
        // directly from firebaseUser.
        gameViewModel.setUser(firebaseUser);
        final int accountState = userState(firebaseUser);
        // Guests use an empty user id, so keys such as game_step_ are read without a user suffix.
        final String userId = firebaseUser != null ? firebaseUser.getUid() : "";

        // последнее загруженное состояние игры
        int gameStep = preferences.getInt("game_step_" + userId, 1);

        // сначала читаем подсохранённое задание из shared prefs
        LevelData accTask = new LevelData();
        // A saved task is read only for a signed-in user, and its other fields only when task_id_
        // holds 0 or more. The defaults are an empty-board FEN, no answer, rate 0 and type "0".
        if (firebaseUser != null) {
            final String uid = firebaseUser.getUid();
            accTask.id = preferences.getLong("task_id_" + uid, -1L);
            if (accTask.id >= 0) {
                accTask.fen = preferences.getString("task_fen_" + uid, "8/8/8/8/8/8/8/8 w - - 0 1");
                accTask.answer = preferences.getString("task_ans_" + uid, "");
                accTask.rate = preferences.getInt("task_rate_" + uid, 0);
                accTask.type = preferences.getString("task_type_" + uid, "0");
            }
        }

        File filesDir = getFilesDir();
        boolean online = isNetworkAvailable();
        Resources resources = getResources();
        boolean signedIn = gameViewModel.signedIn;
        // The viewMode argument applies only when signed in; guests always get 0.
        gameViewModel.viewMode = !signedIn ? 0 : viewMode;
        // A fresh TaskInfo replaces the old one before either branch fills it, so no old task text
        // survives a reload.
        GameViewModel.TaskInfo info = gameViewModel.new TaskInfo();
        gameViewModel.taskInfo = info;
        // "break load" jumps past the announce subscription at the block's end but still reaches
        // gameViewModel.start() and the player setup.
        load:
        {
            // The guest branch sets no store, queue or task. It shows the start position with
            // piece set 2 and colour 0, and level '0' makes showTaskInfo show "?".
            if (!signedIn) {
                // гостевой режим - начальная позиция без задачи
                gameViewModel.level = '0';
                info.id = "";
                info.rate = "";
                info.type = "";
                info.setRating(-1.0);
                gameViewModel.pieceSet = 2;
                gameViewModel.boardColor = 0;
                gameViewModel.position = new GameViewModel.Position(GameViewModel.START_FEN);
                gameViewModel.notifyState(1100);
            } else {
                gameViewModel.buffer = new la.a_2(3, 32);
                gameViewModel.accountState = accountState;
                gameViewModel.gameStep = gameStep;
                gameViewModel.task = accTask;
                gameViewModel.progress = new ArrayList<>();
                // The store is created for this user, and everything below reads through it, so it
                // has to be assigned first.
                ProgressStore store = ProgressStore.create(gameViewModel.user, preferences, filesDir, resources);
                gameViewModel.store = store;
                gameViewModel.connected = online;
                // Store callbacks reach the model through this listener; the offline rating path
                // below calls it directly.
                store.listener = gameViewModel;
                store.online = online;
                // A negative rating means none has been loaded yet, and it selects the loading
                // path further down.
                gameViewModel.rating = store.readRating();
                ProgressStore counterStore = gameViewModel.store;
                // Online, the task count is fetched remotely. Offline, it comes from local data.
                // Either way, taskCount below takes the locally stored count now.
                if (counterStore.online) {
                    counterStore.database.getReference("_users_").child(counterStore.userId).child("c").addListenerForSingleValueEvent(new ProgressListener(counterStore));
                } else {
                    counterStore.loadOffline();
                }
                gameViewModel.taskCount = counterStore.preferences.getLong("task_cnt_" + counterStore.userId, 0L);
                // Queue, repeat state, options, level tasks and level are all read from the store
                // before createQueue builds the queue for that level.
                gameViewModel.queue = gameViewModel.store.readQueue();
                gameViewModel.repeatTaskId = gameViewModel.store.preferences.getLong("task_id_repeat_" + gameViewModel.store.userId, -1L);
                gameViewModel.repeating = gameViewModel.store.preferences.getBoolean("task_is_repeating_" + gameViewModel.store.userId, false);
                gameViewModel.options = gameViewModel.store.readOptions();
                gameViewModel.levelTasks = gameViewModel.store.readLevelTasks();
                gameViewModel.level = gameViewModel.store.readLevel();
                // initQueue() runs before createQueue for the level just read.
                ProgressStore.initQueue();
                gameViewModel.store.createQueue(gameViewModel.level);

                // настройки пользователя
                gameViewModel.pieceSet = gameViewModel.store.preferences.getInt("setting_piece_" + gameViewModel.store.userId, 2);
                gameViewModel.boardColor = gameViewModel.store.preferences.getInt("setting_color_" + gameViewModel.store.userId, 0);
                gameViewModel.speed = gameViewModel.store.preferences.getInt("setting_speed_" + gameViewModel.store.userId, 1);
                gameViewModel.moving = gameViewModel.store.preferences.getInt("setting_moving_" + gameViewModel.store.userId, 0);
                gameViewModel.autoNext = gameViewModel.store.readAutoNext();
                gameViewModel.sound = gameViewModel.store.preferences.getInt("setting_sound_" + gameViewModel.store.userId, 0);

                // сведения об устройстве отправляются, только когда они изменились
                ProgressStore debugStore = gameViewModel.store;
                // The device string plus the user name is hashed and compared with the hash stored
                // under "debug". Only when online and only on a change is it written to the user's
                // node, and DebugInfoSaved receives the new hash.
                String deviceInfo = "v.1.73 SDK" + Build.VERSION.SDK_INT + " " + Build.BRAND + " " + Build.MODEL;
                int savedHash = debugStore.preferences.getInt("debug", 0);
                int hashCode = (deviceInfo + debugStore.userName).hashCode();
                if (hashCode != savedHash && debugStore.online) {
                    DatabaseReference userRef = debugStore.database.getReference("_users_").child(debugStore.userId);
                    Date date = new Date();
                    // The key ends with the current time in milliseconds followed by the date as
                    // two-digit day, month and year in the default locale.
                    String dateSuffix = String.format(Locale.getDefault(), "-%1$td-%1$tm-%1$ty", date);
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("n", debugStore.userName);
                    map.put("info/" + System.currentTimeMillis() + dateSuffix, deviceInfo);
                    userRef.updateChildren(map).addOnSuccessListener(new DebugInfoSaved(debugStore, hashCode));
                }

                // readPending(5) and readPending(6) give two counters; sendPending runs only when
                // at least one of them is positive.
                gameViewModel.pendingFirst = gameViewModel.store.readPending(5);
                long pendingSecond = gameViewModel.store.readPending(6);
                gameViewModel.pendingSecond = pendingSecond;
                long pendingFirst = gameViewModel.pendingFirst;
                if (pendingFirst > 0L || pendingSecond > 0L) {
                    gameViewModel.store.sendPending(pendingFirst, pendingSecond);
                }
                gameViewModel.taskInfo.setRating(gameViewModel.rating);
                // Three cases follow: no rating yet; a rating but no saved task (task id below 0);
                // or a saved task to restore.
                if (gameViewModel.rating < 0.0) {
                    // рейтинг ещё не загружен
                    gameViewModel.viewMode = 2;
                    GameViewModel.TaskInfo loadingInfo = gameViewModel.taskInfo;
                    loadingInfo.id = GameViewModel.textLoadingData;
                    loadingInfo.type = "";
                    loadingInfo.loading = true;
                    gameViewModel.position = new GameViewModel.Position(GameViewModel.START_FEN);
                    gameViewModel.notifyState(1000);
                    ProgressStore ratingStore = gameViewModel.store;
                    // Offline, the model is told at once, with rating 0, level '0' and empty
                    // values for the rest. Online, ProgressLoader reads the user's node once.
                    if (!ratingStore.online) {
                        ProgressStore.Listener listener = ratingStore.listener;
                        if (listener != null) {
                            ((GameViewModel) listener).onProgressLoaded(0.0, '0', null, null, -1L, -1L, 4, "");
                        }
                    } else {
                        ratingStore.database.getReference("_users_").child(ratingStore.userId).addListenerForSingleValueEvent(new ProgressLoader(ratingStore));
                    }
                } else if (gameViewModel.task.id < 0L) {
                    // нет сохранённой задачи
                    GameViewModel.TaskInfo emptyInfo = gameViewModel.taskInfo;
                    emptyInfo.type = "";
                    emptyInfo.id = "";
                    emptyInfo.rate = "";
                    emptyInfo.answer = "";
                    emptyInfo.loading = false;
                    gameViewModel.position = new GameViewModel.Position(GameViewModel.START_FEN);
                    // With no saved task, the start position is shown with the loading-task text
                    // as its id, and both LiveData values are pushed so the observers redraw.
                    gameViewModel.taskInfo.id = GameViewModel.textLoadingTask;
                    gameViewModel.notifyState(2300);
                    gameViewModel.taskInfoData.setValue(gameViewModel.taskInfo);
                    gameViewModel.positionData.setValue(gameViewModel.position);
                } else {
                    // Account state 1, or a pending repeat, restores the saved task. States 0, -1
                    // and 2 without a repeat load a new task. Any other state leaves the block
                    // with nothing loaded and no announcement request.
                    int state = gameViewModel.accountState;
                    if (state != 1 && !gameViewModel.repeating) {
                        if (state != 0 && state != -1 && state != 2) {
                            break load;
                        }
                        gameViewModel.viewMode = 2;
                        // resetTask runs before task_new_ is read. A task found there is cleared
                        // right after use, so it is picked up only once.
                        gameViewModel.store.resetTask();
                        LevelData newTask = gameViewModel.store.readTask("task_new_");
                        GameViewModel.TaskInfo repeatInfo;
                        long repeatId;
                        if (newTask == null) {
                            repeatInfo = gameViewModel.taskInfo;
                            repeatId = -1L;
                        } else {
                            gameViewModel.task = newTask;
                            gameViewModel.store.writeTask("task_new_", null);
                            repeatInfo = gameViewModel.taskInfo;
                            repeatId = gameViewModel.repeatTaskId;
                            // A repeat id of 0 or less becomes -1, which hides the repeat controls
                            // in showTaskInfo. These paths never store 0, so the plain repeat
                            // button is never shown from here.
                            if (repeatId <= 0L) {
                                repeatId = -1L;
                            }
                        }
                        repeatInfo.repeatId = repeatId;
                        // loadNextTask runs with the task and repeatId set above.
                        gameViewModel.loadNextTask();
                    } else {
                        gameViewModel.viewMode = 2;
                        gameViewModel.store.resetTask();
                        GameViewModel.TaskInfo repeatInfo;
                        long repeatId;
                        // A pending repeat is ended and stored as ended before anything else, and
                        // the step goes back to 1.
                        if (gameViewModel.repeating) {
                            gameViewModel.repeating = false;
                            gameViewModel.store.writeRepeat(gameViewModel.repeatTaskId, false);
                            gameViewModel.gameStep = 1;
                            gameViewModel.taskInfo.nextVisible = false;
                            LevelData newTask = gameViewModel.store.readTask("task_new_");
                            // With no stored new task, the next task is loaded and the block is
                            // left, which skips both the restore and the announcement request.
                            if (newTask == null) {
                                gameViewModel.taskInfo.repeatId = -1L;
                                gameViewModel.loadNextTask();
                                break load;
                            }
                            gameViewModel.task = newTask;
                            gameViewModel.store.writeTask("task_new_", null);
                            repeatInfo = gameViewModel.taskInfo;
                            repeatId = gameViewModel.repeatTaskId;
                            if (repeatId <= 0L) {
                                repeatId = -1L;
                            }
                        } else {
                            // Without a repeat, the saved task read at the start of loadGame is
                            // restored at its saved step.
                            repeatInfo = gameViewModel.taskInfo;
                            repeatInfo.nextVisible = false;
                            repeatId = gameViewModel.repeatTaskId;
                            if (repeatId <= 0L) {
                                repeatId = -1L;
                            }
                        }
                        repeatInfo.repeatId = repeatId;
                        // The answer is blanked after setTask, so the answer view starts out
                        // empty.
                        gameViewModel.taskInfo.setTask(gameViewModel.task);
                        gameViewModel.taskInfo.answer = "";
                        LevelData task = gameViewModel.task;
                        long taskId = task.id;
                        String fen = task.fen;
                        String answer = task.answer;
                        int step = gameViewModel.gameStep;
                        // The puzzle is rebuilt from the step, id, FEN and answer. The position
                        // drawn comes from the puzzle board's FEN, not directly from the stored
                        // FEN.
                        String puzzleFen = (gameViewModel.puzzle = new Puzzle(step, taskId, fen, answer)).board.getFen();
                        gameViewModel.position = new GameViewModel.Position(puzzleFen);
                        gameViewModel.notifyState(1100);
                    }
                    // The announcement is requested only after the new-task or restore path
                    // completes without leaving the block.
                    FirebaseDatabase.getInstance().getReference("announce").addListenerForSingleValueEvent(new AnnounceListener(gameViewModel));
                }
            }
        }
        // start runs for guests and users alike, after all the model fields have been set.
        gameViewModel.start();

        // звуки ходов
        MediaPlayer player = gameViewModel.player;
        // Any earlier player is stopped if it is playing and then released before a new one
        // replaces it, so a reload does not keep old native players.
        if (player != null) {
            if (player.isPlaying()) {
                gameViewModel.player.stop();
            }
            gameViewModel.player.release();
        }
        gameViewModel.player = MediaPlayer.create(this, R.raw.solo);
        MediaPlayer secondPlayer = gameViewModel.secondPlayer;
        if (secondPlayer != null) {
            if (secondPlayer.isPlaying()) {
                gameViewModel.secondPlayer.stop();
            }
            gameViewModel.secondPlayer.release();
        }
        // Both players are created from the same sound resource. MediaPlayer.create returns null
        // when the resource cannot be prepared, so either field may be null afterwards.
        gameViewModel.secondPlayer = MediaPlayer.create(this, R.raw.solo);
    }

    /**
     * Shows the ad loading progress and blocks the options menu while it is visible.
     */
    public final void setAdsVisible(boolean visible) {
        // VISIBLE shows the spinner and its overlay, and GONE removes both. The flag is stored so
        // onOptionsItemSelected can ignore menu items meanwhile.
        int mode = visible ? View.VISIBLE : View.GONE;
        adProgressBar.setVisibility(mode);
        adProgressBarView.setVisibility(mode);
        mAdsVisible = visible;
    }

    public final void openLevels() {
        Intent levelsIntent = new Intent(this, ActivityLevels.class);
        // The user's level goes as the "back" extra; the outcome is handled under RC_LEVELS.
        levelsIntent.putExtra("back", gameViewModel.userLevel());
        startActivityForResult(levelsIntent, RC_LEVELS);
    }

    @Override
    public final void onDestroy() {
        // The connectivity receiver is dropped first.
        registerConnectivityReceiver(false);

        // Destroy the BannerAdView
        mBannerAdView.destroy();

        // Обнуляем слушателей рекламных событий
        if (mInterstitialAdLoader != null) {
            // Each loader and ad loses its listener and its reference, so none of the listeners
            // created with this activity is called after destroy.
            mInterstitialAdLoader.setAdLoadListener(null);
            mInterstitialAdLoader = null;
        }
        if (mInterstitialAd != null) {
            mInterstitialAd.setAdEventListener(null);
            mInterstitialAd = null;
        }
        if (mRewardedAdLoader != null) {
            mRewardedAdLoader.setAdLoadListener(null);
            mRewardedAdLoader = null;
        }
        if (mRewardedAd != null) {
            mRewardedAd.setAdEventListener(null);
            mRewardedAd = null;
        }

        super.onDestroy();
    }


    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Storing pointers to menu items
        levelsMenuItem = menu.findItem(R.id.action_levels);
        settingsMenuItem = menu.findItem(R.id.action_settings);
        infoMenuItem = menu.findItem(R.id.action_info);
        filterMenuItem = menu.findItem(R.id.action_filter);
        authMenuItem = menu.findItem(R.id.action_auth);
        awardMenuItem = menu.findItem(R.id.action_award);

        // Update menu visibility based on auth state
        updateMenuForAuth(firebaseUser != null);
        // Returning true shows the menu. updateMenuForAuth needs the items found above and skips
        // them while they are null.
        return true;
    }

    /**
     * While setAdsVisible(true) is in effect, every item is swallowed. The auth item toggles
     * sign-in or sign-out; settings and levels return their results through onActivityResult;
     * filter opens FilterDialog; and award shows the congratulations for the user's level.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        // пока грузится реклама - меню не работает
        if (mAdsVisible) return true;

        final int id = item.getItemId();

        if (id == R.id.action_auth) {
            if (firebaseUser != null) {
                // Выход из аккаунта
                firebaseAuth.signOut();
                // Local state is cleared right after the Firebase sign-out: the user reference,
                // the model's user, the signed-out layout, a redraw from the model's current task
                // info and position, and the menu.
                firebaseUser = null;
                gameViewModel.setUser(null);

                setAuthUiState(0);
                showTaskInfo(gameViewModel.taskInfo);
                renderBoard(gameViewModel.position);
                updateMenuForAuth(false);

                SharedPreferences.Editor ed = preferences.edit();
                // view_mode_ is stored as 0, so the next cold start passes 0 to loadGame.
                ed.putInt("view_mode_", 0);
                ed.apply();

                // The Google sign-in client is signed out as well, and SignOutListener receives
                // the completion.
                signInClient.signOut().addOnCompleteListener(this, new SignOutListener());
            }
            else {
                // Вход в аккаунт
                startSignIn();
            }
            return true;
        } else if (id == R.id.action_settings) {
            // Настройки
            Intent settingsIntent = new Intent(this, ActivitySetting.class);
            // The settings screen also gets the user's level. Its result is read from preferences
            // under RC_SETTINGS, not from the returned intent.
            settingsIntent.putExtra("back",
                    gameViewModel.userLevel());
            startActivityForResult(settingsIntent, RC_SETTINGS);
            return true;
        } else if (id == R.id.action_filter) {
            // Фильтр заданий
            FilterDialog filter = new FilterDialog();
            filter.show(getSupportFragmentManager(), "filterDialog");
        }

        if (id == R.id.action_info) {
            // Вывести информацию о приложении
            startActivity(new Intent(this, ActivityInfo.class));
            return true;
        }

        if (id == R.id.action_levels) {
            openLevels();
            return true;
        }

        if (id == R.id.action_award) {
            final int level = gameViewModel.userLevel();
            showCongrats(level);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onStart() {
        super.onStart();
    }



    @Override
    public final void onResume(){
        super.onResume();

        // Через секунду, когда размеры доски известны, готовим анимируемую фигуру
        CountDownTimer delayTimer = new CountDownTimer(1000, 1000) {
            @Override
            public final void onTick(long millisUntilFinished) {}

            @Override
            public final void onFinish() {
                // With total and interval both 1000 ms, onTick has nothing to do, and onFinish
                // runs once, about a second after each resume. The same view is resized again
                // every time.
                movingPieceView = createMovingPieceView();
            }
        };

        // Запускаем таймер
        delayTimer.start();
    }


    @Override
    public final void onStop() {
        // Only the general progress bar is hidden; the ad overlay keeps its state.
        super.onStop();

        // Прячем прогресс загрузки
        if (progressBar != null)
            progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Only view modes 0 and 2 change the layout; any other value, such as 1, only hides the
     * progress bar.
     */
    public final void setAuthUiState(int viewMode) {
        progressBar.setVisibility(View.INVISIBLE);
        switch (viewMode) {
            // Mode 0 shows the sign-in controls and hides the task details. The board stays
            // visible so the guest position can be seen.
            case 0: {
                // вход не выполнен: показываем кнопку входа, прячем сведения о задаче
                taskTypeLabel.setVisibility(View.INVISIBLE);
                taskTypeView.setVisibility(View.INVISIBLE);
                taskIdView.setVisibility(View.INVISIBLE);
                taskRateView.setVisibility(View.INVISIBLE);

                promptTextView.setVisibility(View.GONE);
                answerView.setVisibility(View.GONE);
                boardLayout.setVisibility(View.VISIBLE);

                signInButton.setVisibility(View.VISIBLE);
                signInTextView.setVisibility(View.VISIBLE);

                rateLabel.setVisibility(View.INVISIBLE);
                rateView.setVisibility(View.INVISIBLE);
                levelOneView.setVisibility(View.INVISIBLE);
                levelTwoView.setVisibility(View.INVISIBLE);
                taskLevelView.setVisibility(View.INVISIBLE);
                break;
            }
            // Mode 2 is the reverse of mode 0, and it also removes the white-first label.
            case 2: {
                // задача загружена
                taskTypeLabel.setVisibility(View.VISIBLE);
                taskTypeView.setVisibility(View.VISIBLE);
                taskIdView.setVisibility(View.VISIBLE);
                taskRateView.setVisibility(View.VISIBLE);

                promptTextView.setVisibility(View.VISIBLE);
                answerView.setVisibility(View.VISIBLE);
                whiteFirstLabel.setVisibility(View.GONE);
                boardLayout.setVisibility(View.VISIBLE);

                signInButton.setVisibility(View.INVISIBLE);
                signInTextView.setVisibility(View.INVISIBLE);

                rateLabel.setVisibility(View.VISIBLE);
                rateView.setVisibility(View.VISIBLE);
                levelOneView.setVisibility(View.VISIBLE);
                levelTwoView.setVisibility(View.VISIBLE);
                taskLevelView.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    public final void showTaskInfo(GameViewModel.TaskInfo taskInfo) {
        // A null task info is ignored. Otherwise its text fields are used directly, and type and
        // answer must not be null, because isEmpty is called on them.
        if (taskInfo == null) return;

        final String type = taskInfo.type;

        // An empty type also hides the type caption and, further down, the hint link.
        if (type.isEmpty()) taskTypeLabel.setText("");
        else taskTypeLabel.setText(taskTypeCaption);

        taskTypeView.setText(type);
        final String taskId = taskInfo.id;
        taskIdView.setText(taskId);
        final String taskRate = taskInfo.rate;
        taskRateView.setText(taskRate);
        final String playerRate = taskInfo.userRate;
        rateView.setText(playerRate);

        final String levelOne = taskInfo.levelFirst;
        levelOneView.setText(levelOne);
        final String levelTwo = taskInfo.levelSecond;
        levelTwoView.setText(levelTwo);

        final long repeat = taskInfo.repeatId;

        // A repeatId below 0 hides both repeat controls, 0 shows only the repeat button, and a
        // positive id shows the underlined link naming that id.
        if (repeat < 0) {
            repeatButton.setVisibility(View.GONE);
            repeatTextView.setVisibility(View.INVISIBLE);
        }
        else if (repeat == 0L) {
            repeatButton.setVisibility(View.VISIBLE);
            repeatTextView.setVisibility(View.INVISIBLE);
        }
        else {
            // ссылка на повторяемую задачу
            repeatButton.setVisibility(View.GONE);
            String msg = getString(R.string.repeat_task, taskInfo.repeatId);
            SpannableString repeatLink = new SpannableString(msg);
            final int len = msg.length();
            repeatLink.setSpan(new UnderlineSpan(), 0, len, 0);
            repeatTextView.setText(repeatLink);
            repeatTextView.setVisibility(View.VISIBLE);
        }

        // The progress bar follows the loading flag each time the task info is shown.
        final boolean showProgress = taskInfo.loading;
        progressBar.setVisibility(showProgress ? View.VISIBLE : View.INVISIBLE);

        // если есть задача - есть подсказка
        if (!type.isEmpty()) {
            final SpannableString promptLink = new SpannableString(getString(R.string.show_prompt));
            // The whole hint text is underlined; its length comes from a second lookup of the same
            // string.
            final int len1 = getString(R.string.show_prompt).length();
            promptLink.setSpan(new UnderlineSpan(), 0, len1, 0);
            promptTextView.setText(promptLink);
            promptTextView.setVisibility(View.VISIBLE);
        }
        else {
            promptTextView.setText("");
            promptTextView.setVisibility(View.GONE);
        }
        final String answer = taskInfo.answer;
        answerView.setText(answer);
        // The white-first label is shown only while the answer is empty.
        whiteFirstLabel.setVisibility(answer.isEmpty() ? View.VISIBLE : View.GONE);
        // Уровень выполнения задания
        String levelText = taskLevelCaption + " ";
        // The colour and underline start right after the caption and its space; with a five-letter
        // caption, the title starts at offset 6.
        final int titleStart = levelText.length();
        // Level '0', the guest value, shows "?"; any other level is mapped through
        // LevelData.levelIndex to a short title.
        levelText = levelText + (gameViewModel.level == '0' ? "?" : LevelData.levelTitlesShort[LevelData.levelIndex(gameViewModel.level)]);
        final int titleEnd = levelText.length();
        SpannableString levelLink = new SpannableString(levelText);
        levelLink.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.accent)), titleStart, titleEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        levelLink.setSpan(new UnderlineSpan(), titleStart, titleEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        taskLevelView.setText(levelLink);

        // On each refresh, the Next button follows nextVisible and overrides the hide done in
        // onClick.
        nextButton.setVisibility(taskInfo.nextVisible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The title and the message are joined by one space into the body, and the title argument of
     * showMessage stays empty.
     */
    public final void showErrorMessage(String errorTitle, String errorMessage) {
        final String message = errorTitle + " " + errorMessage;
        showMessage(0, "", message);
    }

    // Подсказка: показать уже полученную или загрузить рекламу за подсказку
    public final void showPrompt() {
        // There are three outcomes. A hint already earned is shown at once and state is set to 9.
        // Online, a rewarded ad is requested with the overlay shown. Offline, only an error
        // message appears.
        GameViewModel.TaskInfo info = gameViewModel.taskInfo;
        if (info.promptVisible) {
            promptLayout.setVisibility(View.VISIBLE);
            promptTitleView.setText(getString(R.string.prompt) + " " + info.promptTitle);
            promptAnswerView.setText(info.promptAnswer);
            gameViewModel.state = 9;
        } else if (gameViewModel.store.online) {
            // The overlay goes up before the load request and blocks the menu until
            // setAdsVisible(false) is called.
            setAdsVisible(true);
            if (mRewardedAdLoader != null) {
                AdRequestConfiguration configuration = new AdRequestConfiguration.Builder("R-M-XXXXXXX-1").build();
                mRewardedAdLoader.loadAd(configuration);
            }
        } else {
            showErrorMessage(getString(R.string.no_internet_connection), "");
        }
    }

    public final void showLoadingDialog(boolean load) {

        // No dialog is shown or dismissed while the activity is finishing.
        if (isFinishing()) return;

        FragmentManager manager = getSupportFragmentManager();

        if (load) {
            // Each call with true adds a new LoadingDialog under the tag "load"; the false branch
            // dismisses the one that findFragmentByTag returns.
            new LoadingDialog().show(manager, "load");
        }
        else {
            DialogFragment loaderFragment = (LoadingDialog) manager.findFragmentByTag("load");
            if (loaderFragment != null) {
                e_2.a().b(3);

                // dismiss can throw, for example after the instance state has been saved; the
                // error is logged and the method returns normally.
                try {
                    loaderFragment.dismiss();
                } catch (Exception e) {
                    Log.e("ChessDive", "showDialogLoading: ", e);
                }
            }
        }
    }

    /**
     * The title and message reach ShopDialog as arguments under "title" and "msg".
     */
    public final void showShopDialog(String title, String message) {
        ShopDialog dialog = new ShopDialog();
        Bundle args = new Bundle(2);
        args.putString("title", title);
        args.putString("msg", message);
        dialog.setArguments(args);
        // show can throw once the fragment manager has saved its state; the error is only logged.
        try {
            dialog.show(getSupportFragmentManager(), "shop3");
        } catch (Exception e) {
            Log.e("ChessDive", "showDialogShop: ", e);
        }

    }

    /**
     * Updates the menu visibility based on the authentication state.
     */
    public final void updateMenuForAuth(boolean authenticated) {

        // Levels, settings and filter are visible only when signed in. Every item is null-checked,
        // because this can run before the menu exists.
        if (levelsMenuItem != null) levelsMenuItem.setVisible(authenticated);
        if (settingsMenuItem != null) settingsMenuItem.setVisible(authenticated);
        if (filterMenuItem != null) filterMenuItem.setVisible(authenticated);

        // Обновляем текст авторизации (вход/выход)
        if (authMenuItem != null)
            authMenuItem.setTitle(authenticated ? R.string.action_auth_out : R.string.action_auth_in);

        // Пункт награды
        if (awardMenuItem != null) {
            // Without a model, the award item keeps its previous state.
            if (gameViewModel == null) return;

            final int level = gameViewModel.userLevel();

            int awardTitle = 0;

            // Levels 5 and 6 each have an award title; any other level hides the award item and
            // clears its title.
            if (level == 5)
                awardTitle = R.string.main_menu_master;

            if (level == 6)
                awardTitle = R.string.main_menu_gross;

            awardMenuItem.setVisible(authenticated && (awardTitle != 0));
            awardMenuItem.setTitle(awardTitle != 0 ? getString(awardTitle) : "");
        }
    }

    public final void showCongrats(Integer levelId) {
        // Only levels 5 and 6 have a congratulations dialog; any other value shows nothing.
        if ((levelId != 5) && (levelId != 6)) return;

        CongratsDialog dialog = new CongratsDialog();
        Bundle args = new Bundle(1);
        args.putInt("level", levelId);
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "congratsImage");
    }
}
