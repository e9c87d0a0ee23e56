/*
 * Each test pins down one rule the jobs depend on: which zone wins an overlap, when the cooldown
 * starts, size limits, name checks, item overflow, spawn target checks, broken files and legacy
 * permission nodes. Like JobsTest, it uses a fresh StandIn per test and reads the printed lines.
 */
package mcast.simplezoneaction;

import static mcast.simplezoneaction.StandIn.has;
import static mcast.simplezoneaction.StandIn.hasNot;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the jobs rest on.
 */
class RulesTest {
    @TempDir
    Path folder;
    StandIn s;

    @BeforeEach
    void start() throws Exception {
        s = new StandIn(folder);
    }

    @Test
    void smallestZoneWinsWhereZonesOverlap() {
        // big spans 9 by 9 blocks and small 2 by 2. The point 2.5 63 2.5 lies in both, and only
        // small's ENDER_PEARL is given.
        s.zone("big", 0, 63, 0, 8, 63, 8);
        s.zone("small", 2, 63, 2, 3, 63, 3);
        s.run("zoneaction setZoneEvent big GIVE DIAMOND 1", "zoneaction setZoneEvent small GIVE ENDER_PEARL 1");
        has(s.run("join bob", "move bob 2.5 63 2.5", "inv bob"), "[bob inventory] 1 ENDER_PEARL");
    }

    @Test
    void cooldownIsKeptOnlyWhenTheEventRan() {
        s.zone("a", 1, 63, 1, 3, 63, 3);
        // Stone one block above the target 5 64 5 makes the first spawn fail with a warning.
        s.run("zoneaction setZoneEvent a SPAWN_MONSTER zombie 5 64 5", "setblock world 5 65 5 stone", "join bob");
        has(s.run("move bob 2.5 63 2.5"), "WARNING: Unsafe spawn target for SPAWN_MONSTER in zone 'a'.");
        s.run("setblock world 5 65 5 air", "move bob 0.5 64 0.5");
        // With that block cleared, the next entry spawns, so the failed run started no cooldown.
        has(s.run("move bob 2.5 63 2.5"), "spawned ZOMBIE");
        // The successful run did start one, so an immediate re-entry spawns nothing.
        hasNot(s.run("move bob 0.5 64 0.5", "move bob 2.5 63 2.5"), "spawned ZOMBIE");
    }

    @Test
    void zoneSizeLimitsApplyAtCreationAndAtLoad() throws Exception {
        s.config("selection.max-edge-length", 5);
        // Corners are inclusive, so x 0 to 5 is 6 blocks, over the limit of 5.
        has(s.zone("wide", 0, 63, 0, 5, 63, 0), "An edge of the zone is longer than 5 blocks.");
        s.config("selection.max-volume", 20);
        // x 0 to 4 and z 0 to 4 on one layer give 5 by 1 by 5 = 25 blocks.
        has(s.zone("square", 0, 63, 0, 4, 63, 4), "The zone has 25 blocks, more than 20.");
        has(s.zone("ok", 0, 63, 0, 3, 63, 4), "Zone ok saved.");
        // The saved zone ok has 4 by 1 by 5 = 20 blocks, so lowering the limit to 19 makes the
        // reload refuse it.
        has(s.config("selection.max-volume", 19), "WARNING: Ignoring unsafe zone 'ok': zone volume 20 exceeds 19.");
        has(s.run("zoneaction listZones"), "No zones are defined.");
    }

    @Test
    void zoneNamesAreCheckedAndKeyedWithoutCase() {
        has(s.run("join bob op", "as bob zoneaction setZone " + "a".repeat(65)), "A zone name is 1 to 64");
        // A path-like name is refused before any file is touched.
        has(s.run("zoneaction deleteZone ../x"), "A zone name is 1 to 64");
        s.zone("spawn", 1, 63, 1, 2, 63, 2);
        s.zone("Spawn", 1, 63, 1, 3, 63, 3);
        // Spawn overwrote spawn.yml instead of adding a file, and the listing shows the later
        // corners.
        assertArrayEquals(new String[] {"spawn.yml"}, new File(s.dataFolder, "zones").list());
        has(s.run("zoneaction listZones"), "Spawn in world: 1 63 1 to 3 63 3");
    }

    @Test
    void giveLargerThanTheFreeSpaceIsDroppedAtTheFeet() {
        s.zone("a", 1, 63, 1, 3, 63, 3);
        s.run("zoneaction setZoneEvent a GIVE DIAMOND_SWORD 38", "join bob", "move bob 0.5 63 0.5");
        String out = s.run("move bob 2.5 63 2.5");
        has(out, "[world] dropped 1 DIAMOND_SWORD at 0.5 63.0 0.5");
        // Splitting on "dropped" gives 3 parts, so exactly two drop lines were printed.
        assertTrue(out.split("dropped").length == 3, out);
    }

    @Test
    void spawnTargetBlockedUnloadedOrInAnotherWorldIsRefused() {
        s.zone("a", 1, 63, 1, 3, 63, 3);
        // Stone at 6 63 6 and at 6 64 6 fills the block above the clicked one.
        has(s.run("join bob op", "setblock world 6 63 6 stone", "setblock world 6 64 6 stone",
                "as bob zoneaction setZoneEvent a SPAWN_TNT click", "look bob 6 63 6", "left bob"), "There is no free space above that block.");
        // At 1000 64 1000 the chunk is 1000 >> 4 = 62, more than 8 chunks from bob near chunk 0,
        // so World reports it unloaded and the spawn is refused.
        s.run("as bob zoneaction cancel", "zoneaction setZoneEvent a SPAWN_TNT 1000 64 1000");
        has(s.run("move bob 2.5 63 2.5"), "WARNING: Unsafe spawn target for SPAWN_TNT in zone 'a'.");
        has(s.run("move bob 0.5 64 0.5 nether", "as bob zoneaction setZoneEvent a SPAWN_TNT click", "look bob 1 63 1", "left bob"),
                "The spawn point must be in the zone's world.");
    }

    @Test
    void brokenZoneFilesAreSkippedWithAWarningWhileOthersLoad() throws Exception {
        s.zone("good", 1, 63, 1, 3, 63, 3);
        // A file with only name and world fails at the first corner value.
        Files.writeString(s.zoneFile("missing").toPath(), "name: missing\nworld: world\n");
        // The copied good file with material NOPE fails at Material.valueOf.
        Files.writeString(s.zoneFile("item").toPath(), Files.readString(s.zoneFile("good").toPath())
                .replace("name: good", "name: item").replace("type: NONE", "type: GIVE\n  material: NOPE\n  amount: 1"));
        has(s.run("zoneaction reload"), "WARNING: Skipping zone file missing.yml: missing min.x", "WARNING: Skipping zone file item.yml");
        String list = s.run("zoneaction listZones");
        has(list, "good in world");
        hasNot(list, "item in world", "missing in world");
    }

    @Test
    void legacyPermissionNodesStillGrantUseAndAdmin() {
        s.run("join user", "perm user mcast.zoneaction.use", "join admin", "perm admin mcast.zoneaction.admin");
        String user = s.run("as user zoneaction help", "as user zoneaction reload");
        has(user, "/zoneaction listZones", "Only admins can do this.");
        has(s.run("as admin zoneaction reload"), "[admin] [Mcast SimpleZoneAction] Configuration, language and zones reloaded.");
    }
}
