/*
 * Thread that borrows one pooled connection and subscribes a SubscriberListener to a single
 * channel, blocking until the subscription ends. Unlike the loop in Demo it does not retry: a
 * failure is printed, and the connection is closed in finally.
 */
package jk.redis;

import jk.utils.RedisUtil;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

public class Subscriber extends  Thread{
	private final JedisPool jedisPool;
	private final SubscriberListener subscriberListener;
	private String  channelName;

	/**
	 * Standalone entry point that reuses Demo's URI and channel.
	 */
	public static void main(String[] args) {
		new Subscriber(RedisUtil.CreateJedisPool(Demo.Rds_URI, 1000, 3, 1), new SubscriberListener("Subscriber"), Demo.Ch).start();
	}
	

	public Subscriber(JedisPool jedisPool, SubscriberListener subscriberListener, String channelName) {
		super();
		this.jedisPool = jedisPool;
		this.subscriberListener = subscriberListener;
		this.channelName = channelName;
	}


	public void run() {
		Jedis jedis = null;
		try {
			jedis = jedisPool.getResource();
			jedis.subscribe(subscriberListener,channelName);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(String.format("频道订阅失败：%s", e));
		} finally {
			if (null != jedis) {
				jedis.close();
			}
		}
	}

}
