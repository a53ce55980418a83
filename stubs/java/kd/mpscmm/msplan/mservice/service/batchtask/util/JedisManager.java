// Stand-in for the planning runner's Redis access: one Jedis connection to the server at the given
// address (a real redis-server).
package kd.mpscmm.msplan.mservice.service.batchtask.util;

import redis.clients.jedis.Jedis;

public class JedisManager {
    private final Jedis jedis;

    public JedisManager(String url) {
        this.jedis = new Jedis(url);
    }

    public Jedis get() {
        return jedis;
    }

    public void close() {
        jedis.close();
    }
}
