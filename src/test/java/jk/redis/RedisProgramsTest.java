/*
 * Starts Demo and Subscriber as separate processes and checks that messages on fztz:demo make a
 * full round trip.
 */
package jk.redis;

import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jk.Program;
import jk.utils.RedisUtil;

import org.junit.Test;

import redis.clients.jedis.Jedis;

public class RedisProgramsTest {
	@Test
	public void demoPublishesAndHearsItsOwnHeartbeat() throws Exception {
		try (Program demo = new Program(Demo.class)) {
			// group(1) captures the payload that Demo reports as sent, up to the end of the line.
			Matcher sent = Pattern.compile("通知成功:(.+)").matcher(demo.await("通知成功:"));
			assertTrue(sent.find());
			String out = demo.await("@" + sent.group(1) + "。");
			// The heartbeat counts as heard when the same payload comes back on fztz:demo after
			// any six characters and an @.
			assertTrue(out, Pattern.compile("接收到消息】频道：fztz:demo；消息：.{6}@" + Pattern.quote(sent.group(1)) + "。").matcher(out).find());
		}
	}

	@Test
	public void subscriberHearsWhatIsPublishedOnFztzDemo() throws Exception {
		try (Program subscriber = new Program(Subscriber.class)) {
			// Publishing only after the subscribe confirmation matters, because a message
			// published before the subscription is lost.
			assertTrue(subscriber.await("订阅频道成功").contains("频道：fztz:demo"));
			Jedis jedis = RedisUtil.CreateJedis("redis.example", 6379, "REDIS_PASSWORD");
			jedis.publish(Demo.Ch, "hello");
			jedis.close();
			assertTrue(subscriber.await("接收到消息").contains("接收到消息】频道：fztz:demo；消息：hello。"));
		}
	}
}
