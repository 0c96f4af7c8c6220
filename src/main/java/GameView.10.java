import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas implements Runnable,
		CommandListener {

	public static short[][] shortBlocks;
	public static byte[] packedData = new byte[52293];
	public static int[] lookupTable = new int[833];
	public static int tileWidth;
	public static int[] tempData;
	public static int coinCount = 0;
	public static int speedLimit = 100;
	public static Font boldFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
	public static Font smallFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
	public static int fillColor;
	public static int stateIndex = -1;
	public static int tileHeight;
	public static int spriteCount;
	public static int cellCount;
	public static int gameTime;
	public static int frameDelta;
	public static boolean dirty;
	public static int cursorX;
	public static int cursorY;
	public static byte[] cellGrid;
	public static boolean initialized;
	public static int cameraX;
	public static String[] strings = new String[280];
	public static boolean[] unlocked = new boolean[175];
	public static int rewardValue = 0;
	public static Graphics graphics;
	public static boolean dirty2;
	public static boolean idle;
	public static int defense;
	public static int cameraY;
	public static int pageIndex;
	public static int bitmapHeight;
	public static int introStep;
	public static int mineralCount;
	public static int deathCount;
	public static String statusText;
	public static int armyStrength;
	public static int controlOffset;
	public static int lastX;
	public static int lastY;
	public static int moveOffset;
	public static int healthPoints;
	public static int animationFrame;
	public static int messageTimer;
	public static int messageDuration;
	public static int fontHeight;
	public static String promptText;
	public static int leftMargin;
	public static int hudY;
	public static int hudW;
	public static int introCount;
	public static int columnIndex;
	public static int focusY;
	public static int[] sinTable;
	public static int[] cosTable;
	public static int mapWidthTiles;
	public static int mapHeightTiles;
	public static short[] spriteIds;
	public static short[] mapData;
	public static int currentLevel;
	public static int bulletTimer;
	public static int offsetY;
	public static int launchCount;
	public static int animFrame;
	public static int animTimer;
	public static int cursorIndex;
	public static int bottomBarHeight;
	public static int hitCount;
	public static int fadeLevel;
	public static int currentStage;
	public static int spawnX;
	public static int[] cameraPos2;
	public static int spawnY;
	public static int entryX;
	public static int entryY;
	public static int blinkTimer;
	public static int freeAngle;
	public static int freeRadius;
	public static int enemyTimer;
	public static int menuY;
	public static int checkSum;
	public static int dialogIndex;
	public static int dialogLength;
	public static int lineTotal;
	public static int flashY;
	public static int dropCount;
	public static int charWidth;
	public static int ghostY;
	public static int bottomMargin;
	public static boolean initialized2;
	public static int cameraPosX;
	public static int cameraPosY;
	public static int minX;
	public static int maxX;
	public static int minY;
	public static int maxY;
	public static int labelIndex;
	public static int currentStage2;
	public static int difficulty2;
	public static int bonusPool;
	public static int angle2;
	public static int angle3;
	public static int cachedTileX;
	public static int cachedTileY;
	public static int moveStep;
	public static int controlFlags;
	public static int[] particles;
	public static boolean[] particleActive;
	public static int[] particleTemplates;
	public static int messageAlpha;
	public static boolean isMessageShown;
	public static boolean isDragging;
	public static boolean endFlag;
	public static boolean inLevel;
	public static int achievementCount;
	public static int achievementTimer;
	public static boolean inCutscene;
	public static int[] achievementIds;
	public static boolean isMuted;
	public static int cameraPos;
	public static int deltaTicks;
	public static int cutsceneDeadline;
	public static int accumulator2;
	public static int ammo2;
	public static int brightness;
	public static int contrast;
	public static int langIndex;
	public static int choiceCount;
	public static int attemptCount;
	public static int messageStartTime;
	public static int hintStartTime;
	public static int bubbleX;
	public static int bubbleY;
	public static boolean inMenu;
	public static int lastScrollTime;
	public static int scrollTileX2;
	public static int scrollTileY2;
	public static int scrollAxis2;
	public static int dragX2;
	public static int dragY2;
	public static short actionMask;
	public static int camTargetX;
	public static int camTargetY;
	public static int lastStarTotal;
	public static int[] layout;
	public static boolean animationsEnabled;
	public static int cellRow;
	public static int cellCol;
	public static int cellLayer;
	public static int hintCol;
	public static boolean allCellsFilled;
	public static boolean allCellsFriendly;
	public static boolean canOpenBonus;
	public static boolean hasInput;
	public static boolean initDone;

	private static final int cINTROTIME = 2500;


	private static void resetGame() {
		cameraPos = 0;
		deltaTicks = 0;

		loadImageGroup(3);
		queueSound(2);
		loadTriggers();
		
		cameraPos2 = new int[14];
		loadParticles();
		initNeighbors();
		loadTriggers();
		setMode(1);

		loadStage(3);
		
		updateSceneOffsets();

		initCamera();

		achievementIds = readIntBlock( 0, 5316, 288, (int[]) null );
		

		accumulator2 = 0;
		currentStage2 = -1;
		loadLevel(0);
		bonusPool = 144000;
	}


	private static void loadLevel(int stage) {
		inCutscene = false;
		switch ( stage ) {
		case 0: case 1:
			inCutscene = true;
			angle3 = 0;
			// Case 0 falls through to nothing else. In the cases below, each group of cutscene
			// stages falls through into the camera target of the plain stage listed after it, so
			// the missing breaks are needed.
			cameraPos2[ 0 ] = 16384 + hash( stage * 2 + 420 ) % 32768;
			cameraPos2[ 1 ] = -65536 - (hash( stage * 2 + 999 ) % 32768);
			setCameraTarget( 0, 0, true );
			break;
		case 3: case 4:
			inCutscene = true;
			angle3 = 10000;
			angle2 = 16640 + hash( stage * 3 + 689 ) % 5000;
			cameraPos2[ 0 ] = 196608;
			cameraPos2[ 1 ] = 49152;
		// Stages 3 and 4 deliberately fall through to here, so they share stage 2's camera target
		// after setting their own cutscene start.
		case 2:
			setCameraTarget( 563200, 67584, false );
			break;
		case 6: case 7: case 8: case 9:
			inCutscene = true;
			angle3 = 5500;
			angle2 = 26880;
			cameraPos2[ 0 ] = 212992;
			cameraPos2[ 1 ] = 212992;
		case 5:
			setCameraTarget( 788480, 315392, false );
			break;
		case 11: case 12: case 13: case 14:
			inCutscene = true;
			angle3 = 11000;
			angle2 = 67840 + hash( stage * 38 + 98 ) % 1280;
			cameraPos2[ 0 ] = 163840;
			cameraPos2[ 1 ] = 262144;
		case 10:
			setCameraTarget( 0, 428032, false );
			break;
		case 16: case 17: case 18: case 19: case 20: case 21:
			inCutscene = true;
			angle3 = 0;
			cameraPos2[ 0 ] = 311296 + nextRandomPositive() % 1024;
			cameraPos2[ 1 ] = 294912;
		case 15:
			setCameraTarget( 382976, 630784, false );
			break;
		case 23: case 24: case 25:
			inCutscene = true;
			angle3 = 0;
			cameraPos2[ 0 ] = 442368;
			cameraPos2[ 1 ] = 524288;
		case 22:
			setCameraTarget( 675840, 968704, false );
			break;
		case 27: case 28: case 29: case 30: case 31: case 32: case 33:
			inCutscene = true;
			angle3 = 7000;
			angle2 = 45 * 1024;
			cameraPos2[ 0 ] = 64 << 10;
			cameraPos2[ 1 ] = 786432;
		case 26:
			setCameraTarget( 0, 901120, false );
			break;
		// Stage 99 returns before initShip and the text box, so achievementIds is never indexed
		// with 99 * 2. It also stops updateGameplay, because renderFrame checks for 99 first.
		case 99: // end of the text: show closing message
			drawMessage( 96 );
			achievementCount = stage;
			achievementTimer = 0;
			return;
		default:
			setCameraTarget( 337920, 1261568, false );
			break;
		}

		initShip();
		blinkTimer = nextRandomPositive() % 92160;

		String str = "";
		// achievementIds holds two string indices per stage, so stage n reads entries 2n and 2n+1.
		// An entry of -1 means the stage has no text, and str then stays empty.
		if ( achievementIds[ stage * 2 ] != -1 ) {
			// Only the closing text at count 35 leaves out the "1:" and "2:" prefixes. Every other
			// stage labels its two lines.
			if ( achievementCount == 35 ) {
				str = str + strings[ achievementIds[ stage * 2 ] ] + strings[ achievementIds[ stage * 2 + 1 ] ];
			} else {
				str = str + "\u00131:" + strings[ achievementIds[ stage * 2 ] ] + "\u00132:" + strings[ achievementIds[ stage * 2 + 1 ] ];
			}
		}

		drawTextInBox( 0xA003, str, 0, 0, 320,
						stage == 35 ? 10000 : 240, 1, 1, stage < 24 ? 4 : 8,
						true );
		achievementCount = stage;
		achievementTimer = 0;
	}

	private static void updateGameplay() {
		deltaTicks = frameDelta;
		cameraPos += deltaTicks;
		achievementTimer += deltaTicks;
		accumulator2 += deltaTicks;
		// After 3000 ms each stage moves on to the next one. It stops at 35, so the closing text
		// stays until its scroll check below fires.
		if ( ( achievementTimer > 3000 ) && ( achievementCount < 35 ) ) {
			loadLevel(achievementCount + 1);
		}
		// scrolling text has left the screen
		if (240 - ( 240 * achievementTimer >> 13 )
				+ ( healthPoints + 1 ) * getFontHeight(0xA003) < 0
				&& achievementCount == 35) {
			loadLevel(99);
		}
		
		// Cutscene physics runs in fixed 25 ms steps whatever the frame rate. Any leftover time
		// carries over to the next frame in accumulator2.
		while (accumulator2 > 25) {
			accumulator2 -= 25;
			if ( inCutscene ) {
				updateFrame();
				updateScene(cameraPos2[2], cameraPos2[3]);
			}
		}
		moveCamera();
		idle = false;
	}

	
	private static void renderFrame() {
		// At 99 the game only shows the closing message and the soft keys. No gameplay update
		// runs.
		if (achievementCount == 99) {
			updateSelectionArrows();
			drawSoftKeys( 29, -1 );
		} else {
			updateGameplay();
			drawIntroScenery();
			if (inCutscene) {
				drawScene(true);
			}
			drawMap(cameraPosX >> 10, cameraPosY >> 10);
			if (inCutscene) {
				drawScene(false);
			}


			if (achievementCount == 35) {
				fillColor = 0;
				graphics.setColor( 0xFFFFFF );
				drawLayout( 0xA003, 0, 240 - ( 240 * achievementTimer >> 13 ), 0 );
			} else {
				fillColor = 0;
				graphics.setColor( 0xFFFFFF );
				drawLayout( columnIndex, hudY, hudW, focusY );
			}
		}
	}
	
	
	private static void resetState() {
		initialized2 = false;
		initOnce();
		
		achievementCount = -1;		
		particles = null;
		particleTemplates = null;
		particleActive = null;
		initSinCosTables();

		cellRow = 0;
		cellCol = 0;
		cellLayer = 0;
		layout = readIntBlock( 4, 0, 1296, (int[]) null );

		currentLevel = -1;
		currentStage = -1;
		
		spriteIds = readShortBlock( 0, 0, 568, (short[]) null );

		messageStartTime = 0;
		hintStartTime = 0;
		isDragging = false;
		inLevel = false;
		inMenu = false;
		endFlag = false;

		// 255 sets all eight bits, so all eight direction arrows in renderScene start enabled.
		actionMask = 255;

		resetLevelState();

		initDone = true;
	}


	private static void checkCellCompletion() {
		allCellsFilled = true;
		allCellsFriendly = true;
		canOpenBonus = true;
		
		for ( int i = 0; i < 3; ++i ) {
			// Row 0 has six columns and the other rows have five. A row's layout block is 36 * 3
			// ints and a column's is 6 * 3, with the cell count at offset 1 and per-cell triples
			// starting at offset 3.
			for (int j = 0; j < 5 + ( i != 0 ? 0 : 1 ); ++j) {
				for (int nn = 0; nn < layout[ i * 36 * 3 + j * 6 * 3 + 1]; ++nn) {
					// cellGrid keeps a 3-byte header, then 30 bytes per row and 5 per column. A
					// state of 0 counts as not filled, and a state below 2 counts as not friendly.
					byte kn = cellGrid[ 3 + i * 6 * 5 + j * 5 + nn ];
					if ( kn == 0 ) {
						allCellsFilled = false;
					}
					if ( kn < 2 ) {
						allCellsFriendly = false;
					}
					if ( getBest( i, j, nn ) <= layout[ i * 36 * 3 + j * 6 * 3 + 3 + nn * 3 + 2]) {
						// Cell (0,0) never blocks canOpenBonus, even when its best score is not
						// above the threshold.
						if ( i != 0 || j != 0 ) {
							canOpenBonus = false;
						}
					}
				}
			}
		}
	}
	
	
	private static void initSession() {
		loadImageGroup(3);
		loadStrings(3);
		queueSound(2);
		loadTriggers();
		
		cameraPos2 = new int[14];
		initCamera();

		loadParticles();

		loadStage(-1);
		initNeighbors();
		
		isMuted = false;
		cameraPos = 0;
		deltaTicks = 0;
		cutsceneDeadline = 0;
		achievementCount = -1;
		isMessageShown = false;
		angle2 = 135 * 256;
		angle3 = 26 * 256;
		brightness = -1;
		contrast = -1;
		bottomMargin = angle2;
		ammo2 = 0;
		choiceCount = 0;
		
		loadStageData();
		
		setCameraTarget( cameraPos2[ 6 ], cameraPos2[ 7 ], true );

		lastStarTotal = countStars();

		hintCol = cellLayer;

		setScene(5);
		hasInput = false;
		stopAllSounds();
	}
	
	
	private static void cleanUp() {
		unloadStageData();
		freeNeighbors();
		clearAnimations();
		unloadParticles();
		cameraPos2 = null;
		unloadTriggers();
		releaseSoundGroup( 2 );
		clearStrings( 3 );
		unloadImageGroup( 3 );		
	}
	
	
	private static void checkChecksum() {
		int t = countStars();
		// Animations are enabled only when the star total moves into a different tier since it was
		// last recorded.
		if ( getTierIndex( lastStarTotal ) != getTierIndex( t ) ) {
			animationsEnabled = true;
		}
		isMuted = true;
	}


	private static void refreshChecksum() {
		checkChecksum();
	}
	
	
	private static void setScene( int scene ) {
		resetKeys();

		// Scene 29 only sets a deadline 2500 ms ahead and returns. It does none of the other scene
		// setup and keeps accumulator2. tickScroll switches to scene 12 once the deadline passes.
		if ( scene == 29 ) {
			ammo2 = scene;
			cutsceneDeadline = gameTime + cINTROTIME;
			return;
		}
		// Scene 26 keeps the running accumulator and deadline. Every other scene restarts them.
		if ( scene != 26 ) {
			accumulator2 = 0;
			cutsceneDeadline = 0;
		}
		if ( ammo2 == 22 ) {
			choiceCount = 1;
		}

		if ( scene == 5 ) {
			initCamera();

			isDragging = false;
			// Scene 5 goes through scene 9 and then 10 by recursion. A pending choice stops it
			// there. Otherwise it goes on to 11, and after the first cell it starts the menu
			// fly-over.
			setScene(9);
			if ( choiceCount != 0 ) {
				return;
			}
			setScene( 11 );
			if ( cellRow == 0 && cellCol == 0 ) {
				return;
			}

			// Map units are scaled by 22/16, and the low 10 fractional bits are then dropped so
			// the camera lands on a whole pixel.
			setCameraTarget( cameraPos2[ 6 ] * 22 / 16
					>> 10 << 10, cameraPos2[ 7 ] * 22 / 16
					>> 10 << 10, true );
			
			scrollTileX2 = cameraPosX >> 10;
			scrollTileY2 = cameraPosY >> 10;
			scrollAxis2 = 0;
			// The fly-over starts moving toward the farther half of the map on each axis.
			dragX2 = ( scrollTileX2 < mapWidthTiles * 22 / 2 ? 1 : -1 );
			dragY2 = ( scrollTileY2 < mapHeightTiles * 22 / 2 ? 1 : -1 );
			lastScrollTime = gameTime;
			inMenu = true;
			return;
		} else if ( scene == 9 ) {
			controlFlags = 31;
			initLevel();
			
			updateSceneOffsets();

			// The angle and power saved when scene 12 started are restored here, and the -1
			// markers are cleared so the next save can happen.
			if ( brightness != -1 ) {
				angle2 = brightness;
				angle3 = contrast;
				contrast = -1;
				brightness = -1;
			}
			bottomMargin = angle2;
			blinkTimer = 0;
			langIndex = 1;
			attemptCount = 0;
			moveStep = 0;
			messageAlpha = 0;
			cachedTileX = -1;
			cachedTileY = -1;
			isMessageShown = false;
			cameraPos2[ 0 ] = cameraPos2[ 6 ];
			cameraPos2[ 1 ] = cameraPos2[ 7 ] - 1024;
			// The tables are indexed in whole degrees. angle2 keeps 8 fractional bits, so it is
			// shifted right by 8 and wrapped at 360.
			cameraPos2[ 2 ] = ( sinTable[ ( angle2 >> 8 ) % 360 ] >> 6 );
			cameraPos2[ 3 ] = ( cosTable[ ( angle2 >> 8 ) % 360 ] >> 6 );
			setScene( 10 );
			return;
		} else if ( scene == 10 ) {
			charWidth = cameraPos2[ 0 ];
			ghostY = cameraPos2[ 1 ] + 1024 * 7 / 2;
			if ( brightness != -1 ) {
				angle2 = brightness;
				angle3 = contrast;
				contrast = -1;
				brightness = -1;
			}
			messageStartTime = cameraPos;
			bubbleX = 160;
			bubbleY = 120;
			hintStartTime = cameraPos;
		}
		if ( scene == 11 ) {
			messageStartTime = cameraPos;
		}
		if ( scene == 12 ) {
			// Only the first launch saves the aim. Later retries keep the original until a scene 9
			// or 10 restores it.
			if ( brightness == -1 ) {
				brightness = angle2;
				contrast = angle3;
			}
			accumulator2 = 0;
			initShip();
			stopAllSounds();
			++attemptCount;
		}
		if ( scene == 21 ) {
			showMessage( strings[ 139 ], 22 );
			playSound( 2 + ( nextRandomPositive() >> 1 & 3 ), 160, 1 );
		}
		if ( scene == 20 ) {
			prepareCellUpdate();
			byte myCellState = 1;
			if ( cameraPos2[ 12 ] >= difficulty2 ) {
				myCellState = 2;
			}
			playSound( 6 + ( nextRandomPositive() % 3 ), 160, 1 );
			byte kn;
			// A cell's state only ever rises: the new value is kept only when it beats the stored
			// one. Cleared is 1, and 2 means the difficulty threshold was reached.
			if ( ( kn = cellGrid[ 3 + cellRow * 6 * 5 + cellCol * 5 + cellLayer ] )> myCellState ) {
				myCellState = kn;
			}
			cellGrid[ 3 + cellRow * 6 * 5 + cellCol * 5 + cellLayer ] = myCellState;

			saveOptions();

			recordBest( cellRow, cellCol, cellLayer, cameraPos2[ 10 ] );
			refreshCellCounts();
		}

		if ( scene == 22 ) {
			showMessage( strings[141], 5 );
		}
		if ( scene == 26 ) {
			showMessage( strings[142], 5 );
		}
		if ( scene == 28 ) {
			showMessage( strings[140], 22 );
			playSound( 2 + ( nextRandomPositive() >> 1 & 3 ), 160, 1 );
		}
		// ammo2 holds the current scene. It is set last so the checks above still see the previous
		// scene, for example the test for scene 22.
		ammo2 = scene;
	}

	
	private static boolean tickScroll() {
		dirty2 = true;
		if ( inMenu ) {
			// The scroll runs at one tile per 10 ms. It waits until more than 20 ms have built up,
			// and any leftover under 10 ms is dropped.
			if ( gameTime - lastScrollTime > 20 ) {
				int steps = ( ( gameTime - lastScrollTime ) / 10 );
				lastScrollTime = gameTime;

				if ( scrollAxis2 == 0 ) {
					scrollTileX2 +=  ( dragX2 * steps );
					if ( dragX2 > 0 ) {
						// When an edge is reached, the scroll steps back inside, reverses
						// direction and switches between the x and y axes. This makes a zig-zag
						// sweep over the map bounds.
						if ( scrollTileX2 >= ( maxX >> 10 ) ) {
							scrollTileX2 = ( maxX >> 10 ) - 1;
							scrollAxis2 += 1;
							scrollAxis2 &= 1;
							dragX2 = -dragX2;
						}
					} else {
						if ( scrollTileX2 <= ( minX >> 10 ) - 1 ) {
							scrollTileX2 = minX >> 10;
							scrollAxis2 += 1;
							scrollAxis2 &= 1;
							dragX2 = -dragX2;
						}
					}
				} else {
					scrollTileY2 += ( dragY2 * steps );
					if ( dragY2 > 0 ) {
						if ( scrollTileY2 >= ( maxY >> 10 ) ) {
							scrollTileY2 = ( maxY >> 10) - 1;
							scrollAxis2 += 1;
							scrollAxis2 &= 1;
							dragY2 = -dragY2;
						}
					} else {
						if ( scrollTileY2 <= ( minY >> 10 ) - 1 ) {
							scrollTileY2 = minY >> 10;
							scrollAxis2 += 1;
							scrollAxis2 &= 1;
							dragY2 = -dragY2;
						}
					}
				}
			}

			deltaTicks = frameDelta;
			cameraPos += deltaTicks;
			setCameraTarget( scrollTileX2 << 10, scrollTileY2 << 10, false );
			moveCamera();
			return !isMuted;
		}
		if ( inLevel ) {
			updateLevelCamera();
			return !isMuted;
		}
		if ( isDragging ) {
			deltaTicks = ( frameDelta * 1024 ) >> 10;
			moveCamera();
			return !isMuted;
		}
		if ( ammo2 == 27  ) {
			return !isMuted;
		}
		if ( ammo2 == 29 ) {
			
			if ( gameTime > cutsceneDeadline ) {
				ammo2 = 12;
			}
			return !isMuted;
		}
		
		deltaTicks = ( frameDelta * 1024 ) >> 10;
		cameraPos += deltaTicks;
		cutsceneDeadline += deltaTicks;

		updateControls();
		accumulator2+=deltaTicks;
		// Backlog is capped at 125 ms, which is five steps, so a long pause cannot cause a burst
		// of updates.
		if (accumulator2 > 125) {
			accumulator2 = 125;
		}
		
		while (accumulator2 >= 25) {
			accumulator2 -= 25;
			
			if (ammo2 != 22) {
				runScript( labelIndex, -1 );
			}
			
			// A step can begin a transition. The loop then stops at once and skips the remaining
			// steps.
			if ( isDragging ) {
				dirty2 = false;
				return !isMuted;
			}
			
			if (ammo2 == 12) {
				updateFrame();
				if (isDragging) {
					dirty2 = false;
					return !isMuted;
				}
				updateScene(cameraPos2[2], cameraPos2[3]);
			}
			// count the displayed score up towards the real one
			if (messageAlpha + 100 <= cameraPos2[10] ) {
				messageAlpha += 100;
			} else {
				if (messageAlpha + 10 <= cameraPos2[10]) {
					messageAlpha += 10;
				} else {
					if (messageAlpha + 1 <= cameraPos2[10]) {
						++messageAlpha;
					}
				}
			}
		}
		if ( messageAlpha > getBest( cellRow, cellCol, cellLayer ) ) {
			isMessageShown = true;
		}
		if ( ammo2 != 11 ) {
			if ( ammo2 == 10 ) {
				cameraPos2[ 2 ] = ( sinTable[ ( angle2 >> 8 ) % 360 ] >> 6 );
				cameraPos2[ 3 ] = ( cosTable[ ( angle2 >> 8 ) % 360 ] >> 6 );

				// The aim look-ahead is clamped to half the view width in whole 22-pixel tiles,
				// plus half a tile. For example, with bulletTimer 0 the limit is (160/22 - 1) * 22
				// + 11 = 143 pixels.
				int shiftX = cameraPos2[ 2 ] * ( ( ( ( ( 320 - bulletTimer ) / 2 ) / 22 - 1 ) * 22 + 11 ) * 3 / 2 );
				int shiftY = cameraPos2[ 3 ] * ( ( ( ( ( 240 - offsetY ) / 2 ) / 22 - 2 ) * 22 + 11 ) * 3 / 2 );
				if ( shiftX < -( ( ( ( ( 320 - bulletTimer ) / 2 ) / 22 - 1 ) * 22 + 11 ) << 10 ) ) {
					shiftX = -( ( ( ( ( 320 - bulletTimer ) / 2 ) / 22 - 1 ) * 22 + 11 ) << 10);
				} else if ( shiftX > ( ( ( ( 320 - bulletTimer ) / 2 ) / 22 - 1 ) * 22 + 11 ) << 10) {
					shiftX = ( ( ( ( 320 - bulletTimer ) / 2 ) / 22 - 1 ) * 22 + 11 ) << 10;
				}
				if ( shiftY < -( ( ( ( ( 240 - offsetY ) / 2 ) / 22 - 2 ) * 22 + 11 ) << 10 ) ) {
					shiftY = -( ( ( ( ( 240 - offsetY ) / 2 ) / 22 - 2 ) * 22 + 11 ) << 10 );
				} else if ( shiftY > ( ( ( ( 240 - offsetY ) / 2 ) / 22  - 2 ) * 22 + 11 ) << 10 ) {
					shiftY = ( ( ( ( 240 - offsetY ) / 2 ) / 22 - 2 ) * 22 + 11 ) << 10;
				}
				camTargetX = ( ( cameraPos2[ 0 ] * 22 / 16 ) >> 10 << 10 ) + shiftX;
				camTargetY = ( ( cameraPos2[ 1 ] * 22 / 16 ) >> 10 << 10 ) + shiftY;
				setCameraTarget( camTargetX, camTargetY, false );
			} else if ( ( cameraPos2[ 13 ] & 4 ) == 0 ) {
				int tx = ( cameraPos2[ 0 ] * 22 / 16 ) >> 10 << 10;
				int ty = ( cameraPos2[ 1 ] * 22 / 16 ) >> 10 << 10;
				// Over the first 40 steps after aiming, the camera blends linearly from the aim
				// target to the ship.
				if ( moveStep < 40 ) {
					tx = ( tx * moveStep / 40 )
							+ ( camTargetX * ( 40 - moveStep ) / 40 );
					ty = ( ty * moveStep / 40 )
							+ ( camTargetY * ( 40 - moveStep ) / 40 );
				}
				setCameraTarget( tx, ty, true );
			}
		}
		moveCamera();
		return !isMuted;
	}

	private static void renderScene() {
		setClip( bulletTimer, offsetY, 320 - bulletTimer, 240 - offsetY );

		drawScenery();
		drawScene( true );
		drawMap( cameraPosX >> 10, cameraPosY >> 10 );

		if ( ammo2 != 26 && ammo2 != 27 ) {
			drawOrbit(
					( ( 320 - bulletTimer ) / 2 ) + ( bulletTimer + ( ( charWidth * 22 / 16 ) >> 10 ) - ( cameraPosX >> 10 ) ),
					( ( 240 - offsetY ) / 2 ) + ( offsetY + ( ( ghostY * 22 / 16 ) >> 10 ) - ( cameraPosY >> 10 ) ),
					bottomMargin >> 8, ( angle3 - 3072 ) * 256 / ( 10240 - 3072 ) );
		}

		drawScene( false );

		setClip( 0, 0, 320, 240 );

		graphics.setColor( 0x7F0010 );
		if ( launchCount > 0 ) {
			graphics.fillRect( 0, 0, 320, launchCount );
		}
		if ( animFrame < 240 ) {
			graphics.fillRect( 0, animFrame, 320, bottomBarHeight );
		}
		if ( animTimer > 0 ) {
			graphics.fillRect( 0, launchCount, animTimer, hitCount );
		}
		if ( cursorIndex < 320 ) {
			graphics.fillRect( cursorIndex, launchCount, fadeLevel, hitCount );
		}
		if ( !inMenu ) {
			if ( inLevel ) {
				drawLevelOverlay();
			} else if ( isDragging ) {
				drawTransition();
			}
			if ( !isDragging && !inLevel ) {
				if ( ammo2 == 12 ) {
					if ( dialogLength > 0) {
						graphics.setColor( 0xFFFFFF );
						drawStringAligned( flashY + "",
								( ( 320 - bulletTimer ) / 2 ) + ( bulletTimer + ( ( dialogIndex * 22 / 16 ) >> 10 ) - ( cameraPosX >> 10) ),
								( ( 240 - offsetY ) / 2 ) + ( offsetY + ( ( dialogLength * 22 / 16 ) >> 10 ) - ( cameraPosY >> 10 ) ),
								Graphics.TOP | Graphics.HCENTER );
					}
				}
				drawHud();
			}
		}
		if ( !isDragging && !inLevel ) {
			if ( ammo2 == 10 ) {
				drawSoftKeys(
						( controlFlags & 8 ) != 0 ? 144 : -1,
						145 );
				graphics.setColor( 0xFFFFFF );
				fillColor = 0x000000;
				if ( cameraPos - messageStartTime < 1500 ) {
					drawText(0xA004, strings[149], 160, 120 - getFontHeight( 0xA004 ) / 2, Graphics.TOP | Graphics.HCENTER );
				}

				if ( cellRow == 0 && cellCol == 0 ) {
					if ( cameraPos - messageStartTime > 1500 && cameraPos - hintStartTime < 3400 ) { // if first decision
						// Inside the hint window the value is negative, and with the shift it
						// alternates every 500 ms between showing the four direction arrows and
						// the centre button.
						if ( ( ( cameraPos - hintStartTime - 3400 ) / 500 & 1 ) == 0 ) {
							drawArrowButton( 1, bubbleX, bubbleY - 30 );
							drawArrowButton( 3, bubbleX - 30, bubbleY );
							drawArrowButton( 4, bubbleX + 30, bubbleY );
							drawArrowButton( 6, bubbleX, bubbleY + 30 );
						} else {
							drawArrowButton( 8, bubbleX, bubbleY );
						}
					}
				}
			} else if ( ammo2 == 11 ) {
				drawSoftKeys(
						( controlFlags & 8 ) != 0 ? 143 : -1, 145 );
				if ( cameraPos - messageStartTime < 1500 ) {
					graphics.setColor( 0xFFFFFF );
					fillColor = 0x000000;
					drawText(0xA004, strings[150], 160, 120 - getFontHeight( 0xA004 ) / 2, Graphics.TOP | Graphics.HCENTER );
				}
			} else if ( ammo2 == 27 && ( ( gameTime / 500 ) & 1 ) == 0 ) {
				// blinking direction arrows around the ship
				int xx = ( ( 320 - bulletTimer ) / 2 ) + ( bulletTimer + ( ( cameraPos2[ 0 ] * 22 / 16 ) >> 10 ) - ( cameraPosX >> 10 ) ) - 40;
				int yy = ( ( 240 - offsetY ) / 2 ) + ( offsetY + ( ( cameraPos2[ 1 ] * 22 / 16 ) >> 10 ) - ( cameraPosY >> 10 ) ) - 40;

				graphics.setColor( 0xFFFFFF );
				fillColor = 0;
				// Each bit of actionMask enables one arrow. They are drawn clockwise from the
				// top-left around a 3×3 grid spaced 40 pixels apart, with bits 0x01 to 0x80 mapped
				// to arrows 0,1,2,4,7,6,5,3.
				if ( ( actionMask & 1 ) != 0 ) {
					drawArrowButton( 0, xx, yy );
				}
				xx += 40;
				if ( ( actionMask & 2 ) != 0 ) {
					drawArrowButton( 1, xx, yy );
				}
				xx += 40;
				if ( ( actionMask & 4 ) != 0 ) {
					drawArrowButton( 2, xx, yy );
				}
				yy += 40;
				if ( ( actionMask & 0x10 ) != 0 ) {
					drawArrowButton( 4, xx, yy );
				}
				yy += 40;
				if ( ( actionMask & 0x80 ) != 0 ) {
					drawArrowButton( 7, xx, yy );
				}
				xx -= 40;
				if ( ( actionMask & 0x40 ) != 0 ) {
					drawArrowButton( 6, xx, yy );
				}
				xx -= 40;
				if ( ( actionMask & 0x20 ) != 0 ) {
					drawArrowButton( 5, xx, yy );
				}
				yy -= 40;
				if ( ( actionMask & 8 ) != 0 ) {
					drawArrowButton( 3, xx, yy );
				}
			} else {
				drawSoftKeys( -1, -1 );
			}
		}
		if ( inMenu ) {
			drawSoftKeys( 148, 145 );
		}
	}

	private static int blendColor( int colorA, int colorB, int weight ) {
		// Blends two 0xRRGGBB colours by weight 0..256, where 0 gives colorA and 256 gives colorB.
		// Red and blue are scaled together in one multiply and green in another, so no channel's
		// product spills into its neighbour before the shift right by 8.
		return ( ( ( colorA & 0xFF00FF ) * ( 256 - weight ) + ( colorB & 0xFF00FF ) * weight ) & 0xFF00FF00 | ( ( colorA & 0xFF00 ) * ( 256 - weight ) + ( colorB & 0xFF00 ) * weight ) & 0xFF0000 ) >> 8;
	}

	private static void drawMessage( int messageIndex  ) {
			drawTextInBox( 0xA003, strings[ messageIndex ], 10,
							4 + ( defense != 1 ? 84 : 8 + getFontHeight( 0x0003 ) ) - 42,
							300,
							239 - getFontHeight( 0x0000 )
								- ( 4 + ( defense != 1 ? 84 : 8 + getFontHeight( 0x0003 ) ) )
								+ 42,
							0, 0, 0, true);
	}

}
