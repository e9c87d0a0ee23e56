/*
 * Each test drives the plugin with typed console lines through StandIn and checks the printed text
 * with has and hasNot, one command or event per test. @BeforeEach builds a fresh StandIn on the
 * per-test temporary folder, so every test starts from an enabled plugin with no zones, players or
 * changed config. Zones are made with StandIn.zone, and config changes go through StandIn.config,
 * which reloads the plugin.
 */
package mcast.simplezoneaction;

import static mcast.simplezoneaction.StandIn.has;
import static mcast.simplezoneaction.StandIn.hasNot;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.bukkit.Location;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test for each job of the plugin, run through the stand-in server.
 */
class JobsTest {
    @TempDir
    Path folder;
    StandIn s;

    @BeforeEach
    void start() throws Exception {
        s = new StandIn(folder);
    }

    @Test
    void enableCopiesResourcesAndRegistersEverythingAndDisableLogs() {
        // The constructor called in start has already printed the enable line. output keeps every
        // line since the server was made, so it is read whole instead of through run.
        has(String.join("\n", s.output), "INFO: Mcast - SimpleZoneAction enabled.");
        for (String file : new String[] {"config.yml", "language/en.yml", "language/cz.yml"}) {
            assertTrue(new File(s.dataFolder, file).isFile(), file);
        }
        // The trailing space leaves an empty last argument, so every subcommand matches, and the
        // console is offered the admin ones too.
        has(s.run("tab console zoneaction "), "[tab] cancel deleteZone help listZones reload setZone setZoneEvent");
        // After two ticks bob sees the first-corner hint on the action bar, and a right click then
        // ends the selection.
        has(s.run("join bob op", "as bob zoneaction setZone a", "tick 2", "right bob"),
                "[bob action bar] Zone a: left-click the first corner", "[bob] [Mcast SimpleZoneAction] Selection cancelled.");
        s.console.disable();
        has(String.join("\n", s.output), "INFO: Mcast - SimpleZoneAction disabled.");
    }

    @Test
    void helpShowsAdminLinesOnlyToAdminsAndNeedsThePermission() {
        // There are three levels here: bob is op, user has only the use permission, and guest has
        // neither.
        s.run("join bob op", "join user", "perm user mcast.simplezoneaction.use", "join guest");
        has(s.run("as bob zoneaction"), "/zoneaction setZone <name>", "/zoneaction deleteZone <name>", "/zoneaction reload");
        String user = s.run("as user zoneaction help");
        has(user, "/zoneaction listZones");
        hasNot(user, "deleteZone", "/zoneaction reload");
        has(s.run("as guest zoneaction help"), "[guest] [Mcast SimpleZoneAction] You do not have permission to use this command.");
    }

    @Test
    void twoLeftClicksDefineAndSaveAZone() {
        // Corners 1 63 1 and 3 63 4 are clicked in that order, and the list line later prints them
        // as the two corners.
        String out = s.run("join bob op", "as bob zoneaction setZone Arena", "look bob 1 63 1", "left bob", "look bob 3 63 4", "left bob");
        has(out, "Selecting zone Arena.", "First corner set at 1 63 1.", "Zone Arena saved.", "[bob sound] ENTITY_EXPERIENCE_ORB_PICKUP");
        // The file is named arena although the zone is Arena, because files use the normalized
        // key.
        assertTrue(s.zoneFile("arena").isFile());
        has(s.run("zoneaction listZones"), "Arena in world: 1 63 1 to 3 63 4, event NONE");
    }

    @Test
    void zoneSelectionRefusesBadNameMissingTargetAndOtherWorld() {
        String name = "A zone name is 1 to 64 letters, digits, _ or -, starting with a letter or digit.";
        has(s.run("join bob op", "as bob zoneaction setZone bad.name"), name);
        // A leading underscore is refused because the first character must be a letter or digit,
        // and hasNot shows that no selection was started.
        String underscore = s.run("as bob zoneaction setZone _arena");
        has(underscore, name);
        hasNot(underscore, "Selecting zone");
        // With no block targeted, the click is refused and no corner is set.
        has(s.run("as bob zoneaction setZone a", "look bob none", "left bob"), "Look at a block within range first.");
        s.run("look bob 1 63 1", "left bob");
        // The first corner is in world, so moving bob to nether before the second click makes the
        // corners span two worlds.
        s.server.getPlayerExact("bob").teleport(new Location(s.server.world("nether"), 0.5, 64, 0.5));
        has(s.run("look bob 1 63 1", "left bob"), "Both corners must be in the same world.");
        assertFalse(s.zoneFile("a").exists());
    }

    @Test
    void cancelEndsTheSelectionByCommandOrRightClick() {
        has(s.run("join bob op", "as bob zoneaction cancel"), "There is no selection to cancel.");
        has(s.run("as bob zoneaction setZone a", "as bob zoneaction cancel"), "[bob action bar] (cleared)", "Selection cancelled.");
        has(s.run("as bob zoneaction setZone a", "right bob"), "Selection cancelled.");
        // Later ticks print no action bar line, which shows that cancelling also stopped the
        // repeating hint.
        hasNot(s.run("tick 4"), "action bar");
    }

    @Test
    void listZonesShowsEachZoneAndKeepsThemOverARestart() throws Exception {
        has(s.run("zoneaction listZones"), "No zones are defined.");
        s.zone("a", 1, 63, 1, 3, 63, 3);
        s.run("zoneaction setZoneEvent a GIVE DIAMOND 2");
        String line = "a in world: 1 63 1 to 3 63 3, event GIVE";
        has(s.run("zoneaction listZones"), "Zones:", line);
        s.console.disable();
        // A second StandIn on the same folder enables the plugin again, so the line can only come
        // from the zone file saved before disable.
        has(new StandIn(folder).run("zoneaction listZones"), line);
    }

    @Test
    void deleteZoneIsForAdminsAndRemovesTheFile() {
        s.zone("a", 1, 63, 1, 3, 63, 3);
        // The use permission is not enough for deleteZone, and the file stays.
        has(s.run("join user", "perm user mcast.simplezoneaction.use", "as user zoneaction deleteZone a"), "Only admins can do this.");
        assertTrue(s.zoneFile("a").exists());
        // deleteZone A finds the file a through the normalized key, and the reply echoes the name
        // as typed.
        has(s.run("zoneaction deleteZone A"), "Zone A deleted.");
        assertFalse(s.zoneFile("a").exists());
        has(s.run("zoneaction listZones"), "No zones are defined.");
        has(s.run("zoneaction deleteZone a"), "No file of that zone was found; it is not loaded.");
    }

    @Test
    void giveEventHandsItemsOncePerCooldown() {
        s.zone("a", 1, 63, 1, 3, 63, 3);
        has(s.run("zoneaction setZoneEvent a GIVE diamond 3"), "Zone a now gives 3 x DIAMOND.");
        // Bob enters, leaves and enters again yet holds 3 diamonds, not 6, so the second entry
        // gave nothing within the cooldown.
        has(s.run("join bob", "move bob 2.5 63 2.5", "move bob 0.5 64 0.5", "move bob 2.5 63 2.5", "inv bob"), "[bob inventory] 3 DIAMOND");
    }

    @Test
    void spawnMonsterEventSpawnsAtCoordinatesOrClickedBlock() {
        s.zone("a", 1, 63, 1, 3, 63, 3);
        has(s.run("zoneaction setZoneEvent a SPAWN_MONSTER zombie 5 64 5"), "Zone a now spawns ZOMBIE.");
        // The target 5 64 5 spawns at 5.5 64.0 5.5, the centre of that block on x and z.
        has(s.run("join bob op", "move bob 2.5 63 2.5"), "[world] spawned ZOMBIE at 5.5 64.0 5.5");
        s.run("as bob zoneaction setZoneEvent a SPAWN_MONSTER cow click", "look bob 6 63 6");
        has(s.run("left bob"), "SPAWN_MONSTER spawn point of zone a saved.");
        // In click mode, the block clicked at 6 63 6 gives 6.5 64.0 6.5, the centre of the block
        // above it.
        has(s.run("move bob 0.5 64 0.5", "move bob 2.5 63 2.5"), "[world] spawned COW at 6.5 64.0 6.5");
    }

    @Test
    void spawnTntEventSpawnsPrimedTntWithAnEightyTickFuse() {
        s.zone("a", 1, 63, 1, 3, 63, 3);
        has(s.run("zoneaction setZoneEvent a SPAWN_TNT 5 64 5"), "Zone a now spawns primed TNT.");
        has(s.run("join bob op", "move bob 2.5 63 2.5", "entities world"), "[world] TNT at 5.5 64.0 5.5 fuse 80");
        s.run("as bob zoneaction setZoneEvent a SPAWN_TNT click", "look bob 6 63 6", "left bob", "move bob 0.5 64 0.5");
        has(s.run("move bob 2.5 63 2.5"), "[world] spawned TNT at 6.5 64.0 6.5");
    }

    @Test
    void enabledEntryEffectsSendTitleAndSound() throws Exception {
        s.zone("a", 1, 63, 1, 3, 63, 3);
        s.run("zoneaction setZoneEvent a GIVE DIAMOND 1", "join bob");
        // Title and sound stay off until their config flags are set to true. Bob then leaves and
        // enters again, because effects are sent on entry.
        hasNot(s.run("move bob 2.5 63 2.5"), "[bob title]", "[bob sound]");
        s.config("effects.give.title.enabled", true);
        s.config("effects.give.sound.enabled", true);
        has(s.run("move bob 0.5 64 0.5", "move bob 2.5 63 2.5"), "[bob title] You found items! | Check your inventory", "[bob sound] ENTITY_PLAYER_LEVELUP");
    }

    @Test
    void reloadReadsZoneFilesAgainAndClearsSelections() {
        s.zone("a", 1, 63, 1, 3, 63, 3);
        // The file is removed under the running plugin, so only a reload, which reads the folder
        // again, drops the zone.
        assertTrue(s.zoneFile("a").delete());
        has(s.run("join bob op", "as bob zoneaction setZone b", "zoneaction reload"),
                "[bob action bar] (cleared)", "Configuration, language and zones reloaded.");
        has(s.run("zoneaction listZones", "as bob zoneaction cancel"), "No zones are defined.", "There is no selection to cancel.");
    }

    @Test
    void tabCompletionOffersSubcommandsZonesTypesAndArguments() {
        s.zone("arena", 1, 63, 1, 3, 63, 3);
        s.run("join user", "perm user mcast.simplezoneaction.use");
        has(s.run("tab user zoneaction "), "[tab] cancel help listZones setZone setZoneEvent");
        has(s.run("tab user zoneaction setZoneEvent a"), "[tab] arena");
        has(s.run("tab user zoneaction setZoneEvent arena "), "[tab] GIVE SPAWN_MONSTER SPAWN_TNT");
        // Material names are offered in upper case although the typed prefix is lower case.
        has(s.run("tab user zoneaction setZoneEvent arena GIVE dia"), "[tab] DIAMOND DIAMOND_SWORD");
        has(s.run("tab user zoneaction setZoneEvent arena SPAWN_MONSTER "), "[tab] COW CREEPER PIG SKELETON ZOMBIE");
        // After the entity type, the only suggestion is click.
        has(s.run("tab user zoneaction setZoneEvent arena SPAWN_MONSTER ZOMBIE "), "[tab] click");
        has(s.run("tab user zoneaction setZoneEvent arena SPAWN_TNT "), "[tab] click");
    }

    @Test
    void previewDrawsParticlesForOwnerAndAdminsAndHintsTheOwner() {
        s.run("join bob", "perm bob mcast.simplezoneaction.use", "join admin op", "join guest");
        String out = s.run("as bob zoneaction setZone a", "look bob 1 63 1", "left bob", "look bob 3 63 3", "tick 2");
        // After the first corner the hint moves on to the second corner, and particles go to both
        // the owner and the op.
        has(out, "[bob particles]", "[admin particles]", "[bob action bar] Zone a: left-click the second corner");
        // guest, who has no permission, sees no particles, and admin gets no hint because the
        // selection is bob's.
        hasNot(out, "[guest particles]", "[admin action bar]");
    }

    @Test
    void selectionGuardsCancelBreaksAndEndTheSelection() {
        s.run("join bob", "perm bob mcast.simplezoneaction.use", "as bob zoneaction setZone a", "look bob 1 63 1");
        has(s.run("break bob"), "break at 1.0 63.0 1.0 cancelled");
        has(s.run("move bob 0.5 64 0.5 nether"), "Selection cancelled because you changed worlds.");
        // Quitting also drops the selection, so after rejoining there is nothing to cancel.
        s.run("move bob 0.5 64 0.5 world", "as bob zoneaction setZone a", "quit bob", "join bob", "perm bob mcast.simplezoneaction.use");
        has(s.run("as bob zoneaction cancel"), "There is no selection to cancel.");
        s.run("as bob zoneaction setZone a", "unperm bob mcast.simplezoneaction.use");
        // Once the use permission is taken away, clicks set no corner and no hint is shown.
        hasNot(s.run("left bob", "tick 2"), "First corner", "Zone a:");
    }

    @Test
    void languageComesFromConfigAndFallsBackToEnglish() throws Exception {
        has(s.config("language", "cz"), "Konfigurace, jazyk a zóny byly znovu načteny.");
        has(s.config("language", "xx"), "Configuration, language and zones reloaded.");
    }
}
