/*
 * Listens on Redis channels and writes pulse values carried in messages into fields of the shared
 * JkSlaver.datCtrl. On a channel starting with "fztz", "sdpl,2,150" sets SbPlS2[1] to 150 and
 * "sdpl,0,150" sets SbPlS1. Every message on a matching channel is then printed, whether or not it
 * parsed.
 */
package jk.redis;

import jk.JkSlaver;

import org.apache.commons.lang.StringUtils;

import redis.clients.jedis.JedisPubSub;

public class FzRedisSubscriberListener extends JedisPubSub {
	private String subName;

	public FzRedisSubscriberListener(String subName) {
		this.subName = subName;
	}

	public void onMessage(String channel, String message) {
		if (!channel.startsWith("fztz")) {
			return;
		}
		// StringUtils.split skips empty tokens, so repeated commas do not shift fields. Another
		// command, fewer than three fields or a non-integer leaves the fields unchanged.
		String[] cols = StringUtils.split(message, ",");
		if (cols != null && cols.length >= 3 && cols[0].equalsIgnoreCase("sdpl")) {
			Integer jzhVal = parseIntOrNull(cols[1]);
			Integer plVal = parseIntOrNull(cols[2]);

			if (jzhVal != null && plVal != null) {
				int jzh = jzhVal.intValue();
				int pl = plVal.intValue();

				if (jzh == 0) {
					System.out.printf("PlS1: %s --> %s",JkSlaver.datCtrl.SbPlS1, pl);
					JkSlaver.datCtrl.SbPlS1 = pl;
				} else if (jzh > 0 && jzh <= JkSlaver.datCtrl.SbPlS2.length) {
					System.out.printf("PlS1: %s --> %s",JkSlaver.datCtrl.SbPlS2[jzh-1], pl);
					JkSlaver.datCtrl.SbPlS2[jzh-1] = pl;				
				}
			}
		}

		System.out.println(String.format("【" + subName + "接收到消息】频道：%s；消息：%s。",channel, message));
	}

	/**
	 * Trims whitespace, and returns null instead of throwing when the text is not an integer.
	 */
	private static Integer parseIntOrNull(String s) {
		try {
			return Integer.valueOf(StringUtils.trim(s));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public void onSubscribe(String channel, int subscribedChannels) {
		System.out.println(String.format("【" + subName + "订阅频道成功】频道：%s；频道数：%d。",channel, subscribedChannels));
	}

	public void onUnsubscribe(String channelName, int subscribedChannels) {
		System.out.println(String.format("【"+subName+"取消订阅】频道：%s；频道数：%d。", channelName, subscribedChannels));
	}

}
