/*
 * Runs a small Nokia full-screen game as a state machine keyed on the byte field state, with a
 * loop thread in run that updates the level board, acts on the last key, repaints and paces each
 * pass to at least 60 ms. Key callbacks only record the key in keyPending and lastKey, or set
 * skipLevel, for the loop thread to act on. startLevel tears down and rebuilds a level, showing a
 * loading bar, and leads to the briefing or, for level 0, to the menu. Game over or a final win
 * leads to high-score name entry or a reset. persistRecord keeps options, a saved game and high
 * scores in one record of a RecordStore named by strings[0], so loadStrings must run first; sounds
 * come from one resource and share a single Sound ruled by priorities.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Key callbacks and paint run on the system event thread while run works on its own thread; they
 * share state, keyPending, lastKey and skipLevel, and state 1 serves as a quiet phase in which
 * neither paint nor run touches resources that are being replaced.
 */
public class BarrowsCanvas extends FullCanvas implements Runnable, SoundListener
{
    /**
     * Levels run from 1 to 12, and 0 is the menu backdrop built by startLevel(0); score, level and
     * lives form the game-state part of the saved record.
     */
    public int level     = 1;
    public int score     = 0;
    public int lives     = 3;
    /**
     * elapsed is game time in milliseconds, reset to 0 by startLevel and advanced by run except
     * during the in-game menu and briefing; timeBase is compared against it for the 1500 ms
     * end-of-level delay.
     */
    public static long          timeBase;
    public static long          elapsed;
    MenuScreen                  menu;
    /**
     * Sparse table filled by loadStrings at the indexes read from the resource, so unused slots
     * stay null; index 0 names the record store.
     */
    public String[]       strings = new String[0];
    AirAdrenaline          midlet;
    TileMap                    tileMap;
    LevelScreen                board;
    /**
     * Shared by the briefing scroll (clamped 0..48) and the name-entry letter grid scroll.
     */
    short                      scrollOffset;
    /**
     * Set by key callbacks and consumed on the game thread; one-shot actions clear it, while
     * movement and firing leave it set until keyReleased.
     */
    boolean                    keyPending      = false;
    int                        blinkPhase;
    int                        blinkCounter;
    /**
     * Scroll position saved when the briefing is opened from play and restored when it is left.
     */
    int                        viewX;
    int                        viewY;
    /**
     * Loading-bar fill, from 1 up to a cap of 100.
     */
    int                        progress;
    /**
     * 0 play, 1 busy, 2 menu, 3 in-game menu, 4 game over, 5 briefing, 6 mission success, 7 logo,
     * 8 name entry, 9 loading; volatile because paint and key callbacks read it while run changes
     * it.
     */
    volatile byte              state;
    public static DirectGraphics directGraphics;
    /**
     * options[0] enables sound and options[1] vibration; they are stored as bits 1 and 2 of the
     * record's first byte.
     */
    boolean[]                  options;
    
    /**
     * The pound key arms cheat input; cheatStep then counts the keys matched so far in the chosen
     * sequence.
     */
    boolean                    cheatPending = false;
    boolean                    cheatUnlocked = false;
    /**
     * Set by the event thread and acted on by run, so level changes happen on the thread that uses
     * the board.
     */
    volatile boolean           skipLevel;
    int                        cheatStep;
    String                     enteredName     = new String();
    int                        lastKey;
    int                        tickCount;
    Image                      barrowsImage;
    int                        tempWidth;
    /**
     * Four direction offsets, indexed by blinkPhase % 4 to jitter the blinking end-of-level text
     * by one pixel.
     */
    int[]                      dx              = { -1, 0, 1, 0 };
    int[]                      dy              = { 0, -1, 0, 1 };
    Font                       font            = null;
    String                     title           = null;
    /**
     * Name-entry grid cursor: column 0..8, row 0..2.
     */
    int                        cursorCol       = 0, cursorRow = 0;
    /**
     * Two four-key sequences compared with raw key codes after the pound key; the first element of
     * each decides which sequence is being typed.
     */
    byte[][]                   cheatCode       = { { 51, 56, 56, 50 },
        { 50, 48, 51, 52 }                                        };
    /**
     * Index of the sequence being typed, -1 until a first key matches.
     */
    byte                       cheatChoice     = -1;
    /**
     * Parallel tables kept in descending score order, index 0 being the best.
     */
    String[]                   highScoreNames  = new String[5];
    int[]                      highScores      = new int[5];
    /**
     * When cleared, run leaves its loop and exits the app.
     */
    boolean                    running = true;

    // Sound stuff
    Sound            sound              = null;
    /**
     * Priority of the sound now playing; reset to 0 only when the listener sees that sound stop.
     */
    int              soundPriority;
    /**
     * One priority per sound id; playSound drops an id whose priority is below the one playing.
     */
    byte[]           soundPriorities    = { 50, 50, 10, 5, 25, 10 };
    /**
     * Written through the synchronized setSoundState from both the game thread and the sound
     * listener.
     */
    private volatile int soundState             = Sound.SOUND_STOPPED;
    int              currentSound;
    /**
     * Start time of the last id 3 sound, used to throttle repeats to one per 500 ms.
     */
    long             soundStartTime;
    /**
     * One tone-format byte array per sound id, read from /Sounds.bin.
     */
    byte[][]         soundData          = null;

    /**
     * Order matters: options exists before persistRecord loads into it, strings is loaded before
     * persistRecord because the store is named by strings[0], and sounds load before the first
     * playSound. The game thread starts last, once every field it reads is set.
     */
    public BarrowsCanvas( AirAdrenaline m )
    {
        midlet = m;
        // Turns the backlight fully on.
        DeviceControl.setLights( 0, 100 );

        options = new boolean[2];

        // Load game texts for the current locale
        loadStrings();

        // Load all saved data
        persistRecord( false, 7 ); // 7 = load everything

        menu = new MenuScreen( this );

        tileMap = new TileMap();
        loadSounds();
        tileMap.loadBackground( "/i_logo.png", true );
        playSound( 0, false );
        state = 7; // Logo
        
        try
        {
            // Holds three 12-pixel soft-key icons side by side; a failed load is ignored.
            barrowsImage = Image.createImage( "/i_barrows.png" );
        }
        catch( Exception e )
        {
        }
        new Thread( this ).start();
    }

    /**
     * Applies an action code returned by menu.handleInput; each handled code clears keyPending so
     * the press that chose it is not replayed on the next tick.
     */
    void handleAction( int action )
    {
        switch( action )
        {
        case 1: // Save options
            // Mask 1 rewrites only the options byte, copying the saved game and high scores
            // unchanged.
            persistRecord( true, 1 );
            keyPending = false;
            break;
        case 10:
            // Start play at first level
            lives = 3;
            level = 1;
            score = 0;
            startLevel( level );
            keyPending = false;
            break;
        case 15: // Continue saved game
            // Mask 2 reloads score, level and lives from the saved game before that level is
            // built.
            persistRecord( false, 2 );
            startLevel( level );
            keyPending = false;
            break;
        case 100: // Resume play
            state = 0;
            keyPending = false;
            break;
        case 999: // Quit
            // Quit only exits from the two menu states; state 1 is set first so run and paint stop
            // using the board while it is released.
            switch( state )
            {
            case 2:
            case 3:
                state = 1;
                releaseResources();
                AirAdrenaline.exitApp();
                break;
            }
            keyPending = false;
            break;
        }
    }

	/**
	 * After a 100 ms logo pause it builds the menu level, then each pass updates by state,
	 * repaints and sleeps so a pass lasts at least 60 ms.
	 */
	public void run()
	{
		long iterationStart = 0;
		repaint();
		serviceRepaints();
		try
		{
			Thread.sleep( 100 );
		}
		catch( Exception e )
		{
		}
		startLevel( 0 );
		while( running )
		{
			iterationStart = System.currentTimeMillis();
			// The cheat skip is applied here, not in keyPressed; after the last level, 12, it
			// returns to the menu.
			if( skipLevel )
			{
				skipLevel = false;
				if( level == 12 )
					startLevel( 0 );
				else
					startLevel( ++level );
			}
			switch( state )
			{
			case 0: // Play
				board.update();
				handleHeldKey();
				break;
			case 2: // Menu
			case 3: // In-game menu
				// clipped marks the menu backdrop level set by startLevel(0), which keeps
				// animating behind the menu.
				if( board.clipped )
				{
					board.update();
					handleHeldKey();
				}
				if( keyPending )
					handleAction( menu.handleInput() );
				break;
			case 4: // Game over
			case 6: // Mission successful
				board.update();
				// Waits 1500 ms of game time so the blinking message is seen before moving on.
				if( elapsed - timeBase > 1500 )
				{
					// oldState keeps whether this was a loss (4) or a win (6) once state becomes 1
					// to quiet paint and run; only a loss or a win on level 12 goes to the
					// high-score check, otherwise the next level starts.
					int oldState = state;
					state = 1;
					releaseResources(); // some last resources, menus, paintings ..
					
					// Init next level
					if( ( level == 12 && oldState == 6 ) || oldState == 4 )
					{
						persistRecord( false, 4 );
						// Finds the first slot the player beats strictly. Example: with 500, 400,
						// 300, 200, 100 a score of 350 gives k = 2, while 100 only ties the last
						// entry and gives k = 5, so no entry.
						int k = 0;
						while( k < 5 && score <= highScores[ k ] )
							k++;
						if( k < 5 )
						{
							// State 1 keeps paint from drawing while the background image is
							// replaced.
							state = 1;
							tileMap.loadBackground( "/i_briefing.png", true );// Player enters its name
							state = 8;
							scrollOffset = 0;
							enteredName = "";
						}
						else
						{
							// No high score: the game resets, and after a final win the reset
							// score, level and lives are stored as the saved game.
							level = 1;
							lives = 3;
							score = 0;
							if( oldState == 6 )
								persistRecord( true, 2 );
							startLevel( 0 );
						}
					}
					else
						startLevel( ++level );
				}
				break;
			case 5: // Mission briefing
				// The briefing runs its own tight loop with 5 ms sleeps for smooth scrolling. It
				// exits when a key handler changes the state or asks for a level skip.
				while( state == 5 && !skipLevel )
				{
					handleHeldKey();
					try
					{
						Thread.sleep( 5 );
					}
					catch( Exception e )
					{
					}
					repaint();
				}
				// Backdates the start by 60 ms so the timing check below finds no sleep is owed
				// after the briefing loop.
				iterationStart = System.currentTimeMillis() - 60;
				break;
			case 8: // Name entry
				handleHeldKey();
				break;
			default:
				// No update, repaint or sleep in the remaining states
				continue;
			}
			repaint();
			serviceRepaints();
			// Sleep until next iteration
			long sleep = System.currentTimeMillis() - iterationStart;
			if( sleep < 60 )
			{
				try
				{
					Thread.sleep( 60 - sleep );
				}
				catch( Exception e )
				{
				}
			}
			// Game time pauses in the in-game menu and briefing so timed delays resume where they
			// stopped.
			if( state != 3 && state != 5 )
				BarrowsCanvas.elapsed += ( System.currentTimeMillis() - iterationStart );
		}
		AirAdrenaline.exitApp();
	}
	
    /**
     * Paint routine. Game state dependent.
     */
    protected void paint( Graphics g )
    {
        // Only states 0 and 2 to 9 draw; state 1 and any other value draw nothing.
        directGraphics = DirectUtils.getDirectGraphics( g );
        switch( state )
        {
        case 0: // Play
            tileMap.drawWindow();
            board.paint( g );
            break;
        case 2: // Menu
        case 3: // In-game menu
            tileMap.drawWindow();
            board.paint( g );
            // Black bars above and below the play area
            g.setColor( 0 );
            // Clip and bars use the fixed 96 by 65 drawing area.
            g.setClip( 0, 0, 96, 65 );
            g.fillRect( 0, 0, 96, 13 );
            g.fillRect( 0, 54, 96, 11 );
            // Paint menu on top of the gameplay
            menu.paint( g );
            break;
        case 4: // Game over
            tileMap.drawWindow();
            board.paint( g );
            // blinkPhase serves both as an RGB colour and, modulo 4, as the jitter index.
            g.setColor( blinkPhase );
            Font font = g.getFont();
            String message = strings[ 22 ];
            tempWidth = font.stringWidth( message );
            // Centres the text in x 10..96: a 40-pixel message starts at 10 + (46 >> 1) = 33, then
            // shifts by the dx/dy jitter.
            g.drawString( message, 10 + ( ( 96 - tempWidth - 10 ) >> 1 ) + dx[ blinkPhase % 4 ], 32 + dy[ blinkPhase % 4 ], Graphics.TOP
                    | Graphics.LEFT );
            // The counter runs 0..10 while the colour grows, flips to -11 and counts up to -1
            // while it shrinks, so 11 additions are undone by 11 subtractions and the colour
            // cycles.
            if( blinkCounter++ >= 0 )
                blinkPhase += 0x00001313;
            else
                blinkPhase -= 0x00001313;
            if( blinkCounter > 10 || blinkCounter < -10 )
                blinkCounter = -blinkCounter;
            break;
        case 5:
            // Mission briefing
            tileMap.drawBackground();
            board.paintBriefing( g );
            break;
        case 6: // Mission successful
            tileMap.drawWindow();
            board.paint( g );
            g.setColor( blinkPhase );
            font = g.getFont();
            // Level 12 uses a separate message string from the other levels.
            if( level == 12 )
                message = strings[ 23 ];
            else
                message = strings[ 24 ];
            tempWidth = font.stringWidth( message );
            g.drawString( message, 10 + ( ( 96 - tempWidth - 10 ) >> 1 ) + dx[ blinkPhase % 4 ], 32 + dy[ blinkPhase % 4 ], Graphics.TOP
                    | Graphics.LEFT );
            if( blinkCounter++ >= 0 )
                blinkPhase += 0x0006060A;
            else
                blinkPhase -= 0x0006060A;
            if( blinkCounter > 10 || blinkCounter < -10 )
                blinkCounter = -blinkCounter;
            break;
        case 7: // Logo
            tileMap.drawBackground();
            break;
        case 8: // Name entry for high score
            tileMap.drawBackground();
            g.setFont( MenuScreen.titleFont );
            String title = strings[ 46 ];
            // Only the title font height taken here is used later, as the letter row pitch.
            int textWidth = MenuScreen.titleFont.stringWidth( title );
            int textHeight = MenuScreen.titleFont.getHeight();

            // Centered high score 
            g.setColor( 0, 255, 0 );
            title = strings[ 12 ];
            textWidth = MenuScreen.titleFont.stringWidth( title );
            g.drawString( title, ( 96 - textWidth ) >> 1, 3, 0 );
            title = strings[ 13 ];
            g.drawString( title, ( 96 - MenuScreen.titleFont.stringWidth( title ) ) >> 1, 17, 0 );
            int keyStartY = 27;
            int keyPitch = 9;
            char letter = (char)( 'A' + cursorRow );
            g.setColor( 0, 150, 0 );
            // Name that player is writing
            int nameWidth = MenuScreen.smallFont.stringWidth( enteredName );
            g.setFont( MenuScreen.smallFont );
            g.setColor( 0, 255, 0 );
            g.drawString( enteredName, ( 96 - nameWidth ) >> 1, keyStartY + 2, Graphics.TOP | Graphics.LEFT );
            // The frame extends 3 pixels either side of the centred name.
            g.drawRect( ( ( 96 - nameWidth ) >> 1 ) - 3, keyStartY, nameWidth + 6, MenuScreen.smallFont.getHeight() + 2 );

            // Chars for choosing name
            g.setClip( 6, keyStartY + MenuScreen.smallFont.getHeight() + 2 + 2, 85, textHeight + ( textHeight >> 1 ) );
            // Scroll smoothly towards the selected row
            if( scrollOffset + 4 < cursorRow * ( textHeight + 2 ) )
                scrollOffset += 4;
            else if( scrollOffset < cursorRow * ( textHeight + 2 ) )
                scrollOffset = (short)( cursorRow * ( textHeight + 2 ) );
            else if( scrollOffset - 4 > cursorRow * ( textHeight + 2 ) )
                scrollOffset -= 4;
            else if( scrollOffset > cursorRow * ( textHeight + 2 ) )
                scrollOffset = (short)( cursorRow * ( textHeight + 2 ) );
            // Nine columns by three rows give 27 slots; 'A' + x + y * 9 reaches 'Z' at slot 25,
            // and slot 26 (x 8, y 2) shows '.'. Rows sit textHeight + 2 apart and are shifted up
            // by scrollOffset, which moves 4 pixels per paint towards cursorRow * (textHeight + 2)
            // and snaps once it is closer than 4.
            for( int x = 0 ; x < 9 ; x++ )
            {
                for( int y = 0 ; y < 3 ; y++ )
                {
                    // Choose color depending on which char is selected
                    if( x == cursorCol && y == cursorRow )
                        g.setColor( 0, 255, 0 );
                    else if( x == cursorCol || y == cursorRow )
                        g.setColor( 0, 180, 0 );
                    else
                        g.setColor( 0, 80, 0 );
                    letter = (char)( 'A' + x + y * 9 );
                    if( letter > 'Z' )
                        letter = '.';
                    g.drawString( "" + letter, 10 + x * keyPitch, keyStartY + ( textHeight + 2 ) * y - scrollOffset + MenuScreen.smallFont.getHeight() + 2 + 3, Graphics.TOP | Graphics.LEFT );
                }
            }

            // Each soft-key icon is a black fill followed by barrowsImage drawn through a 12-pixel
            // clip window, offset so the window shows image columns 0..11 at the right key, 12..23
            // at the left key and 24..35 at the centre.
            g.setColor( 0 );
            // Soft key icons
            g.setClip( 0, 0, 96, 65 );
            g.fillRect( 79, 60, 13, 6 );
            g.setClip( 80, 54, 12, 11 );
            g.drawImage( barrowsImage, 80, 54, Graphics.TOP | Graphics.LEFT );
            g.setClip( 0, 0, 96, 65 );
            g.fillRect( 3, 58, 14, 6 );
            g.setClip( 4, 55, 12, 11 );
            g.drawImage( barrowsImage, -8, 55, Graphics.TOP | Graphics.LEFT );
            g.setClip( 0, 0, 96, 65 );
            g.fillRect( 41, 60, 14, 6 );
            g.setClip( 42, 54, 12, 11 );
            g.drawImage( barrowsImage, 18, 54, Graphics.TOP | Graphics.LEFT );
            break;
        case 9: // Loading
            // Small progress bar
            int height = 5;
            int inset = 2;
            int barWidth = 52;
            g.setColor( 0, 0, 0 );
            // With height 5 the bar top is ((7 * 60) >> 3) - 5 = 47 and its left edge is (96 - 52)
            // >> 1 = 22.
            g.fillRect( ( 96 - barWidth ) >> 1, ( ( 7 * ( 65 - height ) ) >> 3 ) - height, barWidth, height );
            g.setColor( 0xFF0000 );
            g.drawRect( ( 96 - barWidth ) >> 1, ( ( 7 * ( 65 - height ) ) >> 3 ) - height, barWidth, height );
            // The fill grows redder and wider with progress: at 100 it is red 250 and (99 >> 1) =
            // 49 pixels wide, starting past the 2-pixel inset.
            g.setColor( ( progress << 1 ) + 50, 0, 0 );
            g.fillRect( ( ( 96 - barWidth ) >> 1 ) + inset, ( ( 7 * ( 65 - height ) ) >> 3 ) + inset - height, ( progress - 1 ) >> 1, height - ( inset << 1 ) + 1 );
            break;
        }
    }

    /**
     * Disposes the current board and builds the given level, repainting the loading bar at fixed
     * points; level 0 builds the menu backdrop and opens the menu, and any other level goes to the
     * briefing.
     */
    public void startLevel( int level )
    {
        // This test reads the previous level, before the parameter overwrites it: leaving the menu
        // backdrop shows nothing, and anything else shows the loading bar.
        if( this.level == 0 )
            state = 1;
        else
            state = 9; // Loading
        releaseResources();
        if( level > 0 )
            tileMap.releaseBuffers( true );
        else
            tileMap.releaseBuffers( false );
        // The bar reaches 1 + 2 + 2 + 25 = 30 before the board is built; further additions are
        // capped at 100.
        progress = 1;
        addProgress( 2 );
        // Loads landscape desc data needed by new level
        this.level = level;
        if( board != null )
        {
            board.dispose();
            board = null;
            System.gc();
        }
        addProgress( 2 );

        tileMap.loadLevel( this.level );
        System.gc();

        tileMap.setLevel( (byte) 2 );

        System.gc();

        // Level descriptions loaded. Now load the rest
        addProgress( 25 );
        board = new LevelScreen( this );

        System.gc();
        board.loadLevel( this.level );
        System.gc();
        if( this.level != 0 )
        {
            // Mask 2 saves score, level and lives so Continue resumes here; level 1 is not saved
            // by this call.
            if( this.level > 1 )
                persistRecord( true, 2 ); // Persist current level
            viewX = tileMap.scrollPos;
            viewY = tileMap.viewY;
            // Mission briefing background
            tileMap.loadBackground( "/i_briefing.png", true );
            System.gc();
            state = 5;

            // Extra life on odd levels after the second and on the last level
            if( ( this.level & 1 ) == 1 && this.level > 2 || this.level == 12 )
            {
                lives++;
                // Sets wave one past waveCount; leaving the briefing with the right soft key
                // resets such a value to 1.
                board.wave = board.waveCount + 1;
            }
            playSound( 0, false );
        }
        else
        {
            // The backdrop keeps updating behind the menu, as run checks clipped.
            board.clipped = true;
            menu.setMode( 0 );
            state = 2; // Menu
            System.gc();
        }
        BarrowsCanvas.elapsed = 0l; // variable for temporary message timing
        keyPending = false;
        System.gc();
    }

    /**
     * Adds to the loading progress and paints at once, so the bar moves during a long load on this
     * same thread.
     */
    void addProgress( int progress )
    {
        this.progress += progress;
        if( this.progress > 100 )
            this.progress = 100;
        repaint();
        serviceRepaints();
    }

    /**
     * Handles the last pressed key for the current game state.
     */
    private void handleHeldKey()
    {
        // Called once per game-thread tick. One-shot actions clear keyPending, while movement,
        // firing and briefing scrolling leave it set, so they repeat every tick until keyReleased
        // clears it.
        if( !keyPending )
            return; // Nothing to do
        switch( state )
        {
        case 7: // Logo
            // The logo needs at least 1000 ms of game time before a key opens the menu.
            if( BarrowsCanvas.elapsed >= 1000 )
            {
                startLevel( 0 );
                keyPending = false;
            }
            break;
        default:
            switch( lastKey )
            {
            // -6 and -7 are the left and right soft keys of Nokia's FullCanvas.
            case -6:
                switch( state )
                {
                case 0:
                    menu.setMode( 6 );
                    state = 3;
                    keyPending = false;
                    break;
                case 5: // Next wave
                    // Cycles through waves 1..waveCount, wrapping to 1.
                    if( board.wave < board.waveCount )
                        board.wave++;
                    else
                        board.wave = 1;
                    keyPending = false;
                    scrollOffset = 0;
                    break;
                    // Remove last entered character
                case 8:
                    if( enteredName.length() > 0 )
                        enteredName = enteredName.substring( 0, enteredName.length() - 1 );
                    keyPending = false;
                    break;
                }
                break;
            case -7:
                switch( state )
                {
                case 0:
                    // State 1 is held while the briefing image replaces the buffers, after which
                    // the briefing for this level shows again.
                    state = 1;
                    viewX = tileMap.scrollPos;
                    viewY = tileMap.viewY;
                    // Landscape file used in mission briefing
                    tileMap.loadBackground( "/i_briefing.png", true );
                    state = 5;
                    keyPending = false;
                    break;
                case 5:
                    // Restores the scroll position saved on entry; the last argument is true when
                    // player.dx is zero or negative.
                    state = 1;
                    if( board.wave > board.waveCount )
                        board.wave = 1;
                    tileMap.releaseBuffers( false );
                    tileMap.scrollTo( viewX, viewY, board.player.dx <= 0 ? true : false );
                    state = 0;
                    keyPending = false;
                    break;
                case 8:
                    // An empty name is ignored, so the player stays in name entry.
                    if( enteredName.length() > 0 )
                    {
                        int k = 0;
                        // Same search as in run; entries from k on shift down one place and the
                        // fifth drops off. Example: inserting at k = 2 moves slot 3 to 4 and slot
                        // 2 to 3.
                        while( k < 5 && score <= highScores[ k ] )
                            k++;
                        if( k < 5 ) // Shift scores
                        {
                            for( int c = 4 ; c > k ; c-- )
                            {
                                highScores[ c ] = highScores[ c - 1 ];
                                highScoreNames[ c ] = highScoreNames[ c - 1 ];
                            }
                            highScores[ k ] = score;
                            highScoreNames[ k ] = enteredName;
                        }
                        // After a final win (lives left) the reset game is saved too, as in run().
                        int mask = lives > 0 ? 6 : 4;
                        level = 1;
                        lives = 3;
                        score = 0;
                        // Mask 4 writes the high scores, and mask 6 also stores the reset game
                        // state.
                        persistRecord( true, mask );
                        startLevel( 0 );
                    }
                    break;
                }
                break;
            case -2:
            case '8':
                switch( state )
                {
                case 0:
                    board.descend();
                    break;
                case 8:   // Move letter cursor down
                    // The row wraps within 0..2, and the column moves below wrap within 0..8.
                    cursorRow = ( cursorRow + 1 ) % 3;
                    keyPending = false;
                    break;
                case 5: // Scroll briefing
                    // The briefing scrolls 3 pixels per tick while held, clamped to 0..48.
                    if( ( scrollOffset += 3 ) > 48 )
                        scrollOffset = 48;
                    break;
                }
                break;
            case -4:
            case '6':
                switch( state )
                {
                case 0:
                    board.pressRight();
                    break;
                case 2:
                    // In the menu the side keys set a static LevelScreen flag: 4, 1 and 7 set it
                    // true, and 6, 3 and 9 set it false.
                    LevelScreen.turnedBack = false;
                    break;
                case 8:   // Move letter cursor right
                    cursorCol = ( cursorCol + 1 ) % 9;
                    keyPending = false;
                }
                break;
            case -3:
            case '4':
                switch( state )
                {
                case 0:
                    board.pressLeft();
                    break;
                case 2:
                    LevelScreen.turnedBack = true;
                    break;
                case 8:   // Move letter cursor left
                    cursorCol = ( cursorCol > 0 ? cursorCol - 1 : 8 );
                    keyPending = false;
                }
                break;
            case -1:
            case '2':
                switch( state )
                {
                case 0:
                    board.climb();
                    break;
                case 5: // Scroll briefing
                    if( ( scrollOffset -= 3 ) < 0 )
                        scrollOffset = 0;
                    break;
                case 8:   // Move letter cursor up
                    cursorRow = ( cursorRow > 0 ? cursorRow - 1 : 2 );
                    keyPending = false;
                }
                break;
            case '0':
                switch( state )
                {
                case 0:
                    board.fire( true );
                    break;
                }
                break;
            case '1':
                switch( state )
                {
                case 0:
                    board.climb();
                    break;
                case 2:
                    LevelScreen.turnedBack = true;
                    break;
                }
                break;
            case '3':
                switch( state )
                {
                case 0:
                    board.climb();
                    break;
                case 2:
                    LevelScreen.turnedBack = false;
                    break;
                }
                break;
            case '5':
                switch( state )
                {
                case 0:
                    board.fire( false );
                    break;
                case 8:
                    // Max. ten characters on name
                    if( enteredName.length() == 10 )
                        break;
                    // Same letter formula as the grid in paint, so the highlighted slot is the one
                    // appended, with slot 26 adding '.'.
                    char letter = (char)( 'A' + cursorCol + cursorRow * 9 );
                    if( letter > 'Z' )
                        letter = '.';
                    enteredName += letter;
                    keyPending = false;
                    break;
                }
                break;
            case '9':
                switch( state )
                {
                case 0:
                    board.adjustSpeed( false );
                    break;
                case 2:
                    LevelScreen.turnedBack = false;
                    break;
                }
                break;
            case '7':
                switch( state )
                {
                case 0:
                    board.adjustSpeed( false );
                    break;
                case 2:
                    LevelScreen.turnedBack = true;
                    break;
                }
                break;
            }
            break;
        }
    }

    /**
     * Records every key, the pound key included, for the game thread, and also follows the pound
     * key plus one of the two four-key sequences in cheatCode.
     */
    protected void keyPressed( int keyCode )
    {
        if( cheatPending )
        {
            if( cheatStep == 0 )
            {
                // The first key after pound picks the sequence; any other key disarms.
                if( keyCode == cheatCode[ 0 ][ 0 ] )
                {
                    cheatChoice = 0;
                    cheatStep++;
                }
                else if( keyCode == cheatCode[ 1 ][ 0 ] )
                {
                    cheatChoice = 1;
                    cheatStep++;
                }
                else
                    cheatPending = false;
            }
            else if( keyCode == cheatCode[ cheatChoice ][ cheatStep ] )
            {
                // All four keys matched: choice 0 sets cheatUnlocked, and choice 1 asks run to
                // skip the level.
                if( cheatStep == 3 ) // Last step
                {
                    cheatPending = false;
                    switch( cheatChoice )
                    {
                      case 0:
                        cheatPending = false;
                        cheatUnlocked = true;
                        break;
                      case 1: // Skip to next level, on the game thread that uses the board
                        skipLevel = true;
                        break;
                    }
                }
                else
                    cheatStep++;
            }
            else
            {
                // A wrong key at any step disarms, and that key does not rearm input even if it is
                // pound.
                cheatPending = false;
            }
        }
        else if( keyCode == Canvas.KEY_POUND )
        {
            cheatPending = true;
            cheatStep = 0;
        }
        else
            cheatPending = false;
        keyPending = true;
        lastKey = keyCode;
    }

    protected void keyReleased( int keyCode )
    {
        // Ends a held action: the board gets a cooldown of 6 in play, the menu delay resets in
        // menus, and sound 3 stops if it is playing.
        keyPending = false;
        lastKey = -1;
        if( state == 0 )
            board.cooldown = 6;
        else if( state == 3 || state == 2 )
            menu.tickDelay = 0;
        if( sound.getState() == Sound.SOUND_PLAYING && currentSound == 3 )
        {
            sound.stop();
            soundStartTime = 0;
        }
    }

    protected void keyRepeated( int keyCode )
    {
        // Auto-repeat sets keyPending again, so one-shot actions such as cursor moves repeat while
        // the key is held.
        keyPending = true;
        lastKey = keyCode;
    }

    void releaseResources()
    {
        // Stop threads and let resources be used by others
        if( tileMap != null )
        {
            // This busy-waits until both static flags are true, meaning the tile map is idle. If
            // either flag never becomes true, the calling thread hangs.
            while( !TileMap.drawIdle || !TileMap.stepIdle )
            {
            }
            tileMap.clearFramebuffer(); // May need some time
        }
        // Callers first switch to a state in which paint and run leave the board alone, so the
        // idle flags can settle.
        if( board != null )
        {
            while( !LevelScreen.paintIdle || !LevelScreen.updateIdle )
            {
            }
            board.dispose();
        }
        // board ends null either way; startLevel then creates a new one.
        board = null;
        System.gc();
    }

    public void loadStrings()
    {
        // /sr.ini holds an int language count, then one (UTF key, int offset) pair per language,
        // the offset being the absolute byte position of that language's block. The first key that
        // prefixes microedition.locale is used, otherwise the last pair read. Errors are
        // swallowed, leaving strings as it was.
        String language, key;
        DataInputStream input = null;
        try
        {
            input = new DataInputStream( getClass().getResourceAsStream( "/sr.ini" ) );
            if( ( language = System.getProperty( "microedition.locale" ) ) == null )
                language = "";
            int numLangs = input.readInt();
            int stringCounter = 0, langLength = 0, langOffset = 4;
            // Find the matching language, or use the last one
            do
            {
                key = input.readUTF();
                langLength = input.readInt();
                // Counts the bytes consumed: 4 for the count, then per pair 4 for the int, 2
                // length bytes and one byte per key character, so keys must be single-byte
                // characters. Example: key "en" adds 4 + 2 + 2 = 8, making 12 after the first
                // pair.
                langOffset += 4 + key.length() + 2;
            }
            while( ++stringCounter < numLangs && !language.startsWith( key ) );
            // Skip to strings of correct language
            input.skip( langLength - langOffset );
            // After the skip the block holds a string count, the highest index, then that many
            // (index, UTF) pairs.
            int numStrings = input.readInt(); // Lines in this language
            int maxInd = input.readInt(); // Highest representable index
            // Grows the table to maxInd + 1 and keeps earlier entries.
            if( maxInd > strings.length - 1 ) // Highest index?
            {
                String[] temp = strings;
                strings = new String[ maxInd + 1 ];
                System.arraycopy( temp, 0, strings, 0, temp.length );
            }
            for( int i = 0 ; i < numStrings ; i++ )
            {
                int index = input.readInt();
                strings[ index ] = input.readUTF();
            }
            input.close();
        }
        catch( Exception e )
        {
        }
        finally
        {
            input = null;
            System.gc();
        }
    }

    // Saves or loads settings, game state and high scores
    boolean persistRecord( boolean save, int mask )
    {
        // Record 1 holds a flags byte (bit 1 sound, bit 2 vibration), an int score (-1 when no
        // game is saved), byte level, byte lives, five UTF names and five int scores. Mask bits
        // select parts: 1 options, 2 game state, 4 high scores, and 8 only checks for a saved game
        // while saving, the sole source of a true result.
        boolean noSavedGame = false;
        try
        {
            ByteArrayOutputStream physicalRecord;
            // The store name comes from strings[0], so loadStrings must have run.
            RecordStore recordStore = RecordStore.openRecordStore( strings[ 0 ], true );
            int records = recordStore.getNumRecords();
            if( save ) // Save selection
            {
                physicalRecord = new ByteArrayOutputStream();
                DataOutputStream output = new DataOutputStream( physicalRecord );
                byte[] rec;
                // The first save writes full defaults whatever the mask, forcing both options on,
                // seeding five names with scores 500 down to 100 and storing no saved game.
                if( records < 1 )
                {
                    // Default options/high scores
                    this.options[ 0 ] = this.options[ 1 ] = true;
                    highScoreNames[ 0 ] = "VLAD";
                    highScores[ 0 ] = 500;
                    highScoreNames[ 1 ] = "BILL";
                    highScores[ 1 ] = 400;
                    highScoreNames[ 2 ] = "JORGE";
                    highScores[ 2 ] = 300;
                    highScoreNames[ 3 ] = "ELVIS";
                    highScores[ 3 ] = 200;
                    highScoreNames[ 4 ] = "BULL";
                    highScores[ 4 ] = 100;
                    byte flags = 0;
                    if( this.options[ 0 ] )
                        flags = 1;
                    if( this.options[ 1 ] )
                        flags |= 2;
                    output.writeByte( flags ); // Audio & vibra settings
                    output.writeInt( -1 ); // Current score ( no saved game )
                    output.writeByte( 1 ); // Current level
                    output.writeByte( 3 ); // Lives
                    // High scores
                    for( int c = 0 ; c < 10 ; c++ )
                    {
                        if( c < 5 )
                            output.writeUTF( highScoreNames[ c ] );
                        else
                            output.writeInt( highScores[ c - 5 ] );
                    }
                    rec = physicalRecord.toByteArray();
                    recordStore.addRecord( rec, 0, rec.length );
                }
                else
                {
                    // Rebuilds the record by streaming the old one: each part the mask selects is
                    // written from fields and skipped in the input, and the others are copied,
                    // keeping the layout in order.
                    byte[] record = recordStore.getRecord( 1 );
                    ByteArrayInputStream physicalInputStream = new ByteArrayInputStream( record );
                    // Logic input
                    DataInputStream input = new DataInputStream( physicalInputStream );

                    if( ( mask & 1 ) != 0 )
                    {
                        byte flags = 0;
                        if( this.options[ 0 ] )
                            flags = 1;
                        if( this.options[ 1 ] )
                            flags |= 2;
                        output.writeByte( flags );
                        input.readByte();
                    }
                    else
                    {
                        output.writeByte( input.readByte() );
                    }

                    if( ( mask & 2 ) != 0 )
                    {
                        output.writeInt( score );
                        output.writeByte( level );
                        output.writeByte( lives );
                        input.readInt();
                        input.readByte();
                        input.readByte();
                    }
                    else if( ( mask & 8 ) != 0 )
                    {
                        // Mask 8 without 2 copies the game state and reports a negative score,
                        // meaning no saved game.
                        int temp = input.readInt();
                        output.writeInt( temp );
                        output.writeByte( input.readByte() );
                        output.writeByte( input.readByte() );
                        if( temp < 0 ) // No saved game
                            noSavedGame = true;
                    }
                    else
                    {
                        output.writeInt( input.readInt() );
                        output.writeByte( input.readByte() );
                        output.writeByte( input.readByte() );
                    }

                    if( ( mask & 4 ) != 0 )
                    {

                        for( int c = 0 ; c < 10 ; c++ )
                        {
                            if( c < 5 )
                                output.writeUTF( highScoreNames[ c ] );
                            else
                                output.writeInt( highScores[ c - 5 ] );
                        }
                    }
                    else
                    {
                        for( int c = 0 ; c < 10 ; c++ )
                        {
                            if( c < 5 )
                                output.writeUTF( input.readUTF() );
                            else
                                output.writeInt( input.readInt() );
                        }
                    }
                    rec = physicalRecord.toByteArray();
                    recordStore.setRecord( 1, rec, 0, rec.length );
                }
            }
            else
            // Load selection
            {
                if( records > 0 )
                {
                    byte[] rec = recordStore.getRecord( 1 );
                    ByteArrayInputStream physicalInputStream = new ByteArrayInputStream( rec );
                    DataInputStream input = new DataInputStream( physicalInputStream );
                    // Flags are always read because they come first, and the game state is skipped
                    // when not requested so the high scores can still be reached.
                    byte flags = input.readByte();
                    if( ( mask & 1 ) != 0 ) // Options
                    {
                        System.out.println( flags );
                        this.options[ 0 ] = ( flags & 1 ) != 0;
                        this.options[ 1 ] = ( flags & 2 ) != 0;
                    }
                    if( ( mask & 2 ) != 0 ) // Game state
                    {
                        score = input.readInt();
                        level = input.readByte();
                        lives = input.readByte();
                    }
                    else
                    {
                        input.readInt();
                        input.readByte();
                        input.readByte();
                    }
                    if( ( mask & 4 ) != 0 ) // High scores
                    {
                        for( int i = 0 ; i < 10 ; i++ )
                        {
                            if( i < 5 ) // Names
                                highScoreNames[ i ] = input.readUTF();
                            else
                                highScores[ i - 5 ] = input.readInt();
                        }
                    }
                }
                else
                    persistRecord( true, 7 ); // No record yet: create defaults
            }
            recordStore.closeRecordStore();
            recordStore = null;
            System.gc();
        }
        catch( Exception e )
        {
        }
        // After any exception this returns whatever noSavedGame held, and fields may be partly
        // updated.
        return noSavedGame;
    }

    // SOUND METHODS
    private synchronized void setSoundState( int state )
    {
        soundState = state;
    }

    /**
     * Called by the Sound API; only a stop of this canvas's own Sound clears the priority, letting
     * any sound play next.
     */
    public void soundStateChanged( Sound sound, int event )
    {
        if( event == Sound.SOUND_STOPPED && this.sound == sound )
        {
            setSoundState( Sound.SOUND_STOPPED );
            soundPriority = 0;
        }
    }

    /**
     * /Sounds.bin starts with a count byte n and n + 1 little-endian 16-bit offsets; entry i gets
     * offset[i+1] - offset[i] + 2 bytes, read in order. Example: offsets 40 and 100 give a 62-byte
     * array. The single Sound is created from entry 0 and reused by playSound.
     */
    private void loadSounds()
    {
        try
        {
            InputStream in = getClass().getResourceAsStream( "/Sounds.bin" );
            int length = in.read();
            soundData = new byte[ length ][];
            byte[] buffer = new byte[ ( length + 1 ) << 1 ];
            in.read( buffer );
            // Sizes come from consecutive offsets in the header
            for( int i = 0 ; i < length ; i++ )
            {
                soundData[ i ] = new byte[ ( short )( ( buffer[ ( ( i + 1 ) << 1 ) + 1 ] << 8 )
                        + ( buffer[ ( ( i + 1 ) << 1 ) ] & 0xFF )
                        - ( ( buffer[ ( i << 1 ) + 1 ] << 8 ) + ( buffer[ ( i << 1 ) ] & 0xFF ) ) + 2 ) ];
            }
            for( int i = 0 ; i < length ; i++ )
            {
                in.read( soundData[ i ] );
            }
            in.close();
            in = null;
            System.gc();
            sound = new Sound( soundData[ 0 ], Sound.FORMAT_TONE );
            sound.setSoundListener( this );
        }
        catch( Exception e )
        {
        }
    }

    void vibrate( int frequency, long duration )
    {
        // Vibrates only when options[1] is on; device errors are ignored.
        if( options[ 1 ] )
            try
            {
                DeviceControl.startVibra( frequency, duration );
            }
            catch( Exception e )
            {
            }
    }

    /**
     * A request is dropped when sound is off or a higher-priority sound holds soundPriority; equal
     * or higher priority replaces it. Example: id 3 (priority 5) cannot interrupt id 0 (50), but
     * id 0 can interrupt id 3.
     */
    public void playSound( int id, boolean looping )
    {
        int volume = 255;
        if( !options[ 0 ] || soundPriority > soundPriorities[ id ] )
            return;
        try
        {
            if( soundState == Sound.SOUND_PLAYING ) // Override
            {
                // Skip repetitive short sounds
                if( currentSound == 3 && id == 3 && System.currentTimeMillis() - soundStartTime < 500 )
                    return;
                sound.stop();
            }
            currentSound = id;
            if( id == 3 )
                soundStartTime = System.currentTimeMillis();
            sound.init( soundData[ id ], Sound.FORMAT_TONE );
            sound.setGain( volume );
            // Nokia's Sound takes a loop count, where 0 repeats until stopped; a gain of 255 is
            // its maximum.
            sound.play( looping ? 0 : 1 );
            setSoundState( Sound.SOUND_PLAYING );
            soundPriority = soundPriorities[ id ];
        }
        catch( Exception e )
        {
            // A failed start marks the sound stopped but leaves soundPriority as it was.
            setSoundState( Sound.SOUND_STOPPED );
        }
    }
}// End of game class
