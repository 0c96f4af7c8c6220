import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas implements Runnable, CommandListener {
	public static short[][] mapData;
	public static int[] lookupTable = new int[833];
	public static int[] pixelBuffer;
	public static int frameCounter2 = 0;
	public static byte[] byteBuffer;
	public static int speedLimit = 100;
	public static Object[] cacheObjects;
	public static Font boldFont = Font.getFont(64, 1, 0);
	public static int selectedIndex = -1;
	public static int clipHeight;
	public static int tick;
	public static int frameDelta;
	public static int averageStep;
	public static int animationPhase;
	public static int dotCounter;
	public static boolean idle;
	public static boolean isGameOver;
	public static boolean autoPlay;
	public static boolean autoPlayPaused;
	public static boolean handleKey;
	public static int[] history = new int[30];
	public static int ammo;
	public static int hudY;
	public static int hudW;
	public static int armyStrength;
	public static int columnIndex;
	public static int focusY;
	public static int[] sinTable;
	public static int[] cosTable;
	public static int enemyTimer;
	public static int mapHeightTiles;
	public static int bulletCount;
	public static int[] cameraPos2;
	public static int bottomMargin;
	public static int cameraTargetX;
	public static int cameraTargetY;
	public static int angle2;
	public static int bossAttackTimer;
	public static boolean angleLatched;
	public static boolean inputPending;
	public static int dragStart;
	public static int controlFlags;
	public static int[] particles;
	public static int particleCount;
	public static int accumulator;
	public static boolean[] particleActive;
	public static int[] particleTemplates;
	public static boolean isDragging;
	public static boolean inLevel;
	public static int achievementCount;
	public static int cameraPos;
	public static int deltaTicks;
	public static int ammo2;
	public static boolean inMenu;
	public static short actionMask;
	public static boolean bonusUnlocked;

	private static void drawScenery3() {
		// The map height in tiles of 22 units, minus one tile, shifted into 10-bit fixed point;
		// the sceneries below share this as their base line.
		int cx = mapHeightTiles * 22 - 22 << 10;
		int offset = 0;
		int sky0 = 4134425;
		int sky1 = 6310520;
		int sea0 = 5518133;
		int sea1 = 6981694;
		int ym = screenY(offset, 50);
		int skyH = scaleBy(cx, 50) >> 10;
		int skyB = screenY(cx, 50);
		int seaH = screenY(cx, 100) - skyB;
		drawGradientRect(0, ym, 320, skyH + 1, sky0, sky1, 12, 1);
		drawBackdrop(0, 20, 674);
		drawBackdrop(0, 40, 675);
		drawGradientRect(0, skyB, 320, seaH, sea0, sea1, 12, 2);
		int xPos = enemyTimer * 22 << 8;
		drawWaveLayer(cx, 50, 0, 676, 36, 2, false);
		int scale = 51200;
		drawSpriteAt(enemyTimer * 22 << 9, cx, 60, 684, 40);
		drawSpriteAt(enemyTimer * 22 << 9, cx, 60, 685, 36);
		drawSpriteColumns(cx, 71, 0, 4, scale, scale * 5, 680, 33);
		int frameX = screenX(xPos, 75);
		int frameY = screenY(cx, 75);
		// Copies run leftward from the projected position until they pass the screen edge.
		for (; frameX > 0; frameX -= 82) {
			drawFrame(682, frameX, frameY, 40, 0);
		}
		for (int x = screenX(xPos, 75) + 114; x < 320; x += 82) {
			drawFrame(682, x, frameY, 36, 0);
		}
		drawSpriteAt(xPos, cx, 75, 683, 36);
		drawSpriteColumns(cx, 75, scale * 3 - 25600, 4, scale, scale * 5, 680, 33);
		drawPairedSprites(cx, 110, scale * 3, 6, scale, scale * 5, 678);
		drawSpriteColumns(cx, 110, 0, 6, scale * 2, scale * 6, 681, 33);
	}

	private static void drawTrail(int ip, int from, int to, boolean add2) {
		for (int w = from; w < to; w += 5) {
			int r = hash(w * 2 + ip * 2);
			int width = enemyTimer * 22 << 10;
			int trailX = r % width;
			int extra = 0;
			if (!add2) {
				// Outside the add2 case each row 5 units lower picks the next sprite frame after
				// 574.
				extra = 1 + (w - from) / 5;
			}
			drawSpriteAt(trailX, ip, w, 574 + extra, 33);
		}
	}

	private static void drawScenery2() {
		int cx = mapHeightTiles * 22 - 22 << 10;
		int sky0 = 2438196;
		int sky1 = 4346729;
		int sky2 = 5858857;
		int sea0 = 5201190;
		int topY = screenY(-cx, 14);
		int midY = screenY(cx >> 1, 14);
		int bottomY = screenY(cx, 14);
		int waterTop = screenY(cx, 94);
		drawGradientRect(0, topY, 320, midY - topY, sky0, sky1, 12, 1);
		drawGradientRect(0, midY, 320, bottomY - midY, sky1, sky2, 12, 0);
		drawGradientRect(0, bottomY, 320, waterTop - bottomY, sky2, sea0, 12, 2);
		int frameX = screenX(enemyTimer * 22 << 9, 16);
		int frameY = screenY(cx, 16);
		drawRepeatedRow(cx - 1689600, 9, tick << 6, 565, 20);
		drawParallax(cx - 1914880, 9, 566, tick << 7, false);
		drawRepeatedRow(cx, 9, 0, 572, 36);
		drawFrame(573, screenX(enemyTimer * 22 << 9, 12), screenY(cx, 12), 33, 0);
		drawFrame(567, frameX, frameY, 36, 0);
		drawFrame(568, frameX + 97, frameY, 36, 0);
		int mirror = 4;
		drawFrame(567, frameX, frameY, 40, mirror);
		drawFrame(568, frameX - 97, frameY, 40, mirror);
		int orient = 6;
		drawTiledRow(cx, 18, 0, 571, 36, orient);
		drawTiledRow(cx, 24, 0, 570, 36, orient);
		drawTiledRow(cx, 30, 0, 569, 36, orient);
		drawTrail(cx, 44, 59, true);
		drawTrail(cx, 59, 89, false);
		int actorY = screenY(cx, 94) - 21;
		int span = fixedDivide(enemyTimer * 22, 94) << 10;
		// tick<<6 modulo twice the span sweeps the sprite from +span down to -span, then it jumps
		// back.
		drawFrame(564, screenX(span - (tick << 6) % (span + span), 94), actorY, 36, 0);
		// Two sprites drifting along a path built from the sine table
		for (int i = 0; i < 2; i++) {
			int frame = 562 + ((tick >> 8) + i) % 2;
			int phase = (tick >> 6) + (i << 6);
			// The sum of two sine terms at different rates gives a path that does not repeat every
			// cycle; the (i<<6) offset keeps the two sprites apart.
			int dx = (sinTable[phase % 360] + (sinTable[(phase / 2 + 42) % 360] >> 1)) * 22 * 3 >> 3;
			int dy = (sinTable[(phase + 90) % 360] + (sinTable[(phase * 2 + 74) % 360] >> 1)) * 22 * 3 >> 3;
			drawSpriteAt(dx + (enemyTimer * 22 << 8), dy + (cx - 1126400), 14, frame, 3);
		}
	}

	private static void drawScenery1() {
		int cx = mapHeightTiles * 22 - 22 << 10;
		// An achievementCount of -1 puts the sea at the map bottom; otherwise it sits at a quarter
		// of the map height.
		int seaTop = achievementCount == -1 ? cx : (mapHeightTiles * 22 >> 2) - 22 << 10;
		int sky0 = 3258623;
		int sky1 = 11724031;
		int sky2 = 3258623;
		int sky3 = 11724031;
		int sea0 = 6930510;
		int sea1 = 11252276;
		int shoreY = seaTop - fixedDivide(28672, 22);
		int y = shoreY - fixedDivide(15872, 20);
		int stripeTop = screenY(-seaTop, 24);
		int stripeBottom = screenY(y, 24);
		int seaY = screenY(seaTop, 24);
		int seaH = screenY(seaTop, 104) - seaY;
		int stripe = fixedDivide(44, 20) << 10;
		int left = projectLeft(20);
		// Stepping back to a multiple of the stripe width, minus one more stripe, keeps the
		// alternating stripes anchored to the world so they scroll without gaps at the left edge.
		int x = screenX(left - (left % stripe) - stripe, 20);
		// Each step draws two 22-pixel stripes, so the 44-pixel stride matches their combined
		// width.
		for (int x1 = x; x1 < 320; x1 += 44) {
			drawGradientRect(x1, stripeTop, 22, stripeBottom - stripeTop, sky0, sky1, 12, 1);
			drawGradientRect(x1 + 22, stripeTop, 22, stripeBottom - stripeTop, sky2, sky3, 12, 1);
		}
		drawGradientRect(0, seaY, 320, seaH, sea0, sea1, 12, 2);
		drawRepeatedRow(y, 16, 0, 781, 36);
		drawWaveLayer(shoreY, 18, 0, 2, 36, 2, false);
		drawSpriteAt(0, y - shoreY, 20, 4, 36);
		drawWaveLayer(seaTop, 24, 0, 0, 36, 2, false);
		int sea2 = seaTop + fixedDivide(37600, 32);
		drawWaveLayer(sea2, 32, 0, 782, 36, 2, true);
		int baseX = enemyTimer * 22 << 9;
		drawSpriteAt(baseX * 600 >> 8, sea2, 34, 784, 33);
		drawSpriteAt(baseX * 400 >> 8, sea2, 35, 784, 33);
		drawSpriteAt(baseX * 100 >> 8, sea2, 36, 784, 33);
		drawSpriteAt(baseX * 20 >> 8, sea2, 37, 784, 33);
		drawSpriteAt(baseX, sea2, 38, 784, 33);
	}

	private static void drawScenery() {
		// Values other than 1 to 3 draw no scenery.
		switch (bulletCount) {
		case 1:
			drawScenery1();
			return;
		case 2:
			drawScenery2();
			return;
		case 3:
			drawScenery3();
			return;
		default:
		}
	}

	private static void handleInput(int keyStates) {
		inputPending = true;
		if (inMenu) {
			if (isKeyInGroup(keyStates, 393224)) {
				// The position is scaled by 22/16 and its low 10 bits are cleared, snapping the
				// target to a whole unit in 10-bit fixed point.
				setCameraTarget(cameraPos2[0] * 22 / 16 >> 10 << 10, cameraPos2[1] * 22 / 16 >> 10 << 10, false);
				stopAllSounds();
				inMenu = false;
				return;
			}
			if (inputPending && isKeyInGroup(keyStates, 131103)) {
				pauseGame();
				resetKeys();
			}
			return;
		}
		if (inLevel) {
			handleLevelKeys(keyStates);
			return;
		}
		if (isDragging) {
			handleKeyInput2(keyStates);
			return;
		}
		switch (ammo2) {
		case 5:
		case 20:
		case 21:
		case 22:
			handleKeyInput2(keyStates);
			return;
		case 10:
			if ((controlFlags & 1) != 0 && isKeyInGroup(keyStates, 262158)) {
				setScene(12);
			}
			if (isKeyInGroup(keyStates, 196626)) {
				if ((controlFlags & 8) != 0) {
					setScene(11);
				}
				return;
			}
			if ((controlFlags & 2) != 0) {
				if (isKeyDown(131078)) {
					angle2 -= 256;
					wrapAngle();
				}
				if (isKeyDown(131076)) {
					angle2 += 256;
					wrapAngle();
				}
				// bottomMargin mirrors angle2 and dragStart records when the key press began, so
				// updateControls can measure how long it has been held.
				bottomMargin = angle2;
				dragStart = cameraPos;
			}
			break;
		case 11:
			if (!isKeyInGroup(keyStates, 196626) && !isKeyInGroup(keyStates, 262158)) {
				break;
			}
			setScene(10);
			return;
		case 12:
			if ((controlFlags & 16) != 0) {
				// The first direction press sets one of eight headings 11520 apart (an eighth of
				// the 92160 turn); later presses only nudge an axis heading toward a diagonal.
				if (!angleLatched) {
					if (isKeyInGroup(keyStates, 131074)) {
						angle2 = 0;
						angleLatched = true;
					} else if (isKeyInGroup(keyStates, 131078)) {
						angle2 = 23040;
						angleLatched = true;
					} else if (isKeyInGroup(keyStates, 131072)) {
						angle2 = 46080;
						angleLatched = true;
					} else if (isKeyInGroup(keyStates, 131076)) {
						angle2 = 69120;
						angleLatched = true;
					} else if (isKeyInGroup(keyStates, 107)) {
						angle2 = 11520;
						angleLatched = true;
					} else if (isKeyInGroup(keyStates, 101)) {
						angle2 = 34560;
						angleLatched = true;
					} else if (isKeyInGroup(keyStates, 99)) {
						angle2 = 57600;
						angleLatched = true;
					} else if (isKeyInGroup(keyStates, 105)) {
						angle2 = 80640;
						angleLatched = true;
					}
				} else if (isKeyInGroup(keyStates, 131074)) {
					if (angle2 == 69120) {
						angle2 = 80640;
					} else if (angle2 == 23040) {
						angle2 = 11520;
					}
				} else if (isKeyInGroup(keyStates, 131078)) {
					if (angle2 == 46080) {
						angle2 = 34560;
					} else if (angle2 == 0) {
						angle2 = 11520;
					}
				} else if (isKeyInGroup(keyStates, 131072)) {
					if (angle2 == 69120) {
						angle2 = 57600;
					} else if (angle2 == 23040) {
						angle2 = 34560;
					}
				} else if (isKeyInGroup(keyStates, 131076)) {
					if (angle2 == 46080) {
						angle2 = 57600;
					} else if (angle2 == 0) {
						angle2 = 80640;
					}
				}
			}
			if (isKeyInGroup(keyStates, 196626)) {
				setScene(26);
				return;
			}
			break;
		case 27:
			// Each direction key only counts when its bit is set in actionMask; a match switches
			// to scene 12 and re-runs input so the same key press also picks the heading there.
			if (isKeyInGroup(keyStates, 131076) && (actionMask & 8) != 0
					|| isKeyInGroup(keyStates, 131078) && (actionMask & 16) != 0
					|| isKeyInGroup(keyStates, 131072) && (actionMask & 2) != 0
					|| isKeyInGroup(keyStates, 131074) && (actionMask & 64) != 0
					|| isKeyInGroup(keyStates, 99) && (actionMask & 1) != 0
					|| isKeyInGroup(keyStates, 101) && (actionMask & 4) != 0
					|| isKeyInGroup(keyStates, 105) && (actionMask & 32) != 0
					|| isKeyInGroup(keyStates, 107) && (actionMask & 128) != 0) {
				ammo2 = 12;
				// This recursion ends because ammo2 is now 12, which never reaches this branch
				// again.
				handleInput(keyStates);
			}
			break;
		case 29:
			return;
		default:
			if (isKeyInGroup(keyStates, 262158)) {
				setScene(10);
			}
			break;
		}
		// Only branches ending in break reach here; branches that return skip the pause check for
		// this key press.
		if (inputPending && isKeyInGroup(keyStates, 131103)) {
			pauseGame();
			resetKeys();
		}
	}

	// Keeps angle2 within one full turn (92160 units)
	private static void wrapAngle() {
		while (angle2 < 0) {
			angle2 += 92160;
		}
		while (angle2 >= 92160) {
			angle2 -= 92160;
		}
	}

	private static void updateControls() {
		if (ammo2 == 10) {
			if ((controlFlags & 2) != 0) {
				boolean leftHeld = isKeyDown(131076);
				boolean rightHeld = isKeyDown(131078);
				if (leftHeld || rightHeld) {
					int delta = cameraPos - dragStart;
					// Holding a turn key for fewer than 50 units past dragStart only gives the
					// single 256 step from handleInput; continuous turning starts after that.
					if (delta >= 50) {
						int rate = deltaTicks;
						if (rate > 100) {
							rate = 100;
						}
						delta -= 50;
						if (delta > 1000) {
							delta = 1000;
						}
						// After subtracting 50 and capping, delta is 0..1000, so the scaled factor
						// runs 1..180; shifted left 8 and scaled by rate/1000 with rate at most
						// 100, e.g. delta 1000, rate 100 gives 180<<8=46080, times 100/1000 = 4608
						// per tick.
						int step = (1 + 179 * delta / 1000 << 8) * rate / 1000;
						// With rate capped at 100 the step can reach only 4608, so this cap never
						// binds unless the rate cap is raised.
						if (step > 10000) {
							step = 10000;
						}
						if (leftHeld) {
							angle2 += step;
						} else {
							angle2 -= step;
						}
						wrapAngle();
						bottomMargin = angle2;
					}
				}
			}
			if ((controlFlags & 4) != 0) {
				int rate = deltaTicks;
				if (rate > 100) {
					rate = 100;
				}
				// The value is held within 3072..10240; each tick moves it by rate<<3, at most
				// 800.
				if (isKeyDown(131072) && bossAttackTimer < 10240) {
					bossAttackTimer += rate << 3;
					if (bossAttackTimer > 10240) {
						bossAttackTimer = 10240;
					}
				}
				if (isKeyDown(131074) && bossAttackTimer > 3072) {
					bossAttackTimer -= rate << 3;
					if (bossAttackTimer < 3072) {
						bossAttackTimer = 3072;
					}
				}
			}
		}
		if (ammo2 == 11) {
			int dx = 0;
			int dy = 0;
			// A diagonal key sets both axes; a later check overwrites an earlier one, so opposite
			// keys held together resolve to the last one tested.
			if (isKeyDown(131078) || isKeyDown(101) || isKeyDown(107)) {
				dx = frameDelta * 256;
			}
			if (isKeyDown(131076) || isKeyDown(99) || isKeyDown(105)) {
				dx = -frameDelta * 256;
			}
			if (isKeyDown(131072) || isKeyDown(101) || isKeyDown(99)) {
				dy = -frameDelta * 256;
			}
			if (isKeyDown(131074) || isKeyDown(107) || isKeyDown(105)) {
				dy = frameDelta * 256;
			}
			setCameraTarget(cameraTargetX + dx, cameraTargetY + dy, false);
		}
	}

	private static int getTierIndex(int value) {
		// While bonusUnlocked is set the top tier is returned whatever the value.
		if (bonusUnlocked) {
			return 7;
		}
		// thresholds[0] stays 0, so any value of 0 or more gives at least tier 0 and a negative
		// value also gives tier 0; the last threshold met wins, e.g. 70 gives tier 4.
		int[] thresholds = new int[8];
		thresholds[1] = 8;
		thresholds[2] = 16;
		thresholds[3] = 40;
		thresholds[4] = 64;
		thresholds[5] = 85;
		thresholds[6] = 105;
		thresholds[7] = 130;
		int tier = 0;
		for (int i = 0; i < thresholds.length; i++) {
			if (value >= thresholds[i]) {
				tier = i;
			}
		}
		return tier;
	}

	private static void initBuffers() {
		particles = new int[6000];
		// Every slot starts at -1, marking it as holding no particle yet.
		for (int i = 0; i < particles.length; i++) {
			particles[i] = -1;
		}
		particleCount = 0;
		particleTemplates = new int[147];
		// 147 template ints at seven per template gives 21 flags, one per template.
		particleActive = new boolean[particleTemplates.length / 7];
	}

	private static void releaseBuffers() {
		particles = null;
		particleTemplates = null;
		particleActive = null;
	}

	// Seven entries per template
	private static void initTable() {
		accumulator = 0;
		particleCount = 0;
		particleTemplates[0] = 2;
		particleTemplates[1] = 3072;
		particleTemplates[2] = 20480;
		particleTemplates[3] = 1;
		particleTemplates[4] = 0;
		particleTemplates[5] = 35;
		particleTemplates[6] = 1;
		particleTemplates[7] = 0;
		particleTemplates[8] = 3072;
		particleTemplates[9] = 20480;
		particleTemplates[10] = 1;
		particleTemplates[11] = -97;
		particleTemplates[12] = 85;
		particleTemplates[13] = 1;
		particleTemplates[14] = 4;
		particleTemplates[15] = 6400;
		particleTemplates[16] = 20480;
		particleTemplates[17] = 0;
		particleTemplates[18] = 80;
		particleTemplates[19] = 16;
		particleTemplates[20] = 1;
		particleTemplates[21] = 431;
		particleTemplates[22] = 4224;
		particleTemplates[23] = 20480;
		particleTemplates[24] = 0;
		particleTemplates[25] = 239;
		particleTemplates[26] = 64;
		particleTemplates[27] = 1;
		particleTemplates[28] = 433;
		particleTemplates[29] = 3328;
		particleTemplates[30] = 20480;
		particleTemplates[31] = 0;
		particleTemplates[32] = 45;
		particleTemplates[33] = 195;
		particleTemplates[34] = 1;
		particleTemplates[35] = 433;
		particleTemplates[36] = 3584;
		particleTemplates[37] = 20480;
		particleTemplates[38] = 0;
		particleTemplates[39] = 85;
		particleTemplates[40] = 210;
		particleTemplates[41] = 1;
		particleTemplates[42] = 433;
		particleTemplates[43] = 3840;
		particleTemplates[44] = 20480;
		particleTemplates[45] = 0;
		particleTemplates[46] = 245;
		particleTemplates[47] = 211;
		particleTemplates[48] = 1;
		particleTemplates[49] = 436;
		particleTemplates[50] = 5248;
		particleTemplates[51] = 20480;
		particleTemplates[52] = 0;
		particleTemplates[53] = 40;
		particleTemplates[54] = 95;
		particleTemplates[55] = 0;
		particleTemplates[56] = 438;
		particleTemplates[57] = 7169;
		particleTemplates[58] = 20480;
		particleTemplates[59] = 0;
		particleTemplates[60] = 18;
		particleTemplates[61] = 161;
		particleTemplates[62] = 0;
		particleTemplates[63] = 434;
		particleTemplates[64] = 5504;
		particleTemplates[65] = 20480;
		particleTemplates[66] = 0;
		particleTemplates[67] = 40;
		particleTemplates[68] = 166;
		particleTemplates[69] = 0;
		particleTemplates[70] = 433;
		particleTemplates[71] = 2176;
		particleTemplates[72] = 20480;
		particleTemplates[73] = 0;
		particleTemplates[74] = 5;
		particleTemplates[75] = 186;
		particleTemplates[76] = 1;
		particleTemplates[77] = 433;
		particleTemplates[78] = 2432;
		particleTemplates[79] = 20480;
		particleTemplates[80] = 0;
		particleTemplates[81] = 275;
		particleTemplates[82] = 237;
		particleTemplates[83] = 1;
		particleTemplates[84] = 432;
		particleTemplates[85] = 2560;
		particleTemplates[86] = 3072;
		particleTemplates[87] = 0;
		particleTemplates[88] = 111;
		particleTemplates[89] = 161;
		particleTemplates[90] = 0;
		particleTemplates[91] = 437;
		particleTemplates[92] = 6656;
		particleTemplates[93] = 20480;
		particleTemplates[94] = 0;
		particleTemplates[95] = 150;
		particleTemplates[96] = 136;
		particleTemplates[97] = 0;
		particleTemplates[98] = 12;
		particleTemplates[99] = 0;
		particleTemplates[100] = 20480;
		particleTemplates[101] = 0;
		particleTemplates[102] = 140;
		particleTemplates[103] = 161;
		particleTemplates[104] = 1;
		particleTemplates[105] = 435;
		particleTemplates[106] = 5888;
		particleTemplates[107] = 20480;
		particleTemplates[108] = 0;
		particleTemplates[109] = 240;
		particleTemplates[110] = 30;
		particleTemplates[111] = 0;
		particleTemplates[112] = 430;
		particleTemplates[113] = 6912;
		particleTemplates[114] = 20480;
		particleTemplates[115] = 0;
		particleTemplates[116] = 187;
		particleTemplates[117] = 132;
		particleTemplates[118] = 1;
		particleTemplates[119] = 9;
		particleTemplates[120] = 4608;
		particleTemplates[121] = 20480;
		particleTemplates[122] = 0;
		particleTemplates[123] = 104;
		particleTemplates[124] = 186;
		particleTemplates[125] = 1;
		particleTemplates[126] = 9;
		particleTemplates[127] = 4864;
		particleTemplates[128] = 20480;
		particleTemplates[129] = 0;
		particleTemplates[130] = 239;
		particleTemplates[131] = 203;
		particleTemplates[132] = 1;
		particleTemplates[133] = 426;
		particleTemplates[134] = 7680;
		particleTemplates[135] = 20480;
		particleTemplates[136] = 0;
		particleTemplates[137] = 192;
		particleTemplates[138] = 221;
		particleTemplates[139] = 0;
		particleTemplates[140] = 427;
		particleTemplates[141] = 7680;
		particleTemplates[142] = 20480;
		particleTemplates[143] = 0;
		particleTemplates[144] = 190;
		particleTemplates[145] = 153;
		particleTemplates[146] = 0;
		// All templates start inactive except index 10, which is switched on below.
		for (int i = 0; i < particleActive.length; i++) {
			particleActive[i] = false;
		}
		// Index 10 covers template entries 70..76.
		particleActive[10] = true;
	}

	private static void spawnParticles(int x, int y, int count, int baseLife, int range, int kind) {
		for (int i = 0; i < count; i++) {
			// nextRandomPositive() % 1600 yields 0..1599, so each velocity component lands in
			// -800..799.
			int vx = -800 + nextRandomPositive() % 1600;
			int vy = -800 + nextRandomPositive() % 1600;
			// Each particle takes six consecutive ints: x and y in 10-bit fixed point, x and y
			// velocity, kind, then lifetime; 6000 ints hold exactly 1000 particles.
			particles[particleCount * 6] = x << 10;
			particles[particleCount * 6 + 1] = y << 10;
			particles[particleCount * 6 + 2] = vx;
			particles[particleCount * 6 + 3] = vy;
			particles[particleCount * 6 + 4] = kind;
			// range must be nonzero or the modulo throws ArithmeticException; lifetime ends up in
			// baseLife..baseLife+range-1.
			particles[particleCount * 6 + 5] = baseLife + nextRandomPositive() % range;
			// The write index wraps at 1000, so once the ring is full the oldest slots are
			// overwritten rather than the array overflowing; particleCount is a ring cursor, not a
			// live count.
			particleCount = (particleCount + 1) % 1000;
		}
	}
}
