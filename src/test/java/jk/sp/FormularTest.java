/*
 * Checks Formular's packet encoders, run-packet sizes, BCD decoding and IP formatting against
 * fixed expected values.
 */
package jk.sp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;

import org.junit.Test;

public class FormularTest {
	/**
	 * Converts ints to bytes, so values such as 0x2c can be written without casts.
	 */
	private static byte[] bytes(int... v) {
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++) {
			b[i] = (byte) v[i];
		}
		return b;
	}

	@Test
	public void pulsePackagesLowByteFirstAndOffUnitsZero() {
		// 7 units sent as 6; bit 1 off: pl2[0] sends 0
		assertArrayEquals(bytes(0x70, 0x2c, 0x01, 0, 0, 0x14, 0, 0x1e, 0, 0x28, 0, 0x32, 0, 0x3c, 0),
				Formular.encMcuPkg_Pls(30, new int[] { 1, 2, 3, 4, 5, 6, 7 }, 0x7d));
		// With mask 3, both values are sent: 30 becomes 300 (0x012c), written 0x2c 0x01, and 2
		// becomes 20 (0x14).
		assertArrayEquals(bytes(0x11, 0x10, 0x2c, 0x01, 0x14, 0), Formular.encMcuPkg_PlsV2_11(30, new int[] { 2 }, 3));
		// Mask 4 has bit 2 set for unit 2, so the value goes out; mask 3 has bit 2 clear, so zeros
		// are sent.
		assertArrayEquals(bytes(0x71, 2, 0x2c, 0x01), Formular.encMcuPkg_Pl(2, 30, 4));
		assertArrayEquals(bytes(0x71, 2, 0, 0), Formular.encMcuPkg_Pl(2, 30, 3));
		// Bit 0 of mask 1 sends the value, while mask 2 clears it; unit 2 moves the second byte
		// from 0x20 to 0x24.
		assertArrayEquals(bytes(0x11, 0x20, 0x2c, 0x01), Formular.encMcuPkg_Pl_v2(0, 30, 1));
		assertArrayEquals(bytes(0x11, 0x20, 0, 0), Formular.encMcuPkg_Pl_v2(0, 30, 2));
		assertArrayEquals(bytes(0x11, 0x24, 0x2c, 0x01), Formular.encMcuPkg_Pl_v2(2, 30, 4));
	}

	@Test
	public void runPackageSizeAndAnalogValue() {
		assertEquals(0x59, Formular.calRunPkgBytes(7));
		assertEquals(43, Formular.calRunPkgBytes(2));
		assertEquals(50, Formular.calDl_analog2digit(512, 100));
	}

	@Test
	public void bcdNibbleAboveNineReadsZero() {
		assertEquals(59, Formular.bcd8421Decode((byte) 0x59));
		// A nibble above 9 reads as 0, so 0x5a decodes to 5 and 0, giving 50.
		assertEquals(50, Formular.bcd8421Decode((byte) 0x5a));
		// The first byte supplies the high digits: 0x12 then 0x34 gives 1234.
		assertEquals(1234, Formular.bcd8421Decode((byte) 0x12, (byte) 0x34));
	}

	@Test
	public void ipOfSocketAddress() {
		assertEquals("127.0.0.1", Formular.getIp(new InetSocketAddress("127.0.0.1", 502)));
	}
}
