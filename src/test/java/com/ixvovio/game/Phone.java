package com.ixvovio.game;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** GameMIDlet running in MicroEmulator in this process, with no window and memory record stores, played by keys and soft-key commands */
final class Phone {

	final Common common;
	final MIDlet midlet;
	/** the MIDlet's Display, kept so that a sync can still post to it while the MIDlet is ending */
	final Display phoneDisplay;

	/**
	 * Record stores live in memory, so every Phone starts with empty ones unless a manager is
	 * passed in.
	 */
	Phone(RecordStoreManager records) {
		final NoUiDisplayComponent displayComponent = new NoUiDisplayComponent();
		final J2SEInputMethod inputMethod = new J2SEInputMethod();
		final J2SEFontManager fontManager = new J2SEFontManager();
		EmulatorContext context = new EmulatorContext() {
			private final J2SEDeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			public DisplayComponent getDisplayComponent() { return displayComponent; }
			public InputMethod getDeviceInputMethod() { return inputMethod; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fontManager; }
			public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
		};
		common = new Common(context);
		common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "com.ixvovio.game.GameMIDlet")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		// It is set after initParams, so it replaces the manager that --rms sets up, and before
		// initMIDlet starts the game on it.
		if (records != null) common.setRecordStoreManager(records);
		common.initMIDlet(true);
		// The MIDlet just started by initMIDlet.
		midlet = MIDletBridge.getCurrentMIDlet();
		phoneDisplay = Display.getDisplay(midlet);
	}

	/** starts the game with empty record stores and waits for the main menu */
	static Phone start() {
		return start(null);
	}

	/** starts the game again on the record stores of an earlier start */
	static Phone start(Phone earlier) {
		Phone phone = new Phone(earlier == null ? null : earlier.common.getRecordStoreManager());
		phone.waitFor("MAINMENU", 10000);
		return phone;
	}

	DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	MIDletAccess access() {
		return MIDletBridge.getMIDletAccess(midlet);
	}

	Displayable screen() {
		return display().getCurrent();
	}

	/** lets the host's event queue run everything sent so far, and what that sends in turn, such as a new screen */
	void sync() {
		// A second round waits for what the first round's events posted in turn; the loop stops
		// once the MIDlet has ended.
		for (int round = 0; round < 2 && running(); round++) {
			final CountDownLatch done = new CountDownLatch(1);
			phoneDisplay.callSerially(new Runnable() {
				public void run() { done.countDown(); }
			});
			try {
				// An ended MIDlet stops running the queue, so a timeout counts as stuck only while
				// it still runs.
				assertTrue("event queue stuck", done.await(5, TimeUnit.SECONDS) || !running());
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** a field of the MIDlet or of one of its objects */
	static Object get(Object owner, String name) {
		// Fields declared in a super class are found too; an unknown name throws instead of
		// returning null.
		for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(owner);
			} catch (NoSuchFieldException e) {
				// look in the super class
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		throw new IllegalArgumentException(name);
	}

	Object get(String name) {
		return get(midlet, name);
	}

	/** sets a field of one of the MIDlet's objects, to reach a rare case at once */
	static void set(Object owner, String name, Object value) {
		try {
			// Only fields declared in the owner's own class are found, not inherited ones.
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			field.set(owner, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** the game state of the game in play */
	Object game() {
		return get("game");
	}

	/** gives the game's random numbers a fixed seed */
	void seed(long seed) {
		try {
			// The class is loaded through the MIDlet's loader, so the field set is the one the
			// running game reads.
			Class<?> util = midlet.getClass().getClassLoader().loadClass("com.ixvovio.util.RecordStoreUtil");
			Field random = util.getDeclaredField("random");
			random.setAccessible(true);
			random.set(null, new java.util.Random(seed));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Play from the main menu with no saved game: Quick Guide, the story, then the location screen */
	void newGame() {
		choose("Play");
		waitFor("STARTGUIDE", 2000);
		soft("OK");
		soft("OK");
		waitFor("LOCATION", 2000);
	}

	/** fights the first opponent of the NAV list as a player who hits the open targets, until the result screen */
	String fight() {
		// A fight needs the NAV list open and an opponent as its first line.
		choose(0);
		waitFor("OPPONENT", 2000);
		choose("Attack");
		// The weapon list shows only with more than three weapons, and its first line is taken.
		if (at("WEAPONS")) choose(0);
		long end = System.currentTimeMillis() + 60000;
		while (!at("BATTLEEND")) {
			assertTrue("battle takes too long", System.currentTimeMillis() < end);
			Displayable screen = screen();
			// Only the game screen has sprites; on other screens the loop just waits.
			Object[] sprites = screen.getClass().getName().endsWith("GameScreen") ? (Object[]) get(screen, "sprites") : null;
			for (int target = 0; sprites != null && target < 3; target++) {
				// Sprites 10, 11 and 12 answer keys 1, 2 and 3, and only a visible one is hit.
				if (sprites[10 + target] != null && ((Boolean) get(sprites[10 + target], "visible")).booleanValue()) {
					key(Canvas.KEY_NUM1 + target);
				}
			}
			pause(20);
		}
		// The result screen is set through the event queue, so its text is read after a sync.
		sync();
		return text();
	}

	/** fights the first opponent of the NAV list until a win, and leaves the result screen */
	void win() {
		for (int tries = 0; tries < 5; tries++) {
			boolean won = fight().indexOf("You win!") >= 0;
			soft("OK");
			if (won) return;
			// The NAV list is opened again so that the next fight can start from it.
			soft("NAV");
		}
		fail("no win in five fights");
	}

	/** calls a method of an object of the MIDlet */
	static Object call(Object owner, String name, Object... args) {
		// The first public method that matches the name and argument count is taken; arguments are
		// unboxed by invoke.
		for (Method method : owner.getClass().getMethods()) {
			if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
				try {
					return method.invoke(owner, args);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}
		throw new IllegalArgumentException(name);
	}

	/** true when GameMIDlet shows the screen of that name */
	boolean at(String screen) {
		// The screen names are fields of the MIDlet that hold state values; an unknown name throws
		// instead of returning false.
		return get("state").equals(get(screen));
	}

	void waitFor(String screen, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!at(screen)) {
			if (System.currentTimeMillis() > end) fail("not at " + screen + " but at state " + get("state") + ": " + text());
			pause(20);
		}
		// The sync lets the screen of the new state be shown before it is read.
		sync();
	}

	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** the lines of the current list or text */
	String[] lines() {
		Object lines = get(screen(), "wrappedLines");
		// A screen with no wrapped lines gives an empty array, not null.
		return lines == null ? new String[0] : (String[]) lines;
	}

	/** all text that the current screen shows */
	String text() {
		Displayable screen = screen();
		StringBuilder text = new StringBuilder();
		// Only StringItems count on a Form; any other screen that is not a dialog gives an empty
		// text.
		if (screen instanceof Form) {
			Form form = (Form) screen;
			for (int i = 0; i < form.size(); i++) {
				if (form.get(i) instanceof StringItem) text.append(((StringItem) form.get(i)).getText()).append('\n');
			}
		} else if (screen != null && screen.getClass().getName().endsWith("DialogCanvas")) {
			for (Object caption : (Object[]) get(screen, "captions")) {
				if (caption != null) text.append(caption).append('\n');
			}
			for (String line : lines()) text.append(line).append('\n');
		}
		return text.toString();
	}

	/** presses and releases a key: a game action such as Canvas.FIRE, or a key code such as Canvas.KEY_NUM1 */
	void key(int key) {
		// Key codes of digits, # and * are sent as they are; smaller values are game actions,
		// mapped through the current screen, which must then be a Canvas.
		int code = key >= Canvas.KEY_NUM0 || key == Canvas.KEY_POUND || key == Canvas.KEY_STAR
				? key : ((Canvas) screen()).getKeyCode(key);
		display().keyPressed(code);
		display().keyReleased(code);
		sync();
	}

	/** moves to a list line with the arrow keys and selects it */
	void choose(int line) {
		// Counting starts from the list's selection, and every press is taken to move one line
		// with no wrap-around.
		int selected = ((Integer) get(screen(), "selected")).intValue();
		while (selected < line) {
			key(Canvas.DOWN);
			selected++;
		}
		while (selected > line) {
			key(Canvas.UP);
			selected--;
		}
		key(Canvas.FIRE);
	}

	/** moves to the list line with that text and selects it */
	void choose(String line) {
		// The text must equal a whole wrapped line.
		int index = Arrays.asList(lines()).indexOf(line);
		assertTrue("no line " + line + " in " + text(), index >= 0);
		choose(index);
	}

	/** presses the soft key that carries the command of that label */
	void soft(String label) {
		Displayable screen = screen();
		for (Object command : commands(screen)) {
			if (((Command) command).getLabel().equals(label)) {
				final Command pressed = (Command) command;
				final Displayable shown = screen;
				// the host's event thread carries the soft key, as it carries every other key
				phoneDisplay.callSerially(new Runnable() {
					public void run() { display().commandAction(pressed, shown); }
				});
				sync();
				return;
			}
		}
		fail("no soft key " + label + " on " + text());
	}

	/** the commands of a screen, as its soft keys carry them */
	static Vector<?> commands(Displayable screen) {
		try {
			// MIDP has no public getter for a screen's commands, so the declared getCommands is
			// reached by reflection.
			Method method = Displayable.class.getDeclaredMethod("getCommands");
			method.setAccessible(true);
			return (Vector<?>) method.invoke(screen);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** true while the MIDlet has not ended: the host drops its context first, then starts the next MIDlet */
	boolean running() {
		return MIDletBridge.getMIDletContext(midlet) != null && MIDletBridge.getCurrentMIDlet() == midlet;
	}
}
