/*
 * Plays story sequences from a table loaded per story number. loadStory fills
 * GameState.storyScript and starts it; runScript, called repeatedly, runs one group of rows at a
 * time and moves on only when every row in the group is done. Each row holds an opcode, two
 * arguments and a status (0 not started, 1 waiting, 2 done), and a group's first row also gives
 * the group size. Opcodes show text, start maps, control music, move, turn, show or hide actors
 * and switch screen modes through GameState and GameScreen. scheduleStory stores a story number
 * that flushPendingStory loads later.
 */
package main;

import app.TileMap;
import app.MusicPlayer;
import app.Metrics;
import app.ResourceLoader;
import app.TextPanel;

// Story script loading and execution.
public final class StoryScript {

	private static MusicPlayer musicPlayer = new MusicPlayer();
	private static int pendingStory = 0;
	private static boolean storyPending = false;

	/**
	 * Reset story da chon: doc file script tu bin theo bo so truyen vao
	 * @param baseStory bo so truyen vao
	 */
	public static void loadStory(int baseStory) {
		GameState.storyScript = ResourceLoader.loadTable("/story" + baseStory + ".bin");
		GameState.storyIndex = 0;
		GameState.scriptRunning = true;
	}

	public static void flushPendingStory() {
		if (StoryScript.storyPending) {
			StoryScript.loadStory(StoryScript.pendingStory);
			StoryScript.storyPending = false;
		}
	}

	/**
	 * Schedule a story to be loaded on the next flushPendingStory call
	 * @param baseStory story number
	 */
	public static void scheduleStory(int baseStory) {
		StoryScript.storyPending = true;
		StoryScript.pendingStory = baseStory;
	}

	/**
	 * Run story
	 */
	public static void runScript() {
		if (!GameState.scriptRunning) {
			return;
		}
		// Column 4 of the group's first row is its size: a value of 3 makes runScript handle rows
		// storyIndex to storyIndex + 2 together.
		int count = GameState.storyScript[GameState.storyIndex][4];
		boolean groupDone = true;
		for (int idx = GameState.storyIndex; idx < GameState.storyIndex + count; ++idx) {
			// Only rows with status 0 are started, so a row runs once even though the whole group
			// is visited on every call.
			if (GameState.storyScript[idx][3] == 0) {
				switch (GameState.storyScript[idx][0]) {
				case 1: {	
					//hien text
					StoryScript.showText(GameData.storyText[GameState.storyScript[idx][1]]);
					GameState.textReturnMode = GameState.storyScript[idx][2];
					GameState.storyScript[idx][3] = 2;
					break;
				}
				case 2: {
					//ve map (level) voi goc du lieu la map id
					StoryScript.startMap(GameState.storyScript[idx][1]);
					GameState.storyScript[idx][3] = 2;
					break;
				}
				case 3: {
					// play a music track
					StoryScript.playMusic(GameData.musicTracks[GameState.storyScript[idx][1]], GameState.storyScript[idx][2] == 0, 1);
					GameState.storyScript[idx][3] = 2;
					break;
				}
				case 4: {
					// stop the music
					StoryScript.musicPlayer.stop();
					GameState.storyScript[idx][3] = 2;
					break;
				}
				case 5: {
					//hien thong bao
					StoryScript.showText(GameData.stageNotes[GameState.storyScript[idx][1]]);
					GameState.storyScript[idx][3] = 2;
					break;
				}
				case 6: {
					// play an actor's animation once
					StoryScript.playActorAnim(GameState.storyScript[idx][1], GameState.storyScript[idx][2], idx);
					// Status 1 keeps the group from advancing until the row is marked done; the
					// sprite keeps this row's index in scriptRow.
					GameState.storyScript[idx][3] = 1;
					break;
				}
				case 7: {
					//tu run 1 actor theo toa do
					int actorId = GameState.storyScript[idx][1];
					int targetX = GameState.storyScript[idx][2];
					if (GameState.sprites[actorId] != null && GameState.sprites[actorId].flags[3]) {
						GameState.scriptRunning = true;
						GameState.sprites[actorId].targetX = targetX;
						GameState.sprites[actorId].scriptRow = idx;
						// Positions are compared after >> 8, so x is stored in 1/256 steps: 5120
						// >> 8 = 20 lies left of a target of 30, so the actor faces right and
						// starts animation 1.
						if ((GameState.sprites[actorId].position >> 8) < targetX) {
							StoryScript.setActorDirection(actorId, false);
							StoryScript.playActorAnim(actorId, 1, idx);
						}
						else if ((GameState.sprites[actorId].position >> 8) > targetX) {
							StoryScript.setActorDirection(actorId, true);
							StoryScript.playActorAnim(actorId, 1, idx);
						}
					}
					GameState.storyScript[idx][3] = 1;
					break;
				}
				case 8: {
					break;
				}
				case 9: {
					//quay mat actor
					StoryScript.setActorDirection(GameState.storyScript[idx][1], GameState.storyScript[idx][2] == 1);
					GameState.storyScript[idx][3] = 2;
					break;
				}
				case 10: {
					//cho phep hien thi actor
					StoryScript.setActorVisible(GameState.storyScript[idx][1], GameState.storyScript[idx][2] == 1);
					GameState.storyScript[idx][3] = 2;
					break;
				}
				case 11: {
					//remove actor
					int actorId2 = GameState.storyScript[idx][1];
					if (GameState.sprites[actorId2] != null) {
						GameState.sprites[actorId2].flags[2] = false;
						GameState.sprites[actorId2].flags[3] = false;
					}
					GameState.storyScript[idx][3] = 2;
					break;
				}
				case 12: {
					//bat phim ok
					GameScreen.fadeOutPending = true;
					GameState.storyScript[idx][3] = 2;
					break;
				}
				case 13: {
					//hien hinh theo bo anh bar
                    GameScreen.cutsceneId = GameState.storyScript[idx][1];
                    GameScreen.sceneStep = 0;
					cMIDlet.gameInput.loadStoryImage(GameScreen.cutsceneId);
					GameState.screenMode = 4;
					GameState.storyScript[idx][3] = 2;
					break;
				}
				case 14: {
					GameState.screenMode = GameState.storyScript[idx][1];
					GameState.storyScript[idx][3] = 2;
					break;
				}
				case 15: {
					//reset menu index
					GameState.cursor = 0;
					GameScreen.controlsBlocked = false;
					GameState.storyScript[idx][3] = 2;
					break;
				}
				case 16: {
					GameState.prologueDone = true;
					break;
				}
				default: {
					System.out.println("Script: err");
					break;
				}
				}
			}
			// A row started on this call and a row still waiting from an earlier call both hold
			// the group back.
			if (GameState.storyScript[idx][3] < 2) {
				groupDone = false;
			}
		}
		if (groupDone) {
			GameState.storyIndex += count;
			// At the end of the table the script stops, and it stays stopped until loadStory sets
			// scriptRunning again.
			if (GameState.storyIndex >= GameState.storyScript.length) {
				GameState.scriptRunning = false;
			}
		}
	}

	public static void showText(String content) {
		// Text is wrapped to a width of 240 / screenScale - 1, which is 119 for a scale of 2;
		// screen mode 16 then shows it.
		TextPanel.lines = TextPanel.wrapText(content, 240 / Metrics.screenScale - 1);
		GameState.screenMode = 16;
	}

	public static void startMap(int mapId) {
		// A negative map id starts no map and returns to the splash screen.
		if (mapId < 0) {
			cMIDlet.gameInput.loadSplashScreen();
			return;
		}
		GameState.mapId = mapId;
		GameState.modeFrames = 0;
		TileMap.levelHidden = true;
		GameState.screenMode = 2;
	}

	public static void playMusic(String track, boolean loop, int count) {
		// count is ignored, and 1 is always passed.
		musicPlayer.play(track, loop, 1);
	}

	public static void stopMusic() {
		musicPlayer.stop();
	}

	public static void setOptions(String[] dialogLines) {
		// Does nothing while a popup is already open, so the line index is not reset in the
		// middle of a dialog.
		if (!GameState.popupOpen) {
			GameScreen.lineIndex = 0;
			GameState.popupOpen = true;
			TextPanel.reset(false);
			GameScreen.dialogLines = dialogLines;
		}
	}

	private static void playActorAnim(int actorId, int animId, int scriptRow) {
		if (GameState.sprites[actorId] != null && GameState.sprites[actorId].flags[3]) {
			GameState.sprites[actorId].setAnim(animId, 1);
			GameState.sprites[actorId].scriptRow = scriptRow;
		}
	}

	private static void setActorDirection(int actorId, boolean faceLeft) {
		if (GameState.sprites[actorId] != null && GameState.sprites[actorId].flags[3]) {
			// Sprites from index 5 up get the opposite facing, so the same script value turns them
			// the other way.
			if (actorId < 5) {
				GameState.sprites[actorId].setFacing(faceLeft);
			}
			else {
				GameState.sprites[actorId].setFacing(!faceLeft);
			}
		}
	}

	public static void setActorVisible(int actorId, boolean visible) {
		if (GameState.sprites[actorId] != null) {
			GameState.sprites[actorId].flags[3] = visible;
		}
	}

	public static void loadScript(int index) {
		GameState.scriptData = ResourceLoader.loadBytes("/script" + index + ".bin");
		LevelRunner.setScript(GameState.scriptData, GameState.scriptData.length);
		LevelRunner.setRunning(false);
	}

	public static void loadMap(int mapId) {
        TileMap.load("/p" + mapId + ".DAT");
		GameState.mapX = 0;
		GameState.mapY = 0;
		LevelRunner.clear();
	}

}
