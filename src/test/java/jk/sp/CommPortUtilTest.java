/*
 * Tests CommPortUtil against a socat pseudo-terminal pair. CommPortUtil opens PORT, while the test
 * plays the MCU by reading and writing MCU as a plain file. startPtyPair runs once before all
 * tests and waits up to 5 s, in 50 checks of 100 ms, for both links to appear. stopPtyPair ends
 * socat after the last test.
 */
package jk.sp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

import javax.comm.SerialPort;

import jk.Program;
import jk.utils.CRC16;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The MCU is played on the far end of a socat pseudo-terminal pair, named like USB serial ports so that they are listed.
 */
public class CommPortUtilTest {
	static final String PORT = "/dev/ttyUSB7", MCU = "/dev/ttyUSB8";
	static Process socat;

	@BeforeClass
	public static void startPtyPair() throws Exception {
		// raw and echo=0 pass bytes through unchanged and send nothing back to the writer.
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + PORT, "pty,raw,echo=0,link=" + MCU).inheritIO().start();
		for (int i = 0; i < 50 && !(new File(PORT).exists() && new File(MCU).exists()); i++) {
			Thread.sleep(100);
		}
	}

	@AfterClass
	public static void stopPtyPair() {
		socat.destroy();
	}

	@Test
	public void listingShowsFreeAndHeldPorts() throws Exception {
		// While PORT is held open, the listing must report it as false and the free MCU end as
		// true.
		SerialPort held = CommPortUtil.openSerialPort(PORT);
		try (Program main = new Program(CommPortUtil.class)) {
			String out = main.await("有效串口");
			assertTrue(out, out.contains(PORT + "=false") && out.contains(MCU + "=true"));
		} finally {
			held.close();
		}
	}

	@Test
	public void packetsGoToTheMcuAndRepliesComeBack() throws Exception {
		SerialPort port = CommPortUtil.openSerialPort(PORT, 1000);
		final RandomAccessFile mcu = new RandomAccessFile(MCU, "rw");
		try {
			assertEquals(9600, port.getBaudRate());
			// The 6-byte packet is extended to 8, leaving two trailing bytes for the CRC that
			// pad_modbus_crc16 fills in.
			byte[] pkg = Arrays.copyOf(Formular.encMcuPkg_PlsV2_11(30, new int[] { 2 }, 3), 8);
			CRC16.pad_modbus_crc16(pkg);
			mcu.write(new byte[] { 0x55, 0x55 }); // stale bytes sendDat drops
			// The pause lets the stale bytes reach PORT before sendDat starts.
			Thread.sleep(100);
			CommPortUtil.sendDat(port, pkg, 500);
			long sent = System.currentTimeMillis();
			byte[] got = new byte[pkg.length];
			mcu.readFully(got);
			assertArrayEquals(pkg, got);
			CommPortUtil.sendDat(port, new byte[] { 1 }, 500);
			// With 500 as the argument, the second send returns at least 400 ms after the first
			// one finished; the 100 ms of slack absorbs timing jitter.
			assertTrue(System.currentTimeMillis() - sent >= 400);
			assertEquals(1, mcu.read());

			final byte[] reply = { 0x11, 0x10, 0x00, 0x01, 0x7a, 0x2b };
			mcu.write(reply);
			byte[] rBuf = new byte[reply.length];
			// The reply is already waiting, so recvDat returns its full length of 6.
			assertEquals(reply.length, CommPortUtil.recvDat(port, rBuf, 1000));
			assertArrayEquals(reply, rBuf);


			// This thread answers only after it has read the 2-byte request, so sendAndRecv must
			// send before it can receive.
			new Thread() {
				public void run() {
					try {
						mcu.readFully(new byte[2]);
						mcu.write(reply);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}.start();
			rBuf = new byte[16];
			// The buffer is 16 bytes, but the return value counts only the 6 bytes received.
			assertEquals(reply.length, CommPortUtil.sendAndRecv(port, new byte[] { 0x11, 0x03 }, rBuf, 1000));
			assertArrayEquals(reply, Arrays.copyOf(rBuf, reply.length));

			try {
				// Nothing answers this time, so sendAndRecv must fail after 300 ms with the
				// receive-timeout message.
				CommPortUtil.sendAndRecv(port, new byte[] { 0x11, 0x03 }, rBuf, 300);
				fail("no answer");
			} catch (IOException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("接收超时"));
			}
		} finally {
			mcu.close();
			port.close();
		}
	}
}
