/**
 * Moves one enemy per update call through modes checked in order: dying (sinks and shrinks until
 * removed), push-back along a fixed direction, a charge at three times the step once engaged, and
 * otherwise wandering and then steering toward the player. When none of these applies, because the
 * monster is waiting or stunned and not engaged, it stays put but still animates. trigger and
 * takeDamage only set flags that the next update acts on. Direction is the bit set dir, and walls
 * are tested through GameScreen.collisionWorld with a 6 by 4 box offset from the sprite origin.
 * Size, step, health and animation values come from GameScreen tables indexed by level.
 */
public class Monster {

	public int x; // current position
	public int y;
	public int homeX; // reference point, moved to the current position after straying too far
	public int homeY;
	public int height; // sprite height, and the frames left of the dying animation
	public int width; // sprite width; a push-back ends after twice this distance
	public int level; // monster level, derived from spawnIndex
	public int speed; // movement step
	public boolean hasAttacked = false; 
	public boolean engaged = false;
	public int moveCount = 0; // distance covered in the current charge or push-back
	public int health; // hit points left
	public long cooldownEnd;
	/**
	 * Scratch value for random draws. When a wander ends with it at 0, a new wander starts instead
	 * of the chase, and the charge branch overwrites it on every update.
	 */
	public int randomRoll = 0;
	/**
	 * Updates left in the current wander; at 0 the monster steers toward the player instead.
	 */
	public int waitTimer = 0;
	public boolean waiting = false;
	public boolean dying = false;
	public int lastDamage = 0; // damage taken by the last hit
	public boolean movingUp = false;
	public boolean movingDown = false;
	public boolean movingLeft = false;
	public boolean movingRight = false;
	public boolean stunned = false;
	/**
	 * System time in milliseconds of the last arrow hit; update clears stunned 2000 ms later.
	 */
	public long stunStart = 0L;
	public int animDuration;
	public int active;
	public int spawnIndex;
	public int groupSize;
	/**
	 * Bit set over 2, 4, 8 and 16, where one horizontal and one vertical bit can combine; 0 makes
	 * a charge pick its direction from playerDir.
	 */
	public int dir = 8;
	public int animFrame = 0;
	/**
	 * Counts active updates so that animFrame flips once every three of them.
	 */
	public int pulse = 0;
	
	/**
	 * The monster's level is the first type whose running total of spawnCounts goes past spawnIndex;
	 * e.g. counts 3, 2 and spawnIndex 4 give level 1. The level then picks the width, height,
	 * step, health and animation length.
	 */
	public Monster(int aSpawnIndex, int atX, int atY) {
		x = atX;
		homeX = atX;
		y = atY;
		homeY = atY;
		active = 1;
		spawnIndex = aSpawnIndex;

		// If spawnIndex is at least the sum of all four counts, no type matches and level stays 0.
		int total = 0;
		for (int type = 0; type < 4; type++) {
			total += GameScreen.spawnCounts[type];
			if (spawnIndex < total) {
				this.level = type;// set monster level
				break;
			}
		}
		this.width = GameScreen.monsterWidths[level];
		this.height = GameScreen.monsterHeights[level];
		this.speed = GameScreen.monsterSpeeds[level];
		this.health = GameScreen.monsterHealth[level];
		this.animDuration = GameScreen.monsterAnimDurations[level];
	}

	public void resetIfFarFromHome() {
		// 4900 is 70 squared, so home moves once the monster is more than 70 pixels away; for
		// example, 50 and 50 give 5000. Clearing waitTimer and randomRoll makes the next wander
		// update roll a new direction.
		if ((((x - homeX) * (x - homeX)) + ((y - homeY) * (y - homeY))) > 4900) {
			waitTimer = 0;
			randomRoll = 0;
			this.homeX = x;
			this.homeY = y;
		}
	}

	public void update(int playerX, int playerY, int playerDir) {
		int dx, dy;
		int offsetX; // navigation
		// offsetX shifts x into collision-map coordinates: in state 9 it is column 3 of the
		// current level's row times tileW, otherwise one map width per floor above the first.
		if (GameScreen.gameState == 9) {
			offsetX = GameScreen.levelTable[GameScreen.currentLevel][3] * GameScreen.tileW;
		} else {
			offsetX = GameScreen.mapW * (GameScreen.currentFloor - 1);
		}

		// Each update slides the sprite down one pixel and removes one row, so a 16-high monster
		// takes 16 updates before active drops to 0.
		if (dying) {
			y++;
			height -= 1;
			if (height <= 0) {
				active = 0; // purge monster
				dying = false;
			}
		}
		else
		if (active != 0) {
			// disable stun after a while
			if ((this.stunned) && (System.currentTimeMillis() >= (this.stunStart + 2000L)))
				this.stunned = false;
			dx = 0;
			dy = 0;
			// Push-back flags come from a blocked charge, which has just reset moveCount to 0. For
			// example, with width 14 and speed 2 the monster moves 6 per update: 6, 12, 18, 24,
			// 30, and the next update stops because 30 exceeds 28.
			if ((movingUp) || (movingDown) || (movingLeft) || (movingRight)) {
				// pushed in a fixed direction until twice the width is covered
				if (moveCount > (this.width << 1)) {
					engaged = false;
					hasAttacked = false;
					moveCount = 0;
					movingRight = (movingDown = movingUp = movingLeft = false);
				} else {
					if (movingUp)
						dy = -(speed * 3);
					if (movingDown)
						dy = speed * 3;
					if (movingLeft)
						dx = -(speed * 3);
					if (movingRight)
						dx = speed * 3;
					moveCount += speed * 3;
				}
			} else if (engaged) {
				// engaged: charge at three times the normal step
				if (this.dir == 0) {
					if (playerDir == 4) {
						this.dir |= 16;
					} else
					if (playerDir == 16) {
						this.dir |= 4;
					} else
					if (playerDir == 2) {
						this.dir |= 8;
					} else {
						this.dir |= 2;
					}
				}

				boolean collided = false; // side/dir adjustment for collision detection
				// A fresh roll is drawn on every update. The turn below fires with a 7 in 10
				// chance per update once more than 23 pixels are covered, and only once per charge
				// because hasAttacked stays set.
				randomRoll = Math.abs(GameScreen.rng.nextInt()) % 10;
				
				// once per charge, turn to a crossing direction
				if ((!hasAttacked) && (moveCount > 23) && (randomRoll < 7)) {
					hasAttacked = true;
					randomRoll = Math.abs(GameScreen.rng.nextInt()) % 2;
					// A horizontal bit (2 or 8) is replaced by 4 or 16, and a vertical one by 2 or
					// 8, each with even odds.
					if ((this.dir & 0x2) > 0 || (this.dir & 0x8) > 0) {
						this.dir &= ~2;
						this.dir &= ~8;
						
						if (randomRoll == 0) {
							this.dir |= 4;
						} else
							this.dir |= 16;
					} else
					if ((this.dir & 0x4) > 0 || (this.dir & 0x10) > 0) {
						this.dir &= ~4;
						this.dir &= ~16;
						
						if (randomRoll == 0) {
							this.dir |= 2;
						} else
							this.dir |= 8;
					}
				}

				// Centre of a 13 by 12 tile area; it decides which way a blocked charge is pushed.
				int middleX = (13*GameScreen.tileW) / 2;
				int middleY = (12*GameScreen.tileH) / 2;

				// In this branch bit 16 moves up and bit 4 down, by speed*3. When moving up is
				// blocked, the monster is pushed down if the player is less than 6 pixels below;
				// otherwise it is pushed sideways toward the centre column.
				if ((this.dir & 16) > 0) {
					if (GameScreen.collisionWorld.isBlocked(x + 3 + level - offsetX, y + 8 + level + (level % 2), 6, 4, 0, -(speed * 3))) {
						collided = true;
						if (playerY - y < 6) {
							this.dir = 16;
							movingDown = true;
						} else
						if (x < middleX) {
							this.dir = 8;
							this.movingRight = true;
						} else {
							this.dir = 2;
							this.movingLeft = true;
						} 
					} else
						dy = -(speed * 3);
				} else if ((this.dir & 4) > 0) {
					// When moving down is blocked, the monster is pushed up if the player is less
					// than 6 pixels above; otherwise it is pushed sideways toward the centre
					// column.
					if (GameScreen.collisionWorld.isBlocked(x + 3 + level - offsetX, y + 8 + level + (level % 2), 6, 4, 0, speed * 3)) {
						collided = true;
						if (y - playerY < 6) {
							this.dir = 4;
							movingUp = true;
						} else
						if (x < middleX) {
							this.dir = 8;
							movingRight = true;
						} else {
							this.dir = 2;
							movingLeft = true;
						} 
					} else
						dy = speed * 3;
				}
				// Here bit 8 moves left and bit 2 right. A blocked sideways move pushes back the
				// other way when the player is within 6 pixels on that side; otherwise it pushes
				// vertically toward the centre row.
				if ((this.dir & 8) > 0) {
					if (GameScreen.collisionWorld.isBlocked(x + 3 + level - offsetX, y + 8 + level + (level % 2), 6, 4, -(speed * 3), 0)) {
						collided = true;
						if (playerX - x < 6) {
							this.dir = 8;
							movingRight = true;
						} else
						if (y < middleY) {
							this.dir = 16;
							movingDown = true;
						} else {
							this.dir = 4;
							movingUp = true;
						} 
					} else
						dx = -(speed * 3);
				} else if ((this.dir & 2) > 0) {
					// Moving right also counts as blocked within 15 pixels of the right edge of
					// the 13-tile area while y is under 40.
					if (GameScreen.collisionWorld.isBlocked(x + 3 + level - offsetX, y + 8 + level + (level % 2), 6, 4, speed * 3, 0)
							|| ((y < 40) && (x > 13*GameScreen.tileW - 15))) {
						collided = true;
						if (x - playerX < 6) {
							this.dir = 2;
							movingLeft = true;
						} else
						if (y < middleY) {
							this.dir = 16;
							movingDown = true;
						} else {
							this.dir = 4;
							movingUp = true;
						} 
					} else
						dx = speed * 3;
				}

				// the charge ends after 40 pixels or on a collision
				if ((moveCount < 40) && (!collided)) {
					if (dx >= 0) {
						moveCount += dx;
					} else {
						moveCount -= dx;
					}
					if (dy >= 0)
						moveCount += dy;
					else
						moveCount -= dy;
				} else {
					engaged = false;
					hasAttacked = false;
					moveCount = 0;
				}
			} else if ((!waiting) && (!stunned)) {
				// not engaged: wander for a while, then head for the player
				if ((waitTimer == 0) && (randomRoll == 0)) {
					randomRoll = Math.abs(GameScreen.rng.nextInt()) % 3;
					waitTimer = 20 + (randomRoll * 10);
					this.dir = 0;

					// Each axis gets a direction with a 1 in 3 chance each way. If both stay
					// empty, one of 2, 4, 8 or 16 is chosen, since % binds before <<.
					randomRoll = Math.abs(GameScreen.rng.nextInt()) % 3;
					if (randomRoll == 0) {
						this.dir |= 16;
					} else
					if (randomRoll == 1) {
						this.dir |= 4;
					}

					randomRoll = Math.abs(GameScreen.rng.nextInt()) % 3;
					if (randomRoll == 0) {
						this.dir |= 2;
					} else
					if (randomRoll == 1) {
						this.dir |= 8;
					}
					if (this.dir == 0) {
						this.dir = 2 << Math.abs(GameScreen.rng.nextInt()) % 4;
					}
				}
				
				// While waitTimer is 0 and randomRoll is not, the monster steers toward the player
				// on every update until resetIfFarFromHome clears both.
				if (waitTimer > 0) {
					waitTimer -= 1;
				} else {
					// wandering is over, steer towards the player
					if (playerY == y) {
						this.dir &= ~4;
						this.dir &= ~16;
					} else if (playerY > y) {
						this.dir &= ~4;
						this.dir |= 16;
					} else {
						this.dir &= ~16;
						this.dir |= 4;
					}

					if (playerX == x) {
						this.dir &= ~2;
						this.dir &= ~8;
					} else if (playerX > x) {
						this.dir &= ~2;
						this.dir |= 8;
					} else {
						this.dir &= ~8;
						this.dir |= 2;
					}
				}
				int dirBefore = this.dir;
				boolean moved = false;

				// check for walls
				if ((this.dir & 16) > 0) {
					if (GameScreen.collisionWorld.isBlocked(x + 3 + level - offsetX, y + 8 + level + (level % 2), 6, 4, 0, speed)) {
						this.dir &= ~16;
						if ((this.dir & 8) == 0) {
							this.dir |= 2;
						}
					} else {
						dy = speed;
						moved = true;
					}
				}

				if ((this.dir & 2) > 0) {
					if (GameScreen.collisionWorld.isBlocked(x + 3 + level - offsetX, y + 8 + level + (level % 2), 6, 4, -speed, 0)) {
						this.dir &= ~2;
						if ((this.dir & 16) == 0) {
							this.dir |= 4;
						}
					} else {
						dx = -speed;
						moved = true;
					}
				}

				if ((this.dir & 4) > 0) {
					if (GameScreen.collisionWorld.isBlocked(x + 3 + level - offsetX, y + 8 + level + (level % 2), 6, 4, 0, -speed)) {
						this.dir &= ~4;
						if ((this.dir & 2) == 0) {
							this.dir |= 8;
						}
					} else {
						dy = -speed;
						moved = true;
					}
				}

				if ((this.dir & 8) > 0) {
					if (GameScreen.collisionWorld.isBlocked(x + 3 + level - offsetX, y + 8 + level + (level % 2), 6, 4, speed, 0)) {
						this.dir &= ~8;
						if ((this.dir & 4) == 0) {
							this.dir |= 16;
						}
					} else {
						dx = speed;
						moved = true;
					}
				}

				if ((this.dir & 16) > 0
						&& !GameScreen.collisionWorld.isBlocked(x + 3 + level - offsetX, y + 8 + level + (level % 2), 6, 4, 0, speed)) {
					dy = speed;
					moved = true;
				}

				// When every tested direction was blocked, the step still follows dir as it was
				// before the wall checks, with no collision test.
				if (!moved) {
					dy = speed
							* (((dirBefore & 16) > 0 ? 1 : 0)
							+ ((dirBefore & 4) > 0 ? -1 : 0));
					dx = speed
							* (((dirBefore & 8) > 0 ? 1 : 0)
							+ ((dirBefore & 2) > 0 ? -1 : 0));
				}
			}

			// compute sprite position
			this.x += dx;
			this.y += dy;
			resetIfFarFromHome();

			pulse += 1;
			if (pulse > 2) {
				animFrame ^= 1;
				pulse = 0;
			}
		}
	}
	
	/**
	 * An arrow stuns the monster for 2000 ms. Any other hit sets waiting and a cooldown of 375 ms
	 * per animDuration unit; for example, 4 gives 1500 ms. Either way the monster is engaged with
	 * moveCount 0, so the next update charges unless a push-back is under way.
	 */
	public void trigger(boolean isArrow) {
		moveCount = 0;
		engaged = true;
		if (isArrow) {
			stunned = true;
			stunStart = System.currentTimeMillis();
		} else {
			cooldownEnd = System.currentTimeMillis() + (375 * animDuration);
			waiting = true;
		}
	}

	/**
	 * Sets dying once health is 0 or less; removal happens over later update calls. A further call
	 * while dying changes only health and lastDamage.
	 */
	public void takeDamage(int damage) {
		lastDamage = damage;
		health -= damage;
		if (health <= 0) {
			dying = true;
		}
	}
}
