package oai.sodiummodernbackport.sorting;

import java.util.Arrays;

public final class RadixSort {
	private RadixSort() {
	}

	public static void sortIndirect(int[] order, int[] keys, boolean signed) {
		sortIndirect(order, keys, order.length, signed);
	}

	/**
	 * Stable least-significant-digit sort of the first count entries of order by keys[order[i]],
	 * one byte a pass. Signed keys have their sign bit flipped so that they compare as unsigned.
	 */
	public static void sortIndirect(int[] order, int[] keys, int count, boolean signed) {
		int flip = signed ? Integer.MIN_VALUE : 0;
		int[] source = order;
		int[] target = new int[count];
		int[] offsets = new int[257];
		for (int shift = 0; shift < 32; shift += 8) {
			Arrays.fill(offsets, 0);
			for (int i = 0; i < count; i++) {
				offsets[(((keys[source[i]] ^ flip) >>> shift) & 0xFF) + 1]++;
			}
			for (int digit = 0; digit < 256; digit++) {
				offsets[digit + 1] += offsets[digit];
			}
			for (int i = 0; i < count; i++) {
				int element = source[i];
				target[offsets[((keys[element] ^ flip) >>> shift) & 0xFF]++] = element;
			}
			// After the fourth pass the sorted entries are back in order.
			int[] swap = source;
			source = target;
			target = swap;
		}
	}
}
