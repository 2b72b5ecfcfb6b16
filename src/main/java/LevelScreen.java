/*
 * Runs one level of a side-scrolling game: it loads the level's sprites from Levels.bin and sprite
 * sheet paths from Frames.bin, advances every sprite each tick, resolves collisions, and paints
 * trees, sprites, sparks and a HUD. loadLevel must run before update or paint, because it fills
 * the static sprites array, where slot 0 is the player and kind 99 marks a free slot that
 * spawnSprite can reuse. update moves bullets, then handles each sprite by kind, then runs
 * collision passes on even ticks. paint draws from the same arrays and sets the onScreen flags
 * that update reads on the next tick. The input methods change the player's state, frame, dy and
 * speed, and update then animates them.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LevelScreen
{
	/**
	 * Static, so it outlives one screen. While clipped, update pans the camera forward two steps
	 * per tick until the view reaches the end of the home segment while this is false. It then
	 * pans back to scroll position 0 while this is true, and the flag toggles at each end.
	 */
	static boolean turnedBack;
	/**
	 * paint sets it false on entry and true on both of its exit paths, so other code can see that
	 * a paint is in progress.
	 */
	static volatile boolean paintIdle = true;
	static volatile boolean updateIdle = true;
	BarrowsCanvas game;
	/**
	 * paint clears it only on the path that skips the HUD, which is taken when clipped or when
	 * game.state is not 0.
	 */
	boolean needsRedraw;
	/**
	 * Parallel arrays of 15 bullet slots allocated by loadLevelData. Entries 0 to bulletCount-1
	 * are live. A removal copies the last live entry into the freed index, so the order of bullets
	 * is not kept.
	 */
	int[] bulletX;
	int[] bulletY;
	/**
	 * The tick on which each bullet was fired. update drops bullets older than 15 ticks, and a hit
	 * marks the slot with -1.
	 */
	long[] bulletTime;
	/**
	 * Per-tick movement, cast to byte from the step values computed in fire.
	 */
	byte[] bulletDx;
	byte[] bulletDy;
	byte bulletCount;
	/**
	 * pressRight sets it true and pressLeft sets it false when they start a tilt. The turn, state
	 * 7 and state 8 sequences in update read it to choose x shifts, dx and flipMode.
	 */
	boolean flipped;
	/**
	 * Health and energy refill to at most 100 while parked, and ammo to ammoPerWeapon[weapon].
	 * killSprite zeroes all three when the player dies.
	 */
	private int health;
	private int energy;
	private int ammo;
	/**
	 * Movement steps per tick along dx, kept from 0 to 6. update moves the player one dx per step
	 * and moves the camera with it, and the HUD shows speed × 3 bars.
	 */
	private int speed;
	/**
	 * Displayed score, which climbs by one per tick toward game.score. A 100 point gain therefore
	 * takes 100 ticks to show in full.
	 */
	private int score;
	/**
	 * Advanced once per update. stepTick, actionTick, bulletTime and the modulo timers all compare
	 * against it.
	 */
	long tick;
	/**
	 * Index 0 to 2 into cooldowns and ammoPerWeapon. It also picks the shot type in fire and the
	 * HUD icon in paint.
	 */
	byte weapon;
	boolean gunFlash = false;
	/**
	 * Cooldown ticks and magazine size for weapon indexes 0, 1 and 2. fire reads the cooldown and
	 * the parked refill reads the magazine size.
	 */
	byte[] cooldowns = new byte[] { 25, 17, 10 };
	byte[] ammoPerWeapon = new byte[] { 3, 30, 15 };
	/**
	 * Briefing page counter read by paintBriefing. loadLevelData resets wave to 1 and sets
	 * waveCount to 1, plus one per zone that has targets, plus one more when there is more than
	 * one segment.
	 */
	int wave = 1;
	int waveCount;
	/**
	 * Lower spark offsets, indexed by the player frame while it is in state 5 below frame 9.
	 * addSparkTrail uses 23 minus the entry as the upper offset.
	 */
	static final byte[] arcOffsets = new byte[] { 13, 16, 19, 16, 13, 9, 6, 4, 2, 4, 7 };
	/**
	 * Ring buffer of 20 spark pairs. Row 0 holds x and row 1 holds y, and each pair uses two
	 * consecutive columns. sparkIndex is the next column to write and sparkCount is the number of
	 * pairs drawn, capped at 20.
	 */
	int[][] sparkPositions = new int[2][40];
	int sparkIndex = 0;
	int sparkCount = 0;
	/**
	 * One flag per segment, indexed like tileMap's platform arrays, with index 0 as the home
	 * segment. A defeated segment takes no more hits, kills the kind 7 sprite over it, and sinks
	 * and emits effects over time.
	 */
	boolean[] defeated;
	/**
	 * When true, update skips the player logic and collisions and only pans the camera. paint then
	 * clips off the top rows and skips the HUD.
	 */
	boolean clipped;
	/**
	 * Sheet paths read from Frames.bin, indexed by sheet number. ensureFrame needs them, and
	 * loadLevelData sets the array to null when it finishes.
	 */
	String[] framePaths;
	/**
	 * Top y of each segment, used as the floor over it. It starts at 90 or 97 depending on segment
	 * type, and grows by one pixel at a time while a defeated segment sinks.
	 */
	short[] surfaceY;
	/**
	 * Every sprite slot of the level, held statically. Slot 0 is the player, and kind 99 marks a
	 * free slot.
	 */
	static PlayerState[] sprites;
	/**
	 * Sheets loaded on demand and indexed by sprite kind. Indexes 22 to 24 hold briefing and
	 * overlay art. ensureFrame fills each entry at most once.
	 */
	SpriteSheet[] frames;
	PlayerState player;
	int spriteCount;
	/**
	 * The slot of the kind 10 sprite placed for each segment. Its y moves down together with
	 * surfaceY.
	 */
	short[] segmentSprite;
	/**
	 * Both lists are rebuilt each tick. visibleSprites holds the player and the shots that are
	 * tested against trees and targets. activeSprites holds targets that can be hit. Each has
	 * spriteCount entries.
	 */
	short[] visibleSprites;
	short[] activeSprites;
	short visibleCount;
	short activeCount;
	/**
	 * Counts the kind 8 sprites visited so far this tick that are not waiting. Each later one
	 * keeps a larger distance and a different height offset from the player.
	 */
	short nearbyCount;
	/**
	 * The elapsed time at which the current message started. The starting value of -3001 hides any
	 * message at elapsed 0, since -3001 + 3000 is below 0.
	 */
	long messageTime = -3001L;
	/**
	 * Index from 39 into game.strings. resetLevel sets -1, which hides the message.
	 */
	byte messageId;
	/**
	 * Indexed by zone and by target kind minus one, for kinds 1 to 6. targetCounts counts the
	 * targets the level placed and currentCounts counts those destroyed.
	 */
	short[][] targetCounts;
	short[][] currentCounts;
	/**
	 * availableCounts counts the targets still standing per zone. initialCounts keeps its value as
	 * it was right after loading.
	 */
	short[] availableCounts;
	short[] initialCounts;
	/**
	 * Indexed by segment type minus one, for types 1 to 3. requiredCounts counts the segments of
	 * that type and collectedCounts counts those destroyed.
	 */
	short[] requiredCounts;
	short[] collectedCounts;
	/**
	 * Row 0 holds x and row 1 holds y, in increasing x order as built by steerRightReset.
	 * treeFrames holds each tree's frame in sheet treeFrame, which is even while standing and odd
	 * once hit.
	 */
	int[][] treePositions;
	byte[] treeFrames;
	short treeStart;
	short treeCount;
	byte treeFrame;
	/**
	 * The number of ticks that must pass since player.actionTick before the next weapon shot. fire
	 * sets it from cooldowns after each shot, and it is 0 before the first one.
	 */
	long cooldown;
	/**
	 * Slot lists built at the end of loadLevelData: enemies holds kind 3, turrets holds kinds 2
	 * and 6, and chaserIndices holds kind 8.
	 */
	short[] enemies;
	short[] turrets;
	short[] chaserIndices;
	/**
	 * For each type 1 segment, whose platform index is in markedIndices, this holds the slot of
	 * the kind 8 sprite last spawned for it. A new one is spawned when that slot no longer holds
	 * kind 8.
	 */
	short[] spawnIndices;
	byte[] markedIndices;
	/**
	 * Hits left per segment, indexed by segment minus 1 and set to 4 minus the type. Type 1 needs
	 * 3 hits, type 2 needs 2 and type 3 needs 1.
	 */
	byte[] targetHits;
	/**
	 * Player hit boxes for overlapsPlayer. Entry 0 serves most frames and entries 1 to 6 serve
	 * frames 13 to 18. Each entry gives a start offset, a width and the vertical drop of the far
	 * end, so the box is a slanted segment tested at its two ends.
	 */
	short[] boxX = new short[] { 0, 2, 0, 0, 0, 0, 0 };
	short[] boxY = new short[] { 11, 1, 4, 7, 13, 15, 17 };
	short[] boxWidth = new short[] { 33, 14, 18, 13, 20, 20, 15 };
	short[] boxSlide = new short[] { 0, 14, 10, 6, -6, -11, -18 };
	Image panelImage;
	Image digitsImage;
	Image bomberImage;
	Image arrowImage;
	Image fieldImage;
	/**
	 * Set when a turn starts. At frame 23, abortKey is compared with game.lastKey.
	 */
	int abortDigit;
	int abortKey;
	Random random;
	/**
	 * One row per player or chaser frame, 0 to 27. The columns are the overlay frame in sheet 23
	 * (-1 for none), an x offset from the leading edge, a y offset, and a flip rule: 0 copies the
	 * sprite's flip, 1 adds 0x4000, and 2 mirrors it. paint places the overlay with it, and fire
	 * uses columns 1 and 2 as the bullet origin.
	 */
	byte[][] frameTable = new byte[][] { { 0, 3, 11, 0 }, { 0, 3, 10, 0 },
			{ 0, 2, 9, 0 }, { 0, 3, 8, 0 }, { 0, 3, 7, 0 }, { 0, 3, 7, 0 },
			{ 1, 3, 7, 0 }, { 2, 5, 8, 0 }, { -1, 0, 0, 0 }, { 2, 5, 12, 0 },
			{ 1, 3, 11, 1 }, { 0, 3, 12, 0 }, { -1, 0, 0, 0 },
			{ 3, 3, 6, 0 }, { 4, 3, 8, 0 }, { 5, 3, 11, 0 }, { 0, 4, 15, 0 },
			{ 6, 5, 14, 0 }, { 1, 7, 16, 1 }, { 2, 5, 12, 0 },
			{ -1, 0, 0, 0 }, { -1, 0, 0, 0 }, { -1, 0, 0, 0 },
			{ -1, 0, 0, 0 }, { -1, 0, 0, 0 }, { 0, 17, 9, 2 },
			{ 0, 16, 10, 2 }, { 0, 16, 11, 2 } };

	public LevelScreen(BarrowsCanvas barrowsCanvas) {
		this.game = barrowsCanvas;
		this.random = new Random(System.currentTimeMillis());
		this.tick = 0L;
		// The weapon starts at 1, so the first shot type is 50 and the ammo cap is ammoPerWeapon[1]
		// = 30 until the player cycles it while parked.
		this.weapon = 1;
		// Starts the displayed score at the shared total so that it does not count up from zero.
		this.score = this.game.score;
	}

	/**
	 * Must run before update or paint. Image load failures are swallowed and leave the images
	 * null.
	 */
	public void loadLevel(int index) {
		loadLevelData(index);
		try {
			this.panelImage = Image.createImage("/i_panel.png");
			this.digitsImage = Image.createImage("/i_digits.png");
			this.fieldImage = Image.createImage("/i_field.png");
		} catch (Exception ex) {
		}
		System.gc();
		this.game.addProgress(5);
		System.gc();
	}

	/**
	 * Builds a sheet only when its slot is empty, so repeated calls cost nothing. Type 8 loads the
	 * path of type 0 with the static palette flag set, and every other type clears that flag
	 * first. It needs framePaths, which is null once loadLevelData has finished.
	 */
	void ensureFrame(byte type) {
		if (this.frames[type] == null) {
			if (type == 8) {
				SpriteSheet.useLegacyPalette = true;
				this.frames[type] = new SpriteSheet(this.framePaths[0]);
			} else {
				SpriteSheet.useLegacyPalette = false;
				this.frames[type] = new SpriteSheet(this.framePaths[type]);
			}
		}
	}

	/**
	 * Advances one game tick. The order is bullets, then every sprite by kind, then collisions on
	 * even ticks. The static updateIdle flag is false for the whole pass so other code can tell a
	 * tick is running.
	 */
	public void update() {
		LevelScreen.updateIdle = false;
		++this.tick;
		this.visibleCount = this.activeCount = this.nearbyCount = 0;
		// Walks the bullets from the end, so a removal that pulls the last live bullet into index
		// i does not skip any bullet not yet visited.
		for (int i = this.bulletCount - 1; i >= 0; i--) {
			// A bullet moves for 15 ticks. After that the else branch removes it.
			if (this.tick - this.bulletTime[i] < 15) {
				int x = this.bulletX[i] + this.bulletDx[i];
				int y = this.bulletY[i] + this.bulletDy[i];
				this.game.tileMap.getDepthAt(x);
				boolean onSegment = this.game.tileMap.hasPlatformAt(x);
				int floorY;
				if (onSegment) {
					// Over a segment the floor is the segment's current surface height
					// (surfaceY) plus 8. Elsewhere a ground level g maps to y = 128 - 8g, so g
					// = 3 gives 104.
					floorY = this.surfaceY[this.game.tileMap.getIndexAt(x, -128)] + 8;
				} else {
					floorY = 128 - (this.game.tileMap.getDepthAt(x) << 3);
				}
				// On reaching the floor a bullet leaves an effect. It is kind 19, placed 4 px
				// above the floor, on open ground, and kind 20 over a segment or an occupied tile.
				if (y >= floorY) {
					this.bulletTime[i] = -1L;
					if (!this.game.tileMap.isOccupied(x) && !onSegment) {
						this.spawnSprite((byte) 19, false, x, floorY - 4, -1);
					} else {
						this.spawnSprite((byte) 20, false, x, floorY, -1);
					}
					if (i < this.bulletCount - 1) {
						--this.bulletCount;
						this.bulletTime[i] = this.bulletTime[this.bulletCount];
						this.bulletX[i] = this.bulletX[this.bulletCount];
						this.bulletY[i] = this.bulletY[this.bulletCount];
						this.bulletDx[i] = this.bulletDx[this.bulletCount];
						this.bulletDy[i] = this.bulletDy[this.bulletCount];
					} else if (this.bulletCount == 1) {
						this.bulletCount = 0;
					}
				} else {
					this.bulletX[i] = x;
					this.bulletY[i] = y;
				}
			} else if (i < --this.bulletCount) {
				this.bulletTime[i] = this.bulletTime[this.bulletCount];
				this.bulletX[i] = this.bulletX[this.bulletCount];
				this.bulletY[i] = this.bulletY[this.bulletCount];
				this.bulletDx[i] = this.bulletDx[this.bulletCount];
				this.bulletDy[i] = this.bulletDy[this.bulletCount];
			}
		}
		if (this.tick % 1 == 0) {
			// The HUD score catches up with game.score by one point per tick.
			this.score = this.score < this.game.score ? this.score + 1 : this.score;
		}
		// Slot order matters here. The player in slot 0 runs first, so chasers and turrets later
		// in the loop see its position for this tick.
		for (short s = 0; s < this.spriteCount; s++) {
			if (LevelScreen.sprites[s].kind == 99) {
				continue;
			}
			PlayerState playerState = LevelScreen.sprites[s];
			byte kind = playerState.kind;
			switch (kind) {
			case 0: {
				// When clipped, the player logic is skipped and the else branches below only pan
				// the camera.
				if (!this.clipped) {
					// The gun overlay lasts two ticks after the last gun shot, which is stored in
					// actionTick.
					if (this.gunFlash && this.player.actionTick + 2 < this.tick) {
						this.gunFlash = false;
					}
					// The animation states below advance only after stepDelay ticks have passed
					// since stepTick.
					if (this.tick - this.player.stepTick > this.player.stepDelay) {
						// State 1 cycles frames 13, 14, 15 and then back to 11. dy rises
						// by one each step, and the update adds it to the vertical position.
						if (this.player.state == 1) {
							if (this.player.frame >= 13 && this.player.frame <= 15) {
								this.player.stepTick = this.tick;
								// Example: after three climb presses reach frame 13 with dy -3,
								// the steps give frame 14 with dy -2, frame 15 with dy -1, and
								// frame 11 with dy 0, so the climb levels out by itself.
								this.player.dy++;
								if (this.player.frame == 15) {
									this.player.frame = 11;
								} else {
									this.player.frame++;
								}
							}
						} else if (this.player.state == 6) {
							this.player.stepTick = this.tick;
							this.player.stepDelay = 0;
							if (this.player.frame < 27) {
								this.player.frame++;
								if (this.player.frame < 23) {
									this.speed = this.speed > 3 ? this.speed - 1 : 3;
								} else if (this.player.frame == 23) {
									// At frame 23 the turn goes ahead only if a key is pending and
									// it is not the one stored in abortKey. Otherwise the player
									// switches to state 7 at frame 33.
									if (this.game.keyPending
											&& (!this.game.keyPending || this.abortKey != this.game.lastKey
													&& this.abortKey != this.game.lastKey)) {
										this.speed = 3;
										// dx takes the new direction: flipped true, which
										// pressRight sets, gives dx 1.
										this.player.dx = this.flipped ? 1 : -1;
									} else {
										this.player.frame = 33;
										this.player.flipMode = this.flipped ? 8192 : 0;
										this.player.state = 7;
									}
								} else if (this.player.frame > 23) {
									this.speed = this.speed < 6 ? this.speed + 1 : 6;
								}
							} else if (this.player.frame == 27) {
								this.player.frame = 11;
								this.player.stepDelay = 0;
								this.player.state = 1;
								this.player.flipMode = this.flipped ? 8192 : 0;
							}
						} else if (this.player.state == 7) {
							this.player.stepTick = this.tick;
							this.player.stepDelay = 0;
							if (this.player.frame == 33) {
								if (this.flipped && this.player.flipMode == 8192
										|| !this.flipped && this.player.flipMode == 0) {
									this.player.frame = 23;
									this.player.flipMode = 90;
								} else {
									this.player.frame = 34;
								}
							} else if (this.player.frame == 23) {
								this.player.frame = 33;
								this.player.flipMode = this.flipped ? 0 : 8192;
							} else if (this.player.frame == 34) {
								this.player.frame = 35;
							} else if (this.player.frame == 35) {
								this.player.frame = 4;
								this.player.flipMode = 0x4000 | this.player.flipMode;
							} else if (this.player.frame == 4) {
								this.player.state = 1;
								this.player.flipMode = this.flipped ? 0 : 8192;
								this.player.frame = 11;
							}
						} else if (this.player.state == 5) {
							this.player.stepTick = this.tick;
							this.player.stepDelay = 2;
							if (this.player.frame < 15 && this.player.frame >= 13) {
								this.player.frame++;
								this.player.dy++;
							} else if (this.player.frame > 16 && this.player.frame <= 18) {
								this.player.frame--;
								this.player.dy--;
							} else if (this.player.frame != 15 && this.player.frame != 16) {
								if (this.player.frame > 0) {
									this.player.frame--;
									if (this.player.frame < 9) {
										this.player.stepDelay = 0;
									}
								} else {
									this.player.frame = 11;
									this.player.state = 1;
								}
							} else {
								this.player.frame = 10;
								this.player.dy = 0;
							}
						} else if (this.player.state == 8) {
							this.player.stepTick = this.tick;
							if (this.player.frame == 28) {
								this.player.frame = 29;
								this.speed = this.speed > 3 ? this.speed - 1 : 3;
								this.player.y += 6;
								if (this.flipped) {
									this.player.x -= 3;
								} else {
									this.player.x += 3;
								}
							} else if (this.player.frame == 29) {
								this.player.frame = 16;
								this.player.y += 4;
								if (this.flipped) {
									this.player.flipMode = 8282;
								} else {
									this.player.flipMode = 90;
								}
							} else if (this.player.frame == 16) {
								// On frame 16, dy picks the path. A positive value ends
								// the sequence. Zero runs the loop through frame 5, which reverses
								// direction.
								if (this.player.dy > 0) {
									this.player.y++;
									this.player.frame = 11;
									this.player.state = 1;
									this.player.stepDelay = 3;
									this.player.dy = 0;
								} else {
									this.player.frame = 5;
									this.player.y += 6;
									if (this.flipped) {
										this.player.flipMode = 90;
										this.player.x -= 4;
									} else {
										this.player.x += 4;
										this.player.flipMode = 8282;
									}
									this.speed = 3;
									this.player.dx = this.flipped ? 1 : -1;
								}
							} else if (this.player.frame == 5) {
								this.player.y += 4;
								this.player.frame = 15;
								if (this.flipped) {
									this.player.x += 2;
									this.player.flipMode = 8282;
								} else {
									this.player.x -= 2;
									this.player.flipMode = 90;
								}
								this.speed = this.speed < 6 ? this.speed + 1 : 6;
							} else if (this.player.frame == 15) {
								this.player.frame = 14;
								this.player.y += 5;
								if (this.flipped) {
									this.player.flipMode = 8282;
								} else {
									this.player.flipMode = 90;
								}
							} else if (this.player.frame == 14) {
								this.player.frame = 18;
								this.player.y += 5;
								if (this.flipped) {
									this.player.x += 4;
									this.player.flipMode = 8192;
								} else {
									this.player.x -= 4;
									this.player.flipMode = 0;
								}
							} else if (this.player.frame == 18) {
								this.player.frame = 16;
								this.player.y += 3;
								if (this.flipped) {
									this.player.x += 7;
								} else {
									this.player.x -= 7;
								}
								this.player.dy = 1;
							}
						} else if (this.player.state == 4) {
							this.player.stepTick = this.tick;
							if (this.player.frame < 32) {
								this.player.frame++;
							} else {
								this.player.state = 12;
								this.player.dx = 0;
								this.player.dy = 0;
								this.player.actionTick = this.tick;
							}
						}
					}
					// State 10 moves only every fourth tick. On a segment the player sinks by
					// dy until reaching the surface (surfaceY). Off a segment it sinks
					// without limit.
					if (this.player.state == 10) {
						if ((this.tick & 3) == 0) {
							boolean onSegment = this.game.tileMap.hasPlatformAt(this.player.x);
							int segment = this.game.tileMap.getIndexAt(playerState.x, -128);
							if (onSegment && this.player.y < this.surfaceY[segment] || !onSegment) {
								this.player.y += this.player.dy;
							}
							if (onSegment) {
								int depth = this.player.y - this.surfaceY[segment];
								// Example: with the home segment ending at x 1000, a player level
								// with the surface and moving left switches to state 11 at any x
								// from 851 to 919.
								if (depth == 0 && !this.defeated[0] && this.player.dx < 0) {
									int homeEnd = this.game.tileMap.platformX[0] + this.game.tileMap.platformWidth[0];
									if (this.player.x < homeEnd - 80 && this.player.x > homeEnd - 150) {
										this.player.state = 11;
									}
								}
								// Frame 12 is shown within 15 px of the surface and frame 11
								// farther away.
								if ((depth < 0 ? -depth : depth) > 15) {
									this.player.frame = 11;
								} else {
									this.player.frame = 12;
								}
							} else {
								this.player.frame = 11;
							}
						}
					} else if (this.player.state == 9) {
						// During launch, speed rises from 1, which pressLeft sets, by one every 10
						// ticks. It reaches 6 within about 50 ticks and then enters state 10 with
						// dy 1.
						if (this.tick % 10 == 0) {
							this.speed = this.speed < 6 ? this.speed + 1 : this.speed;
							if (this.speed == 6) {
								this.player.state = 10;
								this.player.dy = 1;
							}
						}
					} else if (this.player.state == 11) {
						// When landing, speed falls by one every 10 ticks. The tick after it
						// reaches 0 parks the player in state 2, so from speed 6 this takes 60 to
						// 70 ticks.
						if (this.tick % 10 == 0) {
							if (this.speed == 0) {
								this.player.state = 2;
								this.player.dy = 0;
								this.player.dx = 0;
							} else {
								--this.speed;
							}
						}
					} else if (this.player.state == 2) {
						// While parked, the player refills by one point per tick and the level
						// completion check runs. Completion is entered once, because the check
						// needs game.state 0 and then sets it to 6.
						this.health = this.health < 100 ? this.health + 1 : 100;
						this.energy = this.energy < 100 ? this.energy + 1 : 100;
						this.ammo = this.ammo < this.ammoPerWeapon[this.weapon] ? this.ammo + 1
								: (int) this.ammoPerWeapon[this.weapon];
						if (this.game.state == 0 && this.targetsReached()) {
							this.game.playSound(0, false);
							BarrowsCanvas.timeBase = BarrowsCanvas.elapsed;
							this.game.state = 6;
							this.game.blinkPhase = 133252;
							this.game.blinkCounter = 0;
						}
					} else {
						if (this.player.state == 12) {
							// Respawn waits 30 ticks after state 12 begins, and happens only while
							// lives remain. The break skips the camera and crash logic for a dead
							// player.
							if (this.player.actionTick + 30 < this.tick && this.game.lives > 0) {
								this.resetLevel(-1);
							}
							break;
						}
						// In the remaining states, y moves by dy every other tick. With no
						// energy left, descend is forced each time.
						if ((this.tick & 1) == 0) {
							if (this.energy == 0) {
								this.descend();
							}
							this.player.y += this.player.dy;
						}
					}
					// The player's centre in screen pixels. The rules below step the camera one
					// step at a time to keep it within fixed bounds.
					int screenX = this.player.x - this.game.tileMap.scrollPos + (this.frames[0].totalWidth >> 1);
					// For dx < 0, a live player keeps the camera stepping back once its centre is
					// below 64. A dying player in state 4 or 12 makes the camera step forward
					// while the centre is above 48.
					if (this.player.dx < 0) {
						if (this.player.state != 12 && this.player.state != 4) {
							if (screenX < 64) {
								this.game.tileMap.stepBackward();
							}
						} else if (screenX > 48) {
							this.game.tileMap.stepForward();
						}
					} else if (playerState.dx > 0) {
						if (this.player.state != 12 && this.player.state != 4) {
							if (screenX - 10 > 32) {
								this.game.tileMap.stepForward();
							}
						} else if (screenX - 10 < 48) {
							this.game.tileMap.stepBackward();
						}
					}
					if (this.player.y - this.game.tileMap.viewY > 10) {
						this.game.tileMap.moveView(1);
					} else if (playerState.y - this.game.tileMap.viewY < 10) {
						this.game.tileMap.moveView(-1);
					}
					// Each speed step moves the player by dx and steps the camera the same way, so
					// at speed 6 both advance six times per tick.
					for (int step = 0; step < this.speed; step++) {
						this.player.x += this.player.dx;
						if (this.player.dx < 0) {
							this.game.tileMap.stepBackward();
						} else if (this.player.dx > 0) {
							this.game.tileMap.stepForward();
						}
					}
					this.addSparkTrail();
					// Leaving the range [minX, maxX], which loadLevelData sets 192 px
					// beyond the level bounds, shows message 3 and keeps it showing while out of
					// range.
					if (this.player.x > this.player.maxX && this.player.dx > 0
							|| this.player.x < this.player.minX && this.player.dx < 0) {
						this.messageId = 3;
						this.messageTime = BarrowsCanvas.elapsed;
					}
					// A dying or dead player skips the crash, energy and segment logic below.
					if (this.player.state == 4 || this.player.state == 12) {
						break;
					}
					int centerX = this.player.x + (this.frames[0].totalWidth >> 1);
					boolean overSegment = this.game.tileMap.hasPlatformAt(centerX);
					// Ground depth g maps to y 128 - 8g. Over a segment the higher of that line
					// and the segment top plus 15 is used. A player parked at y 90 over the home
					// segment has a floor of at most 105, and 90 + 14 = 104 stays clear of it.
					int floorY = 128 - (this.game.tileMap.getDepthAt(centerX) << 3);
					if (overSegment) {
						int segment = this.game.tileMap.getIndexAt(centerX, -128);
						floorY = this.surfaceY[segment] + 15 < floorY ? this.surfaceY[segment] + 15 : floorY;
					}
					// The player's bottom is taken as y + 14, and crossing the floor counts as a
					// crash.
					if (this.player.y + 14 > floorY) {
						this.killSprite(0);
					}
					// Energy drains one point every 40 ticks outside states 2 and 9, so a full 100
					// lasts 4000 ticks.
					if (this.player.state != 2 && this.player.state != 9
							&& this.tick % 40 == 0 && --this.energy <= 0) {
						this.energy = 0;
					}
					// The player joins visibleSprites so that resolveCollisions tests it against
					// trees and targets.
					this.visibleSprites[this.visibleCount++] = s;
					// Handles each defeated segment. While the player is off every segment, every
					// 5 ticks the segment sinks one pixel if the player is more than 192 px away
					// and the map animation advances. Every 10 ticks, 11 kind 18 effects appear
					// over the part of it in view. While the player is over a segment, one effect
					// appears every 4 ticks instead.
					for (int seg = 0; seg < this.game.tileMap.platformCount; seg++) {
						int startX = 0;
						if (this.defeated[seg]) {
							if (!overSegment) {
								if (this.tick % 5 == 0) {
									int distance;
									if (this.game.tileMap.platformX[seg] > this.player.x) {
										distance = this.game.tileMap.platformX[seg] - this.player.x;
									} else {
										distance = this.player.x
												- (this.game.tileMap.platformX[seg] + this.game.tileMap.platformWidth[seg]);
									}
									if (distance > 192 && this.game.tileMap.advanceAnim(seg)) {
										this.surfaceY[seg]++;
										LevelScreen.sprites[this.segmentSprite[seg]].y++;
									}
								}
								if (this.tick % 10 == 0) {
									short segmentStart = this.game.tileMap.platformX[seg];
									int segmentEnd = this.game.tileMap.platformWidth[seg] + segmentStart;
									int fromX = 0;
									int toX = 0;
									// viewEnd is the right edge of the 96 px view. fromX to toX is
									// the part of the segment in view, and it is found only when
									// one of the view's edges lies inside the segment.
									int viewEnd = this.game.tileMap.scrollPos + 96;
									if (this.game.tileMap.scrollPos > segmentStart && this.game.tileMap.scrollPos < segmentEnd) {
										fromX = this.game.tileMap.scrollPos;
										toX = viewEnd > segmentEnd ? segmentEnd : viewEnd;
									} else if (viewEnd > segmentStart && viewEnd < segmentEnd) {
										fromX = this.game.tileMap.scrollPos > segmentStart ? this.game.tileMap.scrollPos
												: (int) segmentStart;
										toX = viewEnd;
									}
									int span = toX - fromX;
									if (span > 0) {
										for (int n = 0; n < 10; n++) {
											this.spawnSprite((byte) 18, false, fromX + this.randomBelow(span),
													this.random.nextInt() % 10 + 108, -1);
										}
										this.spawnSprite((byte) 18, false, toX - this.randomBelow(span),
												this.random.nextInt() % 10 + 108, -1);
									}
								}
							} else if (this.tick % 4 == 0) {
								int offset = -1;
								if (this.game.tileMap.scrollPos < this.game.tileMap.platformX[seg]) {
									startX = this.game.tileMap.platformX[seg];
									int value = this.random.nextInt()
											% (this.game.tileMap.scrollPos - this.game.tileMap.platformX[seg]);
									offset = value < 0 ? -value : value;
								} else if (this.game.tileMap.platformX[seg]
										+ this.game.tileMap.platformWidth[seg] > this.game.tileMap.scrollPos) {
									startX = this.game.tileMap.scrollPos;
									int value = this.random.nextInt()
											% (this.game.tileMap.platformX[seg] + this.game.tileMap.platformWidth[seg]
													- this.game.tileMap.scrollPos);
									offset = value < 0 ? -value : value;
								}
								// offset stays -1 when neither branch applies, so nothing is
								// spawned that tick.
								if (offset >= 0 && offset < 96) {
									this.spawnSprite((byte) 18, false, startX + offset,
											this.random.nextInt() % 10 + 108, -1);
								}
							}
						}
					}
				} else if (LevelScreen.turnedBack) {
					if (this.game.tileMap.scrollPos > 0) {
						this.game.tileMap.stepBackward();
						this.game.tileMap.stepBackward();
					} else {
						LevelScreen.turnedBack = !LevelScreen.turnedBack;
					}
				} else if (this.game.tileMap.scrollPos + 96 < this.game.tileMap.platformX[0]
						+ this.game.tileMap.platformWidth[0]) {
					this.game.tileMap.stepForward();
					this.game.tileMap.stepForward();
				} else {
					LevelScreen.turnedBack = !LevelScreen.turnedBack;
				}
				// treeStart moves to the last tree whose right edge, x plus the sheet width, is at
				// or left of scrollPos, or to 0. Drawing and collision scans start from it.
				if (this.treeCount > 0) {
					short width = this.frames[this.treeFrame].totalWidth;
					int[] treeX = this.treePositions[0];
					while (this.treeStart > 0 && treeX[this.treeStart] + width > this.game.tileMap.scrollPos) {
						--this.treeStart;
					}
					while (this.treeStart < this.treeCount - 1
							&& treeX[this.treeStart + 1] + width < this.game.tileMap.scrollPos) {
						++this.treeStart;
					}
				}
				break;
			}
			case 1:
			case 2: {
				// A target stays hittable until killSprite puts it in state 4.
				if (playerState.state != 4) {
					this.activeSprites[this.activeCount++] = s;
				}
				break;
			}
			case 3:
			case 4:
			case 5: {
				if (playerState.state != 4) {
					this.activeSprites[this.activeCount++] = s;
				}
				// Kinds 3 to 5 patrol within [minX, maxX] at one step per stepDelay
				// ticks, turning at the edges. The flip value is 0 facing left and 8192 facing
				// right.
				if (playerState.state == 1
						&& playerState.stepDelay + playerState.stepTick < this.tick) {
					int nextX = playerState.x + playerState.dx;
					if (nextX > playerState.minX && nextX < playerState.maxX) {
						playerState.x = nextX;
					} else if (playerState.dx > 0) {
						playerState.dx = -1;
						playerState.flipMode = 0;
					} else {
						playerState.dx = 1;
						playerState.flipMode = 8192;
					}
					playerState.frame = 0;
					playerState.stepTick = this.tick;
				}
				break;
			}
			// Kind 6 patrols like kinds 3 to 5 and also aims, picking frames 0 to 4 from the
			// player's direction. At most once every 16 ticks it shoots while the player is within
			// 48 px horizontally and more than 10 px above it.
			case 6: {
				if (playerState.state != 4) {
					this.activeSprites[this.activeCount++] = s;
				}
				if (playerState.state == 1) {
					if (playerState.stepDelay + playerState.stepTick < this.tick) {
						playerState.stepTick = this.tick;
						int nextX = playerState.x + playerState.dx;
						if (nextX > playerState.minX && nextX < playerState.maxX) {
							playerState.x = nextX;
						} else if (playerState.dx > 0) {
							playerState.dx = -1;
							playerState.flipMode = 0;
						} else {
							playerState.dx = 1;
							playerState.flipMode = 8192;
						}
					}
					// dx is mirrored when the sprite faces left, so the frame choice is relative
					// to its facing.
					int dx = playerState.x - this.player.x;
					if (playerState.flipMode == 0) {
						dx *= -1;
					}
					if (dx < 7 && dx > -7) {
						playerState.frame = 2;
					} else {
						// The ratio of dx to dy is compared in integers, scaled by 1000. Example:
						// facing right, 10 px right of the player and 30 px below it gives
						// scaledDx 10000 and dy 30. 10000 is not below -51960 or -12120 but is
						// below 12720, so frame 2 is chosen.
						int scaledDx = 1000 * dx;
						int dy = playerState.y - this.player.y;
						if (scaledDx < dy * -1732) {
							playerState.frame = 0;
						} else if (scaledDx < dy * -404) {
							playerState.frame = 1;
						} else if (scaledDx < dy * 424) {
							playerState.frame = 2;
						} else if (scaledDx < dy * 1732) {
							playerState.frame = 3;
						} else {
							playerState.frame = 4;
						}
					}
					if (playerState.actionTick + 15 < this.tick) {
						playerState.actionTick = this.tick;
						int gap = this.player.x - playerState.x;
						if ((gap < 0 ? -gap : gap) < 48 && this.player.y < playerState.y - 10) {
							// The hit point is random near the player: x within ±24 and y within
							// ±9 of points offset by half the player sheet width. Damage applies
							// only if the point lies inside the player's sheet box extended 10 px
							// left and up.
							int hitX = this.player.x + (this.frames[0].totalWidth >> 1)
									+ this.random.nextInt() % 25;
							int hitY = this.player.y + (this.frames[0].totalWidth >> 1)
									+ this.random.nextInt() % 10;
							this.spawnSprite((byte) 20, false, hitX, hitY, -1);
							if (this.player.x - 10 < hitX
									&& this.player.x + this.frames[0].totalWidth > hitX
									&& this.player.y - 10 < hitY
									&& this.player.y + this.frames[0].totalHeight > hitY) {
								// While the player tilts in state 5, a hit counts only when
								// nextInt is positive, about half the time.
								if (this.player.state == 5) {
									if (this.random.nextInt() > 0) {
										this.damagePlayer((byte) 6);
									}
								} else {
									this.damagePlayer((byte) 6);
								}
							}
							// The sound plays for every shot, whether it hits or not.
							this.game.playSound(5, false);
						}
					}
				}
				break;
			}
			case 7: {
				// Kind 7 acts only in state 2. It aims like kind 6 but shows left and right by
				// flipping frames 1 and 2, and it is killed once the segment under it is defeated.
				if (playerState.state == 2) {
					int dx = this.player.x - playerState.x;
					if (dx < 7 && dx > -7) {
						playerState.frame = 3;
					} else {
						int scaledDx = 1000 * dx;
						int dy = playerState.y - this.player.y;
						if (scaledDx < dy * -1732) {
							playerState.flipMode = 0;
							playerState.frame = 1;
						} else if (scaledDx < dy * -404) {
							playerState.flipMode = 0;
							playerState.frame = 2;
						} else if (scaledDx < dy * 424) {
							playerState.frame = 3;
						} else if (scaledDx < dy * 1732) {
							playerState.flipMode = 8192;
							playerState.frame = 2;
						} else {
							playerState.flipMode = 8192;
							playerState.frame = 1;
						}
					}
					if (playerState.actionTick + 15 < this.tick) {
						playerState.actionTick = this.tick;
						int gap = this.player.x - playerState.x;
						if (gap < 0) {
							gap = -gap;
						}
						if (gap < 48 && this.player.y < playerState.y - 10) {
							int hitX = this.player.x + (this.frames[0].totalWidth >> 1)
									+ this.random.nextInt() % 25;
							int hitY = this.player.y + (this.frames[0].totalWidth >> 1)
									+ this.random.nextInt() % 10;
							this.spawnSprite((byte) 20, false, hitX, hitY, -1);
							if (this.player.x - 10 < hitX
									&& this.player.x + this.frames[0].totalWidth > hitX
									&& this.player.y - 10 < hitY
									&& this.player.y + this.frames[0].totalHeight > hitY) {
								if (this.player.state == 5) {
									if (this.random.nextInt() > 0) {
										this.damagePlayer((byte) 6);
									}
								} else {
									this.damagePlayer((byte) 6);
								}
							}
							this.game.playSound(5, false);
						}
					}
					int segment = this.game.tileMap.getIndexAt(playerState.x, -128);
					if (segment != -1 && this.defeated[segment]) {
						this.killSprite(s);
						break;
					}
					// It is hittable only while alive and while its segment still stands.
					this.activeSprites[this.activeCount++] = s;
				}
				break;
			}
			case 8: {
				// Kind 8 states: 2 waits for the player to enter minX to maxX, 1 and 13 chase, 5
				// recovers after the player dies nearby, 6 turns around, and 4 plays the death
				// frames.
				switch (playerState.state) {
				case 1:
				case 13: {
					if (playerState.onScreen) {
						this.activeSprites[this.activeCount++] = s;
					}
					int dx = playerState.x - this.player.x;
					int gap = (dx < 0 ? -dx : dx) - this.frames[0].totalWidth;
					if (gap < 0) {
						gap = 0;
					}
					// Each earlier active chaser adds 30 px, so chasers queue one behind another.
					// A 10 px gap with one chaser ahead gives distance 40.
					int distance = gap + this.nearbyCount * 30;
					int pace = playerState.dx > 0 ? playerState.dx : -playerState.dx;
					int sign = playerState.dx < 0 ? -1 : 1;
					// Damage needs distance under 30, more than 5 ticks since the last hit, motion
					// toward the player and a vertical gap under 5 px. State 13 marks that it has
					// struck, and paint shows the overlay while it holds.
					if (distance < 30 && this.tick - playerState.actionTick > 5
							&& (playerState.dx > 0 && dx < 0 || playerState.dx < 0 && dx > 0)
							&& this.player.y - playerState.y < 5
							&& this.player.y - playerState.y > -5) {
						playerState.state = 13;
						playerState.actionTick = this.tick;
						this.spawnSprite((byte) 20, false,
								this.player.x + (this.frames[0].totalWidth >> 1) + this.random.nextInt() % 25,
								this.player.y + (this.frames[0].totalWidth >> 1) + this.random.nextInt() % 10,
								-1);
						this.damagePlayer((byte) 8);
					}
					// While the player is parked, the chaser keeps drifting until it is 96 px
					// away, then returns to the centre of its range to wait.
					if (this.player.state == 2) {
						if (distance < 96) {
							playerState.x += playerState.dx;
							break;
						}
						playerState.x = playerState.maxX + playerState.minX >> 1;
						playerState.state = 2;
						playerState.frame = 11;
						break;
					}
					// Past 96 the chaser catches up at pace 8, and between 26 and 95 at speed + 2.
					// Under 25 it drops to speed - 1 while the player is in state 1, and at
					// exactly 25 it matches speed.
					if (distance > 96) {
						pace = 8;
					} else if (distance < 96 && distance > 25) {
						pace = this.speed + 2;
					} else if (distance < 25) {
						if (this.player.state == 1) {
							pace = this.speed - 1;
						}
					} else if (distance == 25 && this.player.state == 1) {
						pace = this.speed;
					}
					if (distance < 50 && (this.player.state == 4 || this.player.state == 12)) {
						playerState.state = 5;
						playerState.stepTick = this.tick;
						playerState.stepDelay = 0;
						playerState.frame = 10;
					}
					playerState.dx = pace * sign;
					// More than 40 px away and facing away from the player, it begins the turn
					// sequence (state 6). Here stepDelay is cleared on the player, not on the
					// chaser.
					if (distance > 40 && (playerState.flipMode == 0 && dx < 0 || playerState.flipMode != 0 && dx > 0)) {
						playerState.state = 6;
						this.player.stepDelay = 0;
						playerState.stepTick = this.tick;
						playerState.frame = 20;
					} else {
						playerState.x += playerState.dx;
					}
					// Height offsets alternate: chaser 0 aims at the player's y, 1 at 5 px above,
					// 2 at 10 px below, 3 at 15 px above. It moves one pixel per tick and moves
					// down only while above y 100.
					int spread = this.nearbyCount * 5;
					int heightOffset = this.nearbyCount % 2 == 0 ? spread : -spread;
					if (playerState.y < this.player.y + heightOffset) {
						playerState.y = playerState.y < 100 ? playerState.y + 1 : 100;
						break;
					}
					if (playerState.y > this.player.y + heightOffset) {
						playerState.y--;
					}
					break;
				}
				case 2: {
					int playerX = this.player.x;
					if (playerX > playerState.minX && playerX < playerState.maxX) {
						playerState.state = 1;
					}
					break;
				}
				case 4: {
					// Death frames advance every tick up to 32, then the slot is freed.
					if (playerState.stepTick + playerState.stepDelay < this.tick) {
						playerState.stepTick = this.tick;
						playerState.stepDelay = 0;
						if (playerState.frame < 32) {
							playerState.frame++;
							break;
						}
						playerState.kind = 99;
						return;
					}
					break;
				}
				// Recovery counts the frame down from 10 to 0 and then resumes the chase, while
				// the pace grows by one per tick up to 6.
				case 5: {
					if (playerState.onScreen) {
						this.activeSprites[this.activeCount++] = s;
					}
					if (playerState.stepTick + playerState.stepDelay < this.tick) {
						playerState.stepTick = this.tick;
						playerState.stepDelay = 0;
						if (playerState.frame > 0) {
							playerState.frame--;
						} else {
							playerState.frame = 11;
							playerState.state = 1;
						}
					}
					int pace = playerState.dx > 0 ? playerState.dx : -playerState.dx;
					playerState.dx = (pace < 6 ? pace + 1 : pace) * (playerState.dx < 0 ? -1 : 1);
					playerState.x += playerState.dx;
					break;
				}
				// During the turn the frame advances from 20 every other tick. Pace drops toward 3
				// before frame 23, the sign flips at 23, and pace grows toward 6 after. At frame
				// 27 the chaser returns to state 1 facing the new sign.
				case 6: {
					if (playerState.onScreen) {
						this.activeSprites[this.activeCount++] = s;
					}
					if (playerState.stepTick + playerState.stepDelay < this.tick) {
						playerState.stepTick = this.tick;
						int pace = playerState.dx > 0 ? playerState.dx : -playerState.dx;
						int sign = playerState.dx < 0 ? -1 : 1;
						playerState.stepDelay = 1;
						if (playerState.frame < 27) {
							playerState.frame++;
							if (playerState.frame < 23) {
								pace = pace > 3 ? pace - 1 : pace;
							}
							if (playerState.frame == 23) {
								sign = -sign;
							} else if (playerState.frame > 23) {
								pace = pace < 6 ? pace + 1 : 6;
							}
						} else if (playerState.frame == 27) {
							playerState.frame = 11;
							playerState.stepDelay = 0;
							playerState.state = 1;
							playerState.flipMode = sign > 0 ? 8192 : 0;
						}
						playerState.dx = pace * sign;
						playerState.x += playerState.dx;
					}
					break;
				}
				default:
					break;
				}
				// Chasers that are not waiting push later chasers farther back in this tick.
				if (playerState.state != 2) {
					++this.nearbyCount;
				}
				break;
			}
			case 9: {
				// Kind 9 flies at three times dx per step. It drops shots (type 52) at
				// most every 50 ticks, only while outside the home segment on its way out.
				if (playerState.state == 1) {
					if (playerState.onScreen) {
						this.activeSprites[this.activeCount++] = s;
					}
					if (playerState.stepDelay + playerState.stepTick < this.tick) {
						playerState.x += playerState.dx * 3;
						playerState.stepTick = this.tick;
						if ((playerState.x > playerState.maxX
								&& playerState.x < this.game.tileMap.platformX[0] && playerState.dx > 0
								|| playerState.x < playerState.maxX
										&& playerState.x > this.game.tileMap.platformX[0]
												+ this.game.tileMap.platformWidth[0]
										&& playerState.dx < 0)
								&& playerState.actionTick + 50 < this.tick) {
							playerState.actionTick = this.tick;
							this.fireShot(s, (byte) 52);
						}
						int distance = playerState.x - this.game.tileMap.scrollPos;
						if (distance < 0) {
							distance = -distance;
						}
						// A kind 9 in state 4 does nothing in update, and paint does not draw it,
						// until resetLevel returns it to state 2 at its start x.
						if ((playerState.x > playerState.maxX && playerState.dx > 0
								|| playerState.x < playerState.maxX && playerState.dx < 0)
								&& distance > 384) {
							playerState.state = 4;
						}
					}
					int gap = this.player.x - playerState.x;
					if (gap < 0 && this.player.dx > 0) {
						int approach = -gap;
						break;
					}
					if (gap > 0 && this.player.dx < 0) {
						int approach = gap;
						break;
					}
					int approach = -1;
					break;
				}
				// A waiting bomber launches once the elapsed time passes minX seconds and it
				// is more than 384 px from the camera. The message is shown only while the home
				// segment stands.
				if (playerState.state == 2 && BarrowsCanvas.elapsed > playerState.minX * 1000) {
					int distance = playerState.x - this.game.tileMap.scrollPos;
					if ((distance < 0 ? -distance : distance) > 384) {
						playerState.state = 1;
						if (!this.defeated[0]) {
							this.messageId = 5;
							this.messageTime = BarrowsCanvas.elapsed;
						}
					}
				}
				break;
			}
			case 10: {
				// Segment sprites cycle frames 0 to 2, or 3 to 5 once they start at 3 as type 0
				// segments do, with one frame every 5 ticks.
				if (playerState.stepTick + playerState.stepDelay < this.tick) {
					playerState.stepTick = this.tick;
					if (playerState.frame < 3) {
						playerState.frame = (playerState.frame + 1) % 3;
						break;
					}
					playerState.frame = (playerState.frame + 1) % 3 + 3;
				}
				break;
			}
			case 14: {
				// Kind 14 is a projectile. It is dropped if it was not on screen during the last
				// paint (onScreen), and on reaching the floor it becomes a kind 19 or 17 effect in
				// the same slot.
				if (this.tick - playerState.stepTick > playerState.stepDelay) {
					if (!playerState.onScreen) {
						playerState.kind = 99;
						break;
					}
					boolean onSegment = this.game.tileMap.hasPlatformAt(playerState.x);
					int floorY;
					if (onSegment) {
						floorY = this.surfaceY[this.game.tileMap.getIndexAt(playerState.x, -128)] + 8;
					} else {
						floorY = 128 - (this.game.tileMap.getDepthAt(playerState.x) << 3);
					}
					if (playerState.y >= floorY) {
						if (!this.game.tileMap.isOccupied(LevelScreen.sprites[s].x) && !onSegment) {
							this.spawnSprite((byte) 19, true, 0, 0, s);
							break;
						}
						this.spawnSprite((byte) 17, true, 0, 0, s);
						break;
					}
					this.visibleSprites[this.visibleCount++] = s;
					// Shots have stepDelay 0, so they move every tick.
					playerState.x += playerState.dx;
					playerState.y += playerState.dy;
					playerState.stepTick = this.tick;
				}
				break;
			}
			case 15: {
				// Falling shot: spawnSprite gives types 50 and 52 a dy of 3, and each tick adds dx
				// and dy.
				if (this.tick - playerState.stepTick > playerState.stepDelay) {
					boolean onSegment = this.game.tileMap.hasPlatformAt(playerState.x);
					int floorY;
					if (onSegment) {
						floorY = this.surfaceY[this.game.tileMap.getIndexAt(playerState.x, -128)] + 8;
					} else {
						floorY = 128 - (this.game.tileMap.getDepthAt(playerState.x) << 3);
					}
					if (playerState.y >= floorY) {
						if (!this.game.tileMap.isOccupied(LevelScreen.sprites[s].x) && !onSegment) {
							// Only frame 0 shots, which are type 52, leave a kind 21 sprite when
							// they land on open ground, moving the way the shot faced.
							if (playerState.frame == 0) {
								this.spawnSprite((byte) 21, playerState.flipMode == 0,
										playerState.x, playerState.y, -1);
							}
							this.spawnSprite((byte) 19, true, 0, 0, s);
							break;
						}
						this.spawnSprite((byte) 17, true, 0, 0, s);
						break;
					}
					this.visibleSprites[this.visibleCount++] = s;
					int pace = playerState.dx;
					// Twelve ticks after firing, a shot with |dx| over 1 slows to ±1 and frame 1
					// becomes frame 2. For example, dx -18 becomes -1.
					if ((pace > 0 ? pace : -pace) > 1 && playerState.actionTick + 12 <= this.tick) {
						playerState.dx = playerState.dx > 0 ? 1 : -1;
						if (playerState.frame == 1) {
							playerState.frame = 2;
						}
					}
					playerState.x += playerState.dx;
					playerState.y += playerState.dy;
					playerState.stepTick = this.tick;
				}
				break;
			}
			case 16:
			case 17:
			case 18:
			case 19:
			// One-shot effects advance a frame every stepDelay ticks and free their slot after the
			// last frame.
			case 20: {
				// A stepDelay 1 effect with 4 frames shows each frame for 2 ticks and frees its
				// slot 8 ticks after spawning. Kinds 16 and 20 use stepDelay 0 and step every
				// tick.
				if (playerState.stepDelay + playerState.stepTick < this.tick) {
					if (playerState.frame < this.frames[kind].frameCount - 1) {
						playerState.frame++;
						playerState.stepTick = this.tick;
						break;
					}
					playerState.kind = 99;
				}
				break;
			}
			// Kind 21 lives 60 ticks after spawning; maxX holds its spawn tick.
			case 21: {
				// Each tick it moves 4 px along open ground and toggles its frame. Reaching a
				// segment or an occupied tile turns it into a kind 17 effect in place.
				if (playerState.stepTick + 1 <= this.tick) {
					if (playerState.maxX + 60 < this.tick) {
						playerState.kind = 99;
						break;
					}
					playerState.stepTick = this.tick;
					boolean onSegment = this.game.tileMap.hasPlatformAt(playerState.x);
					if (onSegment) {
						int segment = this.game.tileMap.getIndexAt(playerState.x, -128);
						// A target segment loses one hit from targetHits[segment - 1]. At zero,
						// its type's collected count rises, the score grows by 100, 50 or 25 for
						// types 1, 2 or 3, message 2 or 1 shows, and the segment is marked
						// defeated.
						if (this.game.tileMap.platformType[segment] != 0 && !this.defeated[segment]
								&& --this.targetHits[segment - 1] == 0) {
							this.collectedCounts[this.game.tileMap.platformType[segment] - 1]++;
							switch (this.game.tileMap.platformType[segment]) {
							case 1:
								this.game.score += 100;
								break;
							case 2:
								this.game.score += 50;
								break;
							case 3:
								this.game.score += 25;
								break;
							default:
								break;
							}
							if (this.targetsReached()) {
								this.messageId = 2;
							} else {
								this.messageId = 1;
							}
							this.messageTime = BarrowsCanvas.elapsed;
							this.defeated[segment] = true;
						} else if (segment == 0) {
							this.defeated[segment] = true;
						}
					}
					if (!this.game.tileMap.isOccupied(LevelScreen.sprites[s].x) && !onSegment) {
						playerState.frame = playerState.frame == 0 ? 1 : 0;
						playerState.x += playerState.dx;
						break;
					}
					this.spawnSprite((byte) 17, true, 0, 0, s);
				}
				break;
			}
			default:
				break;
			}
		}
		// Collisions run only on even ticks and never while clipped.
		if ((this.tick & 1) == 0 && !this.clipped) {
			this.resolveCollisions();
			this.resolveHits();
			// Inside the even-tick test, tick % 51 == 0 holds only on multiples of 102, so new
			// chasers appear at most once per 102 ticks.
			if (this.tick % 51 == 0) {
				for (int i = 0; i < this.markedIndices.length; i++) {
					// spawnIndices starts at 0, the player's slot, which is not kind 8. Each type
					// 1 segment therefore gets a chaser at the first check, and after that only
					// once its chaser's slot holds another kind.
					if (LevelScreen.sprites[this.spawnIndices[i]].kind != 8
							&& !this.defeated[this.markedIndices[i]]) {
						int left = this.game.tileMap.platformX[this.markedIndices[i]] - 24;
						int right = this.game.tileMap.platformX[this.markedIndices[i]]
								+ this.game.tileMap.platformWidth[this.markedIndices[i]] + 24;
						// The chaser waits at the centre of a range that extends 24 px past each
						// end of the segment.
						int spawned = this.spawnSprite((byte) 8, false, left + right >> 1, 90, -1);
						if (spawned != -1) {
							PlayerState chaser = LevelScreen.sprites[spawned];
							this.spawnIndices[i] = (short) spawned;
							chaser.frame = 11;
							chaser.minX = left;
							chaser.maxX = right;
							chaser.state = 2;
						}
					}
				}
			}
		}
		LevelScreen.updateIdle = true;
	}

	/**
	 * Zones with nothing left standing are skipped. A zone that still has targets passes only if
	 * its destroyed counts already equal its placed counts. Then the three segment types must be
	 * fully collected.
	 */
	boolean targetsReached() {
		for (short zone = 0; zone < this.game.tileMap.islandCount; ++zone) {
			if (this.availableCounts[zone] > 0) {
				for (short type = 0; type < 6; ++type) {
					if (this.targetCounts[zone][type] != this.currentCounts[zone][type]) {
						return false;
					}
				}
			}
		}
		for (short type = 0; type < 3; ++type) {
			if (this.collectedCounts[type] != this.requiredCounts[type]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Undoes a kill. Kind 6 returns to state 1, and kind 2 returns to state 2 along with the
	 * sprite at its dx slot. The zone's destroyed count goes down and its standing count up, so
	 * targetsReached counts the target again.
	 */
	void releaseTarget(short index) {
		PlayerState playerState = LevelScreen.sprites[index];
		if (playerState.kind == 6) {
			playerState.state = 1;
			playerState.frame = 0;
		} else if (playerState.kind == 2) {
			playerState.state = 2;
			playerState.frame = 0;
			LevelScreen.sprites[playerState.dx].state = 2;
			LevelScreen.sprites[playerState.dx].frame = 0;
		}
		int zone = this.game.tileMap.getIndexAt(playerState.x, 64);
		if (zone != -1) {
			this.currentCounts[zone][playerState.kind - 1]--;
			this.availableCounts[zone]++;
		}
	}

	/**
	 * For each live kind 3, any destroyed turret it walks over is restored. Moving left, the test
	 * uses its left edge; moving right, it uses x plus the kind 3 sheet width. The edge must fall
	 * inside the turret's width.
	 */
	void resolveHits() {
		if (this.enemies == null) {
			return;
		}
		for (short i = 0; i < this.enemies.length; ++i) {
			PlayerState playerState = LevelScreen.sprites[this.enemies[i]];
			if (playerState.state != 4 && this.turrets != null) {
				for (short j = 0; j < this.turrets.length; ++j) {
					PlayerState turret = LevelScreen.sprites[this.turrets[j]];
					if (turret.state == 4) {
						if (playerState.dx < 0) {
							if (playerState.x < turret.x
									+ this.frames[turret.kind].totalWidth
									&& playerState.x > turret.x) {
								this.releaseTarget(this.turrets[j]);
							}
						} else if (playerState.x
								+ this.frames[3].totalWidth > turret.x
								&& playerState.x
										+ this.frames[3].totalWidth < turret.x
										+ this.frames[turret.kind].totalWidth) {
							this.releaseTarget(this.turrets[j]);
						}
					}
				}
			}
		}
	}

	/**
	 * Tests each visible sprite, and then the bullets, against standing trees from treeStart to
	 * the view's right edge, then against active targets. A tree hit ends the pass for that
	 * sprite.
	 */
	void resolveCollisions() {
		int viewEnd = this.game.tileMap.scrollPos + 96;
		// The last pass (i == visibleCount) checks the bullets instead of a sprite.
		for (int i = 0; i <= this.visibleCount; ++i) {
			short spriteIndex = this.visibleSprites[i];
			PlayerState playerState = LevelScreen.sprites[spriteIndex];
			int tree = this.treeStart;
			boolean hitTree = false;
			while (tree < this.treeCount && this.treePositions[0][tree] < viewEnd) {
				// Only even tree frames are standing. A hit adds 1 to make the frame odd and
				// leaves a kind 16 effect.
				if ((this.treeFrames[tree] & 1) == 0) {
					if (i < this.visibleCount) {
						if (playerState.kind == 0) {
							if (this.overlapsPlayer(tree, true)) {
								this.killSprite(0);
								hitTree = true;
							}
						} else if (this.overlaps(spriteIndex, tree, true)) {
							this.spawnSprite((byte) 18, true, 0, 0, spriteIndex);
							hitTree = true;
						}
					} else {
						// Bullets are point-tested against the tree frame's rectangle placed at
						// the tree's position.
						byte height = this.frames[this.treeFrame].frameHeights[this.treeFrames[tree]];
						byte width = this.frames[this.treeFrame].frameWidths[this.treeFrames[tree]];
						for (int j = this.bulletCount - 1; j >= 0; j--) {
							int x = this.bulletX[j];
							int y = this.bulletY[j];
							int dx = x - this.treePositions[0][tree];
							int dy = y - this.treePositions[1][tree];
							if (dx > 0 && dx < width && dy > 0 && dy < height) {
								this.bulletTime[j] = -1L;
								this.spawnSprite((byte) 20, false, x, y, -1);
								if (j < --this.bulletCount) {
									this.bulletTime[j] = this.bulletTime[this.bulletCount];
									this.bulletX[j] = this.bulletX[this.bulletCount];
									this.bulletY[j] = this.bulletY[this.bulletCount];
									this.bulletDx[j] = this.bulletDx[this.bulletCount];
									this.bulletDy[j] = this.bulletDy[this.bulletCount];
								}
							}
						}
					}
					if (hitTree) {
						this.spawnSprite((byte) 16, false,
								this.treePositions[0][tree],
								this.treePositions[1][tree], -1);
						this.treeFrames[tree]++;
						break;
					}
				}
				tree++;
			}
			if (hitTree) {
				continue;
			}
			for (int k = 0; k < this.activeCount; ++k) {
				short otherIndex = this.activeSprites[k];
				PlayerState other = LevelScreen.sprites[otherIndex];
				if (other.state != 3) {
					if (i < this.visibleCount) {
						if (other.kind != 8
								&& other.kind != 9
								&& this.overlaps(spriteIndex, otherIndex, false)) {
							// Kinds 2 and 7 are killed only by kind 14 shots. The colliding sprite
							// is killed either way, and that includes the player.
							if ((other.kind != 2 && other.kind != 7)
									|| playerState.kind == 14) {
								this.killSprite(otherIndex);
							}
							this.killSprite(spriteIndex);
							// Setting k past the end stops checking further targets for this
							// sprite.
							k = this.activeCount;
						}
					} else if (other.kind != 2 && other.kind != 7) {
						short height = this.frames[other.kind].totalHeight;
						short width = this.frames[other.kind].totalWidth;
						for (int l = this.bulletCount - 1; l >= 0; --l) {
							int x = this.bulletX[l];
							int y = this.bulletY[l];
							int dx = x - other.x;
							int dy = y - other.y;
							// Each bullet inside the target's sheet box costs it one health. Kinds
							// 2 and 7 ignore bullets.
							if (dx > 0 && dx < width && dy > 0 && dy < height) {
								if (l < --this.bulletCount) {
									this.bulletTime[l] = this.bulletTime[this.bulletCount];
									this.bulletX[l] = this.bulletX[this.bulletCount];
									this.bulletY[l] = this.bulletY[this.bulletCount];
									this.bulletDx[l] = this.bulletDx[this.bulletCount];
									this.bulletDy[l] = this.bulletDy[this.bulletCount];
								}
								this.spawnSprite((byte) 20, false, x, y, -1);
								// Health comes from spawnSprite. It is 10 for kind 3, so ten
								// bullets destroy one.
								if (--other.health <= 0 && other.state != 4) {
									this.killSprite(otherIndex);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Tests the two ends of the player's slanted box against the other rectangle, shrunk by the -2
	 * pad. Either end lying strictly inside counts as a hit. Example: box 0 for an unflipped
	 * player at (100, 50) tests the points (100, 61) and (133, 61).
	 */
	boolean overlapsPlayer(int index, boolean tree) {
		int pad = -2;
		int box;
		if (this.player.frame >= 13 && this.player.frame <= 18) {
			box = this.player.frame - 12;
		} else {
			box = 0;
		}
		int left = this.player.x + this.boxX[box];
		short width = this.boxWidth[box];
		int top = this.player.y + this.boxY[box];
		int slide = this.boxSlide[box];
		// Each flip bit moves the start y by the slant and reverses it, so the slanted edge
		// mirrors with the sprite.
		if ((this.player.flipMode & 0x2000) != 0) {
			top += slide;
			slide = -slide;
		}
		if ((this.player.flipMode & 0x4000) != 0) {
			top += slide;
			slide = -slide;
		}
		int otherX;
		int otherY;
		int otherHeight;
		int otherWidth;
		if (tree) {
			int frameWidth = this.frames[this.treeFrame].frameWidths[this.treeFrames[index]] + pad;
			int frameHeight = this.frames[this.treeFrame].frameHeights[this.treeFrames[index]] + pad;
			// A tree's box is centred horizontally by half the width difference and bottom-aligned.
			// The -2 pad shrinks it twice.
			otherX = this.treePositions[0][index] + (this.frames[this.treeFrame].totalWidth - frameWidth >> 1);
			otherY = this.treePositions[1][index] + this.frames[this.treeFrame].totalHeight - frameHeight;
			otherHeight = frameHeight + pad;
			otherWidth = frameWidth + pad;
		} else {
			byte kind = LevelScreen.sprites[index].kind;
			otherX = LevelScreen.sprites[index].x - pad;
			otherWidth = this.frames[kind].frameWidths[LevelScreen.sprites[index].frame] + (pad << 1);
			otherY = LevelScreen.sprites[index].y - pad;
			otherHeight = this.frames[kind].frameHeights[LevelScreen.sprites[index].frame] + (pad << 1);
		}
		if (top > otherY && top < otherY + otherHeight && left > otherX && left < otherX + otherWidth) {
			return true;
		}
		int bottom = top + slide;
		int right = left + width;
		if (bottom > otherY && bottom < otherY + otherHeight && right > otherX && right < otherX + otherWidth) {
			return true;
		}
		return false;
	}

	/**
	 * Axis-aligned box test in which touching edges count as overlap. The player, kind 0, uses
	 * only a 5 px tall band starting 9 px below its y. Standing trees are bottom-aligned and
	 * centred in their sheet, and hit trees with odd frames do not overlap.
	 */
	boolean overlaps(int index, int otherIndex, boolean tree) {
		int margin = 0;
		PlayerState playerState = LevelScreen.sprites[index];
		int frame = playerState.frame;
		byte width = this.frames[playerState.kind].frameWidths[frame];
		int x = playerState.x;
		int y;
		byte height;
		if (playerState.kind != 0) {
			y = playerState.y;
			height = this.frames[playerState.kind].frameHeights[frame];
		} else {
			y = playerState.y + 9;
			height = 5;
		}
		byte otherWidth;
		byte otherHeight;
		int otherX;
		int otherY;
		if (tree) {
			byte treeFrameIndex = this.treeFrames[otherIndex];
			if ((treeFrameIndex & 1) == 1) {
				return false;
			}
			otherWidth = this.frames[this.treeFrame].frameWidths[treeFrameIndex];
			otherHeight = this.frames[this.treeFrame].frameHeights[treeFrameIndex];
			otherX = this.treePositions[0][otherIndex] + (this.frames[this.treeFrame].totalWidth - otherWidth) / 2;
			otherY = this.treePositions[1][otherIndex] + this.frames[this.treeFrame].totalHeight - otherHeight;
		} else {
			PlayerState other = LevelScreen.sprites[otherIndex];
			int otherFrame = other.frame;
			otherWidth = this.frames[other.kind].frameWidths[otherFrame];
			otherHeight = this.frames[other.kind].frameHeights[otherFrame];
			otherX = other.x;
			otherY = other.y;
		}
		if (x + (width - margin) < otherX - -margin) {
			return false;
		}
		if (otherX + (otherWidth - margin) < x - -margin) {
			return false;
		}
		if (y + (height - margin) < otherY - -margin) {
			return false;
		}
		if (otherY + (otherHeight - margin) < y - -margin) {
			return false;
		}
		return true;
	}

	/**
	 * Applies a kill by kind. Most kinds spawn an effect, add score and enter state 4. Kinds 1 to
	 * 6 also move one count from standing to destroyed in their zone. Kinds not listed return
	 * early, without vibration or a message.
	 */
	void killSprite(int index) {
		PlayerState playerState = LevelScreen.sprites[index];
		byte kind = playerState.kind;
		int zone = -1;
		switch (kind) {
		case 0: {
			// A player killed late in a turn gets its facing flipped, so the death frames face the
			// new direction.
			if (this.player.state == 6 && this.player.frame > 25) {
				this.player.flipMode = this.player.flipMode == 0 ? 8192 : 0;
			}
			this.player.state = 4;
			this.player.frame = 30;
			this.speed = 0;
			this.energy = 0;
			this.health = 0;
			// On open ground within 15 px of the floor the player leaves two kind 19 effects, and
			// elsewhere two kind 18.
			if (!this.game.tileMap.isOccupied(this.player.x)
					&& !this.game.tileMap.hasPlatformAt(this.player.x)
					&& this.player.y >= 128 - (this.game.tileMap.getDepthAt(this.player.x) << 3) - 15) {
				this.spawnSprite((byte) 19, true, this.player.x, this.player.y, -1);
				this.spawnSprite((byte) 19, true, this.player.x + 5, this.player.y, -1);
			} else {
				this.spawnSprite((byte) 18, true, this.player.x, this.player.y, -1);
				this.spawnSprite((byte) 18, true, this.player.x + 5, this.player.y, -1);
			}
			this.player.stepDelay = 3;
			// Losing the last life moves the game to state 4. Otherwise persistRecord is called.
			if (this.game.state == 0 && --this.game.lives == 0) {
				this.game.state = 4;
				this.game.blinkPhase = 14617869;
				this.game.blinkCounter = 0;
				BarrowsCanvas.timeBase = BarrowsCanvas.elapsed;
				break;
			}
			this.game.persistRecord(true, 2);
			break;
		}
		case 1: {
			this.spawnSprite((byte) 16, false, playerState.x + 20, playerState.y - 10, -1);
			playerState.state = 4;
			playerState.frame = 1;
			this.game.score += 3;
			zone = this.game.tileMap.getIndexAt(playerState.x, 64);
			if (zone != -1) {
				this.currentCounts[zone][kind - 1]++;
				this.availableCounts[zone]--;
			}
			break;
		}
		case 2: {
			this.spawnSprite((byte) 16, true, playerState.x + 4, playerState.y - 20, -1);
			playerState.frame = 1;
			this.game.score += 15;
			playerState.state = 4;
			zone = this.game.tileMap.getIndexAt(playerState.x, 64);
			if (zone != -1) {
				this.currentCounts[zone][kind - 1]++;
				this.availableCounts[zone]--;
			}
			// A kind 2 and its kind 7 are linked through dx. Killing either kills the
			// other if it is still alive, and the state 4 check prevents endless recursion.
			if (LevelScreen.sprites[playerState.dx].state != 4
					&& LevelScreen.sprites[playerState.dx].kind == 7) {
				this.killSprite(playerState.dx);
			}
			break;
		}
		case 3: {
			this.spawnSprite((byte) 16, false, playerState.x, playerState.y - 19, -1);
			playerState.frame = 1;
			this.game.score += 10;
			playerState.state = 4;
			zone = this.game.tileMap.getIndexAt(playerState.x, 64);
			if (zone != -1) {
				this.currentCounts[zone][kind - 1]++;
				this.availableCounts[zone]--;
			}
			break;
		}
		case 4: {
			this.spawnSprite((byte) 16, false, playerState.x + 5, playerState.y - 18, -1);
			playerState.frame = 1;
			this.game.score += 7;
			playerState.state = 4;
			zone = this.game.tileMap.getIndexAt(playerState.x, 64);
			if (zone != -1) {
				this.currentCounts[zone][kind - 1]++;
				this.availableCounts[zone]--;
			}
			break;
		}
		case 5: {
			this.spawnSprite((byte) 16, false, playerState.x + 1, playerState.y - 19, -1);
			playerState.frame = 1;
			this.game.score += 5;
			playerState.state = 4;
			zone = this.game.tileMap.getIndexAt(playerState.x, 64);
			if (zone != -1) {
				this.currentCounts[zone][kind - 1]++;
				this.availableCounts[zone]--;
			}
			break;
		}
		case 6: {
			this.spawnSprite((byte) 16, true, playerState.x + 7, playerState.y - 9, -1);
			playerState.frame = 5;
			this.game.score += 10;
			playerState.state = 4;
			zone = this.game.tileMap.getIndexAt(playerState.x, 64);
			if (zone != -1) {
				this.currentCounts[zone][kind - 1]++;
				this.availableCounts[zone]--;
			}
			break;
		}
		case 7: {
			this.game.score += 15;
			this.spawnSprite((byte) 16, false, playerState.x + 4, playerState.y - 16, -1);
			playerState.state = 4;
			if (LevelScreen.sprites[playerState.dx].kind == 2
					&& LevelScreen.sprites[playerState.dx].state != 4) {
				this.killSprite(playerState.dx);
			}
			break;
		}
		case 8: {
			this.spawnSprite((byte) 18, true, playerState.x, playerState.y, -1);
			playerState.state = 4;
			playerState.frame = 30;
			this.game.score += 10;
			break;
		}
		case 9: {
			this.game.score += 15;
			this.spawnSprite((byte) 18, true, playerState.x, playerState.y, -1);
			playerState.state = 4;
			break;
		}
		case 14:
		case 15: {
			// Shots become a kind 17 effect in the same slot.
			this.spawnSprite((byte) 17, true, 0, 0, index);
			break;
		}
		default: {
			return;
		}
		}
		// When a kill empties a zone, message 2 shows if all targets are done, otherwise message
		// 0.
		if (zone != -1 && this.availableCounts[zone] == 0) {
			if (this.targetsReached()) {
				this.messageId = 2;
			} else {
				this.messageId = 0;
			}
			this.messageTime = BarrowsCanvas.elapsed;
		}
		// Only non-shot kills vibrate.
		if (kind != 15 && kind != 14) {
			this.game.vibrate(50, 100L);
		}
	}

	/**
	 * Draws every other tree from treeStart up to the view's right edge, with odd selecting odd
	 * indexes. paint calls it with false before the sprites and with true after them, so the
	 * second tree of each pair, which is placed lower, covers sprites.
	 */
	private void drawTrees(boolean odd) {
		if (this.treeCount == 0) {
			return;
		}
		int cameraX = this.game.tileMap.scrollPos;
		int cameraY = this.game.tileMap.viewY;
		SpriteSheet spriteSheet = this.frames[this.treeFrame];
		short treeStart = this.treeStart;
		int tree;
		if (odd) {
			// Example: with treeStart 5, the even pass starts at 6 and the odd pass at 5.
			tree = treeStart + (((treeStart & 1) == 0) ? 1 : 0);
		} else {
			tree = treeStart + (treeStart & 1);
		}
		for (; tree < this.treeCount && this.treePositions[0][tree] < cameraX + 96; tree += 2) {
			spriteSheet.originX = (short) (this.treePositions[0][tree] - cameraX);
			spriteSheet.originY = (short) (this.treePositions[1][tree] - cameraY);
			spriteSheet.decodeFrame(this.treeFrames[tree]);
			spriteSheet.draw();
		}
	}

	/**
	 * Draws one briefing page chosen by wave. It shows either one zone's six target kinds with
	 * destroyed/placed counts, or the three segment types with collected/required counts, or, past
	 * the last zone, the level name, number, lives and score. Unmet counts are drawn red and met
	 * ones green.
	 */
	public void paintBriefing(Graphics graphics) {
		byte zones = this.game.tileMap.islandCount;
		graphics.setFont(MenuScreen.titleFont);
		String title;
		if (this.wave < this.waveCount) {
			title = this.game.strings[26];
		} else {
			title = this.game.strings[27];
		}
		MenuScreen.titleFont.getHeight();
		int titleWidth = MenuScreen.titleFont.stringWidth(title);
		graphics.setColor(65280);
		// The title is centred in the 96 px width.
		graphics.drawString(title, 96 - titleWidth >> 1, 3, 0);
		if (this.wave < this.waveCount) {
			// The zone page shows for every wave before the last two, and for the second-to-last
			// only when there is a single segment. Otherwise the segment-type page shows.
			if (this.wave < this.waveCount - 1 && this.game.tileMap.platformCount >= 1
					|| this.wave == this.waveCount - 1 && this.game.tileMap.platformCount == 1) {
				String zoneLabel = this.game.strings[11];
				int zone;
				// Wave n shows the n-th zone that had targets, matching the waves that loadLevelData
				// removed. The zone letter is the character 'A' + zone.
				int skip = this.wave;
				// Example: with wave 2 and initialCounts {0, 3, 5}, zone 0 is skipped, zone 1
				// brings skip to 1, and zone 2 brings it to 0, so zone C is shown.
				for (zone = 0; zone < zones && (this.initialCounts[zone] == 0 || --skip > 0); zone++) {
				}
				if (zone >= zones) {
					return;
				}
				graphics.drawString(zoneLabel + (char) ('A' + zone), 48, 18, 0);
				int top = 30;
				int left = 18;
				// The 70×24 clip fits two of the six 12 px rows.
				graphics.setClip(left, top, 70, 24);
				// The briefing scroll offset moves the rows within the clip rectangle.
				short rowY = (short) (top - this.game.scrollOffset);
				for (int type = 0; type < 6; type++) {
					String count = this.currentCounts[zone][type] + "/" + this.targetCounts[zone][type];
					if (this.currentCounts[zone][type] != this.targetCounts[zone][type]) {
						graphics.setColor(16711680);
					} else {
						graphics.setColor(65280);
					}
					this.frames[22].originX = (short) left;
					this.frames[22].originY = rowY;
					this.frames[22].decodeFrame(type);
					this.frames[22].draw();
					graphics.drawString(count, left + 40, rowY, Graphics.TOP | Graphics.LEFT);
					rowY += 12;
				}
			} else {
				int top = 15;
				int centerX = 63;
				graphics.setClip(5, top, 90, 33);
				short rowY = (short) (top - this.game.scrollOffset);
				if (this.game.tileMap.platformCount > 1) {
					for (int type = 0; type < 3; type++) {
						this.frames[24].decodeFrame(type);
						String count = this.collectedCounts[type] + "/" + this.requiredCounts[type];
						if (this.collectedCounts[type] != this.requiredCounts[type]) {
							graphics.setColor(16711680);
						} else {
							graphics.setColor(65280);
						}
						// Each type row takes its height from sheet 24. The text is nudged down by
						// 20, 13 or 15 px and the icon up by 0, 7 or 5 px for types 0, 1 and 2.
						graphics.drawString(count, centerX + 5, rowY + (type > 0 ? type == 1 ? 13 : 15 : 20), Graphics.TOP | Graphics.LEFT);
						this.frames[24].originX = (short) (centerX - this.frames[24].frameWidths[type]);
						this.frames[24].originY = (short) (rowY - (type > 0 ? type == 1 ? 7 : 5 : 0));
						this.frames[24].draw();
						rowY += this.frames[24].frameHeights[type];
					}
				}
			}
		} else {
			graphics.setClip(0, 0, 96, 65);
			int top = 20;
			int centerX = 48;
			graphics.setClip(5, top, 85, 40);
			graphics.setColor(65280);
			short rowY = (short) (top - this.game.scrollOffset);
			for (int line = 0; line < 4; line++) {
				String text = this.game.strings[35 + line];
				switch (line) {
				case 0: {
					if (this.wave > this.waveCount) {
						text = this.game.strings[8];
					}
					graphics.drawString(text, centerX - (MenuScreen.titleFont.stringWidth(text) >> 1), rowY, Graphics.TOP | Graphics.LEFT);
					rowY += 10;
					if (this.game.level == 12) {
						text = this.game.strings[34];
						break;
					}
					text = this.game.strings[(this.game.level - 1) / 2 + 28];
					break;
				}
				case 1:
					text = text + " " + this.game.level;
					break;
				case 2:
					if (this.wave > this.waveCount) {
						// Past the final wave, the lives line shows lives - 1 and draws a cyan "
						// 1" after the centred text.
						text = text + " " + (this.game.lives - 1) + " +";
						int textWidth = MenuScreen.titleFont.stringWidth(text);
						graphics.setColor(65535);
						graphics.drawString(" 1", centerX + (textWidth >> 1), rowY, Graphics.TOP | Graphics.LEFT);
						graphics.setColor(65280);
						break;
					}
					text = text + " " + this.game.lives;
					break;
				case 3:
					text = text + " " + this.game.score;
					break;
				default:
					break;
				}
				graphics.drawString(text, centerX - (MenuScreen.titleFont.stringWidth(text) >> 1), rowY, Graphics.TOP | Graphics.LEFT);
				rowY += 15;
			}
		}
		graphics.setColor(0);
		// Three 12×11 cells of barrowsImage are shown by shifting the image under a clip. At x 80
		// the clip shows columns 0 to 11. The image at -8 under the clip from 4 to 15 shows
		// columns 12 to 23, and the image at 18 under the clip from 42 to 53 shows columns 24 to
		// 35.
		graphics.fillRect(79, 60, 13, 6);
		graphics.setClip(80, 54, 12, 11);
		graphics.drawImage(this.game.barrowsImage, 80, 54, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(0, 0, 96, 65);
		graphics.fillRect(3, 58, 14, 6);
		graphics.setClip(4, 55, 12, 11);
		graphics.drawImage(this.game.barrowsImage, -8, 55, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(0, 0, 96, 65);
		graphics.fillRect(41, 60, 14, 6);
		graphics.setClip(42, 54, 12, 11);
		graphics.drawImage(this.game.barrowsImage, 18, 54, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Adds a pair of spark points on ticks when the player shows a tilt frame (13 to 18), a turn
	 * frame (19 to 22 in state 6) or state 5 frames 0 to 8. Points sit 5 px before the sheet's
	 * left edge when the 0x2000 bit is set, otherwise 5 px past its right edge.
	 */
	public void addSparkTrail() {
		int offsetX = -5;
		int topOffset = 0;
		int bottomOffset = 0;
		boolean emit = false;
		if ((this.player.flipMode & 0x2000) == 0x0) {
			offsetX = this.frames[0].totalWidth + 5;
		}
		if (this.player.frame > 12 && this.player.frame < 19) {
			// Example: frame 13 gives offsets 20 and 23, and frame 18 gives 0 and 3.
			topOffset = (18 - this.player.frame) * 4;
			bottomOffset = topOffset + 3;
			emit = true;
		} else if (this.player.state == 6 && this.player.frame > 18
				&& this.player.frame < 23) {
			// Turn frames spread the pair: frame 19 gives 8 and 15, and frame 22 gives -1 and 24.
			int turnStep = this.player.frame - 18;
			topOffset = 11 - turnStep * 3;
			bottomOffset = 12 + turnStep * 3;
			emit = true;
		} else if (this.player.state == 5 && this.player.frame < 9) {
			bottomOffset = LevelScreen.arcOffsets[this.player.frame];
			topOffset = 23 - bottomOffset;
			emit = true;
		}
		if (emit) {
			this.sparkPositions[0][this.sparkIndex] = this.player.x + offsetX;
			this.sparkPositions[1][this.sparkIndex] = this.player.y + topOffset;
			this.sparkPositions[0][this.sparkIndex + 1] = this.player.x + offsetX;
			this.sparkPositions[1][this.sparkIndex + 1] = this.player.y + bottomOffset;
			// Each pair takes two columns, so the index advances by 2 and wraps at 40.
			this.sparkIndex = (this.sparkIndex + 2) % 40;
			if (++this.sparkCount > 20) {
				this.sparkCount = 20;
			}
		}
	}

	/**
	 * Draws the newest sparkCount pairs, oldest first, as single pixels. Example: sparkIndex 6 and
	 * sparkCount 3 start at (34 + 6) % 40 = 0, so columns 0, 2 and 4, the last three written, are
	 * drawn. On even ticks each pair spreads one pixel up and down. A pair whose second x leaves 0
	 * to 96 lowers sparkCount, which drops the oldest pair from the next paint.
	 */
	public void drawSparks(Graphics graphics) {
		int index = ((20 - this.sparkCount << 1) + this.sparkIndex) % 40;
		int cameraX = this.game.tileMap.scrollPos;
		int cameraY = this.game.tileMap.viewY;
		graphics.setColor(16777215);
		int count = this.sparkCount;
		for (int i = 0; i < count; ++i) {
			int x = this.sparkPositions[0][index] - cameraX;
			graphics.drawLine(x, this.sparkPositions[1][index] - cameraY, x, this.sparkPositions[1][index] - cameraY);
			int x2 = this.sparkPositions[0][index + 1] - cameraX;
			graphics.drawLine(x2, this.sparkPositions[1][index + 1] - cameraY, x2,
					this.sparkPositions[1][index + 1] - cameraY);
			if (x2 >= 0 && x2 <= 96) {
				if ((this.tick & 1) == 0) {
					this.sparkPositions[1][index]--;
					this.sparkPositions[1][index + 1]++;
				}
			} else {
				--this.sparkCount;
			}
			index = (index + 2) % 40;
		}
	}

	/**
	 * Draws trees, sparks and sprites, then the HUD. Slots 1 to spriteCount-1 are drawn first and
	 * the player last, so the player covers them. Each visible sprite's onScreen flag is set here
	 * for update's next tick.
	 */
	public void paint(Graphics graphics) {
		LevelScreen.paintIdle = false;
		int cameraX = this.game.tileMap.scrollPos;
		int cameraY = this.game.tileMap.viewY;
		if (this.clipped) {
			graphics.setClip(0, this.game.tileMap.viewTop, 96, 65 - this.game.tileMap.viewTop);
		}
		this.drawTrees(false);
		this.drawSparks(graphics);
		for (int i = 1; i <= this.spriteCount; i++) {
			PlayerState playerState;
			if (i == this.spriteCount) {
				playerState = this.player;
			} else {
				// onScreen is cleared here and set again only when the sprite is on screen. Kinds
				// 14 and 8 read it to decide about removal and activity.
				LevelScreen.sprites[i].onScreen = false;
				if (LevelScreen.sprites[i].kind == 99) {
					continue;
				}
				playerState = LevelScreen.sprites[i];
			}
			byte kind = playerState.kind;
			short totalWidth = this.frames[kind].totalWidth;
			// A sprite is culled when its sheet box lies wholly outside the 96 px view.
			if (playerState.x + totalWidth > cameraX && playerState.x < cameraX + 96) {
				playerState.onScreen = true;
				SpriteSheet spriteSheet = this.frames[kind];
				spriteSheet.decodeFrame(playerState.frame);
				spriteSheet.flipMode = playerState.flipMode;
				spriteSheet.originX = (short) (playerState.x - cameraX);
				// A dead kind 7 is not drawn and counts as off screen.
				if (kind == 7 && playerState.state == 4) {
					playerState.onScreen = false;
				} else {
					spriteSheet.originY = (short) (playerState.y - cameraY);
					if (kind == 0) {
						graphics.setColor(1048575);
						// In state 11, two white lines run from fixed points near the home
						// segment's end, at y 93 and 110, to the point 18, 12 inside the player
						// sprite.
						if (playerState.state == 11) {
							graphics.setColor(16777215);
							int homeEnd = this.game.tileMap.platformX[0] + this.game.tileMap.platformWidth[0];
							graphics.drawLine(homeEnd - cameraX - 59, 93 - cameraY,
									spriteSheet.originX + 18, spriteSheet.originY + 12);
							spriteSheet.draw();
							graphics.drawLine(homeEnd - cameraX - 39, 110 - cameraY,
									spriteSheet.originX + 18, spriteSheet.originY + 12);
						} else if (playerState.state != 12) {
							// State 7 frame 23 is drawn 8 px left and 5 px lower.
							if (playerState.state == 7 && playerState.frame == 23) {
								spriteSheet.originX -= 8;
								spriteSheet.originY += 5;
							}
							spriteSheet.draw();
							// The overlay blinks on even ticks while gunFlash holds in state 1,
							// placed by frameTable. With the 0x2000 bit set, its x is measured in
							// from the right edge of the player sheet.
							if (this.gunFlash && (this.tick & 1) == 0
									&& this.player.state == 1
									&& this.player.frame < 28
									&& this.frameTable[this.player.frame][0] != -1) {
								SpriteSheet flash = this.frames[23];
								flash.decodeFrame(this.frameTable[this.player.frame][0]);
								if (this.player.flipMode != 0 && (this.player.flipMode & 0x2000) != 0) {
									flash.originX = (short) (this.player.x + this.frames[0].totalWidth
											- this.frameTable[this.player.frame][1] - flash.totalWidth - cameraX);
								} else {
									flash.originX = (short) (this.player.x
											+ this.frameTable[this.player.frame][1] - cameraX);
								}
								flash.originY = (short) (this.player.y
										+ this.frameTable[this.player.frame][2] - cameraY);
								switch (this.frameTable[this.player.frame][3]) {
								case 0:
									flash.flipMode = this.player.flipMode;
									break;
								case 1:
									flash.flipMode = this.player.flipMode | 0x4000;
									break;
								case 2:
									if ((this.player.flipMode & 0x2000) != 0) {
										flash.flipMode = 0;
										break;
									}
									flash.flipMode = 8192;
									break;
								default:
									break;
								}
								flash.draw();
							}
						}
					} else if (kind == 8) {
						spriteSheet.draw();
						// A chaser in state 13 shows the same overlay. Its width comes from sheet
						// 0, since ensureFrame loads type 8 from the same path as the player.
						if (playerState.frame < 28
								&& this.frameTable[playerState.frame][0] != -1
								&& playerState.state == 13
								&& (this.tick & 1) == 0) {
							SpriteSheet flash = this.frames[23];
							flash.decodeFrame(this.frameTable[playerState.frame][0]);
							if (playerState.flipMode != 0 && (playerState.flipMode & 0x2000) != 0) {
								flash.originX = (short) (playerState.x + this.frames[0].totalWidth
										- this.frameTable[playerState.frame][1] - flash.totalWidth - cameraX);
							} else {
								flash.originX = (short) (playerState.x
										+ this.frameTable[playerState.frame][1] - cameraX);
							}
							flash.originY = (short) (playerState.y
									+ this.frameTable[playerState.frame][2] - cameraY);
							switch (this.frameTable[playerState.frame][3]) {
							case 0:
								flash.flipMode = playerState.flipMode;
								break;
							case 1:
								flash.flipMode = playerState.flipMode | 0x4000;
								break;
							case 2:
								if ((playerState.flipMode & 0x2000) != 0) {
									flash.flipMode = 0;
									break;
								}
								flash.flipMode = 8192;
								break;
							default:
								break;
							}
							flash.draw();
						}
					} else if (kind != 9 || playerState.state == 1) {
						spriteSheet.draw();
					}
				}
			} else if (kind == 9) {
				// An off-screen kind 9 in state 1 shows a marker at the screen edge on its side,
				// blinking in 8-tick phases, with its y kept at 10 or more.
				if (playerState.state == 1 && (this.tick & 8) == 0) {
					int drawX;
					if (playerState.x > cameraX) {
						drawX = 96 - this.bomberImage.getWidth() - 2;
					} else {
						drawX = 10;
					}
					short drawY = (short) (playerState.y - cameraY + (this.bomberImage.getHeight() >> 1));
					if (drawY < 10) {
						drawY = 10;
					}
					BarrowsCanvas.directGraphics.drawImage(this.bomberImage, drawX, drawY, 0, playerState.flipMode);
				}
			} else if (kind == 8 && (this.tick & 4) == 0 && playerState.state == 1) {
				int distance = this.player.x - playerState.x;
				if (distance < 0) {
					distance = -distance;
				}
				if (distance < 192) {
					int drawX;
					if (playerState.x > cameraX) {
						drawX = 96 - this.arrowImage.getWidth() - 2;
					} else {
						drawX = 10;
					}
					short drawY = (short) (playerState.y - cameraY
							- (this.arrowImage.getHeight() - this.frames[8].totalHeight >> 1));
					BarrowsCanvas.directGraphics.drawImage(this.arrowImage, drawX, drawY, 0, playerState.flipMode);
				}
			}
		}
		this.drawTrees(true);
		if (!this.clipped && this.game.state == 0) {
			// digitsImage is a horizontal strip of 3 px wide digits, and only its top half is
			// shown.
			int digitHeight = this.digitsImage.getHeight() / 2;
			int digitWidth = 3;
			graphics.drawImage(this.panelImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			// Example: speed 6 gives 18 bars and energy 50 gives 9. Each bar is a 2×2 block,
			// stacked 3 px upward from y 57.
			int speedBars = this.speed * 18 / 6;
			int barY = 57;
			int barX = 4;
			graphics.setColor(16776960);
			for (int bar = 0; bar < speedBars; bar++) {
				graphics.fillRect(barX, barY, 2, 2);
				barY -= 3;
			}
			int energyBars = this.energy * 18 / 100;
			barY = 57;
			barX = 1;
			graphics.setColor(65316);
			for (int bar = 0; bar < energyBars; bar++) {
				graphics.fillRect(barX, barY, 2, 2);
				barY -= 3;
			}
			int healthBars = this.health * 18 / 100;
			barY = 57;
			barX = 7;
			graphics.setColor(16711680);
			for (int bar = 0; bar < healthBars; bar++) {
				graphics.fillRect(barX, barY, 2, 2);
				barY -= 3;
			}
			int scoreY = 2;
			int scoreX = 92;
			BarrowsCanvas.directGraphics.drawImage(this.fieldImage, scoreX - 23, scoreY, Graphics.TOP | Graphics.LEFT, 0);
			int value = this.score;
			// Draws six digits from right to left. The strip is shifted so that digit d's columns
			// 3d to 3d+2 fall in the 3 px clip. For score 1204 the digits 4, 0, 2, 1 are drawn,
			// then two zeros.
			for (int digit = 0; digit < 6; digit++) {
				graphics.setClip(scoreX, scoreY + 1, digitWidth, digitHeight);
				BarrowsCanvas.directGraphics.drawImage(this.digitsImage, scoreX - value % 10 * digitWidth,
						scoreY + 1, Graphics.TOP | Graphics.LEFT, 0);
				value /= 10;
				scoreX -= 4;
			}
			graphics.setClip(0, 0, 96, 65);
			int ammoY = 2;
			int ammoX = 33;
			BarrowsCanvas.directGraphics.drawImage(this.fieldImage, ammoX - 23, ammoY, Graphics.TOP | Graphics.LEFT, 0);
			// While parked, the ammo digits and icon blink in 4-tick phases. In other states they
			// stay on.
			if (this.player.state == 2 && (this.tick & 4) == 0
					|| this.player.state != 2 || this.game.state != 0) {
				graphics.setClip(ammoX - 4, ammoY + 1, digitWidth, digitHeight);
				// Two digits, tens and units, so ammo values up to 99 fit.
				BarrowsCanvas.directGraphics.drawImage(this.digitsImage, ammoX - 4 - this.ammo / 10 * digitWidth,
						ammoY + 1, Graphics.TOP | Graphics.LEFT, 0);
				graphics.setClip(ammoX, ammoY + 1, digitWidth, digitHeight);
				BarrowsCanvas.directGraphics.drawImage(this.digitsImage, ammoX - this.ammo % 10 * digitWidth,
						ammoY + 1, Graphics.TOP | Graphics.LEFT, 0);
				graphics.setClip(0, 0, 96, 65);
				SpriteSheet icon = null;
				int iconX = ammoX - 18;
				int iconY = 0;
				// The icon is set only for weapon 0 to 2. Any other value leaves it null.
				switch (this.weapon) {
				case 0:
				case 1:
					icon = this.frames[15];
					icon.decodeFrame(this.weapon);
					iconY = ammoY;
					break;
				case 2:
					icon = this.frames[14];
					icon.decodeFrame(0);
					iconY = ammoY - 1;
					iconX += 2;
					break;
				default:
					break;
				}
				icon.flipMode = 0;
				icon.originX = (short) iconX;
				icon.originY = (short) iconY;
				icon.draw();
			}
			graphics.setClip(0, 0, 96, 65);
			// For the first 2500 ms a banner shows strings[36] and the level number. resetLevel's
			// jump of elapsed to 2501 skips it.
			if (BarrowsCanvas.elapsed < 2500 && this.game.state == 0) {
				String string = this.game.strings[36] + " " + this.game.level;
				graphics.setFont(MenuScreen.smallFont);
				int stringWidth = MenuScreen.smallFont.stringWidth(string);
				graphics.setColor(0);
				graphics.drawString(string, 10 + (96 - stringWidth - 10 >> 1), 12, Graphics.TOP | Graphics.LEFT);
			}
			// Messages last 3000 ms from messageTime. Ids 3 and 4 show a second line from the
			// next string.
			if (this.messageTime + 3000 > BarrowsCanvas.elapsed && this.messageId >= 0) {
				graphics.setFont(MenuScreen.titleFont);
				String s = this.game.strings[39 + this.messageId];
				int textX = 10 + (96 - MenuScreen.titleFont.stringWidth(s) - 10 >> 1);
				graphics.setColor(16777215);
				graphics.setClip(0, 0, 96, 65);
				graphics.drawString(s, textX, 15, Graphics.BOTTOM | Graphics.LEFT);
				if (this.messageId >= 3 && this.messageId != 5) {
					String s2 = this.game.strings[39 + this.messageId + 1];
					int textX2 = 10 + (96 - MenuScreen.titleFont.stringWidth(s2) - 10 >> 1);
					graphics.setColor(16777215);
					graphics.drawString(s2, textX2, 30, Graphics.BOTTOM | Graphics.LEFT);
				}
			}
			LevelScreen.paintIdle = true;
			return;
		}
		this.needsRedraw = false;
		LevelScreen.paintIdle = true;
	}

	/**
	 * Pressing right while moving right speeds up. Otherwise, in state 1 it starts a tilt (state 5),
	 * and at frame 9 of state 5 it starts the turn (state 6).
	 */
	public void pressRight() {
		// No input is taken at energy 0.
		if (this.energy == 0) {
			return;
		}
		if (this.player.dx > 0) {
			this.adjustSpeed(true);
		} else {
			// From state 10 the player first returns to state 1 so that the tilt below can start.
			if (this.player.state == 10) {
				this.player.state = 1;
				this.player.dy = 0;
			}
			if (this.player.state == 1) {
				this.player.state = 5;
				this.player.stepTick = this.tick;
				this.player.stepDelay = 3;
				this.flipped = true;
				// From frame 11, 12, 15 or 16 the tilt jumps to frame 10 with stepDelay 0 and dy
				// 0. From a steeper frame it steps one frame toward level, and dy follows the
				// frame.
				if (this.player.frame == 11
						|| this.player.frame == 15
						|| this.player.frame == 16
						|| this.player.frame == 12) {
					this.player.stepDelay = 0;
					this.player.frame = 10;
					this.player.dy = 0;
				} else if (this.player.frame < 15) {
					++this.player.frame;
					++this.player.dy;
				} else if (this.player.frame > 16) {
					--this.player.frame;
					--this.player.dy;
				}
			} else if (this.player.state == 5 && this.player.frame == 9) {
				// A second press at frame 9 starts the turn at frame 20. abortKey holds the key
				// value that, if still the last key at frame 23, sends the turn into state 7.
				this.player.frame = 20;
				this.player.state = 6;
				this.player.stepTick = this.tick;
				this.abortDigit = 52;
				this.abortKey = -3;
			}
		}
	}

	/**
	 * Same as pressRight for the other direction. From rest in state 2 it launches the player
	 * leftward (state 9).
	 */
	public void pressLeft() {
		if (this.energy == 0) {
			return;
		}
		if (this.player.dx < 0) {
			this.adjustSpeed(true);
		} else if (this.player.dx > 0) {
			if (this.player.state == 10) {
				this.player.state = 1;
				this.player.dy = 0;
			}
			if (this.player.state == 1) {
				this.player.state = 5;
				this.player.stepTick = this.tick;
				this.player.stepDelay = 3;
				this.flipped = false;
				if (this.player.frame == 11
						|| this.player.frame == 15
						|| this.player.frame == 16
						|| this.player.frame == 12) {
					// stepDelay here is 2, against 0 in pressRight, so the first tilt step waits
					// longer.
					this.player.stepDelay = 2;
					this.player.frame = 10;
					this.player.dy = 0;
				} else if (this.player.frame < 15) {
					++this.player.frame;
					++this.player.dy;
				} else if (this.player.frame > 16) {
					--this.player.frame;
					--this.player.dy;
				}
			} else if (this.player.state == 5 && this.player.frame == 9) {
				this.player.state = 6;
				this.player.stepTick = this.tick;
				this.player.frame = 20;
				this.abortDigit = 54;
				this.abortKey = -4;
			}
		} else if (this.player.state == 2) {
			this.speed = 1;
			this.player.dx = -1;
			this.player.dy = 0;
			this.player.state = 9;
		}
	}

	/**
	 * Input is accepted only after stepDelay ticks and with energy left. Near the top (y ≤ 15) it
	 * is ignored.
	 */
	public void climb() {
		if (this.tick - this.player.stepTick < this.player.stepDelay || this.energy == 0) {
			return;
		}
		if (this.player.y <= 15) {
			return;
		}
		if (this.player.state == 1) {
			this.player.stepTick = this.tick;
			this.player.stepDelay = 3;
			// Frames 14 to 18 step toward 13 with dy down by one, except 16, which levels out at
			// 11. From 11 or 12 the climb starts at frame 15. Three presses from frame 11 give
			// frames 15, 14 and 13 with dy -1, -2 and -3, and reaching 13 at speed 6 drops speed
			// to 5.
			if (this.player.frame <= 18 && this.player.frame > 13) {
				--this.player.dy;
				if (this.player.frame == 16) {
					this.player.frame = 11;
				} else {
					--this.player.frame;
				}
				if (this.player.frame == 13 && this.speed == 6) {
					--this.speed;
				}
			} else if (this.player.frame == 11 || this.player.frame == 12) {
				--this.player.dy;
				this.player.frame = 15;
			}
		} else if (this.player.state == 10) {
			--this.player.dy;
			this.player.frame = 11;
			this.player.state = 1;
		}
	}

	/**
	 * Mirror of climb. Frames 13 to 17 step forward with dy up by one, frame 15 levels to 11, and
	 * from 11 it enters state 10. From state 10 it goes to state 1 at frame 16, and at state 5
	 * frame 9 it starts the state 8 sequence. update calls it every other tick when energy is 0,
	 * and it works without energy.
	 */
	public void descend() {
		if (this.tick - this.player.stepTick < this.player.stepDelay) {
			return;
		}
		if (this.player.state == 1) {
			this.player.stepDelay = 3;
			this.player.stepTick = this.tick;
			if (this.player.frame < 18 && this.player.frame >= 13) {
				++this.player.dy;
				if (this.player.frame == 15) {
					this.player.frame = 11;
				} else {
					++this.player.frame;
				}
				if (this.player.frame == 18 && this.speed == 6) {
					--this.speed;
				}
			} else if (this.player.frame == 11) {
				++this.player.dy;
				this.player.state = 10;
			}
		} else if (this.player.state == 10) {
			this.player.state = 1;
			this.player.stepTick = this.tick;
			this.player.frame = 16;
		} else if (this.player.state == 5 && this.player.frame == 9) {
			this.player.stepDelay = 0;
			this.player.state = 8;
			this.player.stepTick = this.tick;
			this.player.frame = 28;
			// The sequence starts 1 px back and 5 px up, with speed lowered by one and the facing
			// set against flipped.
			this.player.flipMode = this.flipped ? 0 : 8192;
			this.speed = this.speed > 0 ? this.speed - 1 : 0;
			this.player.dy = 0;
			--this.player.x;
			this.player.y -= 5;
		}
	}

	/**
	 * Acts only in states 1 and 10. Slowing stops at 3 and speeding up stops at 6, so speeding up
	 * from 1 gives 2.
	 */
	void adjustSpeed(boolean faster) {
		if (this.player.state != 1 && this.player.state != 10) {
			return;
		}
		if (!faster && --this.speed < 3) {
			this.speed = 3;
		} else if (faster && ++this.speed > 6) {
			this.speed = 6;
		}
	}

	/**
	 * Spawns a shot for the shooter at index, which is either the player (kind 0) or a kind 9.
	 * Other shooters and types do nothing. Types 50 and 52 become kind 15 falling shots and type
	 * 51 becomes kind 14. When spawnSprite returns -1 because no slot is free, the shot is lost.
	 */
	void fireShot(int index, byte type) {
		PlayerState playerState = LevelScreen.sprites[index];
		switch (playerState.kind) {
		case 0: {
			switch (type) {
			case 50:
			case 52: {
				int x;
				int y;
				// The shot origin is 11 px in when flipMode is 0, otherwise 4 px.
				if (this.player.flipMode == 0) {
					x = this.player.x + 11;
					y = this.player.y + 10;
				} else {
					x = this.player.x + 4;
					y = this.player.y + 10;
				}
				int spawned = this.spawnSprite(type, this.player.dx < 0, x, y, -1);
				if (spawned != -1) {
					// A player shot inherits the player's velocity, direction × speed. minX 1
					// marks player shots and -1 marks bomber shots.
					LevelScreen.sprites[spawned].dx = this.player.dx * this.speed;
					LevelScreen.sprites[spawned].minX = 1;
				}
				break;
			}
			case 51: {
				// Only a downward dy tilts the shot, since upward or level counts as 0. More tilt
				// means less horizontal boost and a larger fall. Example: dx -1, speed 6, dy 3 and
				// flipMode 0 give shot dx -6 - 4 = -10 and dy 3 + 2 = 5.
				int tilt = this.player.dy < 0 ? 0 : this.player.dy;
				if (this.player.state == 10) {
					tilt = 0;
				}
				int speedOffset = 6;
				int riseOffset = 0;
				switch (tilt) {
				case 0:
					speedOffset = 6;
					riseOffset = 0;
					break;
				case 1:
					speedOffset = 5;
					riseOffset = 1;
					break;
				case 2:
					speedOffset = 5;
					riseOffset = 1;
					break;
				case 3:
					speedOffset = 4;
					riseOffset = 2;
					break;
				default:
					break;
				}
				int spawned;
				if (this.player.flipMode == 0) {
					spawned = this.spawnSprite((byte) 51, true, this.player.x + 13, this.player.y + 10, -1);
					if (spawned != -1) {
						LevelScreen.sprites[spawned].dx = this.player.dx * this.speed - speedOffset;
					}
				} else {
					spawned = this.spawnSprite((byte) 51, false, this.player.x + 4, this.player.y + 10, -1);
					if (spawned != -1) {
						LevelScreen.sprites[spawned].dx = this.player.dx * this.speed + speedOffset;
					}
				}
				if (spawned != -1) {
					if (this.player.state == 10) {
						LevelScreen.sprites[spawned].dy = 0;
					} else {
						LevelScreen.sprites[spawned].dy = this.player.dy < 1 ? 0
								: this.player.dy + riseOffset;
					}
					LevelScreen.sprites[spawned].frame = tilt;
					LevelScreen.sprites[spawned].minX = 1;
				}
				break;
			}
			default:
				break;
			}
			break;
		}
		case 9: {
			switch (type) {
			case 50:
			case 52: {
				int x;
				if (playerState.dx < 0) {
					x = playerState.x + 30;
				} else {
					x = playerState.x + 20;
				}
				int y = playerState.y + 12;
				int spawned = this.spawnSprite(type, playerState.dx < 0, x, y, -1);
				if (spawned != -1) {
					// Shots from kind 9 move at twice its dx.
					LevelScreen.sprites[spawned].minX = -1;
					LevelScreen.sprites[spawned].dx = playerState.dx << 1;
				}
				break;
			}
			default:
				break;
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * With useWeapon, spends ammo after the cooldown. With cheatUnlocked an empty magazine refills.
	 * Otherwise, while parked it cycles the weapon, and while moving it fires a bullet.
	 */
	void fire(boolean useWeapon) {
		if (useWeapon) {
			if (this.ammo == 0) {
				if (!this.game.cheatUnlocked) {
					return;
				}
				this.ammo = this.ammoPerWeapon[this.weapon];
			}
			if ((this.player.state == 10 || this.player.state == 1)
					&& this.player.actionTick + this.cooldown < this.tick) {
				this.player.actionTick = this.tick;
				this.cooldown = this.cooldowns[this.weapon];
				switch (this.weapon) {
				case 0:
					this.fireShot(0, (byte) 52);
					break;
				case 1:
					this.fireShot(0, (byte) 50);
					break;
				case 2:
					this.game.playSound(4, false);
					this.fireShot(0, (byte) 51);
					break;
				default:
					break;
				}
				--this.ammo;
			}
		} else if (this.player.state == 2) {
			if (this.player.actionTick + 15 < this.tick) {
				// Cycles the weapon 1, 0, 2, 1, at most once per 16 ticks.
				if (--this.weapon < 0) {
					this.weapon = 2;
				}
				this.player.actionTick = this.tick;
			}
		} else if (this.player.state == 1) {
			// The gun costs no ammo. Its bullet speed is 4 × speed and its path bends with |dy|.
			this.player.actionTick = this.tick;
			this.gunFlash = true;
			int bulletSpeed = this.speed << 2;
			int tilt = this.player.dy < 0 ? -this.player.dy : this.player.dy;
			if (this.player.state == 10) {
				tilt = 0;
			}
			int stepX = bulletSpeed;
			int stepY = 0;
			// Example: speed 6 and dy -2 give bulletSpeed 24, stepX 20 and stepY 24 / 6 + 2 = 6,
			// which is negated to -6 because dy is negative.
			switch (tilt) {
			case 0:
				stepX = bulletSpeed;
				stepY = 0;
				break;
			case 1:
				stepX = bulletSpeed * 5 / 6;
				stepY = bulletSpeed / 6 + 1;
				break;
			case 2:
				stepX = bulletSpeed * 5 / 6;
				stepY = bulletSpeed / 6 + 2;
				break;
			case 3:
				stepX = bulletSpeed * 4 / 6;
				stepY = bulletSpeed * 2 / 6 + 4;
				break;
			default:
				break;
			}
			if (this.player.dy < 0) {
				stepY = -stepY;
			}
			// The bullet starts at the frameTable offset, measured from the side the player moves
			// toward.
			if (this.player.dx < 0) {
				stepX = -stepX;
				this.bulletX[this.bulletCount] = this.player.x
						+ this.frameTable[this.player.frame][1];
			} else {
				this.bulletX[this.bulletCount] = this.player.x
						+ this.frames[0].totalWidth
						- this.frameTable[this.player.frame][1];
			}
			this.bulletY[this.bulletCount] = this.player.y
					+ this.frameTable[this.player.frame][2];
			this.bulletDx[this.bulletCount] = (byte) stepX;
			this.bulletDy[this.bulletCount] = (byte) stepY;
			this.bulletTime[this.bulletCount] = this.tick;
			// With 15 slots the count stops at 14, so once the array is full each new bullet
			// overwrites slot 14.
			if (++this.bulletCount >= 15) {
				this.bulletCount = 14;
			}
			this.game.playSound(3, true);
		}
	}

	/**
	 * With index -1 it takes the highest free slot above 1, or returns -1 when there is none.
	 * Otherwise it reinitialises the given slot. It returns the slot used. A found slot is marked
	 * kind 0 at once so it no longer counts as free, and each case then sets the real kind.
	 */
	int spawnSprite(byte kind, boolean leftward, int x, int y, int index) {
		PlayerState playerState = null;
		int requested = index;
		if (index == -1) {
			int slot = this.spriteCount - 1;
			while (slot > 1) {
				if (LevelScreen.sprites[slot].kind != 99) {
					slot--;
					continue;
				}
				index = slot;
				playerState = LevelScreen.sprites[slot];
				playerState.x = x;
				playerState.y = y;
				playerState.kind = 0;
				break;
			}
			if (slot == 1) {
				return -1;
			}
		} else {
			playerState = LevelScreen.sprites[index];
		}
		switch (kind) {
		case 1:
			playerState.health = 50;
			playerState.kind = kind;
			playerState.frame = 0;
			playerState.dy = 0;
			playerState.state = 2;
			playerState.x = x;
			playerState.y = y;
			break;
		case 2:
			playerState.kind = kind;
			playerState.frame = 0;
			playerState.dy = 0;
			playerState.state = 2;
			playerState.x = x;
			playerState.y = y;
			break;
		case 3:
		case 4:
		case 5:
		// Moving kinds get dx ±1 from leftward and start in state 1 with a per-kind stepDelay and
		// health. loadLevelData then sets kinds 8 and 9 back to waiting.
		case 6:
		case 8:
		case 9:
			playerState.frame = 0;
			playerState.kind = kind;
			playerState.dy = 0;
			if (leftward) {
				playerState.dx = -1;
				playerState.flipMode = 0;
			} else {
				playerState.dx = 1;
				playerState.flipMode = 8192;
			}
			switch (kind) {
			case 3:
				playerState.stepDelay = 1;
				playerState.health = 10;
				break;
			case 4:
				playerState.stepDelay = 3;
				playerState.health = 30;
				break;
			case 5:
				playerState.stepDelay = 2;
				playerState.health = 15;
				break;
			case 6:
				playerState.stepDelay = 4;
				playerState.health = 20;
				break;
			case 8:
				playerState.health = 10;
				playerState.stepDelay = 0;
				// The edge marker images load with the first kind 8 or 9 sprite. A failure leaves
				// them null.
				if (this.arrowImage == null) {
					try {
						this.arrowImage = Image.createImage("/i_arrow.png");
					} catch (Exception ex) {
					}
				}
				break;
			case 9:
				playerState.health = 45;
				playerState.stepDelay = 0;
				if (this.bomberImage == null) {
					try {
						this.bomberImage = Image.createImage("/i_bomber.png");
					} catch (Exception ex) {
					}
				}
				break;
			default:
				break;
			}
			playerState.stepTick = this.tick;
			playerState.state = 1;
			playerState.x = x;
			playerState.y = y;
			break;
		case 7:
			playerState.kind = kind;
			playerState.frame = 0;
			playerState.state = 2;
			playerState.actionTick = 0L;
			playerState.dy = 0;
			// leftward true places it 12 px above the sprite its dx links to, which loadLevelData
			// sets beforehand.
			if (leftward) {
				playerState.x = LevelScreen.sprites[playerState.dx].x;
				playerState.y = LevelScreen.sprites[playerState.dx].y - 12;
				break;
			}
			playerState.x = x;
			playerState.y = y;
			break;
		case 10:
			playerState.stepDelay = 4;
			playerState.state = 2;
			playerState.x = x;
			playerState.y = y;
			playerState.frame = 0;
			break;
		case 16:
		case 20:
			playerState.frame = 0;
			playerState.dx = 0;
			playerState.dy = 0;
			playerState.stepTick = this.tick;
			playerState.stepDelay = 0;
			playerState.x = x;
			playerState.y = y;
			playerState.kind = kind;
			break;
		case 17:
		case 18:
		case 19: {
			playerState.frame = 0;
			playerState.dx = 0;
			playerState.dy = 0;
			playerState.stepTick = this.tick;
			playerState.stepDelay = 1;
			int shift = kind == 18 ? 1 : 0;
			// requested > 0 means an existing sprite turns into the effect in place. The effect is
			// shifted to line up with it: centred for kind 18 (shift 1), and right- and
			// bottom-aligned for kinds 17 and 19. A 20 px wide kind 18 over a 10 px sprite moves x
			// left by 5.
			if (requested > 0) {
				playerState.x -= this.frames[kind].totalWidth - this.frames[playerState.kind].totalWidth >> shift;
				playerState.y -= this.frames[kind].totalHeight - this.frames[playerState.kind].totalHeight >> shift;
			}
			playerState.kind = kind;
			if (leftward) {
				this.game.playSound(2, false);
			}
			break;
		}
		case 21:
			playerState.stepTick = this.tick;
			playerState.frame = 0;
			playerState.kind = kind;
			playerState.dy = 0;
			if (leftward) {
				playerState.dx = -4;
				playerState.flipMode = 0;
			} else {
				playerState.dx = 4;
				playerState.flipMode = 8192;
			}
			// maxX is the spawn tick, truncated to an int, for the 60 tick lifetime.
			playerState.maxX = (int) this.tick;
			break;
		case 50:
		case 51:
		case 52:
			// Type 51 becomes kind 14 moving level with dy 0. Types 50 and 52 become kind 15
			// falling 3 px a tick, with frame 1 for 50 and frame 0 for 52.
			if (kind == 51) {
				playerState.kind = 14;
				playerState.frame = 0;
			} else {
				playerState.kind = 15;
				playerState.frame = kind == 50 ? 1 : 0;
			}
			playerState.flipMode = leftward ? 0 : 8192;
			playerState.x = x;
			playerState.y = y;
			playerState.dy = kind != 51 ? 3 : 0;
			playerState.actionTick = this.tick;
			playerState.stepTick = this.tick;
			playerState.stepDelay = 0;
			break;
		default:
			break;
		}
		return index;
	}

	/**
	 * Restores the level for a new life. The home segment comes back, waiting sprites return to
	 * their places, sheets are loaded with progress steps, and the player is parked 40 px before
	 * the home segment's end with full health, energy and ammo. A direction above 0 sets flipMode
	 * 8192.
	 */
	void resetLevel(int direction) {
		this.game.tileMap.resetAnim(0);
		this.defeated[0] = false;
		this.surfaceY[0] = 90;
		if (this.segmentSprite[0] != 0) {
			LevelScreen.sprites[this.segmentSprite[0]].y = 25;
		}
		// The chaser, kind 9 and kind 21 resets and the timer changes below run only once
		// chaserIndices exists, which loadLevelData creates after its sprite loop.
		if (this.chaserIndices != null) {
			for (int i = 0; i < this.chaserIndices.length; ++i) {
				PlayerState playerState = LevelScreen.sprites[this.chaserIndices[i]];
				if (playerState.kind == 8 && playerState.state != 4) {
					playerState.x = playerState.maxX + playerState.minX >> 1;
					playerState.state = 2;
					playerState.frame = 11;
				}
			}
			for (int j = 0; j < this.spriteCount; ++j) {
				if (LevelScreen.sprites[j].kind == 9 && LevelScreen.sprites[j].state != 2) {
					LevelScreen.sprites[j].state = 2;
					// For a kind 9, dy holds its start x, saved there by loadLevelData.
					LevelScreen.sprites[j].x = LevelScreen.sprites[j].dy;
					LevelScreen.sprites[j].health = 45;
				} else if (LevelScreen.sprites[j].kind == 21) {
					LevelScreen.sprites[j].kind = 99;
				}
			}
			// elapsed 2501 is just past the 2500 ms intro banner. messageTime -3500 with id -1
			// hides any message.
			BarrowsCanvas.elapsed = 2501L;
			this.messageTime = -3500L;
			this.messageId = -1;
		}
		// Chasers spawned for type 1 segments are freed. The next 102-tick check spawns them
		// again.
		for (int k = 0; k < this.spawnIndices.length; ++k) {
			PlayerState chaser = LevelScreen.sprites[this.spawnIndices[k]];
			if (chaser != null && chaser.kind == 8) {
				chaser.kind = 99;
			}
		}
		// The player, shot and effect sheets load here, so later respawns find them ready after
		// framePaths has been dropped.
		this.game.addProgress(2);
		this.ensureFrame((byte) 0);
		this.game.addProgress(2);
		this.ensureFrame((byte) 14);
		this.game.addProgress(2);
		this.ensureFrame((byte) 15);
		this.game.addProgress(2);
		this.ensureFrame((byte) 21);
		this.game.addProgress(2);
		this.ensureFrame((byte) 17);
		this.game.addProgress(2);
		this.ensureFrame((byte) 16);
		this.game.addProgress(2);
		this.ensureFrame((byte) 18);
		this.game.addProgress(2);
		this.ensureFrame((byte) 19);
		this.game.addProgress(2);
		this.ensureFrame((byte) 23);
		this.game.addProgress(2);
		this.player.kind = 0;
		this.player.flipMode = direction <= 0 ? 0 : 8192;
		this.player.frame = 12;
		this.player.dx = 0;
		this.player.dy = 0;
		this.speed = 0;
		this.player.y = this.surfaceY[0];
		this.player.x = this.game.tileMap.platformX[0] + this.game.tileMap.platformWidth[0] - 40;
		int cameraY;
		// The camera y is 48 for levels above 0 and 63 for level 0.
		if (this.game.level > 0) {
			cameraY = 48;
		} else {
			cameraY = 63;
		}
		this.game.tileMap.scrollTo(this.player.x - 48, cameraY, this.player.dx <= 0);
		this.player.actionTick = this.tick;
		this.player.state = 2;
		this.health = 100;
		this.energy = 100;
		// Ammo refills to the current weapon's magazine size.
		this.ammo = this.ammoPerWeapon[this.weapon];
	}

	/**
	 * Frames.bin holds a count byte followed by that many readUTF strings, and each becomes a
	 * resource path with a leading slash. frames gets one spare entry. Each name adds 1500 / count
	 * progress units and each 100 becomes one progress step: 30 names give 50 units each, one step
	 * per two names and 15 in all. Errors are swallowed.
	 */
	void loadFrameNames() {
		try {
			DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/Frames.bin"));
			int frameCount = dataInputStream.readUnsignedByte();
			this.framePaths = new String[frameCount];
			int progress = 0;
			int progressStep = 1500 / frameCount;
			this.frames = new SpriteSheet[frameCount + 1];
			for (int i = 0; i < frameCount; ++i) {
				if ((progress += progressStep) >= 100) {
					progress -= 100;
					this.game.addProgress(1);
				}
				this.framePaths[i] = "/" + DataInputStream.readUTF(dataInputStream);
			}
			dataInputStream.close();
		} catch (Exception ex) {
		}
		System.gc();
	}

	/**
	 * Builds every per-level table from tileMap and this level's record in Levels.bin, then
	 * creates a sprite for each slot: the player, the file's objects, a kind 10 sprite per
	 * segment, and free slots. An exception stops loading silently and leaves later tables unset.
	 */
	void loadLevelData(int level) {
		this.clipped = false;
		this.loadFrameNames();
		System.gc();
		try {
			// waveCount starts at 1, adds a page per zone, and adds one for the segment page when
			// there is more than one segment. Zones left without targets are subtracted later.
			this.waveCount = 1;
			if (this.game.tileMap.islandCount > 0) {
				this.waveCount += this.game.tileMap.islandCount;
			}
			if (this.game.tileMap.platformCount > 1) {
				++this.waveCount;
			}
			this.wave = 1;
			this.game.scrollOffset = 0;
			this.bulletX = new int[15];
			this.bulletY = new int[15];
			this.bulletTime = new long[15];
			this.bulletDx = new byte[15];
			this.bulletDy = new byte[15];
			this.bulletCount = 0;
			InputStream inputStream = this.getClass().getResourceAsStream("/Levels.bin");
			// Each 16-bit value is little-endian. Java evaluates the left read first, so the first
			// byte is the low one. The level's two-byte entry gives a length to skip, and a second
			// length-prefixed block is skipped before the object count.
			inputStream.skip(level << 1);
			inputStream.skip(inputStream.read() + (inputStream.read() << 8));
			inputStream.skip(inputStream.read() + (inputStream.read() << 8));
			short objectCount = (short) (inputStream.read() + (inputStream.read() << 8));
			// One slot per object record, plus 20 spare, plus two per non-home segment. For
			// example, 10 objects and 3 segments give 34 slots.
			this.spriteCount = objectCount + 20 + (this.game.tileMap.platformCount - 1) * 2;
			this.visibleSprites = new short[this.spriteCount];
			this.activeSprites = new short[this.spriteCount];
			// minX and maxX grow to cover the home segment, every zone and every segment. The
			// player's range is this span widened by 192 px on each side.
			short minX = this.game.tileMap.platformX[0];
			int maxX = this.game.tileMap.platformWidth[0] + minX;
			int objectX = 0;
			short objectY = 0;
			byte direction = 0;
			short rangeStart = 0;
			short rangeEnd = 0;
			this.initialCounts = new short[this.game.tileMap.islandCount];
			this.availableCounts = new short[this.game.tileMap.islandCount];
			this.targetCounts = new short[this.game.tileMap.islandCount][];
			this.currentCounts = new short[this.game.tileMap.islandCount][];
			for (int i = 0; i < this.game.tileMap.islandCount; ++i) {
				this.targetCounts[i] = new short[6];
				this.currentCounts[i] = new short[6];
				if (this.game.tileMap.islandX[i] < minX) {
					minX = this.game.tileMap.islandX[i];
				}
				int zoneEnd = this.game.tileMap.islandX[i] + this.game.tileMap.islandWidth[i];
				if (zoneEnd > maxX) {
					maxX = zoneEnd;
				}
			}
			LevelScreen.sprites = new PlayerState[this.spriteCount];
			this.requiredCounts = new short[3];
			this.collectedCounts = new short[3];
			this.targetHits = new byte[this.game.tileMap.platformCount];
			int markedCount = 0;
			for (int j = 1; j < this.game.tileMap.platformCount; ++j) {
				// Segment j's hit counter sits at index j - 1.
				this.targetHits[j - 1] = (byte) (4 - this.game.tileMap.platformType[j]);
				this.requiredCounts[this.game.tileMap.platformType[j] - 1]++;
				this.collectedCounts[this.game.tileMap.platformType[j] - 1] = 0;
				if (this.game.tileMap.platformX[j] < minX) {
					minX = this.game.tileMap.platformX[j];
				}
				int segmentEnd = this.game.tileMap.platformX[j] + this.game.tileMap.platformWidth[j];
				if (segmentEnd > maxX) {
					maxX = segmentEnd;
				}
				if (this.game.tileMap.platformType[j] == 1) {
					++markedCount;
				}
			}
			this.markedIndices = new byte[markedCount];
			this.spawnIndices = new short[markedCount];
			this.ensureFrame((byte) 22);
			this.ensureFrame((byte) 24);
			this.ensureFrame((byte) 10);
			this.defeated = new boolean[this.game.tileMap.platformCount];
			this.segmentSprite = new short[this.game.tileMap.platformCount];
			this.surfaceY = new short[this.game.tileMap.platformCount];
			short slot = 0;
			short segment = 0;
			short record = 0;
			short enemyCount = 0;
			short turretCount = 0;
			short chaserCount = 0;
			this.game.addProgress(5);
			int progress = 0;
			// Each slot adds 5000 / spriteCount units and each 100 becomes one progress step, so
			// the loop makes about 50 steps. With 34 slots that is 147 units per slot.
			int progressStep = 5000 / this.spriteCount;
			while (slot < this.spriteCount) {
				if ((progress += progressStep) >= 100) {
					progress -= 100;
					this.game.addProgress(1);
				}
				byte kind;
				// Record 0 is the player. Records 1 to objectCount each read 10 bytes: x, y, kind,
				// direction, range start and range end, with the 16-bit values little-endian.
				// After them come one kind 10 per segment, then free slots.
				if (record == 0) {
					kind = 0;
				} else if (record <= objectCount) {
					objectX = (short) (inputStream.read() + (inputStream.read() << 8));
					objectY = (short) (inputStream.read() + (inputStream.read() << 8));
					kind = (byte) inputStream.read();
					direction = (byte) inputStream.read();
					rangeStart = (short) (inputStream.read() + (inputStream.read() << 8));
					rangeEnd = (short) (inputStream.read() + (inputStream.read() << 8));
				} else if (segment < this.game.tileMap.platformCount) {
					kind = 10;
				} else {
					kind = 99;
				}
				LevelScreen.sprites[slot] = new PlayerState(kind);
				if (kind == 99) {
					slot++;
					continue;
				}
				// Kinds 1 to 6 placed inside a zone count toward that zone's targets.
				if (kind > 0 && kind < 7) {
					int zone = this.game.tileMap.getIndexAt(objectX, 64);
					if (zone != -1) {
						this.availableCounts[zone]++;
						this.targetCounts[zone][kind - 1]++;
					}
				}
				PlayerState playerState = LevelScreen.sprites[slot];
				this.ensureFrame(kind);
				playerState.stepTick = this.tick;
				switch (kind) {
				case 0:
					this.player = playerState;
					// resetLevel runs as soon as the player's slot exists. The segment and spawn
					// tables it touches are allocated above.
					this.resetLevel(-1);
					this.player.minX = minX - 192;
					this.player.maxX = maxX + 192;
					break;
				case 1:
					this.spawnSprite(kind, direction > 0, objectX, objectY, slot);
					break;
				case 2:
					this.spawnSprite(kind, direction > 0, objectX, objectY, slot);
					// A kind 2 uses two slots, itself and a kind 7 in the next slot, linked both
					// ways through dx. record also advances twice, so the pair counts as two
					// objects.
					playerState.dx = slot + 1;
					turretCount++;
					slot++;
					record++;
					LevelScreen.sprites[slot] = new PlayerState(7);
					LevelScreen.sprites[slot].dx = slot - 1;
					this.ensureFrame((byte) 7);
					this.ensureFrame((byte) 20);
					this.spawnSprite((byte) 7, true, objectX, objectY, slot);
					break;
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
					if (kind != 7) {
						this.spawnSprite(kind, direction > 0, objectX, objectY, slot);
					} else {
						this.spawnSprite(kind, false, objectX, objectY, slot);
					}
					playerState.minX = rangeStart;
					playerState.maxX = rangeEnd;
					if (kind == 3) {
						enemyCount++;
						break;
					}
					if (kind == 6) {
						turretCount++;
						this.ensureFrame((byte) 20);
					}
					break;
				case 8:
					// A chaser starts at the centre of its range, waiting in state 2.
					this.spawnSprite(kind, false, rangeEnd + rangeStart >> 1, objectY, slot);
					playerState.state = 2;
					playerState.frame = 11;
					playerState.minX = rangeStart;
					playerState.maxX = rangeEnd;
					chaserCount++;
					this.ensureFrame((byte) 20);
					break;
				case 9:
					this.spawnSprite(kind, direction > 0, objectX, objectY, slot);
					playerState.minX = rangeStart;
					// A kind 9 with direction -1 turns 150 px before the home segment, and others
					// 150 px past its end. Its start x is kept in dy for resetLevel.
					if (direction == -1) {
						playerState.maxX = this.game.tileMap.platformX[0] - 150;
					} else {
						playerState.maxX = this.game.tileMap.platformX[0] + this.game.tileMap.platformWidth[0] + 150;
					}
					playerState.state = 2;
					playerState.dy = playerState.x;
					break;
				case 10: {
					// Types 0 and 1 place the segment sprite 135 px before the segment end at y
					// 25, with surface 90. Types 2 and 3 place it near the segment start, shifted
					// and flipped when the first tile has flag value 4, with surface 97.
					byte type = this.game.tileMap.platformType[segment];
					direction = 0;
					switch (type) {
					case 0:
					case 1:
						objectX = this.game.tileMap.platformX[segment] + this.game.tileMap.platformWidth[segment] - 135;
						objectY = 25;
						this.surfaceY[segment] = 90;
						break;
					case 2:
						objectX = this.game.tileMap.platformX[segment];
						if ((this.game.tileMap.tileFlags[objectX >> 3] & 4) != 0) {
							objectX += 86 - this.frames[10].totalWidth;
							direction = 1;
						} else {
							objectX += 90;
						}
						objectY = 66;
						this.surfaceY[segment] = 97;
						break;
					case 3:
						objectX = this.game.tileMap.platformX[segment];
						if ((this.game.tileMap.tileFlags[objectX >> 3] & 4) != 0) {
							objectX += 62 - this.frames[10].totalWidth;
							direction = 1;
						} else {
							objectX += 66;
						}
						objectY = 75;
						this.surfaceY[segment] = 97;
						break;
					default:
						break;
					}
					int spawned = this.spawnSprite((byte) 10, direction == 1, objectX, objectY, slot);
					this.segmentSprite[segment] = (short) spawned;
					if (type == 0) {
						LevelScreen.sprites[spawned].frame = 3;
					}
					this.defeated[segment++] = false;
					break;
				}
				default:
					break;
				}
				slot++;
				record++;
			}
			inputStream.close();
			inputStream = null;
			int marked = 0;
			for (short index = 0; index < this.game.tileMap.platformCount; index++) {
				if (this.game.tileMap.platformType[index] == 1) {
					this.markedIndices[marked++] = (byte) index;
				}
			}
			for (short index = 0; index < this.game.tileMap.islandCount; ++index) {
				// Zones without targets drop out of waveCount and the briefing.
				if ((this.initialCounts[index] = this.availableCounts[index]) == 0) {
					--this.waveCount;
				}
			}
			this.enemies = new short[enemyCount];
			this.turrets = new short[turretCount];
			this.chaserIndices = new short[chaserCount];
			short enemiesFound = 0;
			short turretsFound = 0;
			short chasersFound = 0;
			short index = 0;
			// The scan ends once all three lists are full, relying on the counts taken during
			// loading.
			while (enemiesFound < enemyCount || turretsFound < turretCount || chasersFound < chaserCount) {
				switch (LevelScreen.sprites[index].kind) {
				case 2:
				case 6:
					this.turrets[turretsFound++] = index;
					break;
				case 3:
					this.enemies[enemiesFound++] = index;
					break;
				case 8:
					this.chaserIndices[chasersFound++] = index;
					break;
				default:
					break;
				}
				index++;
			}
		} catch (Exception ex) {
		}
		// Trees are placed after the sprites. framePaths is dropped right after, so ensureFrame
		// can load no new sheet later.
		this.steerRightReset();
		this.framePaths = null;
		System.gc();
	}

	/**
	 * Places trees in pairs along each zone and sets treeStart near the home segment. treeCount is
	 * the sum over zones of (width - 2 × spacing) / spacing, doubled. Example: a zone at x 0 with
	 * width 100 and spacing 20 gets 3 × 2 = 6 slots. Pairs at x 20 and 40 fill four of them, and
	 * the last tree is copied into the other two.
	 */
	void steerRightReset() {
		this.treeCount = 0;
		for (byte zone = 0; zone < this.game.tileMap.islandCount; ++zone) {
			int usable = this.game.tileMap.islandWidth[zone] - this.game.tileMap.treeSpacing[zone] * 2;
			if (usable > 0) {
				this.treeCount += usable / this.game.tileMap.treeSpacing[zone];
			}
		}
		this.treeCount <<= 1;
		// variants is the number of standing frames. Each tree gets an even frame from 0 to 2 ×
		// (variants - 1).
		int variants = 1;
		switch (this.game.tileMap.variant) {
		case 0:
			this.treeFrame = 13;
			variants = 5;
			break;
		case 1:
			this.treeFrame = 11;
			variants = 4;
			break;
		case 2:
			this.treeFrame = 12;
			variants = 4;
			break;
		default:
			break;
		}
		if (this.treeCount > 0) {
			this.ensureFrame(this.treeFrame);
			this.treePositions = new int[2][this.treeCount];
			this.treeFrames = new byte[this.treeCount];
			int tree = 0;
			short totalHeight = this.frames[this.treeFrame].totalHeight;
			for (byte zone = 0; zone < this.game.tileMap.islandCount; ++zone) {
				int zoneEnd = this.game.tileMap.islandX[zone] + this.game.tileMap.islandWidth[zone]
						- this.game.tileMap.treeSpacing[zone] * 2;
				for (int x = this.game.tileMap.islandX[zone] + this.game.tileMap.treeSpacing[zone]; x < zoneEnd;
						x += this.game.tileMap.treeSpacing[zone] >> 1) {
					if (tree < this.treeCount - 1) {
						int groundLeft = this.game.tileMap.getDepthAt(x - 8);
						int groundCenter = this.game.tileMap.getDepthAt(x);
						int groundRight = this.game.tileMap.getDepthAt(x + 8);
						this.treeFrames[tree] = (byte) (this.randomBelow(variants) << 1);
						this.treePositions[0][tree] = x - 8;
						this.treePositions[1][tree] = 128 - totalHeight - (groundCenter << 3) + 4;
						if (groundLeft != groundRight) {
							this.treePositions[1][tree] += 8;
						}
						++tree;
						x += this.game.tileMap.treeSpacing[zone] >> 1;
						groundLeft = this.game.tileMap.getDepthAt(x - 8);
						groundCenter = this.game.tileMap.getDepthAt(x);
						groundRight = this.game.tileMap.getDepthAt(x + 8);
						this.treeFrames[tree] = (byte) (this.randomBelow(variants) << 1);
						// The second tree of a pair is shifted by -7 to 7 px and set 4 to 7 px
						// lower.
						this.treePositions[0][tree] = x + this.random.nextInt() % 8;
						this.treePositions[1][tree] = 128 - totalHeight - (groundCenter << 3) + 4 + 4
								+ this.randomBelow(4);
						if (groundLeft != groundRight) {
							this.treePositions[1][tree] += 8;
						}
						++tree;
					} else {
						System.out.println("overFlow Trees Array");
					}
				}
			}
			int last = tree - 1;
			// Unfilled slots copy the last placed tree, so they draw and collide at the same spot.
			for (; tree < this.treeCount; tree++) {
				this.treeFrames[tree] = this.treeFrames[last];
				this.treePositions[0][tree] = this.treePositions[0][last];
				this.treePositions[1][tree] = this.treePositions[1][last];
			}
			// treeStart becomes the index just before the first tree at or after the home
			// segment's start.
			int first;
			for (first = 0; first < this.treeCount
					&& this.treePositions[0][first] < this.game.tileMap.platformX[0]; ++first) {
			}
			this.treeStart = (short) (first > 0 ? first - 1 : first);
		}
	}

	/**
	 * Hits 6, 7 and 8 cost 5, 10 and 4 health. Nothing happens while the player is dead or dying,
	 * or with cheatUnlocked. At 0 or below the player is killed, so 20 health survives three hits
	 * of 6 and the fourth kills.
	 */
	private void damagePlayer(byte hit) {
		if (this.player.state != 12 && this.player.state != 4 && !this.game.cheatUnlocked) {
			switch (hit) {
			case 6:
				this.health -= 5;
				break;
			case 7:
				this.health -= 10;
				break;
			case 8:
				this.health -= 4;
				break;
			default:
				break;
			}
			if (this.health <= 0) {
				this.killSprite(0);
			}
		}
	}

	/**
	 * Drops the large references. sprites is static, so this clears it for every instance.
	 */
	public void dispose() {
		this.random = null;
		this.frames = null;
		LevelScreen.sprites = null;
		this.treePositions = null;
		System.gc();
	}

	/**
	 * Returns a value from 0 to bound - 1. nextInt's remainder can be negative, so its sign is
	 * dropped, and bound must be positive.
	 */
	private int randomBelow(int bound) {
		int value = this.random.nextInt() % bound;
		return value < 0 ? -value : value;
	}
}
