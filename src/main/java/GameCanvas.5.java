import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable
{
	private int levelIndex2 = 0;
	private boolean dirty2 = false;
	private int formState = 0;
	private int delayTimer = 0;
	private int tick;
	private byte[] byteSlots = new byte[9];
	private int cursor;
	private Graphics graphics;
	private int animFrame;
	private int _iLevel;
	private Random random;
	private int frameCount;
	public static short[] animTable;
	public static short[] animOffsets;
	private short[][] levelTables;
	public static short[][] imageTables;
	public static short[] tileTable;
	private int difficulty;
	public static short[] objectTable;
	public static int tableCount;
	public static short[][] levelLayers;
	public static short[] levelData;
	public static short[] spawnTable;
	public static short[] pathTable;
	public static short[] colorTable;
	private boolean active;
	private Sprite[][] spriteGrid;
	private byte[] spriteCounts;
	private Sprite player;
	private Sprite boss;
	private boolean bossMode;
	private int flashTimer;
	private int blinkTimer;
	private final byte[] chaserFrames;
	private int animFrame2;
	private final byte[] shooterFrames;
	private final byte[] shooterShots;
	private short[] enemyScores;
	private int _nState;
	private final byte[][] bossPartKinds;
	private final short[][] bossPartHealth;
	private int fontWidth;
	private int attackPhase;
	private int bossPhase;
	private int velocityX;
	private final byte[] BOSS_OFFSETS;
	private boolean attackActive;
	private Sprite[] sprites;
	private Sprite[] effects;
	private int spriteCount;
	public int score;
	private final byte[] F_FLAGS;
	private int mapRows;
	private int scrollY;
	private int scrollSpeed;
	public static short[] auxTable;
	private Sprite[] attachedTo;
	private boolean[] brickAlive;

	private void updateWalker(Sprite e)
	{
		// slot 2 is the walker's clock
		int clock = e.getSlot(2); 
		
		// At clock 15 the walker stops, and after that it flips between frames 1 and 2 each tick.
		if(clock == 15)
		{
			e.velocityX = 0;
			e.velocityY = 0;
		}
		
		if((clock > 15) && ((clock & 1) == 0))
			e.setFrameIndex(1);
		else if((clock > 15) && ((clock & 1) == 1))
			e.setFrameIndex(2);
			
		// close to the player or waited long enough: burst into smoke in four directions
		if(((e.squaredDistanceTo(player) < 400) || (clock > 45)) && (e.frameIndex != 0))
		{
			if(nextRandomByte() < 128)
			{
				spawnSmoke(3, e.posX, e.posY, 4, 0);
				spawnSmoke(3, e.posX, e.posY, -4, 0);
				spawnSmoke(3, e.posX, e.posY, 0, 4);
				spawnSmoke(3, e.posX, e.posY, 0, -4);
			}
			else
			{
				// The diagonals use 3,3, close to the axis speed of 4.
				spawnSmoke(3, e.posX, e.posY, 3, -3);
				spawnSmoke(3, e.posX, e.posY, 3, 3);
				spawnSmoke(3, e.posX, e.posY, -3, 3);
				spawnSmoke(3, e.posX, e.posY, -3, -3);
			}
			
			// Health 0 makes updateActors remove the walker on its next pass.
			e.frameCount = 0;
			e.velocityX = 0;
			e.velocityY = 0;
		}
		
		e.posX -= scrollSpeed;
		e.move();
	}

	private void updateChaser(Sprite e)
	{
		if(hitsWall(e))
		{
			int dirMask = 0;

			// Only one axis moves at a time, so its magnitude is the speed.
			int projectileSpeed = 0;
			if(e.velocityX != 0)
				projectileSpeed = Math.abs(e.velocityX);
			else
				projectileSpeed = Math.abs(e.velocityY);
				
			e.velocityX = 0;
			e.velocityY = 0;
		
			int wait = nextRandomByte();
			
			// pick a new random direction with the same speed
			if(wait < 64)
				e.velocityX = (byte)-projectileSpeed;
			else if(wait < 128)
				e.velocityX = (byte)projectileSpeed;
			else if(wait < 192)
				e.velocityY = (byte)-projectileSpeed;
			else
				e.velocityY = (byte)projectileSpeed;
		}

		e.posX -= scrollSpeed;
		e.move();
		
		// animFrame2 is one field shared by every chaser, so it steps once for each chaser
		// updated.
		if(animFrame2 < chaserFrames.length - 1)animFrame2 ++;
		else animFrame2 = 0;
		
		e.setFrameIndex(chaserFrames[animFrame2]);
		
		if(animFrame2 > 2)
		{
			e.setBlend(1);
			return;
		}
		e.setBlend(0);
	}

	private void updateShooter(Sprite e)
	{
		int evType = e.getSlot(0);

		switch(evType)
		{
		case 0:

			e.posX -= scrollSpeed;

			int clock = e.getSlot(2);

			// Aims every 4 ticks and fires every 16. shooterFrames holds (frame, blend) per
			// direction, and shooterShots holds (kind, blend, vx, vy).
			if((clock & 3) == 0)
			{
				byte dir = e.directionTo(player);

				e.setFrameIndex(shooterFrames[dir << 1]);
				e.setBlend(shooterFrames[(dir << 1) + 1]);

				Sprite shot;
				if((clock & 0xf) == 0
						&& (shot = spawnSmoke(shooterShots[dir << 2], e.getCenterX(),
							e.getCenterY(), shooterShots[(dir << 2) + 2],
							shooterShots[(dir << 2) + 3])) != null)
				{
					shot.setBlend(shooterShots[(dir << 2) + 1]);
					return;
				}
			}

			break;
		case 1:
			e.posX -= scrollSpeed;

			// State 1 slides in until x < 91, then switches to the aiming state 0.
			if(e.posX < 91)
			{
				e.setFrameIndex(1);
				e.exchangeSlot(0, 0);
			}
			break;
		default:
			break;
		}
	}

	private void updateActors()
	{
		// Counts down from the last actor, and spriteCounts[1] is read only once, when the loop
		// starts.
		for(int ni = spriteCounts[1] - 1; ni >= 0; --ni)
		{
			Sprite npc = spriteGrid[1][ni];

			if(flashTimer <= 0 && player.frameCount > 0 && blinkTimer <= 0 && blinkTimer <= 0 && npc.overlaps(player))
			{
				// A kind 6 actor showing frame 0 or 1 is handed to chaseTarget instead of hurting
				// the player.
				if(npc.kind == 6 && (npc.frameIndex == 0 || npc.frameIndex == 1))
				{
					chaseTarget(npc);
					continue;
				}
				player.frameCount --;

				spawnEnemy(2, player.getCenterX(), player.getCenterY(), 0, 0);

				// boss guns pass the hit on to their attached part, if any
				if (npc.kind == 9 || npc.kind == 10)
				{
					int j = 0;
					while (j < spriteCount)
					{
						if (sprites[j] == npc)
						{
							if (effects [j] != null)
							{
								effects [j].frameCount --;
							}
							else
							{
								npc.frameCount --;
							}
						}

						j ++;
					}

				}
				else
					npc.frameCount --;

				dirty2 = true;
			}

			if(npc.frameCount <= 0)
			{
				// whoever was aiming at this actor now aims at the player
				if (brickAlive [ni])
				{
					int j = 0;
					while (j < spriteCounts[7])
					{
						if (attachedTo[j] == npc)
							attachedTo[j] = player;

						j ++;
					}
				}

				brickAlive [ni] = false;

				if (npc.kind == 12 || npc.kind == 11)
				{
					int j = 0;
					while (j < spriteCount)
					{
						if (effects [j] == npc)
						{
							effects [j] = null;
							sprites [j].frameCount = 0;
							break;
						}
						j ++;
					}
				}
				else if (npc.kind == 9 || npc.kind == 10)
				{
					int j = 0;
					while (j < spriteCount)
					{
						if (sprites [j] == npc)
						{
							// Swap-remove: the last pair moves into slot j, so sprites and effects
							// stay paired but lose their order.
							spriteCount --;
							sprites [j] = sprites [spriteCount];
							effects [j] = effects [spriteCount];

							break;
						}
						j ++;
					}
				}

				// enemyScores is indexed by kind - 6, so actor kinds start at 6.
				addScore (enemyScores [npc.kind - 6]);
				spawnEnemy(0, npc.getCenterX(), npc.getCenterY(), 0, 0);

				// maybe drop a bonus item
				int selector = 0;
				// The drop threshold is (3 - difficulty) * 90: 270 at difficulty 0, 180 at 1, 90
				// at 2. A slot 4 value of 0 or 1 never drops, and bonus kind is slot 4 minus one.
				if ((selector = npc.getSlot(4)) > 1 && nextRandomByte() < ((3 - difficulty) * 90))
					spawnBonus(selector - 1, npc.getCenterX(), npc.getCenterY(), 0, 0);
				
				removeObject(1, ni);
				
				continue;
			}

			int enmData = npc.getSlot(1);

			// bit 15 of slot 1 is set while the actor has not yet entered the screen
			if((enmData & 0x8000) != 0)
			{
				npc.move();

				// Visible means x in [-width, 128) and y in [-height, mapRows * 16), with rows 16
				// px tall.
				if(npc.posX < 128 && npc.posX >= -npc.width
						&& npc.posY < mapRows << 4
						&& npc.posY >= -npc.height)
				{
					npc.exchangeSlot(1, enmData & ~0x8000);
				}
				else if(npc.getSlot(2) >= 64)
				{
					removeObject(1, ni);
					continue;
				}
			}
			else
			{
				if(npc.isOffScreen(mapRows << 4))
				{
					// a boss gun leaving the screen also disables its attached part
					if (npc.kind == 9 || npc.kind == 10)
					{
						int j = 0;
						while (j < spriteCount)
						{
							if (npc == sprites [j])
							{
								if (effects [j] != null)
									effects [j].frameCount = 0;

								spriteCount --;
								sprites [j] = sprites [spriteCount];
								effects [j] = effects [spriteCount];

								break;
							}
							j ++;
						}
					}
					removeObject(1, ni);

					continue;
				}

				int enmType = npc.kind;
				int enmType2 = enmType - 6;

				// Kinds 11 and 12 (cases 5 and 6) have no movement of their own.
				switch(enmType2)
				{
				case 0:
					moveChaser(npc);
					break;
				case 1:
					moveShooter(npc);
					break;
				case 2:
					moveFatShooter(npc);
					break;
				case 3:
					updatePassive(npc);
					break;
				case 4:
					updateWandering(npc);
					break;
				case 7:
					updateHunting(npc);
					break;
				case 8:
					updateWalker(npc);
					break;
				case 9:
					updateChaser(npc);
					break;
				case 10:
					updateShooter(npc);
					break;
				default:
					break;
				}
			}

			// Slot 2 is the per-actor clock read by the update methods, so it advances once per
			// frame for every actor that survives.
			npc.getSlotThenIncrement(2);
		}
	}

	private Sprite findNearestActor(Sprite p)
	{
		// search the actor array for the nearest one.
		int min = 0xffff;
		Sprite minEntity = null;

		int index = 12;

		for(int ni = 0; ni < spriteCounts[1]; ni++)
		{
			int dist2;

			if(!spriteGrid[1][ni].isOffScreen(mapRows << 4)
					&& ((dist2 = p.squaredDistanceTo(spriteGrid[1][ni])) < min))
			{
				min = dist2;
				minEntity = spriteGrid[1][ni];
				index = ni;
			}
		}

		if(minEntity == null)
			minEntity = player;
		else
			brickAlive [index] = true;

		return minEntity;
	}

	private void startLevel(int state)
	{
		_nState = state;
		// rebuild the boss parts for the current stage
		spriteCounts[6] = 0;

		for(int bi = 0; bi < bossPartKinds[F_FLAGS[_iLevel]].length;
			bi++)
		{
			addPattern(bossPartKinds[F_FLAGS[_iLevel]][bi], bossPartHealth[F_FLAGS[_iLevel]][bi]);
		}

		Sprite[] boss = spriteGrid[6];

		if(F_FLAGS[_iLevel] == 1)
		{
			boss[1].setBlend(2);

			resetProbe();
		}
		else if(F_FLAGS[_iLevel] == 2)
		{
			boss[1].setBlend(2);	
			boss[2].setBlend(2);
		}
		
		if(F_FLAGS[_iLevel] != 1)
			this.boss.setCenter(192, scrollY + 56);

		fontWidth = 0;
	}

	private void addPattern(int kind, int currentHealth)
	{
		// health grows with difficulty unless the part is indestructible
		spriteGrid[6][spriteCounts[6]].initFromAnimTable(kind, 0,
				0, 0, 0, currentHealth <= 0 ? currentHealth : currentHealth + difficulty * 5);
		spriteGrid[6][spriteCounts[6]].setBlend(0);
		spriteCounts[6] ++;
	}

	private void reduceLaneA(int index, int energy)
	{
		Sprite[] boss = spriteGrid[6];
		Sprite bossL = boss[index];

		// In this layout -1 means the part is gone.
		if(bossL.frameCount == -1)
			return;

		if(bossL.frameCount >= 0)
		{
			bossL.frameCount -= energy;

			if(bossL.frameCount <= 0)
			{
				spawnEnemy(0, bossL.getCenterX(), bossL.getCenterY(), 0, 0);

				bossL.frameCount = -1;

				// Parts 1 to 3 become a wreck of kind + 4 with health -1 instead of disappearing.
				if(index > 0 && index < 4)
				{
					bossL.initFromAnimTable(bossL.kind + 4,
						bossL.getCenterX(), bossL.getCenterY(), 0, 0, -1);
					bossL.setFrameIndex(0);
				}

				// Stops at the first part still alive; the boss is beaten only when every part is
				// -1.
				for(int i = 0; i < spriteCounts[6]; i++)
				{
					if(boss[i].frameCount != -1)
						break;

					if(i == spriteCounts[6] - 1)
						_nState = 5;
				}
				return;
			}
		}
	}

	private void reduceLaneB(int index, int energy)
	{
		Sprite[] bosses = spriteGrid[6];

		// Part 3 shields part 4: while 3 has health, hits on 4 land on 3.
		if(index == 4 && bosses[3].frameCount > 0)
			index = 3;

		Sprite bossL = bosses[index];

		if(bossL.frameCount == -1)
			return;

		if(bossL.frameCount > 0)
		{
			bossL.frameCount -= energy;

			if(bossL.frameCount <= 0)
			{
				spawnEnemy(0, bossL.getCenterX(), bossL.getCenterY(), 0, 0);

				// Here a destroyed part sits at 0 rather than below it.
				if(bossL.frameCount < 0)
					bossL.frameCount = 0;

				if(index == 3)
				{
					bosses[4].frameCount = 0;
					spawnEnemy(0,
							bosses[4].getCenterX(), bosses[4].getCenterY(),
							0, 0);
				}

				// Only parts from index 3 up decide the win.
				for(int ni = 3; ni < spriteCounts[6]; ni++)
				{
					if(bosses[ni].frameCount != 0)
						break;

					if(ni == spriteCounts[6] - 1)
						_nState = 5;
				}
				return;
			}
		}
	}

	private void reduceLaneC(int index, int energy)
	{
		Sprite[] bosses = spriteGrid[6];

		// Part 0 can be hit only once parts 4, 5 and 6 are down; hits go to 5 first, then 6, then
		// 4.
		if(index == 0 && (bosses[4].frameCount > 0
						|| bosses[5].frameCount > 0
						|| bosses[6].frameCount > 0))
		{
			if(bosses[5].frameCount > 0)
				index = 5;
			else
			{
				if(bosses[6].frameCount > 0)
					index = 6;
				else
					index = 4;
			}
		}

		Sprite bossL = bosses[index];

		if(bossL.frameCount == -1)
			return;

		if(bossL.frameCount >= 0)
		{
			bossL.frameCount -= energy;

			if(bossL.frameCount <= 0)
			{
				spawnEnemy(0, bossL.getCenterX(), bossL.getCenterY(), 0, 0);

				if(bossL.frameCount < 0)
					bossL.frameCount = 0;

				if(index == 1)
				{
					bosses[7].frameCount = 0;
					spawnEnemy(0,
						bosses[7].getCenterX(), bosses[7].getCenterY(),
						0, 0);
				}
				else if(index == 0)
				{
					bosses[0].frameCount = -1;
					_nState = 5;
				}

				// In state 1, losing part 1 or 2 stops the attack, and losing both moves to state
				// 2.
				if(_nState == 1)
				{
					if(bossL == bosses[1] || bossL == bosses[2])
						attackActive = false;

					if(bosses[1].frameCount == 0 && bosses[2].frameCount == 0)
						_nState = 2;
				}
			}
		}
	}

	private void reduceLane(int index, int energy)
	{
		if(F_FLAGS[_iLevel] == 0)
		{
			reduceLaneA(index, energy);
		}
		else if(F_FLAGS[_iLevel] == 1)
		{
			reduceLaneB(index, energy);
		}
		else if(F_FLAGS[_iLevel] == 2)
		{
			reduceLaneC(index, energy);
		}
	}

	private void updatePlayer2()
	{
		if(_nState == 1)
		{
			boss.move();

			if(boss.frameCount == -1)
			{
				// Roll bands: below 6 left, below 12 right, below 20 down, below 28 up, below 120
				// stop; otherwise the old velocity stays.
				int r = nextRandomByte();

				if(r < 6)
				{
					boss.velocityX = -2;
				}
				else if(r < 12)
				{
					boss.velocityX = 2;
				}
				else if(r < 20)
				{
					boss.velocityX = 0;
					boss.velocityY = 3;
				}
				else if(r < 28)
				{
					boss.velocityX = 0;
					boss.velocityY = -3;
				}
				else if(r < 120)
				{
					boss.velocityX = 0;
					boss.velocityY = 0;
				}

				// These rules override the roll: descend toward a player below it, climb back when
				// at the bottom or too far under the player.
				if(boss.posY < player.posY && r < 16)
				{
					boss.velocityY = 3;
				}
				else if(boss.posY + boss.height >= mapRows << 4
						|| boss.getCenterY() - boss.height > player.getCenterY())
				{
					boss.velocityY = -2;
				}
			}

			// fontWidth counts frames since startLevel. After 200 the boss leaves off the left
			// edge, and in phase 1 it comes back in from the left.
			if(fontWidth >= 200)
			{
				if(bossPhase == 0)
				{
					if(boss.posX + boss.width < -5)
					{
						bossPhase = 1;

						for(int i = 0; i < 5; i++)
							spriteGrid[6][i].setBlend(1);
					}
					else
						boss.velocityX = -3;
				}
				else
				{
					if(boss.posX < 10)
					{
						boss.velocityX = 3;
					}
				}
			}

			updateBossGuns();

			// Keeps the centre at x 128 or left of it, or at x 64 or left of it in phase 1.
			if(boss.getCenterX() > 128)
				boss.posX = 128 - (boss.width >> 1);
			else if(bossPhase == 1 && boss.getCenterX() > 64)
				boss.posX = 64 - (boss.width >> 1);

			if(boss.posY < 0)
				boss.posY = 0;
			else if(boss.getCenterY() > mapRows << 4)
				boss.posY = (mapRows << 4) - (boss.height >> 1);
		}
		else if(_nState == 5)
		{
			// boss destroyed: it sinks off the screen, trailing explosions
			active = false;

			if(formState == 1)
			{
				delayTimer = 0;
				formState = 0;

				player.initFromStaticTable(levelIndex2 << 1,
						player.getCenterX(), player.getCenterY(),
						player.velocityX, player.velocityY, player.frameCount);
				player.setBlend(0);

				spawnEnemy(1,
						player.getCenterX(), player.getCenterY(),
						player.velocityX, player.velocityY);
			}

			// Clears spriteGrid[2] every frame while the boss sinks.
			spriteCounts[2] = 0;

			attackPhase = -1;
			boss.velocityY = 6;
			boss.velocityX = 0;
			boss.move();

			updateBossGuns();

			if(boss.isOffScreen(mapRows << 4))
			{
				attackPhase = 0;
				_nState = 8;
				animFrame = 0;
			}
			else
			{
				// Java's % keeps the sign, so the jitter runs from -11 to 11 px.
				spawnEnemy(0,
						boss.getCenterX() + random.nextInt() % 12,
						boss.getCenterY() + random.nextInt() % 12, 0, 6);
			}
		}

		fontWidth ++;
	}

	private void updateFormation()
	{
		Sprite[] parts = spriteGrid[6];

		// attach the parts to the boss body
		if(velocityX == 0)
		{
			for(int i = 0; i < spriteCounts[6] - 1; i++)
			{
				parts[i + 1].posX =
						boss.posX + BOSS_OFFSETS[i << 1];
				parts[i + 1].posY =
					boss.posY + BOSS_OFFSETS[(i << 1) + 1];
			}
		}
		else
		{
			for(int i = 0; i < spriteCounts[6] - 1; i++)
			{
				parts[i + 1].posX =
						boss.posX + BOSS_OFFSETS[(i << 1) + 16];
				parts[i + 1].posY =
					boss.posY + BOSS_OFFSETS[(i << 1) + 17];
			}
		}

		if(_nState == 1)
		{
			// A 64-frame cycle. Positions are reset from BOSS_OFFSETS above on every call, so the
			// additions below shift parts 3 and 4 for this frame only: 1 to 6 px, held at 6 on
			// frame 15, then back down to 1.
			switch(frameCount & (64 - 1))
			{
			case 7 + 2:
			case 8 + 2:
			case 9 + 2:
			case 10 + 2:
			case 11 + 2:
			case 12 + 2:
			{
				int wagVelocity = velocityX == 0 ?
					   (frameCount & (64 - 1)) - 8
					 : 8 - (frameCount & (64 - 1));

				parts[3].posX += wagVelocity;
				parts[4].posX += wagVelocity;
				break;
			}

			case 15:
				
				// bossMode is on from frame 15 of the cycle through frame 46.
				bossMode = true;
				
				parts[3].posX += velocityX == 0 ? 6 : -6;
				parts[4].posX += velocityX == 0 ? 6 : -6;
				break;

			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			{
				int wagVelocity = velocityX == 0 ?
					   22 - (frameCount & (64 - 1))
					 : (frameCount & (64 - 1)) - 22;

				parts[3].posX += wagVelocity;
				parts[4].posX += wagVelocity;
				break;
			}

			case 24:
				parts[3].setFrameIndex(1);
				break;

			case 37:
				parts[3].setFrameIndex(0);
				break;

			case 41:
			case 42:
			case 43:
			case 44:
			case 45:
			case 46:
			{
				int wagVelocity = velocityX == 0 ?
					   (frameCount & (64 - 1)) - 40
					 : 40 - (frameCount & (64 - 1));

				parts[3].posX += wagVelocity;
				parts[4].posX += wagVelocity;
				break;
			}

			case 47:
				bossMode = false;

				parts[3].posX += velocityX == 0 ? 6 : -6;
				parts[4].posX += velocityX == 0 ? 6 : -6;
				break;

			case 48:
			case 49:
			case 50:
			case 51:
			case 52:
			case 53:
			{
				int wagVelocity = velocityX == 0 ?
					   54 - (frameCount & (64 - 1))
					: (frameCount & (64 - 1)) - 54;

				parts[3].posX += wagVelocity;
				parts[4].posX += wagVelocity;
				break;
			}

			default:
				break;
			}

			Sprite particle;

			// Frames 26 to 35 shed aimed particles, each with a 50 in 256 chance.
			if(((frameCount & (64 - 1)) > 25)
					&& ((frameCount & (64 - 1)) < 36)
				&& nextRandomByte() < 50)
			{
				if((particle = spawnSmoke(4,
						parts[3].posX + (velocityX == 0 ? 0 : parts[2].width),
						parts[3].getCenterY(), 0, 0)) != null)
					particle.turnTowards(player, 4);
			}

			boolean skip = true;

			if((frameCount & 3) == 0)
			{
				skip = false;
			}

			if(skip)
				return;

			// turrets face the player and fire now and then
			for(int i = 5; i < 9; i++)
			{
				if(parts[i].frameCount <= 0)
					continue;
				
				byte direction = parts[i].directionTo(player);

				switch(direction)
				{
				case 0:
					parts[i].setFrameIndex(0);
					parts[i].setBlend(4);

					if(nextRandomByte() < 35)
						spawnSmoke(3, parts[i].getCenterX(),
							parts[i].getCenterY(), 0, -4);
					break;
					
				case 1:
				case 2:
					parts[i].setFrameIndex(1);
					parts[i].setBlend(1);

					if(nextRandomByte() < 35)
						spawnSmoke(3, parts[i].getCenterX(),
							parts[i].getCenterY(), 3, -3);
					break;

				case 3:
					parts[i].setFrameIndex(0);
					parts[i].setBlend(1);

					if(nextRandomByte() < 35)
						spawnSmoke(3, parts[i].getCenterX(),
							parts[i].getCenterY(), 4, 0);
					break;
					
				case 4:
				case 5:
					parts[i].setFrameIndex(1);
					parts[i].setBlend(3);

					if(nextRandomByte() < 35)
						spawnSmoke(3, parts[i].getCenterX(),
							parts[i].getCenterY(), 3, 3);
					break;

				case 6:
					parts[i].setFrameIndex(0);
					parts[i].setBlend(5);

					if(nextRandomByte() < 35)
						spawnSmoke(3, parts[i].getCenterX(),
							parts[i].getCenterY(), 0, 4);
					break;
				
				case 7:
				case 8:
					parts[i].setFrameIndex(1);
					parts[i].setBlend(2);

					if(nextRandomByte() < 35)
						spawnSmoke(3, parts[i].getCenterX(),
							parts[i].getCenterY(), -3, 3);
					break;

				case 9:
					parts[i].setFrameIndex(0);
					parts[i].setBlend(0);

					if(nextRandomByte() < 35)
						spawnSmoke(3, parts[i].getCenterX(),
							parts[i].getCenterY(), -4, 0);
					break;

				case 10:
				case 11:
					parts[i].setFrameIndex(1);
					parts[i].setBlend(0);

					if(nextRandomByte() < 35)
						spawnSmoke(3, parts[i].getCenterX(),
							parts[i].getCenterY(), -3, -3);
					break;

				default:
					break;
				}
			}
		}
	}
}
