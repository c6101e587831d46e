/*
 * Starts a Redis subscriber that listens on Demo.Ch through a pool built from Demo.Rds_URI; its
 * messages change the shared datCtrl setpoints.
 */
package jk;

import jk.dat.DatCtrl;
import jk.redis.Demo;
import jk.redis.FzRedisSubscriberListener;
import jk.utils.RedisUtil;

import org.apache.commons.lang.math.NumberUtils;

public class JkSlaver {
	//其他绞车数
	public static DatCtrl datCtrl = new DatCtrl(NumberUtils.toInt(System.getProperty("jzs"), 6));

	public static void main(String[] args) {
		RedisUtil.startSubscriber(RedisUtil.CreateJedisPool(Demo.Rds_URI, 1000, 3, 1), new FzRedisSubscriberListener("JkSlaver"), Demo.Ch);
	}
}
