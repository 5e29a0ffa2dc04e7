package com.ixvovio.game;

import com.ixvovio.resource.ResourceLoader;
import com.ixvovio.util.RecordStoreUtil;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/*
 * Game model that runs the battle loop in its own thread.  State
 * transitions, updates of the screen state and sounds are handled
 * here.
 */
public class GameLoop implements Runnable, CommandListener {

    // Model that contains state information consumed by the UI.
    private GameScreen model;

    // Array of resources.
    private ResourceLoader resources;

    // MIDlet instance.
    private GameMIDlet midlet;

    // Various game settings.
    private int[] settings;

    // Further settings passed on to the screen.
    private int[] limits;

    // String resources.
    private String[] strings;

    // Set when the battle is over.
    private boolean finished;

    // Model state information, used for rendering.
    int[] state;

    // Run state, thread + controls.
    protected volatile Thread thread;
    protected volatile boolean paused;
    protected volatile boolean cancelled;

    // Timers for the main game loop.
    private long[] timers;

    /*
     * Initialize the model.
     */
    public void init( GameMIDlet midlet, ResourceLoader resources, Object[] data )
    {
	this.midlet = midlet;
	this.resources = resources;
	this.settings = (int[]) data[ 0 ]; // Game settings.
	this.limits = (int[]) data[ 1 ];
	this.strings = (String[]) data[ 2 ]; // String resources.

	// Create a new game model instance.
	model = new GameScreen( this.midlet, this.resources, 1 );

	timers = new long[ 7 ]; // Timer states.
	finished = false;
	state = new int[ 13 ];
    }

    /*
     * Begin the game.  If there is no thread, create a new one and
     * start it with "pause" cleared.
     */
    public void start()
    {
	cancelled = false;

	if ( thread == null ) {
	    paused = false;
	    thread = new Thread( this );
	    thread.start();
	}
    }


    /*
     * Stop the game, wait till it does so.  Set the "stop" flag and
     * release all waiting calls.  Wait for the thread to die.
     */
    public void stop()
    {
	cancelled = true;

	Thread wasThread = thread;
	paused = true;
	thread = null;

	if ( wasThread != null ) {
	    synchronized ( this ) {
		notifyAll(); // Release the main game thread.
	    }
	    try { wasThread.join(); } catch ( InterruptedException exp ) { }
	} else {
	    synchronized ( this ) { notify(); }
	}
    }

    /*
     * Pauses the main game loop.
     */
    public void pause() { paused = true; }

    /*
     * Indicates if the main game loop is paused.
     */
    public boolean isPaused() { return paused; }

    /*
     * Resumes the main game loop if it is paused.
     */
    public void resume()
    {
	if ( paused ) { paused = false; synchronized ( this ) { this.notify(); }}
    }

    /*
     * Returns the model that has states and attributes for
     * the battle scene.
     */
    public GameScreen getModel() { return model; }

    /*
     * Individual timers, there are seven of them.  Set any one of these
     * with a value to a time in the future using the current system
     * time; a non-positive delay clears it.
     */
    private void setTimer( int timer, long millis )
    {
        // A stored value of 0 means the timer is stopped; isTimerRunning and hasTimerExpired both
        // rely on only positive values being active.
        timers[ timer ] = ( millis > 0 ? System.currentTimeMillis() + millis : 0 );
    }

    /*
     * Test if the timer has expired.  This maybe called twice to check for a
     * timeout so perform the adjustment of the base time in a run.  If the timeout
     * was found the first time, the 2nd call will be skipped because it won't be
     * greater than 0.
     */
    private boolean hasTimerExpired( int timer )
    {
        boolean expired = false;
        long now = System.currentTimeMillis();

        if ( timers[ timer ] > 0 && now > timers[ timer ] ) {
            expired = true;
            // Subtracting the current time leaves a value of zero or below, so the timer reads as
            // stopped and a second check in the same pass returns false.
            timers[ timer ] -= now;
        }

        return expired;
    }

    /*
     * Check whether timer is still running.
     */
    private boolean isTimerRunning( int timer ) { return timers[ timer ] > 0; }


    /*
     * run --
     *
     *   Main thread is here.  The battle is a state machine; delays
     *   between its steps are produced with the timers above.
     */
    public final void run()
    {
	// Result counters.
	int[] results = new int[ 9 ];

	int op = 1, // current step of the state machine
	    hitNumber = -1, // target picked by the player, -1 for none
	    swapTurn = 0, // forces the turn swap on the first pass
	    hit = 0, // set by a critical hit
	    fled = 0, // set when the player leaves the battle
	    cnt;

	long keys;

	// settings[ 41 ] and settings[ 42 ] must be non-zero; these divisions run before the try
	// block, so a zero ends the thread with an exception. For example, settings[ 41 ] = 50 gives
	// 20, and a 7 point hit then takes 20 * 7 / 10 = 14 percent off the bar.
	int charHealth = settings[ 40 ],
	    bossHealth = settings[ 42 ],
	    // Health bar percent per damage point, scaled by ten.
	    bossHitRate = 1000 / settings[ 41 ],
	    charHitRate = 1000 / bossHealth,
	    numberOfTurns = 2,
	    rounds = 1,
	    bossAttackSound = 0, bossHitSound = 0, bossMinDamage = 0,
	    bossHitCutDown = 0, bossHitProbability = 0, bossDoubleDamageProbability = 0,
	    charAttackSound = 0, charMinDamage = 0, charHitCutDown = 0,
	    charHitProbability = 0, charDoubleDamageProbability = 0,
	    damage, openTargets, soundId;

	int[] points;

	model.setUp( this, state, settings, limits, strings );

	boolean timeLimit = (( settings[ 43 ] & 0x04 ) != 0 );

	// Main loop.
	try {
	    for ( cnt = 0; cnt < state.length; cnt++ ) state[ cnt ] = 0;
	    for ( cnt = 0; cnt < results.length; cnt++ ) results[ cnt ] = 0;

	    while ( Thread.currentThread() == thread && ! finished ) {
		synchronized ( this ) {
		    // The thread is checked again under the lock, so a stop() between the loop test and
		    // wait() cannot leave this thread waiting with no notify to come.
		    if ( paused && Thread.currentThread() == thread ) try { wait(); } catch ( InterruptedException exp ) { }
		}

		// Leaves on pause so the outer loop can block in wait().
		for ( damage = 0; ! paused && ! finished; ) {
		    soundId = -1;
		    int currentOp = op;
		    int vibration = -1;

		    switch ( op ) {
		    case 1: // initialize, pick who starts and reset the health display
			if ( RecordStoreUtil.randomBelow( 100 ) < 50 ) {
			    state[ 10 ] = 1;
			} else {
			    state[ 10 ] = 0;
			}

			// Countdown, only used when the time limit
			// option is on.
			state[ 8 ] = timeLimit ? 61 : Integer.MAX_VALUE;
			state[ 4 ] = 100;
			// The character bar starts at the ratio of settings 40 to 41, for example 40 * 100 /
			// 50 = 80 percent; the boss bar always starts full.
			state[ 5 ] = (settings[ 40 ] * 100) / settings[ 41 ];
			state[ 9 ] |= 0x03;
			swapTurn = 1;
			op = 2;
			break;
		    case 2: // maybe swap turns and load the matching hit parameters
			if ( swapTurn != 0 || RecordStoreUtil.randomBelow( 100 ) < 50 ) {
			    swapTurn = 0;

			    // The turn alternates between 0 and 1 and selects which block of settings applies
			    // to both sides.
			    if (( state[ 10 ] = ( state[ 10 ] + 1 ) % 2 ) == 0 ) {
				charDoubleDamageProbability = settings[ 20 ];
				charHitProbability = settings[ 14 ];
				charHitCutDown = settings[ 15 ];
				charMinDamage = settings[ 16 ];
				charAttackSound = settings[ 46 ];

				bossDoubleDamageProbability = settings[ 29 ];
				bossHitProbability = settings[ 23 ];
				bossHitCutDown = settings[ 24 ];
				bossMinDamage = settings[ 25 ];
				bossHitSound = settings[ 44 ];
				bossAttackSound = settings[ 48 ];
			    } else {
				charDoubleDamageProbability = settings[ 21 ];
				charHitProbability = settings[ 17 ];
				charHitCutDown = settings[ 18 ];
				charMinDamage = settings[ 19 ];
				charAttackSound = settings[ 47 ];

				bossDoubleDamageProbability = settings[ 30 ];
				bossHitProbability = settings[ 26 ];
				bossHitCutDown = settings[ 27 ];
				bossMinDamage = settings[ 28 ];
				bossHitSound = settings[ 45 ];
				bossAttackSound = settings[ 49 ];
			    }

			    state[ 2 ] = state[ 3 ] = 0;
			    state[ 9 ] |= 0x03;
			}

			op = 4;
			break;
		    case 4: // pick the target that can be hit
			// Exactly one of the bits 0x01, 0x02 or 0x04 is open.
			openTargets = 1 << RecordStoreUtil.randomBelow( 3 );

			state[ 7 ] = openTargets;

			setTimer( 1, 1000 );
			model.takePendingKeys(); // discard existing keys
			op = 5;
			break;
		    case 5:	// wait for the player to pick a target
			if ( hasTimerExpired( 1 )) {
			    op = 9;
			    state[ 7 ] = 0;
			}

			hitNumber = -1;
			keys = model.takePendingKeys();
			if (( keys & ( 0x80000 | 0x08 )) != 0 ) {
			    // Leaving only works without the time limit,
			    // and then only half of the time.
			    if (( settings[ 43 ] & 0x04 ) == 0 && RecordStoreUtil.randomBelow( 100 ) < 50 ) {
				// The battle does not end here; finished is only tested at step 4 or 9, so it ends
				// once timer 1 runs out and the step moves to 9.
				fled = 1;
			    } else {
				setTimer( 4, 1500 );
				state[ 9 ] |= 0x04;
			    }
			} else if (( keys & 0x200 ) != 0 ) { // toggle sound
			    midlet.toggleSound();
			} else if (( keys & ( 0x1000 | 0x02)) != 0 ) {
			    hitNumber = 0;
			} else if (( keys & ( 0x2000 | 0x01 )) != 0 ) {
			    hitNumber = 1;
			} else if (( keys & ( 0x4000 | 0x04 )) != 0 ) {
			    hitNumber = 2;
			}

			if ( hitNumber >= 0 ) op = 6;
			// Once the step has left 5, the selection timers are cleared so they cannot fire
			// later.
			if ( ! ( op == 5 || op == 4 )) {
			    setTimer( 1, -1 );
			    setTimer( 3, -1 );
			}

			break;
		    case 6: // player / character is attacking
			state[ 11 ] |= 0x01;
			soundId = charAttackSound;

			state[ 2 ] = state[ 3 ] = 2;
			numberOfTurns++;

			// Only a pick that matches the open bit counts as an attack on the boss; any other
			// pick scores 5 under index 7.
			if (( state[ 7 ] & ( 1 << hitNumber )) != 0 ) {
			    rounds++;

			    damage = rollHits(
					   bossHealth,
					   charHitProbability,
					   charDoubleDamageProbability,
					   settings[ 31 ],
					   charHitCutDown,
					   charMinDamage
					   );

			    if ( damage > 0 ) {
				// Boss is hit, add to the results.
				state[ 7 ] = ( 1 << ( hitNumber + 3 ));
				state[ 11 ] |= 0x04;
				state[ 9 ] |= 0x01;

				if ( damage > charHitCutDown ) {
				    hit = 1;
				}

				points = buildPoints( damage > charHitCutDown, state[ 10 ] );

				// The left index is read before cnt++ runs, so each entry adds to the same index;
				// index 6 carries the total of the others.
				for ( cnt = 0; cnt <= 6; results[ cnt ] += points[ cnt++ ]) { }

				state[ 4 ] -= (charHitRate * damage / 10);

				bossHealth -= damage;

				// With option bit 2 set and bit 1 clear, the
				// character takes about 30% of the damage back
				// while state[ 10 ] is 0.
				if ( state[ 10 ] == 0 &&
				     ( settings[ 43 ] & 0x02 ) != 0 &&
				     ( settings[ 43 ] & 0x01 ) == 0 ) {
				    // Rounded 30 percent with a floor of 1: damage 7 gives (210 + 50) / 100 = 2,
				    // and damage 1 gives 0, raised to 1.
				    damage = Math.max( 1, ( damage * 30 + 50 ) / 100 );
				    state[ 5 ] -= (bossHitRate * damage / 10);
				    charHealth -= damage;

				    state[ 11 ] |= 0x10;
				    state[ 9 ] |= 0x20;
				}
			    }
			} else {
			    results[ 7 ] += 5;
			}

			op = 7;
			break;
		    case 7: // show the hit for a moment
			setTimer( 5, 150 );
			op = 8;
			break;
		    case 8:
			if (( hasTimerExpired( 5 ))) {
			    op = 9;
			    state[ 9 ] = 0x03; // This resets the health state notifications.
			    state[ 7 ] = 0;
			    state[ 11 ] &= ~0x01;
			    state[ 11 ] &= ~0x04;
			    state[ 2 ] = state[ 3 ] = 0;
			}

			break;
		    case 9: // short pause before the boss attacks
			setTimer( 2, 200 );
			op = 10;
			break;
		    case 10:
			if (( hasTimerExpired( 2 ))) op = 11;
			break;
		    case 11:
			// the boss attacks if its hit probability is non zero
			if ( bossHitProbability > 0 ) {
			    soundId = bossAttackSound;
			    state[ 11 ] |= 0x02;

			    // The chance the boss lands an attack depends on how many player attacks were made
			    // and how many of them struck the open target.
			    if ( 100 * RecordStoreUtil.randomBelow( numberOfTurns ) <= 80 * rounds ) {
				damage = rollHits(
					       charHealth,
					       bossHitProbability,
					       bossDoubleDamageProbability,
					       settings[ 22 ],
					       bossHitCutDown,
					       bossMinDamage
					       );

				if ( damage > 0 ) {
				    state[ 11 ] |= 0x08;
				    state[ 9 ] |= 0x20;

				    if ( damage > bossHitCutDown ) {
					hit = 1;
				    }

				    points = buildPoints( damage > bossHitCutDown, state[ 10 ] );

				    results[ 7 ] += points[ 6 ];

				    state[ 5 ] -= (bossHitRate * damage / 10);
				    charHealth -= damage;

				    soundId = bossHitSound;
				    vibration = 250;
				}
			    } else {
				results[ 5 ] += 5;
				results[ 6 ] += 5;
			    }
			}

			op = 12;
			break;
		    case 12:
			setTimer( 6, 250 );
			op = 13;
			break;
		    case 13:
			if (( hasTimerExpired( 6 )) ) {
			    state[ 11 ] &= ~0x02;
			    state[ 11 ] &= ~0x08;
			    state[ 9 ] = 0x03;
			    op = 2;
			}

			break;
		    }

		    // Remove all health &
                    // accuracy notifications after 1500 ms.
                    if ( hasTimerExpired( 4 )) state[ 9 ] &= ~0x14;

		    // One second of the time limit has passed.
		    if ( hasTimerExpired( 0 )) state[ 8 ]--;

		    // Restarts the one-second tick while the count is not negative; without the time limit
		    // timer 0 is never set, so the count stays at Integer.MAX_VALUE.
		    if ( timeLimit && ! ( isTimerRunning( 0 )) && state[ 8 ] >= 0 ) {
			setTimer( 0, 1000 );
			state[ 9 ] |= 0x08; // Time display changed.
		    }

		    if ( hit != 0 ) {
			hit = 0;

			// A critical hit shows a notice for 1500 ms.
			setTimer( 4, 1500 );
			state[9] |= 0x10;
		    }

		    if ( charHealth <= 0 ) state[ 5 ] = 0;
		    if ( bossHealth <= 0 ) state[ 4 ] = 0;

		    // Steps 1, 2 and 5 leave the screen, sound and vibration alone.
		    switch ( currentOp ) {
		    case 1:
		    case 2:
		    case 5:
			break;
		    default:
			model.refreshLayout( state );
			if ( soundId >= 0 ) {
			    midlet.playSound( soundId );
			}

			if ( vibration > 0 ) {
			    midlet.vibrate( vibration );
			}

			break;
		    }

		    // The end is only tested between exchanges, at step 4 or 9, so an attack already under
		    // way plays out first.
		    finished = ( op == 4 || op == 9 ) && (
							state[ 8 ] <= 0 || 
							bossHealth <= 0 ||
							charHealth <= 0 ||
							fled != 0
							);
		}
	    }

	    if ( ! cancelled ) {
		// Award the results unless the game was stopped.
		if ( charHealth <= 0 && bossHealth <= 0 ) charHealth = 1;

		// An interrupt here is caught by the outer handler, which skips the results.
		Thread.sleep( 400 );

		if ( fled != 0 ) {
		    results[ 6 ] = -1;
		} else {
		    // Running out of time records the character as defeated, even if the boss also fell.
		    if (state[ 8 ] <= 0 ) {
			// Time's up, the character has lost.
			charHealth = -1;
		    }

		    if ( bossHealth <= 0 ) {
			// Bonus for defeating the boss.
			results[ 6 ] += 50;
			results[ 3 ] = 50;
			soundId = settings[ 52 ];
		    } else {
			// The boss survived.
			soundId = 7;
			midlet.vibrate( 1000 );
		    }

		    if ( soundId >= 0 ) {
			midlet.playSound( soundId );
		    }
		}
		
		results[ 8 ] = charHealth;
	    }

	    // Cleared so that a later start() creates a new thread.
	    thread = null;
	    model.releaseResources();

	    if ( ! cancelled ) {
		midlet.onGameEnd( results );
	    }

	    // Wakes any thread waiting on this object for the game to finish.
	    synchronized ( this ) { notifyAll(); }
	} catch ( Exception exp ) {
	    midlet.log.append( "(GameModel): " + exp );
	}
    }


    /*
     * Rolls the damage of one attack; returns 0 for a miss.
     */
    private int rollHits( int health, int prob, int doubleProb, int expectedDamage,
			  int cutDown, int minDamage ) {
	int roll, damage;

	damage = 0;
	roll = RecordStoreUtil.randomBelow( 100 );

	// Four percent of rolls do a fixed 125 percent of cutDown when health exceeds that amount, for
	// example cutDown 8 gives 10; this is above cutDown and so counts as critical.
	if (( roll < 0x04 ) && (
					health * 100 > cutDown * 125
					)) {
	    damage = (cutDown * 125) / 100;
	} else if ( roll < prob ) {
	    damage = RecordStoreUtil.randomInRange( minDamage, cutDown );
	}

	return damage;
    }

    /*
     * Builds the points for one hit; index 6 is accumulated from the
     * other entries.
     */
    private int[] buildPoints( boolean critical, int turn )
    {
	// Allocate a new array.
	int[] points = new int[ 8 ];

	if ( turn == 0 ) points[ 0 ] = 20;
	else points[ 1 ] = 30;

	if ( critical ) points[ 2 ] = 40;

	points[ 4 ] = 5; points[ 6 ] = 0;

	// Index 6 is reset first and skipped, so it holds only the sum of the others: turn 0 gives 20
	// + 5 = 25, or 65 when critical.
	for ( int j = 0; j < points.length; j++ ) if ( j != 6 ) points[ 6 ] += points[ j ];

	return points;
    }

    public void commandAction( Command cmd, Displayable displayable ) { }
}
