/*
 * Drives the plug-in end to end: each test builds a server in a fresh temporary folder, loads the
 * plug-in and feeds it text lines such as "join Alex bedrock" or "/bedrockheightguard stats Alex"
 * through a Console. Output is checked by reading the server's shared transcript, and run returns
 * only the lines added by its own calls, so earlier output never satisfies a later assertion. The
 * config helper edits the written config.yml as text and reloads it through the command, so
 * settings change mid-test without a restart. Restart tests call stop and then start again on the
 * same folder, so the files saved by one run are read by the next.
 */
package fr.garvetro.bedrockheightguard;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Server;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;

/** The jobs in ../shared/JOBS.md, each acted out through the stand-in server and its console. */
class BedrockHeightGuardTest {

    /**
     * JUnit gives each test its own empty folder, and the same folder is kept for the whole test,
     * so config.yml and stats.yml written before a restart are still there after it.
     */
    @TempDir Path dir;
    /**
     * Replaced by every call to start, so after a restart the old server object must not be used.
     */
    private Server server;
    private Console console;

    @BeforeEach
    void start() throws Exception {
        // Creating the server also registers it through Bukkit.setServer, so static lookups point
        // at the newest server.
        server = new Server(dir.toFile());
        // Loading enables the plug-in, which writes config.yml under plugins/BedrockHeightGuard
        // before any test edits it.
        server.loadPlugin();
        console = new Console(server);
    }

    /** Runs console lines and returns what they printed. */
    private String run(String... lines) {
        // This is the live list, not a copy, so its size before the lines marks where new output
        // starts: with 5 lines already kept and 2 printed, subList(5, 7) is returned.
        List<String> transcript = server.getTranscript();
        int from = transcript.size();
        for (String line : lines) console.handle(line);
        return String.join("\n", transcript.subList(from, transcript.size()));
    }

    private static void assertHas(String output, String... expected) {
        // The message is a supplier, so the full output is joined into the failure text only when
        // the check fails.
        for (String e : expected) assertTrue(output.contains(e), () -> "missing \"" + e + "\" in:\n" + output);
    }

    /** Replaces text in config.yml, pairs of old and new, then reloads it through the command. */
    private String config(String... pairs) throws IOException {
        // The path matches what loadPlugin builds from the plugin.yml name, folder/plugins/<name>.
        Path file = dir.resolve("plugins/BedrockHeightGuard/config.yml");
        String text = Files.readString(file);
        // Pairs are read two at a time; an odd count throws at pairs[i + 1] on the last step.
        for (int i = 0; i < pairs.length; i += 2) {
            // Fails when the old text is absent, so a setting that was renamed in the bundled
            // config cannot make the edit silently do nothing; replace then changes every
            // occurrence, not only the first.
            assertTrue(text.contains(pairs[i]), pairs[i]);
            text = text.replace(pairs[i], pairs[i + 1]);
        }
        Files.writeString(file, text);
        // The reload output is returned so a test can check the reply, as
        // reloadAppliesTheNewLimitAtOnce does.
        return run("/bedrockheightguard reload");
    }

    // ── Jobs ──────────────────────────────────────────────────────────────────

    @Test
    void enableWritesTheBundledConfigAndTheCommandAnswers() throws IOException {
        // Byte-for-byte equality checks that the default config is copied unchanged, comments and
        // layout included.
        try (InputStream bundled = getClass().getResourceAsStream("/config.yml")) {
            assertArrayEquals(bundled.readAllBytes(),
                    Files.readAllBytes(dir.resolve("plugins/BedrockHeightGuard/config.yml")));
        }
        // The whole transcript is read here, since these lines are printed while the plug-in is
        // enabled in start, before any run.
        assertHas(String.join("\n", server.getTranscript()), "Floodgate integration active.",
                "BedrockHeightGuard enabled — default Bedrock limit: 512.0");
        assertHas(run("/bedrockheightguard"), "=== BedrockHeightGuard Help ===", "/bedrockheightguard togglewarnings [player]");
    }

    @Test
    void joinPutsBedrockPlayersInsideTheLimits() throws IOException {
        // Expects a Bedrock player joining at 600 to be placed at the default limit 512, while a
        // Java player keeps 600.
        assertHas(run("join Alex bedrock world 600"), "Alex is in world at Y 512.0");
        assertHas(run("join Steve java world 600"), "Steve is in world at Y 600.0");
        config("enable-min-y-check: false", "enable-min-y-check: true");
        // With the minimum check turned on, a Bedrock join at -100 is expected to be raised to
        // -64.
        assertHas(run("join Bob bedrock world -100"), "Bob is in world at Y -64.0");
    }

    @Test
    void movingAboveTheLimitIsHeldBackWarnedOnceAlertedAndCounted() {
        run("join Alex bedrock", "join Staff java", "perm Staff bedrockheightguard.notify", "join Guest java");
        String first = run("move Alex 530");
        assertHas(first, "Alex is in world at Y 512.0",
                "[Alex action bar] [HeightGuard] You cannot go beyond Y=512 in world on Bedrock.",
                "[Alex title] Height limit reached | You are restricted to Y=512 on Bedrock.",
                "[Staff chat] [HeightGuard] Alex reached the height limit in world at Y=512.");
        // Guest has no notify permission, so no line addressed to Guest may appear.
        assertFalse(first.contains("[Guest"));
        // The second move is expected to hold Alex back again and alert staff, but to send Alex no
        // action bar or title, while both hits are counted.
        String second = run("move Alex 530");
        assertHas(second, "Alex is in world at Y 512.0", "[Staff chat]");
        assertFalse(second.contains("[Alex "), second);
        assertHas(run("/bedrockheightguard stats Alex"), "Limit hits: 2");
    }

    @Test
    void nearingTheLimitWarnsFromWarnAtY() {
        run("join Alex bedrock");
        // The info test shows Warn at Y: 492.0, so 491 stays below it and gives no message, while
        // 500 is above it and warns.
        assertFalse(run("move Alex 491").contains("[Alex"));
        assertHas(run("move Alex 500"), "[Alex action bar] [HeightGuard] Careful: the height limit is Y=512 (you are at Y=500).");
    }

    @Test
    void teleportBeyondTheLimitIsRedirected() {
        run("join Alex bedrock");
        assertHas(run("tp Alex world 900"), "Alex is in world at Y 512.0", "[Alex action bar]");
    }

    @Test
    void buildingBeyondTheLimitIsCancelledAndCounted() {
        run("join Alex bedrock");
        assertHas(run("place Alex 600"), "place at Y 600 cancelled",
                "[Alex action bar] [HeightGuard] You cannot build beyond Y=512 on Bedrock.");
        assertHas(run("break Alex 600"), "break at Y 600 cancelled");
        assertHas(run("place Alex 100"), "place at Y 100 allowed");
        assertHas(run("/bedrockheightguard stats Alex"), "Builds blocked: 2");
    }

    @Test
    void onlyBedrockPlayersInEnforcedGamemodesAndWorldsWithoutBypassAreLimited() throws IOException {
        // Only survival is enforced and only the world named World is limited; the capital W
        // expects world names to match regardless of case.
        config("enforce-gamemodes: {}", "enforce-gamemodes: {survival: true, creative: false}",
               "apply-only-in-worlds: []", "apply-only-in-worlds: [World]");
        run("join Alex bedrock", "join Steve java", "join Byp bedrock", "perm Byp bedrockheightguard.bypass",
            "join Cre bedrock", "gamemode Cre creative");
        // Steve is Java, Byp has the bypass node and Cre is in creative, so all three keep 530;
        // world_nether is outside the filter, so 900 stands there.
        assertHas(run("move Alex 530", "move Steve 530", "move Byp 530", "move Cre 530", "tp Alex world_nether 900"),
                "Alex is in world at Y 512.0", "Steve is in world at Y 530.0", "Byp is in world at Y 530.0",
                "Cre is in world at Y 530.0", "Alex is in world_nether at Y 900.0");
    }

    @Test
    void quitSavesStatsAndResetsTitleAndCooldown() throws IOException {
        run("join Alex bedrock", "move Alex 530", "quit Alex");
        // Quitting is expected to write the one hit to stats.yml at once.
        assertHas(Files.readString(dir.resolve("plugins/BedrockHeightGuard/stats.yml")), "limitHits: 1");
        run("join Alex bedrock");
        // Both the action bar and the title show again after rejoining, unlike a repeated move in
        // one session, so quitting must clear that player's state.
        assertHas(run("move Alex 530"), "[Alex action bar]", "[Alex title]");
    }

    @Test
    void statsAreSavedOnStopAndLoadedAtTheNextStart() throws Exception {
        run("join Alex bedrock", "move Alex 530", "place Alex 600", "join Bob bedrock");
        // Bedrock UUIDs are built from the name, so Bob gets the same UUID in the next session and
        // this appended entry belongs to him.
        String bob = server.getPlayerExact("Bob").getUniqueId() + ":\n  limitHits: 2\n";
        server.stop();
        Path file = dir.resolve("plugins/BedrockHeightGuard/stats.yml");
        Files.writeString(file, Files.readString(file) + bob);
        start();
        // Bob's entry has only limitHits; this stop checks that such an entry survives being
        // written back out.
        server.stop();   // Bob, with no height recorded, is written back
        start();
        run("join Alex bedrock", "join Bob bedrock");
        // The place at 600 counts as a blocked build and also raises Max Y seen from 530 to 600.
        assertHas(run("/bedrockheightguard stats Alex"), "Limit hits: 1", "Builds blocked: 1", "Max Y seen: 600");
        assertHas(run("/bedrockheightguard stats Bob"), "Limit hits: 2", "Max Y seen: none");
    }

    @Test
    void commandRefusesPlayersWithoutPermissionAndUnknownSubcommands() {
        run("join Alex bedrock");
        // The prefix "Alex:" runs the command as Alex, who has no permissions here.
        assertHas(run("Alex: /bedrockheightguard info"), "[Alex chat] You do not have permission to use this command.");
        // The console sender grants every permission, so only the unknown subcommand is refused.
        assertHas(run("/bedrockheightguard nope"), "[console] Unknown subcommand. Use /bedrockheightguard for help.");
    }

    @Test
    void reloadAppliesTheNewLimitAtOnce() throws IOException {
        run("join Alex bedrock");
        assertHas(config("max-bedrock-y: 512.0", "max-bedrock-y: 300.0"), "configuration reloaded successfully");
        assertHas(run("move Alex 350"), "Alex is in world at Y 300.0");
    }

    @Test
    void infoShowsTheOverviewWithTheLimitedWorlds() throws IOException {
        config("apply-only-in-worlds: []", "apply-only-in-worlds: [World_Nether]");
        // Expects the filter entry World_Nether to be listed in lower case.
        assertHas(run("/bedrockheightguard info"), "Default max Y: 512.0", "World filter: yes",
                "Limited worlds: world_nether", "Warn at Y: 492.0");
    }

    @Test
    void checkShowsAPlayerOrAsksForOne() {
        run("join Alex bedrock world 100", "gamemode Alex creative");
        // Gamemode enforced is expected to be yes for creative while enforce-gamemodes is still
        // empty.
        assertHas(run("/bedrockheightguard check Alex"), "Bedrock client: yes", "World: world", "Current Y: 100",
                "Max limit: 512", "Gamemode enforced: yes", "Bypass active: no", "Warnings: enabled");
        assertHas(run("/bedrockheightguard check"), "Specify a player: /bedrockheightguard check <player>");
        // An unknown name gives the same prompt as a missing one.
        assertHas(run("/bedrockheightguard check Ghost"), "Specify a player");
    }

    @Test
    void statsShowCountsOrNoData() {
        run("join Alex bedrock", "perm Alex bedrockheightguard.admin");
        // A player with no recorded event is expected to have no stats entry at all.
        assertHas(run("/bedrockheightguard stats Alex"), "Stats for Alex: no data recorded yet.");
        run("move Alex 530");
        // Without a name, stats shows the sender's own numbers; Alex needs the admin node for
        // this.
        assertHas(run("Alex: /bedrockheightguard stats"), "Limit hits: 1", "Builds blocked: 0", "Max Y seen: 530");
    }

    @Test
    void togglewarningsSilencesAndRestoresAPlayersMessages() {
        run("join Alex bedrock");
        assertHas(run("/bedrockheightguard togglewarnings Alex"), "Warnings for Alex are now disabled.",
                "[Alex chat] Your height warnings have been disabled by an administrator.");
        // The move to 530, the near-limit move to 500 and the blocked place are all expected to be
        // silent while warnings are off.
        assertFalse(run("move Alex 530", "move Alex 500", "place Alex 600").contains("[Alex action bar]"));
        assertHas(run("/bedrockheightguard check Alex"), "Warnings: disabled");
        assertHas(run("/bedrockheightguard togglewarnings Alex"), "now enabled");
        assertHas(run("move Alex 530"), "[Alex action bar]");
    }

    @Test
    void tabCompletesSubcommandsAndNamesForAdminsOnly() {
        run("join Alex bedrock", "join alice java", "join Bob java");
        assertEquals("Completions: stats", run("tab console /bedrockheightguard st"));
        // The prefix A is expected to match Alex and alice but not Bob, so name matching ignores
        // case.
        assertEquals("Completions: Alex, alice", run("tab console /bedrockheightguard check A"));
        // Bob has no admin node, so even subcommands are not offered.
        assertEquals("Completions: ", run("tab Bob /bedrockheightguard st"));
    }

    // ── Rules the jobs rest on ────────────────────────────────────────────────

    @Test
    void perWorldLimitsAndTheMinCheck() throws IOException {
        run("join Alex bedrock");
        // With the minimum check still off, -100 is left alone.
        assertHas(run("tp Alex world -100"), "Alex is in world at Y -100.0");
        config("per-world-limits: {}", "per-world-limits: {World_Nether: 128}",
               "enable-min-y-check: false", "enable-min-y-check: true",
               "per-world-min-limits: {}", "per-world-min-limits: {world_nether: 0}");
        // world_nether uses its own limits, 128 and 0, while world falls back to the default
        // minimum -64.
        assertHas(run("tp Alex world_nether 200", "tp Alex world_nether -10", "tp Alex world -100"),
                "Alex is in world_nether at Y 128.0", "Alex is in world_nether at Y 0.0", "Alex is in world at Y -64.0");
    }

    @Test
    void teleportOnViolationSendsToTheConfiguredSpotOrStaysInTheWorld() throws IOException {
        config("  enabled: false\n  world: \"\"", "  enabled: true\n  world: world_nether");
        run("join Alex bedrock");
        // With teleport-on-violation enabled and pointed at world_nether, crossing the limit is
        // expected to land Alex there at Y 502.
        assertHas(run("move Alex 530"), "Alex is in world_nether at Y 502.0");
        config("world: world_nether", "world: nowhere");
        // An unknown world name keeps Alex in the current world at the same Y 502.
        assertHas(run("tp Alex world 900"), "Alex is in world at Y 502.0");
    }

    @Test
    void messagesGoToChatAndAlertsToTheConsoleWhenConfigured() throws IOException {
        config("use-actionbar: true", "use-actionbar: false", "log-to-console: false", "log-to-console: true");
        run("join Alex bedrock");
        assertHas(run("move Alex 530"), "[Alex chat] [HeightGuard] You cannot go beyond Y=512",
                "[INFO] [BedrockHeightGuard] Alex reached the height limit in world at Y=512.");
    }

    @Test
    void warningsCanStartDisabled() throws IOException {
        config("warnings-enabled-by-default: true", "warnings-enabled-by-default: false");
        run("join Alex bedrock");
        assertFalse(run("move Alex 530").contains("[Alex action bar]"));
        assertHas(run("/bedrockheightguard togglewarnings Alex"), "Warnings for Alex are now enabled.");
        assertHas(run("move Alex 530"), "[Alex action bar]");
        assertHas(run("/bedrockheightguard togglewarnings Alex"), "Warnings for Alex are now disabled.");
    }

    @Test
    void missingOrNonNumberSettingsFallBack() throws IOException {
        // "high" and "low" are not numbers, so both limits are expected to fall back to 512;
        // removing the whole staff-notify-message line, its newline included, is expected to stop
        // the console line even though log-to-console is on.
        config("max-bedrock-y: 512.0", "max-bedrock-y: high", "per-world-limits: {}", "per-world-limits: {world_nether: low}",
               "log-to-console: false", "log-to-console: true",
               "staff-notify-message: \"§e%player% §7reached the height limit in §e%world% §7at Y=%y%.\"\n", "");
        run("join Alex bedrock world 600");
        String out = run("tp Alex world_nether 600");
        assertHas(out, "Alex is in world_nether at Y 512.0");
        assertFalse(out.contains("[INFO]"), out);
    }
}
