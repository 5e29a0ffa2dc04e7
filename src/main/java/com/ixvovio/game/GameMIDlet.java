/*
 * Runs a menu-driven game as a screen state machine built around one reused DialogCanvas. Startup
 * creates the display, network worker, resource loader, sound manager and canvas, then checks the
 * record store "ixvovio.dat", which holds flags in record 1, high scores in record 2, sound
 * options in record 3 and a saved game in record 4. Each user command goes to commandAction, which
 * turns the current state, the command and the selected row into a next state. showScreen then
 * builds that screen, remembers one step of history in previousState and stores the new state.
 * Battles run in a GameLoop whose canvas replaces the menu, and the loop reports back through
 * onGameEnd, drawStatus, playSound and vibrate.
 */
package com.ixvovio.game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import com.ixvovio.resource.ResourceLoader;
import com.ixvovio.sound.SoundManager;
import com.ixvovio.util.RecordStoreUtil;
import com.ixvovio.wnet.TaskWorker;

/**
 * Main controller - MIDlet
 */
public final class GameMIDlet extends MIDlet implements CommandListener {
    /** Display object */
    public Display display;
    /** System messages */
    public StringBuffer log = new StringBuffer( 2048 );
    /** Network handler */
    private TaskWorker network;
    /** Resource loader */
    private ResourceLoader resources;
    /** Sound player */
    private SoundManager sound;
    /** Custom canvas */
    private DialogCanvas menuScreen;
    /** High score name entry field */
    private TextField nameField;
    /** Form object for name entry */
    private Form form;
    private Command playCommand = new Command( "Play", Command.OK, 2000 );
    private Command exitCommand = new Command( "Exit", Command.OK, 2000 );
    /** Generic commands */
    public static final Command[] commands = {null,
                                              List.SELECT_COMMAND,
                                              DialogCanvas.ACTION_COMMAND,
                                              new Command( GameText.commonButtons[0], Command.EXIT, 2001 ),
                                              new Command( GameText.commonButtons[1], Command.OK, 1000 ),
                                              new Command( GameText.commonButtons[2], Command.BACK, 2000 ),
                                              new Command( GameText.commonButtons[3], Command.OK, 2000 ),
                                              new Command( GameText.commonButtons[4], Command.BACK, 2000 ),
                                              new Command( GameText.commonButtons[5], Command.OK, 1000 ),
                                              new Command( GameText.commonButtons[6], Command.OK, 2000 ),
                                              new Command( GameText.commonButtons[7], Command.OK, 2000 )};
    /**
     * Positions in commands act as command codes everywhere in this class. Code 0 is null and
     * means no button, code 1 is the list select command, code 2 is the canvas action command, and
     * codes 3 to 10 are the common buttons. commandAction searches from 1, so a Command that is
     * not in the array ends with code commandCount (11) and falls to that method's default branch.
     */
    private static final int commandCount = commands.length;
    /** Battle canvas */
    private GameScreen gameCanvas;
    /**
     * The GameLoop that is running or paused right now, or null when no battle is active.
     * battleScreen is created once in onSystemMessage and is reinitialised for each battle by
     * createBattleCanvas.
     */
    private GameLoop currentScreen;
    private GameLoop battleScreen;
    /** Game state & progress data */
    private GameState game, nextGame;
    /** Player progress */
    private GameProgress[] players;
    /** Main menu transitions */
    private static final int[] stateTransitions = {11, 6, 4, 5, 7, 8, 9, 0};
    /** Game option settings */
    private boolean[] soundOptions = {true, true};

    /** Screen names */
    private static final int LOGO = -3;
    /**
     * Screen ids are plain ints used as switch labels. The main menu maps its rows through
     * stateTransitions in order: row 0 goes to STARTGUIDE (11), 1 to RULES (6), 2 to SETTINGS (4),
     * 3 to SCORES (5), 4 to CREDITS (7), 5 to LEGAL (8), 6 to ABOUT (9) and 7 to EXIT (0).
     */
    private static final int DEBUG = -2;
    private static final int POPUP = -1;
    private static final int EXIT = 0;
    /**
     * Shown when the storage check fails or when commandAction throws. Confirming it closes the
     * application.
     */
    private static final int EXITQ = 40;
    private static final int MAINMENU = 1;
    private static final int INPUT = 27;
    private static final int SCORES = 5;
    private static final int SETTINGS = 4;
    private static final int STARTGUIDE = 11;
    private static final int GUIDE = 12;
    private static final int STORY = 13;
    private static final int WEAPONS = 14;
    private static final int MAP = 15;
    private static final int STATUS = 16;
    private static final int BACKPACK = 17;
    private static final int ITEM = 18;
    private static final int DROP = 19;
    private static final int PDA = 20;
    private static final int PDAINFO = 29;
    private static final int FOUND = 21;
    private static final int NOTE = 22;
    private static final int LOCATION = 23;
    private static final int OPPONENT = 24;
    private static final int BATTLE = 25;
    private static final int BATTLEEND = 26;
    private static final int PAUSED = 28;
    private static final int CONTINUE = 33;
    private static final int FINALSCORE = 31;
    private static final int GAMEOVER = 30;
    private static final int GAMEWON = 38;
    private static final int GAMEWONIMAGE = 37;
    private static final int SAVE = 32;
    private static final int HEALED = 34;
    private static final int HEAL = 36;
    private static final int NOMEDKITS = 35;
    private static final int FULLHEALTH = 39;
    private static final int LEGAL = 8;
    private static final int RULES = 6;
    private static final int CREDITS = 7;
    private static final int ABOUT = 9;
    /** Game state */
    private int state = LOGO, previousState;
    /** High score names */
    private String highScoreName;
    /**
     * Five score slots sorted from highest to lowest, so index 4 is the entry a new score must
     * beat. highScoreName keeps the last entered name and pre-fills the name entry field.
     */
    private String[] highScoreNames;
    private int[] highScores;
    /** Message temp storage */
    String message;
    /** Current commands */
    private Command leftCommand, rightCommand;
    private boolean musicStarted = false;
    /** Music playback pause state */
    private boolean musicPaused = false;

    /**
     * The first call builds everything through initialize. Later calls, such as a resume after
     * pauseApp, redraw the current state with showScreen. Because the state does not change,
     * previousState keeps its back target. Exceptions are appended to log, which the DEBUG screen
     * displays.
     */
    public void startApp() throws MIDletStateChangeException {
        try {
            if (display == null) {
                initialize();
            } else {
                showScreen( state );
            }
        } catch (Exception e) {
            log.append("startApp:" + e);

            e.printStackTrace();
        }
    }
    /**
     * Only a running battle loop needs pausing. Menu screens hold no timed activity here.
     */
    public void pauseApp() {
        if (currentScreen != null) currentScreen.pause();
    }
    /**
     * Stops the battle loop, then resets the network worker, shuts down sound and releases
     * resources, clearing each field, whatever the value of unconditional. notifyDestroyed comes
     * last, once cleanup is done.
     */
    public void destroyApp( boolean unconditional ) {
        if (currentScreen != null) {
            currentScreen.stop();
            currentScreen = null;
        }
        if (network != null) {
            network.reset();
            network = null;
        }
        if (sound != null) {
            sound.shutdown();
            sound = null;
        }
        if (resources != null) {
            resources.release();
            resources = null;
        }
        notifyDestroyed();
    }
    /**
     * Order matters here. The resource loader takes the network worker, and the sound manager and
     * menu canvas take the resource loader. The score arrays must exist before checkSaveFile,
     * because a reset writes default entries into them. Loading only starts after the storage
     * check passes. Game data and the logo are set up later in onSystemMessage, not here.
     */
    private void initialize() {
        display = Display.getDisplay( this );
        network = new TaskWorker( 1, (byte)0, (byte)3, (byte)1, 11, (byte)1, 16, "sioux", "live" );
        resources = new ResourceLoader( this, network );
        sound = new SoundManager( this, resources );
        menuScreen = new DialogCanvas( this, resources );
        display.setCurrent( menuScreen );
        players = new GameProgress[2];
        players[0] = new GameProgress( true );
        players[1] = new GameProgress( false );
        highScoreNames = new String[5];
        highScores = new int[5];
        if (!checkSaveFile()) {
            // not enough storage space
            showScreen( EXITQ );
        } else {
            loadSoundOptions();
            readHighScores();
            resources.start();
        }
    }
    private void exitGame() {
        destroyApp( true );
    }
    /**
     * Record 1 must be exactly four bytes, all equal to 1. Anything else, including a missing
     * store, deletes the store and rewrites records 2, 3 and 4 with defaults. The flags record is
     * written last, so if any earlier write fails the flags stay invalid and the next launch tries
     * again. A valid store still fails the check when less than 5120 bytes remain free, and false
     * leads the caller to the EXITQ screen.
     */
    private boolean checkSaveFile() {
        boolean result = false;
        // data file records: 1 = flags, 2 = high scores, 3 = sound options, 4 = game state
        byte[] test = RecordStoreUtil.readRecord( "ixvovio.dat", 1 );
        if (test == null || test.length != 4 || test[0] != 1  || test[1] != 1 || test[2] != 1 || test[3] != 1 ) {
            // initialize all records
            RecordStoreUtil.deleteStore( "ixvovio.dat" );
            byte[] flags = new byte[1];
            flags[0] = 0;
            for (int index = 0; index < 5; ++index) {
                // Default table: five "XXX" names with score 0 and an empty last name, written to
                // record 2 by saveHighScores just below.
                highScoreNames[index] = "XXX";
                highScores[index] = 0;
            }
            highScoreName = "";
            if (saveHighScores()) {
                if (saveSoundOptions()) {
                    // game state
                    byte[] data = new byte[2048];
                    if (RecordStoreUtil.writeRecord( "ixvovio.dat", 4, data )) {
                        flags = new byte[4];
                        flags[3] = 1;
                        flags[2] = 1;
                        flags[1] = 1;
                        flags[0] = 1;
                        if (RecordStoreUtil.writeRecord( "ixvovio.dat", 1, flags )) {
                            result = true;
                        }
                    }
                }
            }
        } else {
            result = true;
        }
        if (result) {
            // make sure we have enough storage space available for the new data
            int available = RecordStoreUtil.getAvailableSize( "ixvovio.dat" );
            // 5120 is 5 * 1024 bytes, the same 5K limit stated in the EXITQ and ABOUT texts.
            if (available < 5120) {
                // requested memory is not available so show the error message 
                result = false;
            }
        }
        return result;
    }
    /**
     * Reads the layout written by saveHighScores: five pairs of UTF name and int score, then the
     * last entered name. Any read error is swallowed, and entries not yet read keep their earlier
     * values.
     */
    private void readHighScores() {
        try {
            DataInputStream stream = RecordStoreUtil.readRecordStream( "ixvovio.dat", 2 );
            for (int index = 0; index < 5; ++index) {
                highScoreNames[index] = stream.readUTF();
                highScores[index] = stream.readInt();
            }
            highScoreName = stream.readUTF();
            stream.close();
        } catch (Exception e) {
        }
    }
    /**
     * Strictly greater than the fifth score, so a tie does not qualify. With scores 500, 400, 300,
     * 200, 100, a score of 100 is not new but 101 is.
     */
    private boolean isNewHighScore( int value ) {
        return value > highScores[4];
    }
    /**
     * Finds the first slot holding a strictly smaller score, so older equal scores stay ahead of
     * the new one. For scores 500, 400, 300, 200, 100 and a value of 300, index stops at 3. The
     * loop moves 200 into slot 4, dropping 100, and the new entry takes slot 3. The name is also
     * kept as highScoreName. The INPUT screen is only reached after isNewHighScore is true, so
     * index stays below 5.
     */
    private boolean addHighScore( String name, int value ) {
        // first find the position of the score
        int index = 0;
        while (index < 5 && value <= highScores[index]) ++index;
        // now shift all entries behind up by one
        for (int shift = 4; shift > index; --shift) {
            highScoreNames[shift] = highScoreNames[shift - 1];
            highScores[shift] = highScores[shift - 1];
        }
        highScoreNames[index] = highScoreName = name;
        highScores[index] = value;
        return saveHighScores();
     }
    /**
     * Serialises the whole table in the format readHighScores expects and replaces record 2.
     * Returns false on any stream or store failure.
     */
    private boolean saveHighScores() {
        boolean result = false;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream( bytes );
            for (int index = 0; index < 5; ++index) {
                data.writeUTF( highScoreNames[index] );
                data.writeInt( highScores[index] );
            }
            data.writeUTF( highScoreName );
            result = RecordStoreUtil.writeRecord( "ixvovio.dat", 2, bytes.toByteArray() );
        } catch (Exception e) {
        }
        return result;
    }
    /**
     * game must already be set, which the main menu does just before calling this. The boolean
     * from game.load decides whether the CONTINUE screen is offered.
     */
    private boolean loadGameState() {
        boolean result = false;
        DataInputStream data = RecordStoreUtil.readRecordStream( "ixvovio.dat", 4 );
        result = game.load( data );
        return result;
    }
    /**
     * Replaces record 4 with the bytes from game.save. The SAVE handler ignores the returned
     * result.
     */
    private boolean saveGameState() {
        boolean result = false;
        byte[] data = game.save();
        result = RecordStoreUtil.writeRecord( "ixvovio.dat", 4, data );
        return result;
    }
    /**
     * Writes one boolean per option to record 3. Index 0 gates playSound and index 1 gates
     * vibrate.
     */
    private boolean saveSoundOptions() {
        boolean result = false;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream( bytes );
            for (int index = 0; index < soundOptions.length; ++index) data.writeBoolean( soundOptions[index] );
            result = RecordStoreUtil.writeRecord( "ixvovio.dat", 3, bytes.toByteArray() );
        } catch (Exception e) {
        }
        return result;
    }
    /**
     * When record 3 cannot be read, both options keep their initial value of true.
     */
    private void loadSoundOptions() {
        try {
            DataInputStream stream = RecordStoreUtil.readRecordStream( "ixvovio.dat", 3 );
            if (stream != null) {
                for (int index = 0; index < soundOptions.length; ++index) soundOptions[index] = stream.readBoolean();
                stream.close();
            }
        } catch (Exception e) {
        }
    }
    /**
     * The PDA list shows the game's action labels first, followed by the fixed pdaItems, as built
     * in showScreen. Rows past the actions map in order to BACKPACK, STATUS, MAP, GUIDE and SAVE.
     * For example, with 3 actions, row 4 is STATUS. An action whose chooseAction result is not 1
     * to 4 leaves the player on the PDA.
     */
    private int getNextStateForItem( int index ) {
        int result = PDA;
        String[] actions = game.getActionLabels();
        if (index == actions.length) result = BACKPACK;
        else if (index == actions.length + 1) result = STATUS;
        else if (index == actions.length + 2) result = MAP;
        else if (index == actions.length + 3) result = GUIDE;
        else if (index == actions.length + 4) result = SAVE;
        else {
            switch (game.chooseAction( index )) {
                case 1:     result = LOCATION;
                            break;
                case 2:     result = FOUND;
                            break;
                case 3:     result = OPPONENT;
                            break;
                case 4:     result = NOTE;
                            break;
            }
        }
        return result;
    }
    /**
     * While the game has text 14, the PDAINFO screen comes before the location view.
     */
    private int getDefaultState() {
        int result = LOCATION;
        if (game.getText( 14 ) != null) result = PDAINFO;
        return result;
    }
    /**
     * Works in two phases. The first handles select and OK (codes 1 and 4) for each state, and may
     * rewrite the code to 5 (back) or 7 (confirm) so that the second phase finishes the job. The
     * second phase handles every other code. showScreen stays false for unhandled cases, so the
     * display does not change. Any exception sends the user to the EXITQ screen.
     */
    public void commandAction( Command c, Displayable s ) {
        try {
            int nextState = state;
            int selection = -1;
            boolean showScreen = true;
            // get current item index for list screens
            if (s instanceof List) selection = ((List)s).getSelectedIndex();
            else if (s instanceof DialogCanvas) selection = ((DialogCanvas)s).getSelected();
            // find command in array
            int command = 1;
            while (command < commandCount && c != commands[command]) ++command;
            // selection commands
            if (command == 4 || command == 1) {
                // Code 1 is List.SELECT_COMMAND and code 4 is the OK button at commands[4].
                switch (state) {
                    case POPUP:
                    case EXITQ:
                                    exitGame();
                                    break;
                    case EXIT:      // quit game?
                                    // On the quit prompt, row 0 acts as back and any other row
                                    // exits.
                                    if (selection == 0) {
                                        command = 5;
                                    } else {
                                        exitGame();
                                    }
                                    break;
                    case MAINMENU:  // go to next state (battle, status...)
                                    // Row 0 starts a game. It reuses nextGame, resets it and tries
                                    // the saved slot, and offers CONTINUE when that load succeeds.
                                    // Other rows open non-game screens, so game is cleared.
                                    nextState = stateTransitions[selection];
                                    if (selection == 0) {
                                        players[0].heroName = GameText.heroNames[0];
                                        players[1].chosen = true;
                                        game = nextGame;
                                        game.reset();
                                        if (loadGameState()) {
                                            nextState = CONTINUE;
                                        }
                                    } else {
                                        game = null;
                                    }
                                    break;
                    case SETTINGS:
                                    // The state stays the same, so showScreen rebuilds the list
                                    // with the new On/Off label. The options are only written to
                                    // storage on back (code 5).
                                    soundOptions[selection] = !soundOptions[selection];
                                    break;
                    case SCORES:
                                    nextState = MAINMENU;
                                    break;
                    case STARTGUIDE: nextState = STORY;
                                    break;
                    case STORY:     nextState = LOCATION;
                                    break;
                    case WEAPONS:   game.chooseItem( selection );
                                    nextState = BATTLE;
                                    break;
                    // Row 0 is the medkit line that showScreen puts before the backpack slots,
                    // which is why slot rows are shifted down by one.
                    case BACKPACK:  if (selection == 0) {
                                        if (game.getMedkits() > 0) {
                                            // Healing is offered only when getHealth(true) is
                                            // below getHealth(false), the pair that the status
                                            // screen shows as a/b.
                                            if (game.getHealth(true) < game.getHealth(false)) {
                                                nextState = HEAL;
                                            } else {
                                                nextState = FULLHEALTH;
                                            }
                                        } else {
                                            nextState = NOMEDKITS;
                                        }
                                    } else {
                                        // show backpack item info
                                        game.selectBackpackSlot( selection - 1 );
                                        nextState = ITEM;
                                    }
                                    break;
                    case DROP:      game.removeSelectedItem();
                                    nextState = BACKPACK;
                                    break;
                    case PDA:       // get next screen
                                    nextState = getNextStateForItem( selection );
                                    break;
                    case FOUND:     game.addFoundItem();
                                    // The next screen after taking an item is chosen in phase two,
                                    // through getDefaultState.
                                    command = 7;
                                    break;
                    case LOCATION:  nextState = PDA;
                                    break;
                    // Row 0 fights. The weapon list appears only when usable item names exist. Any
                    // other row backs out to the PDA.
                    case OPPONENT:  if (selection == 0) {
                                        if (game.getUsableItemNames() == null) {
                                            nextState = BATTLE;
                                        } else {
                                            nextState = WEAPONS;
                                        }
                                    } else {
                                        command = 5;
                                    }
                                    break;
                    case BATTLEEND: // clean up battle canvas
                                    // The battle references are dropped, but battleScreen is kept
                                    // for the next fight. getState codes 2, 5 and 6 lead to the
                                    // found-item, game-over and game-won screens. Any other code
                                    // resumes normal play.
                                    currentScreen = null;
                                    gameCanvas = null;
                                    sound.pause();
                                    switch (game.getState()) {
                                        case 2: nextState = FOUND;
                                                break;
                                        case 5: nextState = GAMEOVER;
                                                break;
                                        case 6: nextState = GAMEWON;
                                                break;
                                        default:nextState = getDefaultState();
                                                break;
                                    }
                                    break;
                    case PAUSED:    // pause: choose menu item
                                    // Row 0 goes back to previousState, where showScreen resumes
                                    // the paused loop. Other rows stop the loop and abandon the
                                    // game.
                                    if (selection == 0) {
                                        command = 5;
                                    } else {
                                        if (currentScreen != null) currentScreen.stop();
                                        currentScreen = null;
                                        gameCanvas = null;
                                        game = null;
                                        nextState = MAINMENU;
                                    }
                                    break;
                    case PDAINFO:   nextState = LOCATION;
                                    break;
                    case GAMEOVER:  nextState = FINALSCORE;
                                    break;
                    case FINALSCORE: game = null;
                                    nextState = MAINMENU;
                                    // game is cleared first, and the score check uses players[0],
                                    // which outlives the game.
                                    if (isNewHighScore( players[0].score )) nextState = INPUT;
                                    break;
                    case SAVE:      saveGameState();
                                    nextState = PDA;
                                    break;
                    // Row 0 resets the loaded game and starts over from the guide. Other rows
                    // continue from the loaded state on the PDA.
                    case CONTINUE:  if (selection == 0) {
                                        game.reset();
                                        nextState = STARTGUIDE;
                                    } else {
                                        nextState = PDA;
                                    }
                                    break;
                    case HEAL:      game.useMedkit();
                                    nextState = BACKPACK;
                                    break;
                    case GAMEWONIMAGE: nextState = FINALSCORE;
                                    break;
                    case GAMEWON:   nextState = GAMEWONIMAGE;
                                    break;
                    default:        showScreen = false;
                                    break;
                }
            }
            // SUB-MENU COMMANDS
            switch (command) {
                case 1:
                case 4:         break; // handled above
                case 3:         nextState = PAUSED;
                                break;
                case 5:         switch (state) {
                                    case SETTINGS:
                                                  saveSoundOptions();
                                                  // The settings toggled in the first phase are saved
                                                  // only when the screen is left.
                                                  nextState = previousState;
                                                  break;
                                    case BACKPACK:
                                                  nextState = PDA;
                                                  break;
                                    case ITEM:
                                                  nextState = BACKPACK;
                                                  break;
                                    case PDA:     nextState = LOCATION;
                                                  break;
                                    case OPPONENT: nextState = PDA;
                                                  break;
                                    // Only one level of history exists, because previousState
                                    // changes only when showScreen moves to a different state.
                                    default:      nextState = previousState;
                                                  break;
                                }
                                break;
                case 6:         nextState = PDA;
                                break;
                case 7:         switch (state) {
                                    case DROP:
                                                  nextState = ITEM;
                                                  break;
                                    case FOUND:   nextState = getDefaultState();
                                                  break;
                                    case SAVE:    nextState = PDA;
                                                  break;
                                    case HEAL:    nextState = BACKPACK;
                                                  break;
                                    default:      break;
                                }
                                break;
                case 9:         nextState = DROP;
                                break;
                // The name comes from the INPUT form field, limited to 5 characters.
                case 10:        addHighScore( nameField.getString(), players[0].score );
                                nameField = null;
                                nextState = SCORES;
                                break;
                default:        showScreen = false;
                                // Any command this class does not recognise, while a battle is
                                // showing, is passed to the battle loop.
                                if (state == BATTLE) currentScreen.commandAction( c, s );
                                break;
            }
            // Runs after every handled command while a game exists.
            if (game != null) game.resetPendingState();
            if (showScreen) showScreen( nextState );
        } catch (Exception e) {
            showScreen( EXITQ );
        }
    }
    private void showMessage( int level, String text ) {
        message = text;
        showScreen( level );
    }
    private String onOff( boolean setting ) {
        return setting ? "On" : "Off";
    }
    /**
     * Each case fills in a screen description: list items or text, title, subtitle, image index
     * and offset, sound, and left and right command codes. The left code defaults to 5 (back) and
     * the right to 0 (none). Cases that set showScreen to true configure the canvas themselves and
     * skip the generic block. state is updated at the end in every case.
     */
    private void showScreen( int nextState ) {
        // elements to set up
        Displayable nextScreen = null;
        Form nextForm = null;
        Displayable nextCanvas = null;
        String[] items = null;
        String simpleText = null;
        String title = null;
        String subtitle = null;
        int index = -1;
        int offset = 0;
        int sound = -1;
        int plain = 0;
        boolean showScreen = false;
        boolean fullScreenImage = false;
        // pause current battle screen
        if (state == BATTLE && currentScreen != null) currentScreen.pause();
        int left = 5;
        int right = 0;
        // Redisplaying the same state, as on resume or a settings toggle, keeps the earlier back
        // target.
        if (nextState != state) previousState = state;
        switch (nextState) {
            case LOGO:      menuScreen.setImageId( 2 );
                            menuScreen.showScreen( 0, 3000 );
                            showScreen = true;
                            menuScreen.setCustomPaint( true );
                            break;
            case DEBUG:     simpleText = log.toString();
                            right = 5;
                            break;
            case POPUP:     simpleText = message;
                            right = 4;
                            left = 0;
                            break;
            case EXIT:      items = GameText.startItems;
                            right = 4;
                            break;
            case MAINMENU:  title = "ALIENS: Unleashed";
                            items = GameText.menuItems;
                            left = 0;
                            right = 4;
                            break;
            case SETTINGS:  items = new String[2];
                            for (int index2 = 0; index2 < soundOptions.length; ++index2) {
                                // Each row is the setting label, a space and "On" or "Off".
                                items[index2] = GameText.settingsItems[index2] + ' ' + onOff( soundOptions[index2] );
                            }
                            right = 4;
                            break;
            case SCORES:    menuScreen.showTable( "High Scores", highScoreNames, highScores );
                            menuScreen.setCommands( commands[0], commands[4] );
                            display.setCurrent( menuScreen );
                            menuScreen.setCommandListener( this );
                            showScreen = true;
                            break;
            case RULES:     simpleText = getHelpText( 0 );
                            break;
            case CREDITS:   simpleText = getHelpText( 2 );
                            break;
            case LEGAL:     simpleText = getHelpText( 1 );
                            break;
            case ABOUT:     simpleText = "ALIENS: Unleashed\nv.1.0_16\n\nThis game needs at least 5K of free space to work correctly.\n\nFor customer support, go to www.game-support.example from your PC browser.\n\n\n\n20031107 : 1402\n$Name: ALN_20031107_J $";
                            break;
            case STARTGUIDE:
            case GUIDE:     simpleText = "Quick Guide\n\nATTACK\n1 = Attack left\n2 = Attack high\n3 = Attack right\n8 = Flee fight\n\nD-pad:\nLeft = Attack left\nUp = Attack high\nRight = Attack right\nDown = Flee\n\nDEFENSE\nHandled automatically\n\nTo turn sound on/off during gameplay, press the # key.";
                            if (nextState == STARTGUIDE) {
                                left = 0;
                                right = 4;
                            }
                            break;
            case STORY:     simpleText = game.getText( 16 );
                            left = 0;
                            right = 4;
                            break;
            case WEAPONS:   title = "Choose Weapon";
                            items = game.getUsableItemNames();
                            right = 4;
                            break;
            case MAP:       fullScreenImage = true;
                            index = game.getStat( 1 );
                            break;
            // Losses are derived as battlesFought minus battlesWon, so 7 battles fought with 5 won
            // shows 2.
            case STATUS:    simpleText = players[0].heroName+ GameText.statusLabels[0] + game.getLives() + GameText.statusLabels[1] + game.getHealth( true ) + "/" + game.getHealth( false ) + GameText.statusLabels[2] + game.getMedkits() + GameText.statusLabels[3] + players[0].battlesWon + GameText.statusLabels[4] + (players[0].battlesFought - players[0].battlesWon) + GameText.statusLabels[5] + players[0].score + GameText.statusLabels[6] + GameText.statusLabels[7] + game.getSearchProgress() + GameText.statusLabels[8] + game.getText( 16 );
                            break;
            // Medkit count first, then the backpack names copied after it, matching the offset
            // used in commandAction.
            case BACKPACK:  String[] backpackItems = game.getBackpackNames();
                            items = new String[1 + backpackItems.length];
                            items[0] = game.getMedkits() + " Medkits";
                            System.arraycopy( backpackItems, 0, items, 1, backpackItems.length );
                            right = 4;
                            break;
            case ITEM:      index = game.getStat( 9 );
                            simpleText = game.getText( 10 ) + "\n\n" + game.getText( 12 );
                            right = 9;
                            break;
            case DROP:      index = game.getStat( 9 );
                            simpleText = game.getText( 10 ) + "\n\nDrop item?";
                            left = 7;
                            right = 4;
                            break;
            // Actions come before the fixed PDA items, which is the order getNextStateForItem
            // assumes. plain = 1 forces a full titled rebuild even when the state has not changed.
            case PDA:       String[] actions = game.getActionLabels();
                            items = new String[GameText.pdaItems.length + actions.length];
                            System.arraycopy( actions, 0, items, 0, actions.length );
                            System.arraycopy( GameText.pdaItems, 0, items, actions.length, GameText.pdaItems.length );
                            index = game.getStat( 2 );
                            title = game.getText( 1 );
                            subtitle = game.getText( 2 ) + game.getText( 3 );
                            // An empty subtitle becomes null so that no subtitle line is drawn.
                            if (subtitle.length() == 0) subtitle = null;
                            right = 4;
                            plain = 1;
                            break;
            case FOUND:     index = game.getStat( 8 );
                            String header = game.getText( 7 ) + "\n" + game.getText( 8 ) + "\n---------------\n";
                            // results 2 and 3 fall through on purpose
                            switch (game.getSearchResult()) {
                                case 2: index = -1;
                                case 3: header = "";
                                case 1: simpleText = header + game.getText( 9 );
                                        left = 0;
                                        break;
                                default:sound = 9;
                                        simpleText = header + "Add this item to your backpack?";
                                        left = 7;
                                        break;
                            }
                            right = 4;
                            break;
            case NOTE:      index = game.getStat( 10 );
                            simpleText = game.getText( 13 );
                            break;
            case LOCATION:  fullScreenImage = true;
                            index = game.getStat( 2 );
                            left = 3;
                            right = 6;
                            break;
            case OPPONENT:  items = GameText.combatItems;
                            index = game.getStat( 3 );
                            offset = 40;
                            title = game.getText( 4 );
                            subtitle = game.getText( 5 );
                            left = 0;
                            right = 4;
                            break;
            // A paused loop is resumed with its existing canvas. Otherwise a new battle is built
            // and started.
            case BATTLE:    if (currentScreen != null && currentScreen.isPaused()) {
                                nextCanvas = gameCanvas;
                                currentScreen.resume();
                            } else {
                                nextCanvas = createBattleCanvas();
                            }
                            left = 3;
                            break;
            case BATTLEEND: simpleText = game.getText( 6 );
                            left = 0;
                            right = 4;
                            break;
            // The Form path: the field is pre-filled with the last name, limited to 5 characters,
            // and code 10 submits it.
            case INPUT:     String label = GameText.initialsMessages[1];
                            nameField = new TextField( "", highScoreName, 5, TextField.ANY );
                            nextForm = new Form( "High Score!" );
                            nextForm.append( nameField );
                            nextForm.append( label );
                            simpleText = null;
                            left = 0;
                            right = 10;
                            break;
            case PAUSED:    title = "Game Paused";
                            items = GameText.pauseAlienItems;
                            right = 4;
                            break;
            case PDAINFO:   simpleText = game.getText( 14 );
                            left = 0;
                            right = 4;
                            break;
            case GAMEOVER:
            case GAMEWON:   simpleText = game.getText( 15 );
                            left = 0;
                            right = 4;
                            break;
            case FINALSCORE: simpleText = GameText.gameOverLabels[0] + players[0].battlesWon + GameText.gameOverLabels[1] + (players[0].battlesFought - players[0].battlesWon) + GameText.gameOverLabels[2] + players[0].score;
                            left = 0;
                            right = 4;
                            break;
            case SAVE:      simpleText = "Do you want to save game data?\n\nThis will erase any previously saved game data!";
                            left = 7;
                            right = 4;
                            break;
            case CONTINUE:  items = GameText.startItems;
                            right = 4;
                            break;
            case HEALED:    index = 59;
                            simpleText = "You use the medkit to heal your wounds.";
                            break;
            case NOMEDKITS: index = 59;
                            simpleText = "You have no medkits";
                            break;
            case HEAL:      index = 59;
                            simpleText = GameText.hitPointMessages[0] + game.getHealth( true ) + GameText.hitPointMessages[1] + game.getHealth( false ) + GameText.hitPointMessages[2];
                            left = 7;
                            right = 4;
                            break;
            case GAMEWONIMAGE: fullScreenImage = true;
                            sound = 1;
                            index = 5;
                            left = 0;
                            right = 4;
                            break;
            case FULLHEALTH: index = 59;
                            simpleText = "You are already fully healed.";
                            break;
            case EXITQ:     simpleText = "This game needs at least 5K of free space to work correctly. Please delete some applications and try again.";
                            left = 4;
                            break;
            default:        simpleText = "Insert text here";
                            break;
        }
        // At least one of an image screen, list items or text means the shared canvas is used.
        // Otherwise the canvas is reset, and the Form or battle canvas takes over below.
        if (!showScreen) {
            if (fullScreenImage || items != null || simpleText != null) {
                menuScreen.setImage( index, offset );
                if (!fullScreenImage) {
                    // When the state is unchanged and not plain, only the content is replaced and
                    // the title stays. Any transition rebuilds the titled layout.
                    if (nextState == state && plain == 0) {
                        // same screen: only replace the content
                        if (items != null) {
                            menuScreen.showListItems( items );
                        } else {
                            menuScreen.showMessage( simpleText );
                        }
                    } else {
                        if (items != null) {
                            menuScreen.showTitledList( title, subtitle, items );
                        } else {
                            menuScreen.showWrappedText( title, subtitle, simpleText );
                        }
                    }
                }
                // Codes index the commands array, so code 0 gives null, which means no button.
                menuScreen.setCommands( commands[left], commands[right] );
                menuScreen.setCustomPaint( fullScreenImage );
                nextScreen = menuScreen;
            } else {
                menuScreen.reset();
            }
            // The Form and the battle canvas use standard Displayable commands. The previous left
            // and right commands are removed first so buttons do not pile up. Under MIDP,
            // removeCommand with null does nothing.
            if (nextForm != null || nextCanvas != null) {
                if (nextForm == null) {
                    nextScreen = nextCanvas;
                } else {
                    nextScreen = nextForm;
                    form = nextForm;
                }
                nextScreen.removeCommand( leftCommand );
                if (left != 0) {
                    nextScreen.addCommand( leftCommand = commands[left] );
                }
                nextScreen.removeCommand( rightCommand );
                if (right != 0) {
                    nextScreen.addCommand( rightCommand = commands[right] );
                }
            }
            // Only the BATTLE case sets a sound of -1 or above in the generic flow through
            // createBattleCanvas, and that canvas is already current. Setting it again here is
            // harmless.
            display.setCurrent( nextScreen );
            if (sound >= 0) {
                playSound( sound );
            }
            nextScreen.setCommandListener( this );
        }
        state = nextState;
    }
    /**
     * Codes 1 to 4 show an error popup whose OK closes the application. Any other code sets the
     * music sequences, builds nextGame from resource bytes, creates the reusable GameLoop and
     * shows the logo.
     */
    public void onSystemMessage( int message, String text ) {
        String errorMessage;
        switch (message) {
            case 1:         errorMessage = GameText.errorMessages[1];
                            break;
            case 2:         errorMessage = GameText.errorMessages[0];
                            break;
            case 3:
            case 4:         errorMessage = "There is not enough free memory to run the game.Please remove some applications and try again.";
                            break;
            default:        errorMessage = null;
                            sound.setSequences( GameText.musicSequences[0], GameText.musicSequences[1] );
                            nextGame = new GameState( 1, players, resources.getBytes( 5, 1 ) );
                            battleScreen = new GameLoop();
                            showScreen( LOGO );
                            break;
        }
        if (errorMessage != null) showMessage( POPUP, errorMessage );
    }
    /**
     * -1 means no sound. Playback happens only while soundOptions[0] is on.
     */
    public void playSound( int index ) {
        if (index != -1) {
            if (musicPaused) {
                musicPaused = false;
                sound.pause();
            }
            if (sound != null && soundOptions[0]) {
                musicStarted = true;
                sound.playSound( index, 0 );
            }
        }
    }
    /**
     * Vibration follows soundOptions[1], not the sound option.
     */
    public void vibrate( int duration ) {
        if (sound != null && soundOptions[1]) sound.vibrate( duration );
    }
    /**
     * Both options are set from the negated sound option, so they always end up equal. For
     * example, sound on with vibration off becomes both off.
     */
    public void toggleSound() {
        soundOptions[1] = soundOptions[0] = !soundOptions[0];
    }
    /**
     * The state argument is ignored, and the player always returns to the main menu.
     */
    public void onRoundEnd( int state ) {
        showScreen( MAINMENU );
    }
    /**
     * The options are saved here so that toggles made in battle through toggleSound persist. The
     * game applies the battle data before BATTLEEND displays text 6.
     */
    public void onGameEnd( int[] data ) {
        saveSoundOptions();
        game.applyBattleResult( data );
        showScreen( BATTLEEND );
    }
    /**
     * Reinitialises the shared loop with this controller, the resources and the game's battle
     * data, shows its model canvas and starts it. The canvas is returned so showScreen can attach
     * the commands and the listener.
     */
    private Canvas createBattleCanvas() {
        Object[] args = game.buildBattleData();
        // pass data to battle loop and start it
        currentScreen = battleScreen;
        currentScreen.init( this, resources, args );
        gameCanvas = currentScreen.getModel();
        display.setCurrent( gameCanvas );
        currentScreen.start();
        return gameCanvas;
    }
    /**
     * Draws an overlay on the canvas for the current state. MAP draws image 4 centred on the game
     * position and text 1, and LOCATION draws text 2. That text is yellow with a black outline,
     * anchored bottom left at x = 1. The logo shows a small outlined label in the bottom-right
     * corner.
     */
    public void drawStatus( Graphics g, int x, int y ) {
        int index = -1;
        switch (state) {
            case LOGO:      g.setColor( 0x000000 );
                            DialogCanvas.drawOutlinedString( g, "v1.0", x, y, 0x000000, 0xffffff, Graphics.BOTTOM | Graphics.RIGHT );
                            break;
            case MAP:       index = 1;
                            g.drawImage( resources.getImage( 4 ), game.getPosX(), game.getPosY(), Graphics.HCENTER | Graphics.VCENTER );
                            break;
            case LOCATION:  index = 2;
                            break;
        }
        if (index != -1) {
            DialogCanvas.drawOutlinedString( g, game.getText( index ), 1, y, 0xe8e800, 0x000000, Graphics.BOTTOM | Graphics.LEFT );
        }
    }
    private String getHelpText( int index ) {
        String result = "";
        String copyright = "\u00a9";
        switch (index) {
            case 0:         result = "Game Rules\n\nMission\nYou are a United Systems Colonial Marine in training on a star base in New Quantico, Star system Hixxo 53.  Your mission is to combat Aliens.\n\nNAV Menu\nFrom the NAV menu you can travel to new areas, choose which opponents to fight, open boxes, get tips, check your backpack and your mission status.  You can also save your progress from here.\n\nNew Areas/Locations\nWhen you have eliminated all opponents in an area, a new destination will open up.  Go to the NAV menu to travel to the new area.\n\nWeapon Selection\nYou have two weapons as default, one for ranged attacks and one for close attacks. If you have looted guns during your adventure you get to choose which gun you want to use instead of the default for either ranged or close attacks.\n\nAttacking\nThree numbers correspond to your enemy's open targets, of which you get to choose one to attack.  If no number appears it means that the position is \"guarded\" by your opponent\n\n1 = Attack left\n2 = Attack high\n3 = Attack right\n8 = Flee fight\n\nD-pad:\nLeft = Attack left\nUp = Attack high\nRight = Attack right\nDown = Flee\n\nScavenge\nAfter you have defeated an enemy you scavenge the area and might find useful items on nearby fallen marines or in crates.\n\nBackpack\nThere is a limit as to how many items you  may carry.  The maximum is 10 items. You will need to drop items in order to fit new things when you have reached the limit.  Go to the backpack and select the items to determine which one you want to drop.  Medkits can stack up to a limit of three.  Select a Medkit to heal up.\n\nTo turn sound on/off during gameplay, press the # key.";
                            break;
            case 1:         result = GameText.legalText[0] + copyright + GameText.legalText[1] + copyright + GameText.legalText[2];
                            break;
            case 2:         result = "ALIENS: Unleashed\n\nConceived by\nAlan Pike\n\nDesign\nBrent Hale\n\nEngineers\nCarl Moss\nDean Frost\n\nArt Directors\nEvan Lark\nFelix Stone\nGlen Rowe\nHugo Marsh\n\nProducers\nBrent Hale\nIvan Drake\nJane Holt\n\nCTO\nKyle Barton\n\nMarketing\nLuke Ward\nMona Fisk\n\nTechnical Director\nNeil Carver\n\nAudio\nOwen Blake\n\nQA Manager\nPaul Grant\n\nQA Project Lead\nQuinn Hardy\n\nQA Team\nRita Vance\nSam Ortiz\nTom Webb\nUma Price\nVictor Shaw\nWade Curtis\nXavier Dunn\nYuri Bell\n\nSpecial Thanks\nZack Ford\nAdam Kent\nBeth Lowe";
                            break;
        }
        return result;
    }
}
