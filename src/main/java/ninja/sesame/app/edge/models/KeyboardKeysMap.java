/*
 * Maps the view ids of 26 letter keys to the lowercase letters a to z, using a static TreeMap
 * filled once when the class loads. Lookups go both ways: from id to letter through the map, and
 * from letter to id through a linear scan of its entries.
 */
package ninja.sesame.app.edge.models;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import ninja.sesame.app.edge.R;

public class KeyboardKeysMap {
	private static final TreeMap<Integer, Character> keyMap = new TreeMap<>();

	static {
		keyMap.put(R.id.key_A, 'a');
		keyMap.put(R.id.key_B, 'b');
		keyMap.put(R.id.key_C, 'c');
		keyMap.put(R.id.key_D, 'd');
		keyMap.put(R.id.key_E, 'e');
		keyMap.put(R.id.key_F, 'f');
		keyMap.put(R.id.key_G, 'g');
		keyMap.put(R.id.key_H, 'h');
		keyMap.put(R.id.key_I, 'i');
		keyMap.put(R.id.key_J, 'j');
		keyMap.put(R.id.key_K, 'k');
		keyMap.put(R.id.key_L, 'l');
		keyMap.put(R.id.key_M, 'm');
		keyMap.put(R.id.key_N, 'n');
		keyMap.put(R.id.key_O, 'o');
		keyMap.put(R.id.key_P, 'p');
		keyMap.put(R.id.key_Q, 'q');
		keyMap.put(R.id.key_R, 'r');
		keyMap.put(R.id.key_S, 's');
		keyMap.put(R.id.key_T, 't');
		keyMap.put(R.id.key_U, 'u');
		keyMap.put(R.id.key_V, 'v');
		keyMap.put(R.id.key_W, 'w');
		keyMap.put(R.id.key_X, 'x');
		keyMap.put(R.id.key_Y, 'y');
		keyMap.put(R.id.key_Z, 'z');
	}

	public static boolean containsKey(Integer key) {
		return keyMap.containsKey(key);
	}

	public static Set<Integer> getKeyIds() {
		// Returns the map's key view, ordered by numeric id and backed by the static map itself.
		return keyMap.keySet();
	}

	public static Character get(Integer key) {
		return keyMap.get(key);
	}

	/**
	 * The reverse lookup scans the 26 entries in id order and returns the first id whose letter
	 * equals value; with Objects.equals a null value matches nothing instead of throwing. It
	 * returns -1 when no key maps to the letter, e.g. for an uppercase 'A'.
	 */
	public static Integer get(Character value) {
		for (Map.Entry<Integer, Character> e : keyMap.entrySet()) {
			if (Objects.equals(e.getValue(), value)) {
				return e.getKey();
			}
		}

		return -1;
	}
}
