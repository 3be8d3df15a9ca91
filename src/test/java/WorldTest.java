/*
 * Plays the overworld and caves through key presses on the scene and midlet inherited from Play,
 * checking walking, floor changes, talk, quests, items, the map, cave entrances and idle hints by
 * reading GameScreen's static and instance fields. talkTo and give both walk the hero against a
 * character by holding a direction, then act with key 5. Tests jump the hero with Phone.place in
 * tile columns and rows of 12 pixels, and wait on gameState values rather than fixed delays.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class WorldTest extends Play
{
	/**
	 * Walks toward the character for 1.5 s, presses 5 up to five times until the talk bubble
	 * shows, then 5 opens the speech and a last 5 moves past it.
	 */
	private void talkTo(int slot, int key) throws Exception
	{
		Phone.hold(scene, key, 1500);
		for (int i = 0; i < 5 && !scene.dialogNearPlayer; i++)
			Phone.press(scene, Canvas.KEY_NUM5);
		assertTrue("the bubble", scene.dialogNearPlayer);
		Phone.press(scene, Canvas.KEY_NUM5);
		// The first line must start with the slot's name plus ": ", so for a 4-letter name the
		// first 6 characters are compared.
		assertEquals(scene.slotNames[slot] + ": ", line().substring(0, scene.slotNames[slot].length() + 2));
		Phone.press(scene, Canvas.KEY_NUM5);
	}

	/**
	 * Holds the item with *, walks against the one to give it to, and presses 5.
	 */
	private void give(int item, int key) throws Exception
	{
		read();
		select(item);
		Phone.hold(scene, key, 1500);
		Phone.press(scene, Canvas.KEY_NUM5);
	}

	private boolean onTheGround(int item)
	{
		// An item counts as on the ground when bit 15, value 32768, of its entry in the static
		// itemSlots table is clear.
		return (GameScreen.itemSlots[item] & 32768) == 0;
	}

	@Test
	public void newGameShowsTheMessageThenTheStoryThenTheFirstLines() throws Exception
	{
		Phone.command(BaseScreen.backCommand);
		Phone.waitShown(midlet.title);
		Phone.command(BaseScreen.newGameCommand);
		Phone.waitUntil("the message", () -> GameScreen.gameState == 0);
		// State 0 is waited on as the message, then state 1 with introShown set as the story.
		Phone.waitUntil("the story", () -> GameScreen.gameState == 1 && scene.introShown);
		int y = scene.textScrollY;
		Phone.ticks(5);
		assertTrue("it scrolls", scene.textScrollY < y);
		scene.keyPressed(Canvas.KEY_NUM8);
		// Holding 8 must set scrollStep to 5; it is released before # so no key stays held.
		assertEquals("8 speeds it", 5, scene.scrollStep);
		scene.keyReleased(Canvas.KEY_NUM8);
		Phone.press(scene, Canvas.KEY_POUND);
		Phone.waitUntil("the first lines", () -> scene.dialogLines != null);
		assertEquals(GameMIDlet.getString(44), scene.dialogLines[0]);
		assertEquals(3, scene.dialogLines.length);
		assertTrue(scene.drawPlayer);
		assertEquals(1, GameScreen.currentFloor);
		// Start column 18 at 12 pixels a tile gives x 216.
		assertEquals(18 * 12, scene.playerX);
		assertEquals("the sword held", 0, scene.slotItems[scene.selectedSlot]);
		boolean bubble = false;
		for (int i = 0; i < 12; i++)
			bubble |= scene.slotItems[i] == 11;
		assertTrue("the talk bubble", bubble);
	}

	@Test
	public void theWalkKeysMoveTheHeroAndBlockingTilesStopIt() throws Exception
	{
		int x = scene.playerX;
		int y = scene.playerY;
		Phone.hold(scene, Canvas.KEY_NUM6, 300);
		assertTrue(scene.playerX > x);
		// -1 is a raw key code, which the label calls the up arrow.
		Phone.hold(scene, -1, 300);
		assertTrue("the up arrow", scene.playerY < y);
		x = scene.playerX;
		y = scene.playerY;
		Phone.hold(scene, Canvas.KEY_NUM9, 300);
		assertTrue(scene.playerX > x && scene.playerY > y);

		Phone.place(scene, 18, 13);
		Phone.hold(scene, Canvas.KEY_NUM4, 1500);
		// From column 18, walking left for 1.5 s must stop at x 16*12-4 = 188.
		assertEquals("stopped by the rocks at columns 14 and 15", 16 * 12 - 4, scene.playerX);
	}

	@Test
	public void walkingOffAFloorsSideBringsInTheNextAndTheViewFollows() throws Exception
	{
		Phone.place(scene, 17, 30);
		int camera = scene.cameraPixelX;
		Phone.walkUntil(scene, Canvas.KEY_NUM6, "floor 2", () -> GameScreen.currentFloor == 2);
		// Floor 2 is checked from x 240 (column 20) up and floor 1 below it; crossing makes
		// cameraPixelX drop.
		assertTrue(scene.playerX >= 20 * 12);
		assertTrue(scene.cameraPixelX < camera);
		Phone.walkUntil(scene, Canvas.KEY_NUM4, "floor 1", () -> GameScreen.currentFloor == 1);
		assertTrue(scene.playerX < 20 * 12);
	}

	@Test
	public void fiveWithTheBubbleMakesACharacterSpeak() throws Exception
	{
		Phone.place(scene, 24, 18);
		talkTo(0, Canvas.KEY_NUM2);
		assertTrue(line().endsWith(GameMIDlet.getString(2)));
	}

	@Test
	public void bringingTheAskedItemsCompletesTheQuestsAndLeavesTheirItems() throws Exception
	{
		scene.addItem(8);
		Phone.place(scene, 5, 56);
		give(8, Canvas.KEY_NUM2);
		// Stage 2 after each give marks that quest as done, as the test name reads.
		assertEquals(2, scene.getStage(1));
		assertTrue("the axe on the ground", onTheGround(2));

		scene.addItem(10);
		Phone.place(scene, 22, 21);
		give(10, Canvas.KEY_NUM2);
		assertEquals(2, scene.getStage(9));
		assertTrue("the flute on the ground", onTheGround(7));

		scene.addItem(1);
		scene.addItem(7);
		Phone.place(scene, 34, 17);
		give(1, Canvas.KEY_NUM2);
		assertEquals(2, scene.getStage(3));
		Phone.place(scene, 29, 19);
		give(7, Canvas.KEY_NUM2);
		assertEquals(2, scene.getStage(11));
		// After both gives, slot 3's character must stand at column 32.
		assertEquals("the two meet", 32, scene.getSlotX(3));
		read();
		Phone.place(scene, 33, 11);
		talkTo(3, Canvas.KEY_NUM8);
		read();
		assertTrue("the gold gem on the ground", onTheGround(6));

		Phone.place(scene, 33, 53);
		talkTo(16, Canvas.KEY_NUM2);
		read();
		Phone.waitUntil("the wise man's quest", () -> scene.getStage(16) == 2);
		// Gems 3 to 6 are handed over one give each, taking slot 16's stage from 2 to 6, one step
		// per gem.
		for (int gem = 3; gem <= 6; gem++) {
			scene.addItem(gem);
			give(gem, Canvas.KEY_NUM2);
		}
		assertEquals(6, scene.getStage(16));
		assertEquals("he goes to the gate", 74, scene.getSlotX(16));
		read();
		Phone.place(scene, 74, 7);
		talkTo(16, Canvas.KEY_NUM2);
		read();
		// The gate counts as open once levelTable[2][6] reads 0.
		Phone.waitUntil("the gate", () -> GameScreen.levelTable[2][6] == 0);
	}

	@Test
	public void aCaveCharacterGivesAPotionAndTheHealerHeals() throws Exception
	{
		enter(57, 35);
		Phone.hold(scene, Canvas.KEY_NUM6, 100);
		talkTo(6, Canvas.KEY_NUM2);
		read();
		Phone.waitUntil("a potion", () -> scene.potions == 5);

		// Holding 8 for 3 s walks out of the cave until state 1, the overworld, returns.
		Phone.hold(scene, Canvas.KEY_NUM8, 3000);
		Phone.waitUntil("the overworld", () -> GameScreen.gameState == 1);
		scene.health = 5;
		Phone.place(scene, 42, 17);
		talkTo(10, Canvas.KEY_NUM2);
		read();
		Phone.waitUntil("healed", () -> scene.health == 8);
	}

	@Test
	public void walkingOverAnItemTakesItAndTheInventoryBrowsesThem() throws Exception
	{
		enter(57, 35);
		Phone.hold(scene, Canvas.KEY_NUM4, 500);
		Phone.hold(scene, Canvas.KEY_NUM2, 1500);
		Phone.waitUntil("the red gem", () -> GameMIDlet.getString(28).equals(line()));
		assertEquals("held", 3, scene.slotItems[scene.selectedSlot]);
		// Paints one frame into a 128 by 128 image under the scene's lock, then samples pixel 8,8
		// for the held item and 121,13 for health, masking off alpha.
		javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(128, 128);
		synchronized (scene) {
			scene.paint(screen.getGraphics());
		}
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, 8, 8, 1, 1);
		assertEquals("the held item in the HUD", 0xf0f0f0, pixel[0] & 0xffffff);
		screen.getRGB(pixel, 0, 1, 121, 13, 1, 1);
		assertEquals("the health in the HUD", 0xffffff, pixel[0] & 0xffffff);

		read();
		Phone.press(scene, Canvas.KEY_STAR);
		assertEquals("* changes it", 0, scene.slotItems[scene.selectedSlot]);
		Phone.press(scene, Canvas.KEY_NUM0);
		// 0 opens the inventory, state 7; 6 moves the selection and 5 returns to state 9, the cave
		// state the test entered from.
		assertEquals(7, GameScreen.gameState);
		int slot = scene.selectedSlot;
		Phone.press(scene, Canvas.KEY_NUM6);
		assertTrue(slot != scene.selectedSlot);
		Phone.press(scene, Canvas.KEY_NUM5);
		assertEquals("back in the cave", 9, GameScreen.gameState);
	}

	@Test
	public void poundShowsTheWorldMapUntilAKey() throws Exception
	{
		Phone.press(scene, Canvas.KEY_POUND);
		// # opens the map, state 11; after three ticks any key, here 1, brings back state 1.
		assertEquals(11, GameScreen.gameState);
		Phone.ticks(3);
		Phone.press(scene, Canvas.KEY_NUM1);
		assertEquals(1, GameScreen.gameState);
	}

	@Test
	public void anEntranceLeadsIntoItsCaveAndTheWayOutBackBesideIt() throws Exception
	{
		enter(24, 27);
		assertEquals(3, GameScreen.currentLevel);
		// The entrance at 24,27 leads to level 3 with the hero at column 110 + 5 = 115, x 1380.
		assertEquals((110 + 5) * 12, scene.playerX);
		Phone.hold(scene, Canvas.KEY_NUM8, 1500);
		Phone.waitUntil("the overworld", () -> GameScreen.gameState == 1);
		// Adding 6, half a tile, before dividing by 12 maps x 282 to 293 to column 24; the hero
		// comes out one row below the entrance, at 28.
		assertEquals(24, (scene.playerX + 6) / 12);
		assertEquals(28, scene.playerY / 12);
	}

	@Test
	public void theAxeCutsTheBushesBeforeAnEntrance() throws Exception
	{
		Phone.place(scene, 5, 6);
		Phone.hold(scene, Canvas.KEY_NUM2, 800);
		assertEquals("the bushes stop the hero", 1, GameScreen.gameState);
		scene.addItem(2);
		// With the axe, three presses of 5, two ticks apart, clear the bushes, while stages 17 and
		// 18 must still read 0.
		for (int i = 0; i < 3; i++) {
			Phone.press(scene, Canvas.KEY_NUM5);
			Phone.ticks(2);
		}
		assertEquals(0, scene.getStage(17));
		assertEquals(0, scene.getStage(18));
		Phone.hold(scene, Canvas.KEY_NUM2, 800);
		Phone.waitUntil("the cave", () -> GameScreen.gameState == 9);
		assertEquals(0, GameScreen.currentLevel);
	}

	@Test
	public void theGatedEntranceOpensWithTheGateAndItsCaveLeadsOn() throws Exception
	{
		Phone.place(scene, 75, 5);
		Phone.hold(scene, Canvas.KEY_NUM2, 1000);
		assertEquals("locked", 1, GameScreen.gameState);
		enterTheLastCave();
		assertEquals(GameMIDlet.getString(55), scene.dialogLines[0]);
		assertEquals(GameMIDlet.getString(57), scene.dialogLines[2]);

		read();
		synchronized (scene) {
			// Jumps straight to column 190, row 8 under the lock; walking down for 0.6 s reaches
			// level 2 at column 105, above row 3.
			scene.playerX = 190 * 12;
			scene.playerY = 8 * 12;
		}
		Phone.hold(scene, Canvas.KEY_NUM8, 600);
		Phone.waitUntil("the way out", () -> GameScreen.currentLevel == 2);
		assertEquals("beside entrance 9", 105, scene.playerX / 12);
		assertTrue(scene.playerY < 3 * 12);
	}

	@Test
	public void aNewGameAfterACaveStartsOnTheOverworldWithTheGateShut() throws Exception
	{
		// The gate is forced open and a cave entered so a new game has both to undo: level -1 and
		// levelTable[2][6] back to 1.
		GameScreen.levelTable[2][6] = 0;
		enter(24, 27);
		Phone.command(BaseScreen.backCommand);
		Phone.waitShown(midlet.title);
		scene = Phone.newGame(midlet);
		assertEquals(-1, GameScreen.currentLevel);
		assertEquals(1, GameScreen.levelTable[2][6]);
		// 0 then 1 opens and closes the inventory, ending in state 1.
		Phone.press(scene, Canvas.KEY_NUM0);
		Phone.press(scene, Canvas.KEY_NUM1);
		assertEquals(1, GameScreen.gameState);
	}

	@Test
	public void idleHintsAfterFifteenAndTwentyFiveSeconds() throws Exception
	{
		// Backdating lastInputTime by 16 s, past 15, brings hint 43; later 26 s, past 25, brings
		// hint 53 with the hero standing by a character and the bubble up.
		scene.lastInputTime = System.currentTimeMillis() - 16000;
		Phone.waitUntil("the first hint", () -> GameMIDlet.getString(43).equals(line()));
		read();
		Phone.place(scene, 24, 18);
		Phone.hold(scene, Canvas.KEY_NUM2, 1500);
		assertTrue(scene.dialogNearPlayer);
		scene.lastInputTime = System.currentTimeMillis() - 26000;
		Phone.waitUntil("the second hint", () -> GameMIDlet.getString(53).equals(line()));
	}
}
