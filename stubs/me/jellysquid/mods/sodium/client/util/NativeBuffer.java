// Stand-in for the host renderer's off-heap buffer: a direct buffer in native byte order.
package me.jellysquid.mods.sodium.client.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NativeBuffer {
	private ByteBuffer buffer;

	public NativeBuffer(int capacity) {
		this.buffer = ByteBuffer.allocateDirect(capacity).order(ByteOrder.nativeOrder());
	}

	public ByteBuffer getDirectBuffer() {
		return buffer;
	}

	public void free() {
		buffer = null;
	}
}
