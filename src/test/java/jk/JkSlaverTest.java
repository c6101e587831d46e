/*
 * Tests that setpoint messages of the form "sdpl,<unit>,<value>" on Demo.Ch change the shared
 * static JkSlaver.datCtrl, and that malformed messages or messages on other channels leave it
 * unchanged. Both tests send standard output to the out buffer and restore it in finally.
 */
package jk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import jk.redis.Demo;
import jk.redis.FzRedisSubscriberListener;
import jk.utils.RedisUtil;

import org.junit.Test;

import redis.clients.jedis.Jedis;

public class JkSlaverTest {
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	/**
	 * Republishes every 200 ms until the setpoint equals pl or 10 s pass. main returns while the
	 * subscription may still be starting, and Redis drops a message that no subscriber hears.
	 */
	private void publishUntil(Jedis jedis, String msg, int jzh, int pl) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// Unit 0 reads SbPlS1 and unit k reads SbPlS2[k-1], so "sdpl,2,40" must land in SbPlS2[1].
		while ((jzh == 0 ? JkSlaver.datCtrl.SbPlS1 : JkSlaver.datCtrl.SbPlS2[jzh - 1]) != pl && System.currentTimeMillis() < end) {
			jedis.publish(Demo.Ch, msg);
			Thread.sleep(200);
		}
	}

	@Test
	public void remoteSetpointPublishedOnFztzDemo() throws Exception {
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			JkSlaver.main(new String[0]);
			Jedis jedis = RedisUtil.CreateJedis("redis.example", 6379, "REDIS_PASSWORD");
			publishUntil(jedis, "sdpl,0,25", 0, 25);
			publishUntil(jedis, "sdpl,2,40", 2, 40);
			jedis.close();
		} finally {
			System.setOut(stdout);
		}
		assertEquals(25, JkSlaver.datCtrl.SbPlS1);
		assertEquals(40, JkSlaver.datCtrl.SbPlS2[1]);
		// The change is logged with the old value and the new one.
		assertTrue(out.toString("UTF-8").contains("PlS1: 0 --> 25"));
	}

	@Test
	public void badSetpointsChangeNothing() throws Exception {
		int s1 = JkSlaver.datCtrl.SbPlS1;
		int[] s2 = JkSlaver.datCtrl.SbPlS2.clone();
		FzRedisSubscriberListener listener = new FzRedisSubscriberListener("t");
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			// These cover a non-numeric unit, units outside the array at either end, a missing
			// value and an unknown verb.
			for (String msg : new String[] { "sdpl,x,5", "sdpl,99,5", "sdpl,-1,5", "sdpl,1", "abc,1,5" }) {
				listener.onMessage(Demo.Ch, msg);
			}
			listener.onMessage("other:demo", "sdpl,0,5");
		} finally {
			System.setOut(stdout);
		}
		assertEquals(s1, JkSlaver.datCtrl.SbPlS1);
		assertArrayEquals(s2, JkSlaver.datCtrl.SbPlS2);
		String printed = out.toString("UTF-8");
		// Each of the five messages on Demo.Ch is logged once; splitting on the marker gives one
		// more piece than there are matches.
		assertEquals(5, printed.split("接收到消息").length - 1);
		assertTrue(!printed.contains("other:demo"));
	}
}
