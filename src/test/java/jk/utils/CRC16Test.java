/*
 * Checks CRC16's Modbus CRC in both byte orders, over a slice of a buffer, with bytes of 0x80 and
 * above, and its IEEE 754 float decoding.
 */
package jk.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import jk.Program;

import org.junit.Test;

public class CRC16Test {
	@Test
	public void mainPadsTwoFrames() throws Exception {
		try (Program crc16 = new Program(CRC16.class)) {
			// Each frame is printed with its CRC appended low byte first.
			assertEquals("0101000000083dcc\n03100001000891ed\n", crc16.await("91ed"));
		}
	}

	@Test
	public void calCrc16InBothByteOrders() throws Exception {
		// false gives the CRC high byte first (cc3d); true swaps the bytes (3dcc).
		assertEquals("cc3d", CRC16.calCrc16("010100000008", false));
		assertEquals("3dcc", CRC16.calCrc16("010100000008", true));
	}

	@Test
	public void frameInsideLargerBufferGetsItsOwnCrc() {
		byte[] buf = { 9, 9, 1, 1, 0, 0, 0, 8, 9 };
		// Offset 2 and length 6 select 01 01 00 00 00 08 from the surrounding 9s, which gives the
		// same 3d cc as main's first frame.
		assertArrayEquals(new byte[] { 0x3d, (byte) 0xcc }, CRC16.modbus_crc16_rtu_B2(buf, 2, 6));
	}

	@Test
	public void bytesFrom0x80CountUnsigned() {
		// 0x83 must count as 131, not as a negative value.
		assertEquals(0xf1c0, CRC16.crc16(0xFFFF, 0xA001, new byte[] { 1, (byte) 0x83, 2 }));
	}

	@Test
	public void ieee754SingleWithSign() {
		// 0x41200000 is 10.0 and 0xbe200000 is -0.15625 in IEEE 754 single precision.
		assertEquals(10.0, CRC16.ieee754_32(0x41, 0x20, 0, 0), 0);
		assertEquals(-0.15625, CRC16.ieee754_32(0xbe, 0x20, 0, 0), 0);
	}
}
