/*
 * JedisPubSub callbacks that only print each received message, subscription and unsubscription,
 * each prefixed with the name given at construction.
 */
package jk.redis;

import redis.clients.jedis.JedisPubSub;

public class SubscriberListener extends JedisPubSub {
 private String subName;

 public SubscriberListener(String subName) {
  this.subName = subName;
 }

 public void onMessage(String channel, String message) {
  System.out.println(String.format("【"+subName+"接收到消息】频道：%s；消息：%s。", channel, message));
 }

 public void onSubscribe(String channel, int subscribedChannels) {
  System.out.println(String.format("【"+subName+"订阅频道成功】频道：%s；频道数：%d。", channel, subscribedChannels));
 }

 public void onUnsubscribe(String channelName, int subscribedChannels) {
  System.out.println(String.format("【"+subName+"取消订阅】频道：%s；频道数：%d。", channelName, subscribedChannels));
 }

}
