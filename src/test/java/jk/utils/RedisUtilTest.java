/*
 * Tests RedisUtil against the Redis at redis.example: pools built from URLs, returning connections
 * after failures, publishing warnings, and two key layouts for RunDat. JUnit builds a new instance
 * for each test, so each test gets its own pool.
 */
package jk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jk.Program;
import jk.dat.RunDat;
import jk.redis.Demo;

import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPubSub;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisDataException;

public class RedisUtilTest {
	private final JedisPool pool = RedisUtil.CreateJedisPool(Demo.Rds_URI, 1000, 3, 1);

	/**
	 * Builds a 2-unit sample whose set fields let the tests check where each value lands.
	 */
	private static RunDat runDat() {
		RunDat d = new RunDat("ST01", 2);
		d.Sw = 1;
		d.GsWdS1 = 45;
		d.bpqKG = 3;
		d.time = 1000;
		d.HsWdS1[1] = 38;
		d.GsWdS2[0] = 50;
		d.ErrCodeS2[1] = 7;
		d.BsBpqFlag[1] = 1;
		return d;
	}

	/**
	 * CLIENT PAUSE with WRITE blocks write commands for the given time, which makes RedisUtil's
	 * writes time out.
	 */
	private static void pauseWrites(int millis) throws Exception {
		new ProcessBuilder("redis-cli", "-h", "redis.example", "-a", "REDIS_PASSWORD", "client", "pause", "" + millis, "write").start().waitFor();
	}

	@Test
	public void mainReadsBackTimeAndHearsRtd() throws Exception {
		try (Program main = new Program(RedisUtil.class)) {
			String out = main.await("rtd@recv:v=");
			// (?s) lets . span lines; the backreference \1 requires the comma-separated pair of
			// times to be equal.
			assertTrue(out, out.contains("W:0, A:") && out.matches("(?s).*(\\d\\d:\\d\\d:\\d\\d),\\1\t.*"));
			// a set that times out gives its connection back, so the loop works again
			pauseWrites(6000);
			String back = "(?s).*Err:.*(\\d\\d:\\d\\d:\\d\\d),\\1\t.*";
			// Polls up to 40 times, 500 ms apart, for an Err line that is followed by a matching
			// pair of times once writes resume.
			for (int i = 0; i < 40 && !(out = main.await("Err:")).matches(back); i++) {
				Thread.sleep(500);
			}
			assertTrue(out, out.matches(back));
		}
	}

	@Test
	public void poolsUseTheUrlsPasswordPortAndDb() throws Exception {
		Jedis j = pool.getResource();
		j.set("t", "db2");
		j.close();
		Jedis db = RedisUtil.CreateJedis("redis.example", 6379, "REDIS_PASSWORD");
		db.select(2);
		// A key set through the pool is found after select(2), which shows the URL's database is
		// used; mget returns null for the missing key, in order.
		assertEquals(Arrays.asList("db2", null), RedisUtil.mget(pool, new String[] { "t", "none" }));
		assertEquals("db2", db.get("t"));
		db.close();

		// A second server without a password, with snapshots turned off, checks the password-less
		// URL path and database 3.
		Process open = new ProcessBuilder("redis-server", "--port", "6390", "--save", "").start();
		try {
			JedisPool noPass = RedisUtil.CreateJedisPool("redis://127.0.0.1:6390/3", 1000, 3, 1);
			// Retries for up to 5 s until the new server accepts connections.
			for (int i = 0; i < 50; i++) {
				try {
					j = noPass.getResource();
					break;
				} catch (Exception e) {
					Thread.sleep(100);
				}
			}
			j.set("t", "db3");
			j.close();
			j = RedisUtil.CreateJedis("127.0.0.1", 6390, null);
			j.select(3);
			assertEquals("db3", j.get("t"));
			j.close();
		} finally {
			open.destroy();
		}
	}

	@Test
	public void failedCommandsGiveTheirConnectionBack() throws Exception {
		// Three calls fail in different ways: mget with no keys gets an error reply, updateRtd2
		// hits a key of the wrong type, and updateRtd hits paused writes. Afterwards no connection
		// may remain active.
		JedisPool one = RedisUtil.CreateJedisPool(Demo.Rds_URI, 1000, 1, 1);
		Jedis j = RedisUtil.CreateJedis("redis.example", 6379, "REDIS_PASSWORD");
		// A string stored at ST02:rtd makes the hash write of updateRtd2 fail with a wrong-type
		// error.
		j.set("ST02:rtd", "not a hash");
		j.close();
		try {
			RedisUtil.mget(one, new String[0]);
			fail();
		} catch (JedisDataException e) {
		}
		try {
			RedisUtil.updateRtd2(one, new RunDat("ST02", 1));
			fail();
		} catch (JedisDataException e) {
		}
		pauseWrites(1500);
		try {
			RedisUtil.updateRtd(one, runDat());
			fail();
		} catch (JedisConnectionException e) {
		}
		assertEquals(0, one.getNumActive());
	}

	@Test
	public void publishWarnReachesSubscriberOnCh() throws Exception {
		final BlockingQueue<String> got = new LinkedBlockingQueue<String>();
		RedisUtil.startSubscriber(pool, new JedisPubSub() {
			public void onMessage(String channel, String message) {
				got.add(channel + ":" + message);
			}
		}, "ch");
		String msg = null;
		// Publishes up to 50 times, waiting 200 ms after each, because the subscriber may start
		// listening on "ch" only after the first messages.
		for (int i = 0; i < 50 && msg == null; i++) {
			RedisUtil.publishWarn(pool, "warn");
			msg = got.poll(200, TimeUnit.MILLISECONDS);
		}
		assertEquals("ch:warn", msg);
	}

	@Test
	public void updateRtdWritesExpiringKeys() {
		RedisUtil.updateRtd(pool, runDat());
		Jedis j = pool.getResource();
		// Keys use the lowercased code, a two-letter field tag, the stage digit and the 1-based
		// unit: hw12 is HsWdS1[1]=38, gw21 is GsWdS2[0]=50, ec22 is ErrCodeS2[1]=7, jzs is count 2
		// and plkg is bpqKG 3.
		assertEquals(Arrays.asList("1", "45", "0", "38", "50", "0", "7", "2", "3"), j.mget("fzsj:st01:sw00", "fzsj:st01:gw10",
				"fzsj:st01:hw11", "fzsj:st01:hw12", "fzsj:st01:gw21", "fzsj:st01:gw22", "fzsj:st01:ec22", "fzsj:st01:jzs", "fzsj:st01:plkg"));
		assertTrue(j.exists("fzsj:st01:time"));
		long ttl = j.ttl("fzsj:st01:ll21");
		// Each key must expire within 60 s.
		assertTrue(ttl > 0 && ttl <= 60);
		j.close();
	}

	@Test
	public void updateRtd2WritesOneHashInDbn() {
		RedisUtil.updateRtd2(pool, runDat());
		// The hash is read on a CreateJedis connection with no select, unlike the pool's database
		// 2.
		Jedis j = RedisUtil.CreateJedis("redis.example", 6379, "REDIS_PASSWORD");
		Map<String, String> h = j.hgetAll("ST01:rtd");
		assertEquals("2", h.get("count"));
		assertEquals("1000", h.get("time"));
		// Field names are the array name plus a 0-based index, so HsWdS1_1 is HsWdS1[1]=38.
		assertEquals("38", h.get("HsWdS1_1"));
		assertEquals("7", h.get("ErrCodeS2_1"));
		assertEquals("1", h.get("BsBpqFlag_1"));
		// With count 2, only indexes 0 and 1 are written.
		assertEquals(null, h.get("GsWdS2_2"));
		long ttl = j.ttl("ST01:rtd");
		assertTrue(ttl > 0 && ttl <= 60);
		j.close();
	}
}
