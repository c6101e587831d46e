/*
 * Runs a Redis publish/subscribe demo on one channel: a scheduled task publishes a random id with
 * the current time, while a separate thread keeps a subscription open and subscribes again after
 * failures. Both sides borrow connections from one shared JedisPool, and SubscriberListener prints
 * whatever arrives.
 */
package jk.redis;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.time.FastDateFormat;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class Demo {
	public static final String Rds_URI  = "redis://REDIS_PASSWORD@redis.example:6379/2?timeout=1s";
	/**
	 * Channel used by this demo's publisher and subscriber, and by Subscriber.main.
	 */
	public static final String Ch = "fztz:demo";

	public static void main(String[] args) {
		final String id = RandomStringUtils.randomAscii(6);
		final FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
		JedisPoolConfig jedisPoolConfig = new JedisPoolConfig();
		// At most 10 connections and 3 idle ones; a borrow waits up to 2000 ms and tests the
		// connection first.
		jedisPoolConfig.setMaxTotal(10);
		jedisPoolConfig.setMaxIdle(3);
		jedisPoolConfig.setMaxWaitMillis(2000);
		jedisPoolConfig.setTestOnBorrow(true);
		final JedisPool jedisPool= new JedisPool(jedisPoolConfig, "redis.example", 6379, 1000, "REDIS_PASSWORD");
		
		ScheduledExecutorService exe=Executors.newScheduledThreadPool(3);
		// First publish after 1 second, then every 5 seconds, sending the id, '@' and the
		// formatted time.
		exe.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				Jedis jedis=null;
				try {
					String time = dateFormat.format(System.currentTimeMillis());
					jedis=jedisPool.getResource();
					jedis.publish(Ch, id + "@" + time);
					jedis.close();
					System.out.println("通知成功:" + time);
				} catch (Exception e) {
					System.out.println("通知失败:" + e.getMessage());
					if(jedis!=null){
						jedis.close();						
					}
				}
			}
		},1,5, TimeUnit.SECONDS);
		
		final SubscriberListener subscriberListener = new SubscriberListener(RandomStringUtils.randomAlphanumeric(4));
		new Thread(new Runnable() {			
			public void run() {
				while (true){
					Jedis rdsc = null;
					try {
						if (rdsc == null) {
							rdsc = jedisPool.getResource();
						}
						// Blocks this thread until the subscription ends or the connection fails;
						// the loop then subscribes again on a newly borrowed connection.
						rdsc.subscribe(subscriberListener, Ch);//阻塞				
						rdsc.close(); 
					} catch (Exception e) {
						if (rdsc != null) {
							rdsc.close();
						}
						System.out.println("订阅异常:" + e.getMessage());						
						try{
							// Waits 5 s before retrying after a failure; an interrupt during the
							// wait ends the loop.
							Thread.sleep(5000);
						} catch (InterruptedException e1){
							break;
						}
					}
				}

			}
		}).start();
				
	}

}
