package jk.utils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jk.dat.RunDat;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisPubSub;
import redis.clients.jedis.Pipeline;

public class RedisUtil {

	private static final Logger log = LoggerFactory.getLogger(RedisUtil.class);

	/**
	 * Demo: subscribes to "rtd", then every 5 seconds writes the current time to key "time", reads
	 * it back, publishes it on "rtd" and prints pool counters, which the subscriber thread logs as
	 * it arrives.
	 */
	public static void main(String[] args) throws InterruptedException {
		FastDateFormat   df=FastDateFormat.getInstance("HH:mm:ss");
		JedisPool p=CreateJedisPool("redis://REDIS_PASSWORD_PLACEHOLDER@redis.example:6379/2", 1000, 3, 1);
		System.out.println(p.getResource().time());
		log.debug("start...");
				try{
				log.debug("sub...");
				startSubscriber(p, new JedisPubSub(){

					@Override
					public void onSubscribe(String channel,
							int subscribedChannels) {
						super.onSubscribe(channel, subscribedChannels);
						log.debug("sub ok " + channel + ","
								+ subscribedChannels);
					}

					@Override
					public void onMessage(String channel, String message) {
						super.onMessage(channel, message);
						log.debug( channel + "@recv:" + message);
					}

				}, "rtd");
				log.debug("send...");
				while(true){
				String t=df.format(new Date());
				System.out.printf("W:%s, A:%s, I:%s Wt:%s\n",p.getNumWaiters(),p.getNumActive(),p.getNumIdle(),p.getMaxBorrowWaitTimeMillis());
				Jedis j=null;
				try {
					j=p.getResource();
					 j.set("time",t);
					 String v=j.get("time");
					 j.publish("rtd","v="+t);
					 j.close();
					System.out.println(t+","+v+"\t"+p.getNumActive());
				}catch(Exception e){
					System.out.println("Err:"+e.getMessage());
					if(j!=null){
						j.close();
					}
				}
				Thread.sleep(5000L);
				}
				}catch(Exception e){
					
				}
	}

	/**
	 * subscribe blocks this thread until the subscription ends or the connection fails; after a
	 * failure the thread waits 5 seconds, the finally block closes the connection and the loop
	 * borrows a new one. An interrupt during that wait ends the thread.
	 */
	public static void startSubscriber(final JedisPool pool,final JedisPubSub sub,final String... channels) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Jedis rdsc=null;
				while (true) {
					try {
						if (rdsc == null) {
							rdsc = pool.getResource();
						}
						rdsc.subscribe(sub, channels);
					} catch (Exception e) {
						try {
							Thread.sleep(5 * 1000L);
						} catch (InterruptedException e1) {
							return;
						}
					}finally{
						if(rdsc!=null) {
							rdsc.close();
							// fetch a fresh connection on the next attempt
							rdsc = null;
						}
					}
				}
			}
		}).start();
	}

	/**
	 * Exceptions from borrowing or publishing reach the caller, but the connection is still
	 * returned.
	 */
	public static void publishWarn(JedisPool pool, String msg) {
		Jedis c = null;
		try {
			c = pool.getResource();
			c.publish("ch", msg);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	public static JedisPool CreateJedisPool(String url, int timeoutMills,
			int max, int idle) {
		Pattern p=Pattern.compile("redis://(([^@]+)@)?([^:/]+)(:([0-9]+))?(/([0-9]+))?");
		Matcher m=p.matcher(url);
		if(!m.find()){
			// An unparsable URL stops the whole JVM with status 1 instead of throwing.
			System.exit(1);
		}
		String host=m.group(3);
		String pass=m.group(2);
		String portStr=m.group(5);
		String dbnStr=m.group(7);
		int port=NumberUtils.toInt(portStr, 6379);
		int dbn=NumberUtils.toInt(dbnStr,0);
		log.info(String.format("connect redis:%s,%s,%s", host,port,dbn));
		JedisPoolConfig jedisPoolConfig = new JedisPoolConfig();
		jedisPoolConfig.setMaxTotal(max);
		jedisPoolConfig.setMaxIdle(idle);
		// Borrowers wait up to twice the socket timeout, and testOnBorrow checks each connection
		// before handing it out.
		jedisPoolConfig.setMaxWaitMillis(2*timeoutMills);
		jedisPoolConfig.setTestOnBorrow(true);
		// An empty or absent password is passed as null, so no AUTH is sent.
		if(StringUtils.isEmpty(pass)){
			return new JedisPool(jedisPoolConfig,host, port, timeoutMills, null, dbn);
		}
		return new JedisPool(jedisPoolConfig,host, port, timeoutMills,pass, dbn);
	}
	
	/**
	 * Opens a standalone connection outside any pool; the caller owns it and must close it.
	 */
	public static Jedis CreateJedis(String host,int port,String pass){
		Jedis inst = new Jedis(host, port);
		if (StringUtils.isNotEmpty(pass)) {
			inst.auth(pass);
		}
		return inst;
	}
	
	public static List<String> mget(JedisPool pool,String[] keys){
		Jedis j=pool.getResource();
		try {
			return j.mget(keys);
		} finally {
			j.close();
		}
	}
	
	/**
	 * Writes each reading as its own string key "fzsj:<code>:<field>" that lives 60 seconds, so
	 * values vanish if updates stop.
	 */
	public static void updateRtd(JedisPool pool,RunDat d){
		Map<String,String> hash
		= new HashMap<String,String>();
		hash.put("sw00", String.valueOf(d.Sw)); //开关机
		hash.put("gw10", String.valueOf(d.GsWdS1)); //供水温度
		for(int i=0;i<d.HsWdS1.length;i++){
			int jzh=i+1;
			hash.put("hw1"+jzh,String.valueOf(d.HsWdS1[i]));	//回水温度
		}
		hash.put("gy10",String.valueOf(d.GsYlS1)); //供水压力
		hash.put("hy10",String.valueOf(d.HsYlS1)); //回水压力
		hash.put("pl10",String.valueOf(d.CtrlPlS1));//变频控制器
		hash.put("dl10",String.valueOf(d.SbDlS1));//设备电流
		hash.put("ll10" , String.valueOf(d.LlS1)); //设备流量
		hash.put("ec10",String.valueOf(d.ErrCodeS1)); //故障代码
		// The loop length comes from GsWdS2 but indexes every S2 array, so each must have at least
		// that many elements; index 0 gives fields such as "gw21".
		for(int i=0;i<d.GsWdS2.length;i++){
			int jzh=i+1;
			hash.put("gw2"+jzh, 
			String.valueOf(d.GsWdS2[i]));
			hash.put("hw2"+jzh, 
			String.valueOf(d.HsWdS2[i]));
			hash.put("gy2"+jzh,
			String.valueOf(d.GsYlS2[i]));
			hash.put("hy2"+jzh,
			String.valueOf(d.HsYlS2[i]));
			hash.put("pl2"+jzh,
			String.valueOf(d.CtrlPlS2[i]));
			hash.put("dl2"+jzh, String.valueOf(d.SbDlS2[i]));
			hash.put("ll2"+jzh,String.valueOf( d.LlS2[i]));
			hash.put("ec2"+jzh, String.valueOf(d.ErrCodeS2[i]));
		}
		
		// code must be non-null; lowercasing makes the keys independent of its case.
		String prekey=String.format("fzsj:%s:",d.code.toLowerCase());
		
		Jedis j=pool.getResource();
		try {
			// Commands are queued and sync() sends them and waits for the replies, one round trip
			// instead of one per key.
			Pipeline p=j.pipelined();
			for(Map.Entry<String ,String > e: hash.entrySet()){
				p.setex( prekey+e.getKey(), 60, e.getValue());
			}
			// These three keys use plain SET and carry no expiry.
			p.set(prekey+"jzs", String.valueOf(d.count));
			p.set(prekey+"plkg", String.valueOf(d.bpqKG));
			p.set(prekey+"time",FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis()));
			p.sync();
		} finally {
			j.close();
		}
	}
	
	/**
	 * Read once at class load; port and dbn fall back to 6379 and 0 when the property is missing
	 * or not numeric.
	 */
	static String host=System.getProperty("redisHost", "redis.example");
	static int port=NumberUtils.toInt(System.getProperty("redisPort"),6379);
	static String pass=System.getProperty("redisAuth","REDIS_PASSWORD_PLACEHOLDER");
	static int dbn=NumberUtils.toInt(System.getProperty("redisDbn"),0);
	
	/**
	 * Stores the snapshot as one hash "<code>:rtd" in database dbn, with zero-based field suffixes
	 * unlike updateRtd; every per-unit array must hold at least count elements. A null snapshot is
	 * ignored.
	 */
	public static  void updateRtd2(JedisPool pool, RunDat dat){
		if(dat==null) return ;
		Jedis c= pool.getResource();
		try {
			c.select(dbn);
			String key=dat.code+":rtd";
			Map<String,String> m=new HashMap<String,String>();
			m.put("code", dat.code);
			m.put("count", Integer.toString(dat.count));
			m.put("time", Long.toString(dat.time));
			m.put("time_local", Long.toString(dat.time_local));
			
			m.put("bpqKG", Integer.toString(dat.bpqKG));
			m.put("CtrlPlS1",Integer.toString( dat.CtrlPlS1));
			m.put("ErrCodeS1", Integer.toString(dat.ErrCodeS1));
			m.put("GsWdS1",Integer.toString( dat.GsWdS1));
			m.put("GsYlS1",Integer.toString( dat.GsYlS1));
			m.put("HsYlS1",Integer.toString( dat.HsYlS1));
			m.put("LlS1",Integer.toString( dat.LlS1));
			m.put("SbDlS1",Integer.toString( dat.SbDlS1));
			m.put("Sw",Integer.toString( dat.Sw));
			
			for(int i=0;i<dat.count;i++){
				m.put("CtrlPlS2_"+i,Integer.toString( dat.CtrlPlS2[i]));
				m.put("SbDlS2_"+i,Integer.toString( dat.SbDlS2[i]));
				m.put("LlS2_"+i,Integer.toString( dat.LlS2[i]));
				m.put("BsBpqFlag_"+i,Integer.toString( dat.BsBpqFlag[i]));
				
				m.put("HsWdS1_"+i,Integer.toString( dat.HsWdS1[i]));
				m.put("HsWdS2_"+i,Integer.toString( dat.HsWdS2[i]));
				m.put("HsYlS2_"+i,Integer.toString( dat.HsYlS2[i]));
				m.put("GsWdS2_"+i,Integer.toString( dat.GsWdS2[i]));
				m.put("GsYlS2_"+i,Integer.toString( dat.GsYlS2[i]));
				m.put("ErrCodeS2_"+i,Integer.toString( dat.ErrCodeS2[i]));
			}
			c.hmset(key, m);
			// The expiry covers the whole hash and is reset on each update, so it disappears 60
			// seconds after the last one.
			c.expire(key, 60);
		} finally {
			c.close();
		}
}

}
