package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.TreeSet;

import org.junit.Test;

/**
 * The stages' enemy lists as TileMap reads them and StageManager names them: every record names a
 * map enemy, every enemy code is spawned somewhere, and the slots the stage rules count are there.
 */
public class EnemyListsTest {
	/**
	 * A stage's list (stage 6 and 7 maps swap), in the record layout of TileMap.loadEnemies, which
	 * opens resources the way only the emulator's class rewriting serves.
	 */
	static CharacterStats[] list(String base) throws Exception {
		DataInputStream in = new DataInputStream(EnemyListsTest.class.getResourceAsStream(base + ".enemy"));
		CharacterStats[] list = new CharacterStats[in.readShort()];
		for (int i = 0; i < list.length; i++) {
			CharacterStats s = list[i] = new CharacterStats();
			s.name = in.readUTF();
			s.type = in.readByte();
			s.level = in.readByte();
			s.flags = in.readByte();
			s.health = in.readByte();
			s.armor = in.readByte();
			s.speed = in.readShort();
			in.readByte();
			s.power = in.readShort();
			s.range = in.readShort();
			s.cooldown = in.readShort();
		}
		assertEquals(base + ".enemy ends after its records", -1, in.read());
		return list;
	}

	static int code(CharacterStats stats) throws Exception {
		Method m = StageManager.class.getDeclaredMethod("stageNameToCode", String.class);
		m.setAccessible(true);
		return ((Number) m.invoke(null, stats.name)).intValue();
	}

	@Test
	public void everyEnemyIsNamedAndSpawnedSomewhere() throws Exception {
		TreeSet<Integer> codes = new TreeSet<Integer>();
		for (String base : new String[] { "/stage0", "/stage1", "/stage2", "/stage4", "/stage5", "/stage6", "/stage7" }) {
			for (CharacterStats stats : list(base)) {
				int code = code(stats);
				assertTrue(base + " names a map enemy", code >= 11 && code <= 19);
				codes.add(code);
			}
		}
		assertEquals("codes 11..19 all appear", 9, codes.size());
	}

	@Test
	public void theSlotsTheStageRulesCountAreThere() throws Exception {
		CharacterStats[] stage2 = list("/stage2");
		for (int slot = 6; slot <= 9; slot++) {
			// StageManager.addActiveObject: stage 2's exit slots die below y 430
			assertTrue("stage 2 slot " + slot + " stands above y 430", stage2[slot].range < 430);
		}
		assertTrue("stage 4 has the exit slots 3 and 5", list("/stage4").length > 5);
		assertTrue("stage 6 (map 7) has every slot of StageManager.spawnGroups", list("/stage7").length > 16);
	}
}
