// Stand-in for the game's section position (intermediary name); the game is not rebuilt here.
package net.minecraft;

public class class_4076 {
	private final int x;
	private final int y;
	private final int z;

	public class_4076(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/** Packs x and z into 22 bits each and y into 20, so distinct coordinates in range give distinct keys. */
	public static long method_18685(int x, int y, int z) {
		return ((long) x & 0x3FFFFF) << 42 | ((long) z & 0x3FFFFF) << 20 | ((long) y & 0xFFFFF);
	}

	public int method_10263() {
		return x;
	}

	public int method_10264() {
		return y;
	}

	public int method_10260() {
		return z;
	}
}
