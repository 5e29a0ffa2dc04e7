package com.ixvovio.game;

import com.ixvovio.resource.ResourceLoader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** canvas that draws the sprites and status overlays of a game screen
 *
 */
public class GameScreen extends Canvas {

	protected int screenWidth;
	protected int screenHeight;
	private GameMIDlet midlet;
	//off-screen buffer, drawn to when set
	private Image backBuffer;

	//the ordered list of sprites, use getSprite to ensure non-null entry
	protected Sprite[] sprites;
	//the image ids of the sprites, -1 for none
	private int[] spriteIds;
	//the layout parameters, the first 10 are sprite image ids
	private int[] layoutIds;
	//the layout coordinates
	private int[] layoutCoords;
	protected Font[] fonts;
	protected ResourceLoader resources;
	private GameLoop loop;
	String[] hudStrings;
	Font defaultFont;
	public static final int[] extraSpriteIds = {76, 77, 78};

	int selectedIndex = -1;
	String message = null;
	//set to true to force the screen back to white
	private boolean needsClear = false;

	//sizes and positions of the hit point bars
	int lineHeight, barHeight, barWidth, leftBarX, rightBarX;
	Command command = null;
	//local copy of the dynamic state values
	private int[] stateFlags;
	//background sprite, shown in place of sprite 0 when requested
	Sprite centerSprite;
	//used when adding key events asynchronously
	private Object lock;
	private long pendingKeys = 0L;

	//maps key codes and game actions to key bits, -1 for unused codes
	private static final long[] keyMasks = {
	 0xFFFFFFFFFFFFFFFFL, 0x0000000000000001L, 0x0000000000000002L, 0xFFFFFFFFFFFFFFFFL,
	 0xFFFFFFFFFFFFFFFFL, 0x0000000000000004L, 0x0000000000000008L, 0xFFFFFFFFFFFFFFFFL,
	 0x0000000000000010L, 0x0000000000000020L, 0x0000000000000040L, 0x0000000000000080L,
	 0x0000000000000100L, 0xFFFFFFFFFFFFFFFFL, 0xFFFFFFFFFFFFFFFFL, 0xFFFFFFFFFFFFFFFFL,
	 0xFFFFFFFFFFFFFFFFL, 0xFFFFFFFFFFFFFFFFL, 0xFFFFFFFFFFFFFFFFL, 0xFFFFFFFFFFFFFFFFL,
	 0xFFFFFFFFFFFFFFFFL, 0xFFFFFFFFFFFFFFFFL, 0xFFFFFFFFFFFFFFFFL, 0xFFFFFFFFFFFFFFFFL,
	 0xFFFFFFFFFFFFFFFFL, 0xFFFFFFFFFFFFFFFFL, 0xFFFFFFFFFFFFFFFFL, 0xFFFFFFFFFFFFFFFFL,
	 0xFFFFFFFFFFFFFFFFL, 0xFFFFFFFFFFFFFFFFL, 0xFFFFFFFFFFFFFFFFL, 0xFFFFFFFFFFFFFFFFL,
	 0xFFFFFFFFFFFFFFFFL, 0xFFFFFFFFFFFFFFFFL, 0xFFFFFFFFFFFFFFFFL, 0x0000000000000200L,
	 0xFFFFFFFFFFFFFFFFL, 0xFFFFFFFFFFFFFFFFL, 0xFFFFFFFFFFFFFFFFL, 0xFFFFFFFFFFFFFFFFL,
	 0xFFFFFFFFFFFFFFFFL, 0xFFFFFFFFFFFFFFFFL, 0x0000000000000400L, 0xFFFFFFFFFFFFFFFFL,
	 0xFFFFFFFFFFFFFFFFL, 0xFFFFFFFFFFFFFFFFL, 0xFFFFFFFFFFFFFFFFL, 0xFFFFFFFFFFFFFFFFL,
	 0x0000000000000800L, 0x0000000000001000L, 0x0000000000002000L, 0x0000000000004000L,
	 0x0000000000008000L, 0x0000000000010000L, 0x0000000000020000L, 0x0000000000040000L,
	 0x0000000000080000L, 0x0000000000100000L, 0xFFFFFFFFFFFFFFFFL, 0xFFFFFFFFFFFFFFFFL};

	/**
	 * All layout uses screenHeight, which is 15 pixels less than the canvas height. setUp must run
	 * before painting or releaseResources, which needs spriteIds.
	 */
	protected GameScreen(ResourceLoader loader, int fontCount) {
		resources = loader;
		fonts = new Font[fontCount + 2];
		spriteIds = null;
		screenWidth = getWidth();
		screenHeight = getHeight();

		//leave space at the bottom of the screen
		screenHeight -= 15;
		defaultFont = Font.getDefaultFont();
		lock = new Object();
	}

	protected GameScreen(GameMIDlet midlet, ResourceLoader loader, int fontCount) {
		this(loader, fontCount);
		this.midlet = midlet;
	}

	public void releaseResources() {
		//release the images of this screen's sprites
		for (int i = 0; i < spriteIds.length; i++) {
			resources.unload(1, spriteIds[i]);
		}
		sprites = null;
		loop = null;
		System.gc();
	}

	/** must be called after construction to complete initialization
	 * @param loop the game loop driving this screen
	 * @param initialState the state values, only their count is used here
	 * @param paramValues the layout parameters, the first 10 are the sprite image ids
	 * @param coordinates the layout coordinates
	 * @param buttonLabels labels drawn above the hit point bars
	 */
	public void setUp(GameLoop loop, int[] initialState, int[] paramValues, int[] coordinates, String[] buttonLabels) {
		// paramValues needs at least 44 entries (ids 0..9, offsets 10..13, flags 43) and
		// coordinates at least 32. The length of initialState fixes how many values refreshLayout
		// copies, and it must exceed 11.
		this.loop = loop;
		layoutIds = paramValues;
		layoutCoords =coordinates;
		hudStrings = buttonLabels;

		//create the background sprite
		Image image = Image.createImage(screenWidth, screenHeight);
		Graphics g = image.getGraphics();
		g.setColor(0xB05000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		centerSprite = new Sprite(image);
		centerSprite.setPosition(0, 0);
		centerSprite.setVisible(true);

		//the sprite images are the first 10 layout parameters followed by the extra sprites
		spriteIds = new int[10 + extraSpriteIds.length];
		// Sprites 0..9 use layout images, and 10..12 are the three target sprites that
		// refreshLayout places.
		System.arraycopy(layoutIds, 0, spriteIds, 0, 10);
		System.arraycopy(extraSpriteIds, 0, spriteIds, 10, extraSpriteIds.length);
		//create all the sprites, hidden
		sprites = new Sprite[spriteIds.length];
		for (int n = 0; n < spriteIds.length; ++n) {
			getSprite(n);
			sprites[n].setVisible(false);
		}

		//initialize other screen specific stuff
		barWidth = screenWidth / 3;
		//one line
		lineHeight = defaultFont.getHeight();
		barHeight = 5;
		leftBarX = 5;
		// Bars are a third of the width, 5 pixels in from each edge; with a width of 176, barWidth
		// is 58 and rightBarX is 113.
		rightBarX = screenWidth - barWidth - 5;

		sprites[0].setPosition(0, 0);

		sprites[1].setPosition(layoutCoords[14], screenHeight - sprites[1].getFrameHeight());
		sprites[2].setPosition(layoutCoords[30], layoutCoords[31]);
		sprites[0].setVisible(true);

		stateFlags = new int[initialState.length];
	}

	/**
	 * refresh the sprite positions and visibility
	 *
	 * @param newState the current state values
	 */
	public void refreshLayout(int[] newState) {
		// newState must be at least as long as initialState was. Value 10 picks the side: 0 uses
		// sprites 1, 3, 6, 8 and coordinates from 0, anything else uses 2, 4, 7, 9 and coordinates
		// from 16.
		System.arraycopy(newState, 0, stateFlags, 0, stateFlags.length);
		final boolean heroFirst = (stateFlags[10] == 0);
		final boolean battle = (newState[11] & 4) != 0;
		final boolean shifted = (newState[11] & 2) != 0;
		final boolean flipped = (newState[11] & 1) != 0;
		final boolean attacker = (newState[11] & 8) != 0;
		final boolean infoMsg = (newState[11] & 0x10) != 0;

		if (sprites[1].getFrameCount() > 1) {
			sprites[1].setVisible(shifted);
		}
		if (sprites[2].getFrameCount() > 1) {
			sprites[2].setVisible(shifted);
		}
		int targetCoords, hitCoords, anchorIndex, markerIndex;

		//place the key indicators in the bottom right corner
		sprites[8].setPosition(screenWidth - sprites[8].getFrameWidth() + stateFlags[2],
				screenHeight - sprites[8].getFrameHeight() + stateFlags[3]);
		// Sprites 8 and 9 must be placed before 6 and 7, which are offset from them.
		sprites[9].setPosition(screenWidth - sprites[9].getFrameWidth() + stateFlags[2],
				screenHeight - sprites[9].getFrameHeight() + stateFlags[3]);

		//the location is relative to the key
		sprites[6].setPosition(sprites[8].getX() + layoutIds[10], sprites[8].getY() + layoutIds[11]);
		sprites[7].setPosition(sprites[9].getX() + layoutIds[12], sprites[9].getY() + layoutIds[13]);
		sprites[5].setPosition(sprites[2].getX() + layoutCoords[28], sprites[2].getY() + layoutCoords[29]);

		//coordinate offsets and the sprites they are relative to, for each side
		if (heroFirst) {
			targetCoords = 0;
			hitCoords = 6;
			anchorIndex = 1;
			markerIndex = 3;
		} else {
			targetCoords = 16;
			hitCoords = 22;
			anchorIndex = 2;
			markerIndex = 4;
		}
		// Target i reads an x,y pair at targetCoords + 2i, e.g. target 1 on the second side uses
		// layoutCoords[18] and [19]. If several of bits 3..5 of value 7 are set, the highest one
		// places the marker.
		for (int target = 0; target < 3; ++target) {
			sprites[10 + target].setVisible(false);

			int targetX = sprites[anchorIndex].getX() + layoutCoords[targetCoords + 2 * target];
			int targetY = sprites[anchorIndex].getY() + layoutCoords[targetCoords + 2 * target + 1];
			sprites[10 + target].setPosition(targetX, targetY);

			if ((stateFlags[7] & (1 << target)) != 0) {
				sprites[10 + target].setVisible(!shifted);
			}

			if ((stateFlags[7] & (1 << (target + 3))) != 0) {
				int hitX = sprites[anchorIndex].getX() + layoutCoords[hitCoords + 2 * target];
				int hitY = sprites[anchorIndex].getY() + layoutCoords[hitCoords + 2 * target + 1];
				sprites[markerIndex].setPosition(hitX, hitY);
			}
		}

		//the key indicators are hidden while shifted if the layout asks for it
		int hideKeys = 0;
		if (shifted && (layoutIds[43] & 8) != 0) {
			hideKeys = 1;
		}
		sprites[8].setVisible(heroFirst && hideKeys == 0);
		sprites[9].setVisible(!heroFirst && hideKeys == 0);

		sprites[1].setVisible(heroFirst);
		sprites[2].setVisible(!heroFirst);
		sprites[6].setVisible(heroFirst && flipped);
		sprites[7].setVisible(!heroFirst && flipped);
		sprites[5].setVisible(!heroFirst && shifted);

		sprites[3].setVisible(heroFirst && battle);
		sprites[4].setVisible(!heroFirst && battle);

		//repaint now
		repaint();
		// serviceRepaints returns only after the pending paint, so the new positions are on screen
		// when this method returns.
		serviceRepaints();
	}

	protected void drawOverlays(Graphics g) {
		// Nothing is drawn until setUp creates stateFlags.
		if (stateFlags != null) {
			// Value 9 holds the draw requests. Only bit 8 is cleared in stateFlags itself; the
			// others are cleared in this local copy, so they repeat on every paint until
			// refreshLayout copies new values.
			int updateFlags = stateFlags[9];
			//keep the hit point bar area out of the clip unless it is redrawn
			g.setClip(0, ((updateFlags & (1 | 0x20)) != 0) ? 0 : (lineHeight + barHeight), screenWidth,
					screenHeight - ((updateFlags & (1 | 0x20)) != 0 ? 0 : (lineHeight + barHeight)));
			Sprite overlay = sprites[0];
			//show the background sprite in place of sprite 0
			if ((updateFlags & 0x20) != 0) {
				// The background replaces sprite 0 only for this drawSprites call and is restored
				// below. Bit 0x20 also forces the bars to be redrawn over it.
				sprites[0] = centerSprite;
				updateFlags &= ~0x20;
				updateFlags |= 1;
			}
			drawSprites(g);
			updateFlags &= ~2;

			//reset the clip
			g.setClip(0, 0, screenWidth, screenHeight);
			sprites[0] = overlay;

			//show hit points for both sides
			if ((updateFlags & 1) != 0) {
				// Values 4 and 5 are percentages, 0..100. With barWidth 58, a value of 50 fills 29
				// pixels, and 1 gives 0, which is raised to 1 below.
				int bossX = Math.max(0, barWidth * stateFlags[4] / 100);
				int heroX = Math.max(0, barWidth * stateFlags[5] / 100);
				//show at least one pixel while any hit points remain
				if (stateFlags[4] > 0) {
					bossX = Math.max(bossX, 1);
				}
				if (stateFlags[5] > 0) {
					heroX = Math.max(heroX, 1);
				}
				//background
				g.setColor(0xB05000);
				g.fillRect(leftBarX, lineHeight, barWidth, barHeight);
				g.fillRect(rightBarX, lineHeight, barWidth, barHeight);
				//size of filled portion
				g.setColor(0x509000);
				g.fillRect(leftBarX, lineHeight, bossX, barHeight);
				g.fillRect(rightBarX, lineHeight, heroX, barHeight);
				//using fixed locations for the labels
				DialogCanvas.drawOutlinedString(g, hudStrings[1], leftBarX + 1, 1, 0xE8E800, 0, Graphics.TOP | Graphics.LEFT);
				// hudStrings[1] labels the left bar and [0] the right one, so setUp needs at least
				// two labels.
				DialogCanvas.drawOutlinedString(g, hudStrings[0], rightBarX + barWidth - 1, 1, 0xE8E800, 0, Graphics.TOP | Graphics.RIGHT);
				updateFlags &= ~1;
			}

			//show an indication that actor is trying to escape
			if ((updateFlags & 4) != 0) {
				String[] messages = GameText.escapeMessages;
				//center the lines
				for (int l = 0; l < messages.length; ++l) {
					int cX = (screenWidth - defaultFont.stringWidth(messages[l])) >> 1;
					DialogCanvas.drawOutlinedString(g, messages[l], cX, lineHeight + barHeight + 10 + (defaultFont.getHeight() + 2) * l,
							0x80D0, 0, Graphics.LEFT | Graphics.TOP);
				}
				// Escape and critical hit each clear the other's bit. If both are set, only the
				// escape text is drawn, because it is checked first.
				updateFlags &= ~4;
				//hides the critical hit message too
				updateFlags &= ~0x10;
			}

			//message indicating a critical hit
			if ((updateFlags & 0x10) != 0) {
				String critMsg = "Critical Hit!";
				int cX = (screenWidth - defaultFont.stringWidth(critMsg)) >> 1;
				DialogCanvas.drawOutlinedString(g, critMsg, cX, lineHeight + barHeight + 10, 0xE8E800, 0, Graphics.LEFT | Graphics.TOP);
				updateFlags &= ~0x10;
				updateFlags &= ~4;
			}

			//show the message timer
			if ((stateFlags[9] & 8) != 0) {
				// Value 8 is drawn as seconds at the reduced screen height. Its bit is cleared in
				// stateFlags, so later paints skip it until refreshLayout copies it again.
				StringBuffer buf = new StringBuffer();
				DialogCanvas.drawOutlinedString(g, buf.append(String.valueOf(stateFlags[8])).append(" s").toString(),
						1, screenHeight, 0xE8E800, 0, Graphics.BOTTOM | Graphics.LEFT);
				stateFlags[9] &= ~8;
			}
		}
	}

    public final void paint(Graphics g){
		//draw to the back buffer if there is one
		final Graphics screenGraphics = g;
		// The back buffer keeps the screen's clip, then the whole buffer is copied in one
		// drawImage.
		if (backBuffer != null) {
			final int clipX = g.getClipX();
			final int clipY = g.getClipY();
			final int clipWidth = g.getClipWidth();
			final int clipHeight = g.getClipHeight();
			g = backBuffer.getGraphics();
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}

		if (needsClear) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, screenWidth, screenHeight);
			//reset the flag since cleared
			needsClear = false;
		}

		//draw overlay sprites and HUD messages
		drawOverlays(g);

        //draw the back buffer to the screen if we used it above
        if (g != screenGraphics) {
        	screenGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

	/** draws all visible sprites in order
	 */
	protected final void drawSprites(Graphics g) {
		Sprite sprite;
		for (int i = 0; i < sprites.length; i++) {
			sprite = sprites[i];
			if (sprite != null && sprite.isVisible()) {
				sprite.paint(g);
			}
		}
	}

	/** access to the sprites, creating them somewhat automatically
	 * @param index the sprite index to return
	 * @return the desired sprite
	 */
	protected final Sprite getSprite(int index) {
		if (sprites[index] == null) {
			int w = 0;
			int h = 0;
			Image img = null;
			if (spriteIds[index] != -1) {
				img = resources.getImage(spriteIds[index]);
				// The frame is half the image width: 200 on a 176 wide screen gives 100. Ids
				// 17..19 and 23..28 are halved at any width. An id of -1 gives an imageless 0 by 0
				// sprite.
				w = img.getWidth();
				h = img.getHeight();
				//half the image width for images wider than the screen and for the listed ids
				if (w > screenWidth) {
					w /= 2;
				} else if ((spriteIds[index] >= 17 &&
						spriteIds[index] <= 19) ||
						(spriteIds[index] >= 23 &&
						spriteIds[index] <= 28)) {
					w /= 2;
				} //else full size
			}
			sprites[index] = new Sprite(img, w, h);
		}
		return sprites[index];
	}

	/** returns and clears the key bits collected since the last call
	 * @return the combined bits of the keys pressed
	 */
	public long takePendingKeys() {
		// The unlocked check only avoids the lock when nothing is queued. A key queued after it is
		// kept for the next call.
		if (pendingKeys != 0L) {
			long tmp;
			synchronized(lock) {
				tmp = pendingKeys;
				pendingKeys = 0L;
			}
			return tmp;
		}
		return 0L;
	}

	public void keyPressed(int keyCode) {
		queueKey(keyCode);
	}

	public void keyRepeated(int keyCode) {
		queueKey(keyCode);
	}

	private void queueKey(int keyCode) {
		// Unused keyMasks entries are -1, so the pressed > 0 test drops them, as well as codes of
		// 60 and above and a game action of 0.
		long pressed = -1L;
		//negative key codes are converted to game actions
		if (keyCode < 0) {
			keyCode = getGameAction(keyCode);
		}
		if (keyCode < keyMasks.length) {
			pressed = keyMasks[keyCode];
		}
		if (pressed > 0L) {
			//collected here and taken by takePendingKeys
			synchronized(lock) {
				pendingKeys |= pressed;
			}
		}
	}
}
