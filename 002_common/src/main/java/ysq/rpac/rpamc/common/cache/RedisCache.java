package ysq.rpac.rpamc.common.cache;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Protocol;

import ysq.rpac.rpamc.common.enums.RedisLockKeysEnums;

/**
 * Lists, hashes and strings on the Redis server. Every key is put under
 * KEY_HEAD + account id + "/", built on each call from the current RequestContext. Values are JSON.
 */
public class RedisCache {
    private static Log log = LogFactory.getLog(RedisCache.class);

    public static final String HOST_PROPERTY = "rpamc.redis.host";
    public static final String PORT_PROPERTY = "rpamc.redis.port";
    private static final String DEFAULT_HOST = "127.0.0.1";
    private static final int DEFAULT_PORT = 6379;

    /**
     * Removes the field only while it still holds the expected value; returns 1 when removed.
     */
    private static final String HDEL_IF_EQUALS = "if redis.call('HGET', KEYS[1], ARGV[1]) == ARGV[2] then "
        + "return redis.call('HDEL', KEYS[1], ARGV[1]) else return 0 end";

    /**
     * Lowers the counter of the field by one and removes the field when it reaches 0.
     */
    private static final String HDECR_AND_REMOVE = "if redis.call('HEXISTS', KEYS[1], ARGV[1]) == 0 then return 0 end "
        + "local n = redis.call('HINCRBY', KEYS[1], ARGV[1], -1) "
        + "if n <= 0 then redis.call('HDEL', KEYS[1], ARGV[1]) end return n";

    /**
     * Only instance; the pool inside is made on first use.
     */
    private static final RedisCache INSTANCE = new RedisCache();

    /**
     * volatile, so a thread that sees the pool set also sees it fully built (double-checked
     * locking in pool()).
     */
    private volatile JedisPool pool;

    private RedisCache() {
    }

    public static RedisCache getInstance() {
        return INSTANCE;
    }

    /**
     * Removes the head of the list and reads it as clazz; null when the list is empty. An element
     * that is not valid JSON for clazz is dropped and the next one is taken.
     */
    public <T> T pop(String key, Class<T> clazz) {
        // The key is built once, before the loop, from the current request's account.
        String fullKey = fullKey(key);
        while (true) {
            // lpop has already removed the element before it is parsed, so an element that cannot
            // be read is lost, not put back.
            String value = call(jedis -> jedis.lpop(fullKey));
            if (null == value) {
                return null;
            }
            T bean = fromJson(value, clazz);
            if (null != bean) {
                return bean;
            }
        }
    }

    /**
     * Appends the value at the tail of the list (first in, first out with pop).
     */
    public void rightPush(String key, String value) {
        String fullKey = fullKey(key);
        call(jedis -> jedis.rpush(fullKey, value));
    }

    /**
     * Number of elements in the list.
     */
    public long size(String key) {
        String fullKey = fullKey(key);
        return call(jedis -> jedis.llen(fullKey));
    }

    public void hashPut(String key, String field, String value) {
        String fullKey = fullKey(key);
        call(jedis -> jedis.hset(fullKey, field, value));
    }

    /**
     * Sets the field only when it is absent; true when it was set.
     */
    public boolean hashPutIfAbsent(String key, String field, String value) {
        String fullKey = fullKey(key);
        // hsetnx answers 1 only when it set the field.
        return call(jedis -> jedis.hsetnx(fullKey, field, value)) == 1L;
    }

    public String hashGet(String key, String field) {
        String fullKey = fullKey(key);
        return call(jedis -> jedis.hget(fullKey, field));
    }

    public Map<String, String> hashGetAll(String key) {
        String fullKey = fullKey(key);
        Map<String, String> all = call(jedis -> jedis.hgetAll(fullKey));
        // A null reply becomes an empty map, so callers never get null.
        return null == all ? Collections.emptyMap() : all;
    }

    public List<String> hashValues(String key) {
        String fullKey = fullKey(key);
        List<String> values = call(jedis -> jedis.hvals(fullKey));
        return null == values ? Collections.emptyList() : values;
    }

    public boolean hashExists(String key, String field) {
        String fullKey = fullKey(key);
        return call(jedis -> jedis.hexists(fullKey, field));
    }

    /**
     * Removes the field; true only for the one caller that removed it.
     */
    public boolean hashRemove(String key, String field) {
        String fullKey = fullKey(key);
        return call(jedis -> jedis.hdel(fullKey, field)) == 1L;
    }

    /**
     * Removes the field only while it holds the expected value; true only for the one caller that
     * removed it.
     */
    public boolean hashRemoveIfEquals(String key, String field, String expected) {
        String fullKey = fullKey(key);
        // The Lua script checks and deletes in one atomic step, so no writer can slip in between
        // the HGET and the HDEL.
        Object removed = call(jedis -> jedis.eval(HDEL_IF_EQUALS, Collections.singletonList(fullKey), Arrays.asList(field, expected)));
        // An integer reply comes back as a Long; any other reply counts as not removed.
        return removed instanceof Number && ((Number) removed).longValue() == 1L;
    }

    /**
     * Removes the field and returns the value it held, or null when absent.
     */
    public String hashTake(String key, String field) {
        // Between the get and the remove another caller may change or take the field; then the
        // loop reads again. Each value is returned to at most one caller.
        while (true) {
            String value = hashGet(key, field);
            if (null == value) {
                return null;
            }
            if (hashRemoveIfEquals(key, field, value)) {
                return value;
            }
        }
    }

    public long hashIncrement(String key, String field, long delta) {
        String fullKey = fullKey(key);
        // hincrBy starts an absent field at 0, so a delta of 2 on a new field gives 2.
        return call(jedis -> jedis.hincrBy(fullKey, field, delta));
    }

    /**
     * Lowers the counter of the field by one and removes it at 0. Returns the new count (0 when
     * the field was absent).
     */
    public long hashDecrementAndRemove(String key, String field) {
        String fullKey = fullKey(key);
        // Done in one script, so concurrent callers each lower the count once. A field at 1
        // returns 0 and is removed.
        Object count = call(jedis -> jedis.eval(HDECR_AND_REMOVE, Collections.singletonList(fullKey), Collections.singletonList(field)));
        return count instanceof Number ? ((Number) count).longValue() : 0L;
    }

    /**
     * Sets a string that expires after the given seconds.
     */
    public void set(String key, String value, long expireSeconds) {
        String fullKey = fullKey(key);
        // setex takes the expiry in seconds and replaces any earlier value and expiry.
        call(jedis -> jedis.setex(fullKey, expireSeconds, value));
    }

    public String get(String key) {
        String fullKey = fullKey(key);
        return call(jedis -> jedis.get(fullKey));
    }

    public void remove(String key) {
        String fullKey = fullKey(key);
        call(jedis -> jedis.del(fullKey));
    }

    public static String toJson(Object bean) {
        return SerializationUtils.toJsonString(bean);
    }

    /**
     * The JSON read as clazz; null (logged) when it cannot be read.
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        // A blank or absent value gives null without a log line.
        if (StringUtils.isBlank(json)) {
            return null;
        }
        try {
            return SerializationUtils.fromJsonString(json, clazz);
        }
        catch (Exception e) {
            log.warn("Redis中的数据无法解析，已丢弃：" + json, e);
            return null;
        }
    }

    private String fullKey(String key) {
        // The account id is read from RequestContext on every call, so a call needs a current
        // request context. The same key under two accounts names two different Redis keys.
        return RedisLockKeysEnums.KEY_HEAD.getKey() + RequestContext.get().getAccountId() + RedisLockKeysEnums.KEY_SPLIT_LOCK.getKey() + key;
    }

    private <R> R call(Function<Jedis, R> action) {
        // try-with-resources returns the connection to the pool even when the action throws.
        try (Jedis jedis = pool().getResource()) {
            return action.apply(jedis);
        }
    }

    private JedisPool pool() {
        // Read once into a local, so the fast path touches the volatile field only once.
        JedisPool current = pool;
        if (null == current) {
            synchronized (this) {
                current = pool;
                if (null == current) {
                    String host = System.getProperty(HOST_PROPERTY, DEFAULT_HOST);
                    int port = DEFAULT_PORT;
                    String portStr = System.getProperty(PORT_PROPERTY);
                    if (StringUtils.isNotBlank(portStr)) {
                        try {
                            // A port that is not a number is logged and 6379 is kept.
                            port = Integer.parseInt(portStr.trim());
                        }
                        catch (NumberFormatException e) {
                            log.warn("Redis端口设置无效，使用默认端口：" + portStr);
                        }
                    }
                    // The system properties are read only when the pool is first built; later
                    // changes have no effect.
                    current = new JedisPool(new JedisPoolConfig(), StringUtils.isBlank(host) ? DEFAULT_HOST : host.trim(), port, Protocol.DEFAULT_TIMEOUT);
                    pool = current;
                }
            }
        }
        return current;
    }
}
