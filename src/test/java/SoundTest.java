/*
 * Puts recording proxies in GameScreen's sound slots, so every call the game makes appears in
 * calls as an ordered list of slot:method strings. GameScreen's private sound methods are invoked
 * by reflection on Play.game. Each recorder keeps its player state in states[slot][0]. A test can
 * overwrite that state to fake the end of a clip before sending a playerUpdate event. @Before
 * resets the volume to 50 and installs fresh recorders.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sound (GameScreen.loadSounds / playSound / setVolume / stopSound). The emulator has no audio
 * device, so the players that loadSounds makes fail; recording players in their slots show what
 * the game asks of them.
 */
public class SoundTest {
    /** Calls made on the recording players and their volume controls, as "slot:call". */
    static final List<String> calls = new ArrayList<String>();

    /** The MMAPI state of each recording player. */
    static final int[][] states = new int[3][1];

    /** A player that records its calls and keeps the MMAPI state a real one would. */
    static Player recorder(final int slot) {
        // The state lives in the shared states array, so tests can change it between calls.
        final int[] state = states[slot];
        state[0] = Player.UNREALIZED;
        // The volume control records each call with its first argument appended, for example
        // setLevel(70) as 1:setLevel70. It returns 0 or false for primitive results, because a
        // proxy returning null for a primitive throws.
        final VolumeControl control = (VolumeControl) Proxy.newProxyInstance(SoundTest.class.getClassLoader(), new Class[] {VolumeControl.class}, (p, m, a) -> {
            calls.add(slot + ":" + m.getName() + (a == null ? "" : a[0]));
            return m.getReturnType() == int.class ? Integer.valueOf(0) : m.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });
        return (Player) Proxy.newProxyInstance(SoundTest.class.getClassLoader(), new Class[] {Player.class}, (p, m, a) -> {
            String name = m.getName();
            // getState and getControl are answered without being recorded, so querying them never
            // changes the expected call lists.
            if (name.equals("getState")) {
                return Integer.valueOf(state[0]);
            }
            if (name.equals("getControl")) {
                return control;
            }
            // Object methods are answered by identity and not recorded, so players can be compared
            // and hashed without adding calls.
            if (name.equals("hashCode") || name.equals("equals") || name.equals("toString")) {
                return name.equals("hashCode") ? Integer.valueOf(slot) : name.equals("equals") ? Boolean.valueOf(p == a[0]) : "player" + slot;
            }
            calls.add(slot + ":" + name);
            if (name.equals("realize")) {
                state[0] = Player.REALIZED;
            } else if (name.equals("prefetch") || name.equals("stop") && state[0] == Player.STARTED) {
                state[0] = Player.PREFETCHED;
            } else if (name.equals("start")) {
                state[0] = Player.STARTED;
            } else if (name.equals("close")) {
                state[0] = Player.CLOSED;
            }
            // Methods returning long get 0, because null cannot be unboxed to a primitive.
            return m.getReturnType() == long.class ? Long.valueOf(0) : null;
        });
    }

    /** Puts recording players into every sound slot. */
    static void recordSounds() {
        for (int i = 0; i < GameScreen.players.length; i++) {
            GameScreen.players[i] = recorder(i);
        }
        // currentSound -1 means nothing plays. Clearing volumeControl makes the game fetch the
        // recorder's control again.
        GameScreen.currentSound = -1;
        GameScreen.volumeControl = null;
        calls.clear();
    }

    /**
     * Picks the first declared method whose name and argument count match. invoke unboxes Integer
     * and Boolean arguments for int and boolean parameters.
     */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : GameScreen.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(Play.game, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @BeforeClass
    public static void startGame() throws Exception {
        Play.start();
    }

    @Before
    public void fresh() {
        GameScreen.volume = 50;
        recordSounds();
    }

    @Test
    public void playersThatFailToOpenAreSkipped() throws Exception {
        // The cast makes the file array a single argument instead of spreading it over the
        // varargs. loadSounds replaces the recorders with real players.
        call("loadSounds", (Object) GameData.musicFiles);
        assertEquals(3, GameScreen.players.length);
        assertNull("no audio device: the WAV player was not made", GameScreen.players[1]);
        // The MIDI players exist but cannot open a device; none of these calls may throw.
        call("playSound", 0, true);
        call("playSound", 1, false);
        call("stopSound", 0);
        call("setVolume", 0);
        assertEquals("nothing started", -1, GameScreen.currentSound);
    }

    @Test
    public void playSoundStartsAtTheVolumeAndLoops() throws Exception {
        GameScreen.volume = 70;
        call("playSound", 1, false);
        // Order the game keeps: realize, prefetch, set the volume, then start.
        assertEquals("[1:realize, 1:prefetch, 1:setLevel70, 1:start]", calls.toString());
        assertEquals(1, GameScreen.currentSound);

        calls.clear();
        call("playSound", 0, true);
        // A real player is back in PREFETCHED when it reaches its end. The endOfMedia event then
        // makes the looping slot 0 start again, before stopSound stops it.
        states[0][0] = Player.PREFETCHED; // the player reached its end
        Play.game.playerUpdate(GameScreen.players[0], "endOfMedia", null);
        call("stopSound", 0);
        assertEquals("a looping sound restarts at its end", "[0:realize, 0:prefetch, 0:setLevel70, 0:start, 0:start, 0:stop]", calls.toString());
    }

    @Test
    public void setVolumeClampsAndZeroStopsAndMutesEverything() throws Exception {
        call("playSound", 0, true);
        // 130 clamps to 100 and -5 to 0. Reaching 0 stops every slot, as the 0:stop, 1:stop and
        // 2:stop entries show.
        call("setVolume", 130);
        assertEquals(100, GameScreen.volume);
        call("setVolume", -5);
        assertEquals(0, GameScreen.volume);
        assertTrue(calls.toString(), calls.containsAll(java.util.Arrays.asList("0:setLevel100", "0:setLevel0", "0:stop", "1:stop", "2:stop")));

        calls.clear();
        call("playSound", 2, false);
        // At volume 0, neither playSound nor an end-of-media on a looping slot makes any player
        // call.
        states[0][0] = Player.PREFETCHED;
        Play.game.playerUpdate(GameScreen.players[0], "endOfMedia", null);
        assertEquals("volume 0 plays nothing", "[]", calls.toString());
    }
}
