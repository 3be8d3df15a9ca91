/*
 * Plays battles in the emulator. Each test puts the hero near a monster spawn and waits for a
 * monster to appear and for state 6, the battle. It then checks the drawn panel, the opening
 * lines, a win by strikes, and a flight. The tests write scene fields while holding the scene's
 * lock. The wait labels name the states used: 1 the overworld, 6 the battle, 10 the walk to the
 * centre.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class BattleTest extends Play
{

	/**
	 * Returns the first monster in array order whose active is non-zero, or null when none is
	 * active.
	 */
	private Monster monster()
	{
		for (int i = 0; i < scene.monsters.length; i++) {
			if (scene.monsters[i] != null && scene.monsters[i].active != 0)
				return scene.monsters[i];
		}
		return null;
	}

	/**
	 * Waits near a spawn of the given type until its monster comes and a battle starts.
	 */
	private Monster meet(int column, int row, int type) throws Exception
	{
		Phone.place(scene, column, row);
		Phone.waitUntil("a monster", () -> monster() != null);
		Monster monster = monster();
		// The spawn's type is compared with the monster's level.
		assertEquals(type, monster.level);
		int x = monster.x;
		// The position is kept from before the battle, so the check below shows the monster walked
		// up to the hero rather than the battle starting where it stood.
		int y = monster.y;
		Phone.waitUntil("the battle", () -> GameScreen.gameState == 6);
		assertTrue("it moved", monster.x != x || monster.y != y);
		return monster;
	}

	// Paints the game into a new (white) image and tells whether every corner of the panel is drawn.
	private boolean panelFilled()
	{
		// A new mutable image starts white; a corner still pure white in its low 24 bits was not
		// drawn on.
		javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(128, 128);
		synchronized (scene) {
			scene.drawMap(screen.getGraphics());
		}
		int[] corners = new int[4];
		screen.getRGB(corners, 0, 1, 0, 0, 1, 1);
		screen.getRGB(corners, 1, 1, 127, 0, 1, 1);
		screen.getRGB(corners, 2, 1, 0, 127, 1, 1);
		screen.getRGB(corners, 3, 1, 127, 127, 1, 1);
		for (int i = 0; i < 4; i++) {
			if ((corners[i] & 0xffffff) == 0xffffff)
				return false;
		}
		return true;
	}

	@Test
	public void aMonsterAppearsNearItsSpawnAndTouchingItStartsABattle() throws Exception
	{
		assertTrue("the overworld fills the panel", panelFilled());
		meet(10, 28, 0);
		assertTrue("the arena fills the panel", panelFilled());
		// The battle opens with three lines, the first being text 47.
		assertEquals(GameMIDlet.getString(47), scene.dialogLines[0]);
		assertEquals(3, scene.dialogLines.length);
		assertNotNull(monster());
		assertEquals(0, monster().level);
	}

	@Test
	public void theMonstersOfCaveTwoDoTheSame() throws Exception
	{
		enterCaveTwo();
		synchronized (scene) {
			// Tile (101, 15) in 12-pixel tiles is near a cave-two spawn; its monster has level 3.
			scene.playerX = 101 * 12;
			scene.playerY = 15 * 12;
		}
		Phone.waitUntil("a monster", () -> monster() != null);
		assertEquals(3, monster().level);
		Phone.waitUntil("the battle", () -> GameScreen.gameState == 6);
	}

	@Test
	public void strikesFellTheMonstersThenTheHeroGainsHealthAndReturns() throws Exception
	{
		meet(10, 28, 0);
		read();
		// Read after the opening lines; the hero must end up back at this x.
		int x = scene.savedPlayerX;
		synchronized (scene) {
			// Health 4 lets the coming strike show as a loss, and leaves room for the later gain
			// below the cap of 8.
			scene.health = 4;
		}
		Monster monster = monster();
		synchronized (scene) {
			// Moving the monster onto the hero makes it strike.
			monster.x = scene.playerX;
			monster.y = scene.playerY;
		}
		Phone.waitUntil("its strike", () -> scene.health < 4);

		// Each round puts the hero 14 pixels left of a live monster, clears engaged and waiting,
		// and holds 6 to walk right into it while facing it. A dying monster is waited out for one
		// tick. The loop gives up after 200 rounds.
		for (int i = 0; i < 200 && GameScreen.gameState == 6; i++) {
			Monster m = monster();
			if (m == null || m.dying) {
				Phone.ticks(1);
				continue;
			}
			synchronized (scene) {
				scene.playerX = m.x - 14;
				scene.playerY = m.y;
				m.engaged = false;
				m.waiting = false;
			}
			Phone.hold(scene, Canvas.KEY_NUM6, 120);
		}
		Phone.waitUntil("the walk to the centre", () -> GameScreen.gameState == 10);
		int health = scene.health;
		Phone.waitUntil("the way back", () -> GameScreen.gameState == 1);
		// The gain is 2, capped at 8: health 3 at the walk gives 5, and 7 gives 8.
		assertEquals(Math.min(8, health + 2), scene.health);
		assertEquals(x, scene.playerX);
	}

	@Test
	public void fleeingThroughTheExitColumnCostsOneHealth() throws Exception
	{
		meet(10, 28, 0);
		read();
		int health = scene.health;
		synchronized (scene) {
			// From x 120 at the top of the arena, holding 6 for 1.5 s walks the hero out through
			// the exit column.
			scene.playerX = 10 * 12;
			scene.playerY = 16;
		}
		Phone.hold(scene, Canvas.KEY_NUM6, 1500);
		Phone.waitUntil("the overworld", () -> GameScreen.gameState == 1);
		assertEquals(health - 1, scene.health);
	}
}
